// Stand-in for Expo's ExpoFetchModule, which is not served; ExpoModulesPackageList names it only as a type.
package expo.modules.fetch;

import expo.modules.kotlin.modules.Module;

public class ExpoFetchModule extends Module {
}
