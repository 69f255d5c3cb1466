/*
 * Builds the path of a per-user folder from the user.home system property.
 */
package de.syvalio.util;

import java.nio.file.Path;

/**
 * Utility class for finding the user's paths.
 */
public class FindPath {

    /**
     * Returns the user's private folder, <code>.wufi</code> below the user's home.
     * <p>
     * The home is read from <code>user.home</code> at each call. The folder is not created.
     *
     * @return The private user path
     */
    public static Path getPrivateWufiUserPath() {
        // Path.of joins the parts with the platform separator, so a home of /home/u gives
        // /home/u/.wufi.
        return Path.of(System.getProperty("user.home"), ".wufi");
    }

}
