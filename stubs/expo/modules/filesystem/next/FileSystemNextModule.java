// Stand-in for Expo's FileSystemNextModule, which is not served; ExpoModulesPackageList names it only as a type.
package expo.modules.filesystem.next;

import expo.modules.kotlin.modules.Module;

public class FileSystemNextModule extends Module {
}
