/*
 * Each test copies the one built library, named probe, to a fresh name in a chosen folder, so that
 * it loads a name no other test has loaded. Tests that change system properties restore them in a
 * finally block, so that later tests see the real values. The parameterized test checks how
 * operating system names map to OperatingSystem constants and their folder names.
 */
package de.syvalio.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Tests {@link LoadLibrary} on the library that the build compiles into the folder on <code>java.library.path</code>.
 * Each test loads its own name, since the outcome of a load is kept for the life of the JVM.
 */
class LoadLibraryTest {

    /**
     * Used as a single folder, so java.library.path must name exactly one directory here.
     */
    private static final Path LIBRARY_PATH = Path.of(System.getProperty("java.library.path"));

    /**
     * Copies the built library to the given folder under the given library name.
     */
    private static Path copyLibrary(final Path folder, final String libraryName) throws IOException {
        Files.createDirectories(folder);
        // mapLibraryName adds the platform's prefix and suffix, so chosen becomes libchosen.so on
        // Linux or chosen.dll on Windows. REPLACE_EXISTING lets a rerun overwrite an earlier copy.
        return Files.copy(LIBRARY_PATH.resolve(System.mapLibraryName("probe")), folder.resolve(System.mapLibraryName(libraryName)),
                StandardCopyOption.REPLACE_EXISTING);
    }

    @Test
    void loadsFromLibraryPathOnce() {
        assertTrue(LoadLibrary.load("probe"));
        // A second load of a name that has already loaded must still return true.
        assertTrue(LoadLibrary.load("probe"));
    }

    @Test
    void extractsFromNativesAndLoads(@TempDir final Path home) throws IOException {
        // The copy sits under the natives folder of the test classes and not on java.library.path,
        // so the load has to extract it.
        final Path packed = copyLibrary(Path.of("target/test-classes/natives", OsUtil.getOsArchName()), "packed");
        final String userHome = System.getProperty("user.home");
        // Points user.home at the temporary folder, so the extracted file lands there and can be
        // checked afterwards.
        System.setProperty("user.home", home.toString());
        try {
            assertTrue(LoadLibrary.load("packed"));
        } finally {
            System.setProperty("user.home", userHome);
        }
        // outside a jar, the folder takes the library file's own name
        final String fileName = packed.getFileName().toString();
        // On Linux this checks .wufi/natives/libpacked.so/libpacked.so below the temporary home.
        assertTrue(Files.isRegularFile(home.resolve(".wufi/natives").resolve(fileName).resolve(fileName)));
    }

    @Test
    void failsOnceForUnknownLibraryThenReturnsFalse() {
        assertThrows(UnsatisfiedLinkError.class, () -> LoadLibrary.load("absent"));
        // The kept failure turns the second call into false instead of another error.
        assertFalse(LoadLibrary.load("absent"));
    }

    @Test
    void loadsOnlyOnAcceptedOperatingSystem() throws IOException {
        copyLibrary(LIBRARY_PATH, "chosen");
        final OperatingSystem current = OperatingSystem.current();
        // The rejecting call comes first and must not record a failure, since the accepting call
        // below still has to load the library and return true.
        assertFalse(LoadLibrary.load("chosen", os -> os != current));
        assertTrue(LoadLibrary.load("chosen", os -> os == current));
    }

    @Test
    void mapsAarch64ToArmFolder() throws Exception {
        // OsUtil reads the architecture once, so a fresh copy of the class is loaded under the changed property
        final String arch = System.getProperty("os.arch");
        System.setProperty("os.arch", "aarch64");
        // A null parent keeps the application loader out, so OsUtil is loaded again from
        // target/classes and reads the changed os.arch.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {Path.of("target/classes").toUri().toURL()}, null)) {
            final Method getOsArchName = loader.loadClass(OsUtil.class.getName()).getDeclaredMethod("getOsArchName");
            getOsArchName.setAccessible(true);
            assertTrue(((String) getOsArchName.invoke(null)).endsWith("-arm"));
        } finally {
            System.setProperty("os.arch", arch);
        }
    }

    @ParameterizedTest
    @CsvSource({
            "Windows 10, WINDOWS, windows",
            "Mac OS X, MAC, macosx",
            "Darwin, MAC, macosx",
            "SunOS, SOLARIS, solaris",
            "Linux, UNIX, linux",
            "Haiku, UNIX, linux"
    })
    void mapsOperatingSystemNames(final String osName, final OperatingSystem expected, final String folderName) {
        assertEquals(expected, OperatingSystem.forName(osName));
        // Haiku matches no specific system, so it falls to UNIX, whose folder is linux.
        assertEquals(folderName, expected.getOsName());
    }

}
