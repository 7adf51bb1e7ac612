// Stand-in for Expo's ConstantsModule, which is not served; ExpoModulesPackageList names it only as a type.
package expo.modules.constants;

import expo.modules.kotlin.modules.Module;

public class ConstantsModule extends Module {
}
