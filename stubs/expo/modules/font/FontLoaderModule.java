// Stand-in for Expo's FontLoaderModule, which is not served; ExpoModulesPackageList names it only as a type.
package expo.modules.font;

import expo.modules.kotlin.modules.Module;

public class FontLoaderModule extends Module {
}
