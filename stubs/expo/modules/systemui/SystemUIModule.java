// Stand-in for Expo's SystemUIModule, which is not served; ExpoModulesPackageList names it only as a type.
package expo.modules.systemui;

import expo.modules.kotlin.modules.Module;

public class SystemUIModule extends Module {
}
