// Stand-in for Expo's ConstantsPackage, which is not served; ExpoModulesPackageList puts one in its package list.
package expo.modules.constants;

import expo.modules.core.interfaces.Package;

public class ConstantsPackage implements Package {
}
