// Stand-in for Expo's ImagePickerModule, which is not served; ExpoModulesPackageList names it only as a type.
package expo.modules.imagepicker;

import expo.modules.kotlin.modules.Module;

public class ImagePickerModule extends Module {
}
