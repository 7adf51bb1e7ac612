// Stand-in for Expo's FileSystemPackage, which is not served; ExpoModulesPackageList puts one in its package list.
package expo.modules.filesystem;

import packages.ExpoPackage;

public class FileSystemPackage implements ExpoPackage {
}
