// Stand-in for Expo's AssetModule, which is not served; ExpoModulesPackageList names it only as a type.
package expo.modules.asset;

import expo.modules.kotlin.modules.Module;

public class AssetModule extends Module {
}
