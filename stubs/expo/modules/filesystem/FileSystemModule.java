// Stand-in for Expo's FileSystemModule, which is not served; ExpoModulesPackageList names it only as a type.
package expo.modules.filesystem;

import expo.modules.kotlin.modules.Module;

public class FileSystemModule extends Module {
}
