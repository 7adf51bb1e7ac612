// Stand-in for Expo's ReactAdapterPackage, which is not served; ExpoModulesPackageList puts one in its package list.
package expo.modules.adapters.react;

import expo.modules.core.interfaces.Package;

public class ReactAdapterPackage implements Package {
}
