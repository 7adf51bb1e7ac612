// Stand-in for Expo's ClipboardModule, which is not served; ExpoModulesPackageList names it only as a type.
package expo.modules.clipboard;

import expo.modules.kotlin.modules.Module;

public class ClipboardModule extends Module {
}
