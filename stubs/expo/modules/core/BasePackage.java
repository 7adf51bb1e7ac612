// Stand-in for Expo's BasePackage, which is not served; ExpoModulesPackageList puts one in its package list.
package expo.modules.core;

import expo.modules.core.interfaces.Package;

public class BasePackage implements Package {
}
