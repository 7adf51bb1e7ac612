// Stand-in for Expo's package type, which is not served; ExpoModulesPackageList names it only as a type.
package expo.modules.core.interfaces;

public interface Package {
}
