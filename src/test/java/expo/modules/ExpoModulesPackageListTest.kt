/*
 * Pins the package list: getPackageList gives seven packages and modulesList gives twelve module
 * classes, each in a fixed order. Repeated calls return the same list and the same package
 * instances, and new ExpoModulesPackageList instances share one modules list, so the lists are
 * built once and reused.
 */
package expo.modules

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class ExpoModulesPackageListTest {
    @Test
    fun listsSevenPackagesAndTwelveModulesInFileOrderAndShared() {
        val packages = ExpoModulesPackageList.getPackageList()
        assertEquals(
            listOf("ReactAdapterPackage", "ConstantsPackage", "BasePackage", "FileSystemPackage",
                "ImageLoaderPackage", "NavigationBarPackage", "SystemUIPackage"),
            packages.map { it.javaClass.simpleName })
        val modules = ExpoModulesPackageList().modulesList
        assertEquals(
            listOf("ExpoFetchModule", "AssetModule", "ClipboardModule", "ConstantsModule", "FileSystemModule",
                "FileSystemNextModule", "FontLoaderModule", "ImagePickerModule", "NavigationBarModule",
                "SplashScreenModule", "SystemUIModule", "VideoModule"),
            modules.map { it.simpleName })
        assertSame(packages, ExpoModulesPackageList.getPackageList())
        assertSame(packages[0], ExpoModulesPackageList.getPackageList()[0])
        assertSame(modules, ExpoModulesPackageList().modulesList)
    }
}
