// Stand-in for Expo's package type, which is not served; ExpoModulesPackageList names it only as a type.
package packages;

public interface ExpoPackage {
}
