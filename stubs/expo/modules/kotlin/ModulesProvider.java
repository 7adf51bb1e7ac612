// Stand-in for Expo's modules provider, which is not served; ExpoModulesPackageList implements it.
package expo.modules.kotlin;

import expo.modules.kotlin.modules.Module;

import java.util.List;

public interface ModulesProvider {
    List<Class<? extends Module>> getModulesList();
}
