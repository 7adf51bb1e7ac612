// Stand-in for Expo's SplashScreenModule, which is not served; ExpoModulesPackageList names it only as a type.
package expo.modules.splashscreen;

import expo.modules.kotlin.modules.Module;

public class SplashScreenModule extends Module {
}
