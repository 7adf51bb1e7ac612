// Stand-in for Expo's module base, which is not served; ExpoModulesPackageList names it only as a type.
package expo.modules.kotlin.modules;

public abstract class Module {
}
