package de.syvalio.library;

/**
 * Utility enum representing commonly used operating systems.
 * The <code>native</code> path in a jar archive is determined by the os's name.
 */
public enum OperatingSystem {
    /**
     * These names form the first part of the jar's natives folder, e.g. "linux" in "linux-amd64".
     */
    MAC {
        @Override
        public String getOsName() {
            return "macosx";
        }
    },
    UNIX {
        @Override
        public String getOsName() {
            return "linux";
        }
    },
    SOLARIS {
        @Override
        public String getOsName() {
            return "solaris";
        }
    },
    WINDOWS {
        @Override
        public String getOsName() {
            return "windows";
        }
    };

    /**
     * Returns the current os this code is running on.
     *
     * @return The os
     */
    public static OperatingSystem current() {
        return forName(System.getProperty("os.name"));
    }

    /**
     * Returns this operating systems name, e.g. "linux", known by java libraries using native dependencies.
     * @return This os's name
     */
    public abstract String getOsName();

    /**
     * Returns the operating system that goes by the given name, matching the oses names in the library name patterns.
     * @param osName The name of the operating system, e.g. "windows"
     * @return The matching operating system, or {@link #UNIX} if unrecognized
     */
    public static OperatingSystem forName(String osName) {
        // Lower-cased, so "Windows 10" and "windows" both match. A null name throws
        // NullPointerException.
        String os = osName.toLowerCase();
        if (os.contains("win") && !os.contains("darwin")) {
            return WINDOWS;
        } else if (os.contains("mac") || os.contains("darwin") || os.contains("osx")) {
            return MAC;
        } else if (os.contains("sunos")) {
            return SOLARIS;
        } else if (os.contains("nix") || os.contains("nux") || os.contains("aix") || os.contains("freebsd")) {
            return UNIX;
        } else {
            return UNIX;
        }
    }

}
