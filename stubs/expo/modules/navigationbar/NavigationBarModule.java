// Stand-in for Expo's NavigationBarModule, which is not served; ExpoModulesPackageList names it only as a type.
package expo.modules.navigationbar;

import expo.modules.kotlin.modules.Module;

public class NavigationBarModule extends Module {
}
