// Stand-in for Expo's ImageLoaderPackage, which is not served; ExpoModulesPackageList puts one in its package list.
package expo.modules.imageloader;

import expo.modules.core.interfaces.Package;

public class ImageLoaderPackage implements Package {
}
