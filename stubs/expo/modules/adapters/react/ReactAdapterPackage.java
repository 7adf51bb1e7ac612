// Stand-in for Expo's ReactAdapterPackage, which is not served; ExpoModulesPackageList puts one in its package list.
package expo.modules.adapters.react;

import packages.ExpoPackage;

public class ReactAdapterPackage implements ExpoPackage {
}
