// Stand-in for Expo's ConstantsPackage, which is not served; ExpoModulesPackageList puts one in its package list.
package expo.modules.constants;

import packages.ExpoPackage;

public class ConstantsPackage implements ExpoPackage {
}
