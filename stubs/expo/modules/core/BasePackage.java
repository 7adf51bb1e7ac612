// Stand-in for Expo's BasePackage, which is not served; ExpoModulesPackageList puts one in its package list.
package expo.modules.core;

import packages.ExpoPackage;

public class BasePackage implements ExpoPackage {
}
