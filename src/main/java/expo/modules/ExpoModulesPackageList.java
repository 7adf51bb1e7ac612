/*
 * Supplies the registered Expo packages and module classes. getModulesList serves the module
 * classes through ModulesProvider, and the static getPackageList serves the package instances.
 * Both lists live in ModuleRegistry, whose static initializer fills them once and shares them
 * across all callers and provider instances. Order within each list follows the registration order
 * in that initializer.
 */
package expo.modules;

import expo.modules.core.interfaces.Package;

import expo.modules.adapters.react.ReactAdapterPackage;
import expo.modules.asset.AssetModule;
import expo.modules.clipboard.ClipboardModule;
import expo.modules.constants.ConstantsModule;
import expo.modules.constants.ConstantsPackage;
import expo.modules.core.BasePackage;
import expo.modules.fetch.ExpoFetchModule;
import expo.modules.filesystem.FileSystemModule;
import expo.modules.filesystem.FileSystemPackage;
import expo.modules.filesystem.next.FileSystemNextModule;
import expo.modules.font.FontLoaderModule;
import expo.modules.imageloader.ImageLoaderPackage;
import expo.modules.imagepicker.ImagePickerModule;
import expo.modules.kotlin.ModulesProvider;
import expo.modules.navigationbar.NavigationBarModule;
import expo.modules.navigationbar.NavigationBarPackage;
import expo.modules.splashscreen.SplashScreenModule;
import expo.modules.systemui.SystemUIModule;
import expo.modules.systemui.SystemUIPackage;
import expo.modules.video.VideoModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ExpoModulesPackageList implements ModulesProvider {
    @Override
    public List<Class<? extends expo.modules.kotlin.modules.Module>> getModulesList() {
        // Returns the shared list itself, not a copy, so every provider instance sees the same
        // twelve classes.
        return ModuleRegistry.modules;
    }
    /**
     * Static, so callers need no provider instance, and each call returns the same list object.
     */
    public static List<Package> getPackageList() {
        return ModuleRegistry.packages;
    }

    // Holds the lists in a nested class so they are built on first access.
    private static class ModuleRegistry {
        static final List<Package> packages;
        static final List<Class<? extends expo.modules.kotlin.modules.Module>> modules;

        static {
            var packagesToRegister = new ArrayList<Package>();
            packagesToRegister.add(new ReactAdapterPackage());
            packagesToRegister.add(new ConstantsPackage());
            packagesToRegister.add(new BasePackage());
            packagesToRegister.add(new FileSystemPackage());
            packagesToRegister.add(new ImageLoaderPackage());
            packagesToRegister.add(new NavigationBarPackage());
            packagesToRegister.add(new SystemUIPackage());
            // Arrays.asList over the copied array gives a fixed-size list, so add or remove throws
            // UnsupportedOperationException. Later changes to packagesToRegister do not reach it.
            packages = Arrays.asList(packagesToRegister.toArray(new Package[0]));

            // The length must match the twelve assignments below. A larger size would leave null
            // entries in the list, and a smaller one would throw ArrayIndexOutOfBoundsException
            // during class initialization.
            Class<?>[] modulesToRegister = new Class<?>[12];
            modulesToRegister[0] = ExpoFetchModule.class;
            modulesToRegister[1] = AssetModule.class;
            modulesToRegister[2] = ClipboardModule.class;
            modulesToRegister[3] = ConstantsModule.class;
            modulesToRegister[4] = FileSystemModule.class;
            modulesToRegister[5] = FileSystemNextModule.class;
            modulesToRegister[6] = FontLoaderModule.class;
            modulesToRegister[7] = ImagePickerModule.class;
            modulesToRegister[8] = NavigationBarModule.class;
            modulesToRegister[9] = SplashScreenModule.class;
            modulesToRegister[10] = SystemUIModule.class;
            modulesToRegister[11] = VideoModule.class;
            // The unchecked cast relies on every slot holding a Module subclass. The resulting
            // list is fixed-size and backed by the array.
            modules = Arrays.asList((Class<? extends expo.modules.kotlin.modules.Module>[]) modulesToRegister);
        }
    }
}
