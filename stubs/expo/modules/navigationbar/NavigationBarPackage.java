// Stand-in for Expo's NavigationBarPackage, which is not served; ExpoModulesPackageList puts one in its package list.
package expo.modules.navigationbar;

import expo.modules.core.interfaces.Package;

public class NavigationBarPackage implements Package {
}
