// Stand-in for Expo's SystemUIPackage, which is not served; ExpoModulesPackageList puts one in its package list.
package expo.modules.systemui;

import packages.ExpoPackage;

public class SystemUIPackage implements ExpoPackage {
}
