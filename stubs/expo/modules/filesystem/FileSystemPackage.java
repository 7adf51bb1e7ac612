// Stand-in for Expo's FileSystemPackage, which is not served; ExpoModulesPackageList puts one in its package list.
package expo.modules.filesystem;

import expo.modules.core.interfaces.Package;

public class FileSystemPackage implements Package {
}
