package de.syvalio.library;

import de.syvalio.util.FindPath;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for loading native libraries.
 * <p>
 * First tries to load as usually by {@link System#loadLibrary(String)}. If that fails, tries to extract a packed library from within the jar archive.
 */
public class LoadLibrary {

    private static final Logger logger = LoggerFactory.getLogger(LoadLibrary.class);
    private static final LoadLibrary instance = new LoadLibrary();

    private final Map<String, CompletableFuture<Boolean>> loadedLibraries = new ConcurrentHashMap<>();

    LoadLibrary() {
    }

    boolean loadInternal(final String libraryName) throws UnsatisfiedLinkError {
        final CompletableFuture<Boolean> next = new CompletableFuture<>();
        // putIfAbsent lets only the first caller for a name run the load; later and concurrent
        // callers get that caller's future and wait on it. The outcome stays recorded, so a failed
        // load is not retried; later calls return false instead.
        final CompletableFuture<Boolean> previous = this.loadedLibraries.putIfAbsent(libraryName, next);
        if (previous == null) {
            // loading for the first time
            logger.trace("loading native library {}", libraryName);
            boolean loadedSuccessfully = false;
            try {
                System.loadLibrary(libraryName);
                loadedSuccessfully = true;
            } catch (final UnsatisfiedLinkError e) {
                logger.trace("failed to load {} from LibraryPath '{}'", libraryName, System.getProperty("java.library.path"));
                try {
                    loadedSuccessfully = extractAndLoadLibrary(libraryName);
                } catch (IOException | UnsatisfiedLinkError ex) {
                    // The extraction failure is attached to the original error, so the rethrown
                    // error carries both causes.
                    e.addSuppressed(ex);
                }
                if (!loadedSuccessfully) {
                    logger.error(e.getMessage(), e);
                    throw e;
                }
            } finally {
                logger.trace("{} loaded native library {}", (loadedSuccessfully ? "successfully" : "unsuccessfully"), libraryName);
                // Completed in finally so that waiting callers are released even when the error
                // below is rethrown; otherwise their get() would block forever.
                next.complete(loadedSuccessfully);
            }
            return loadedSuccessfully;
        } else {
            // library was attempted to load or is currently being loaded earlier
            previous.thenAccept(successfully -> logger.debug("loaded {} already {}", libraryName, successfully ? "successfully" : "unsuccessfully"));
            try {
                // Blocks until the first attempt finishes. A failed first attempt yields false
                // here rather than an error.
                return previous.get();
            } catch (InterruptedException | ExecutionException e) {
                logger.error(e.getMessage(), e);
                return false;
            }
        }
    }

    private boolean extractAndLoadLibrary(final String libraryName) throws IOException, UnsatisfiedLinkError {
        final String libraryNameWithExtension = System.mapLibraryName(libraryName);
        // For example, "foo" on 64-bit Linux gives "/natives/linux-amd64/libfoo.so".
        final String jarPathToLibrary = "/natives/" + OsUtil.getOsArchName() + "/" + libraryNameWithExtension;
        try (final InputStream library = LoadLibrary.class.getResourceAsStream(jarPathToLibrary)) {
            if (library != null) {
                String fullFileName = LoadLibrary.class.getResource(jarPathToLibrary).toExternalForm();
                // A resource inside a jar has a URL like "jar:file:/x/app.jar!/natives/...";
                // cutting at "!" leaves the jar, so the folder is named "app.jar". Outside a jar,
                // the folder takes the library file's own name.
                if (fullFileName.contains("!")) {
                    fullFileName = fullFileName.substring(0, fullFileName.indexOf("!"));
                }
                final String fileName = new File(fullFileName).getName();
                final Path nativesDirectory = FindPath.getPrivateWufiUserPath().resolve("natives").resolve(fileName);
                logger.trace("creating folder {}", nativesDirectory);
                Files.createDirectories(nativesDirectory); // if already existent, will do nothing
                // extract to natives folder and load from there
                final Path extractedLibrary = nativesDirectory.resolve(libraryNameWithExtension);
                // An existing file is reused as is, without comparing its content to the packed
                // library.
                if (Files.notExists(extractedLibrary)) {
                    logger.trace("extracting {}/{} into {}", jarPathToLibrary, libraryNameWithExtension, extractedLibrary);
                    Files.copy(library, extractedLibrary);
                }
                logger.debug("loading {}", extractedLibrary);
                System.load(extractedLibrary.toString());
                logger.debug("successfully loaded {}", extractedLibrary);
                return true;
            } else {
                logger.info("library {} not in path", libraryName);
            }
        }
        return false;
    }

    /**
     * Static accessor to load a native library with the given <code>libraryName</code>.
     * <p> First tries to load from java library path, then tries to extract the given library from this jar archive. <p>
     * Extracted libraries are placed in <code>natives/{jarName}/{libraryNameWithExtension}</code> below the private user path.
     *
     * @param libraryName the library
     * @return <code>true</code> if successfully loaded, or the result of an earlier attempt to load it
     * @throws UnsatisfiedLinkError If the library file cannot be found or is corrupted
     * @see #load(String, Predicate)
     */
    public static boolean load(final String libraryName) throws UnsatisfiedLinkError {
        return instance.loadInternal(libraryName);
    }

    /**
     * Supports additional operating system predicate as in {@link #load(String)}.
     *
     * @param libraryName The library
     * @param os          Additional operating system predicate, i.e. <code>LoadLibrary.load("foo", os -> os == OperatingSystem.UNIX)</code>
     * @return <code>true</code> if successfully loaded, <code>false</code> if the os predicate was not met
     * @see #load(String)
     */
    public static boolean load(final String libraryName, final Predicate<OperatingSystem> os) throws UnsatisfiedLinkError {
        logger.debug("loading {} with operating system predicate", libraryName);
        OperatingSystem current = OperatingSystem.current();
        // On a mismatch nothing is recorded, so a later load of the same name still attempts it.
        if (os.test(current)) {
            return instance.loadInternal(libraryName);
        } else {
            logger.debug("loading {} aborted - os mismatch: found {} but was not requested", libraryName, current);
        }
        return false;
    }

}
