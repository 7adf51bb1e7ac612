// Stand-in for Expo's NavigationBarPackage, which is not served; ExpoModulesPackageList puts one in its package list.
package expo.modules.navigationbar;

import packages.ExpoPackage;

public class NavigationBarPackage implements ExpoPackage {
}
