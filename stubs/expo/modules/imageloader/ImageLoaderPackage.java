// Stand-in for Expo's ImageLoaderPackage, which is not served; ExpoModulesPackageList puts one in its package list.
package expo.modules.imageloader;

import packages.ExpoPackage;

public class ImageLoaderPackage implements ExpoPackage {
}
