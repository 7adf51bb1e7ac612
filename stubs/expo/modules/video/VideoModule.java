// Stand-in for Expo's VideoModule, which is not served; ExpoModulesPackageList names it only as a type.
package expo.modules.video;

import expo.modules.kotlin.modules.Module;

public class VideoModule extends Module {
}
