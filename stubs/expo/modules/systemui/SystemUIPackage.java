// Stand-in for Expo's SystemUIPackage, which is not served; ExpoModulesPackageList puts one in its package list.
package expo.modules.systemui;

import expo.modules.core.interfaces.Package;

public class SystemUIPackage implements Package {
}
