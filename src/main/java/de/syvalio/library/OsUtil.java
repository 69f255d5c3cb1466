/*
 * Detects the operating system and the running JVM's architecture once, at class load, and joins
 * them into the folder name for natives in the jar, such as "linux-amd64". On Windows a separate
 * system architecture comes from environment variables, and on macOS it is fixed to universal, but
 * only the JVM architecture goes into the name.
 */
package de.syvalio.library;

class OsUtil {

    private static final OsUtil instance = new OsUtil();

    private final OperatingSystem os;
    private final Architecture systemArchitecture;
    private final Architecture javaArchitecture;

    private OsUtil() {
        this.os = OperatingSystem.current();
        if (this.os == OperatingSystem.WINDOWS) {
            if (System.getenv("ProgramFiles(x86)") != null) {
                systemArchitecture = Architecture.AMD_64;
            } else if (System.getenv("PROCESSOR_ARCHITECTURE").contains("86")) {
                systemArchitecture = Architecture.X_86;
            } else {
                systemArchitecture = Architecture.ARM;
            }
            javaArchitecture = architectureByOsArch();
        } else if (this.os == OperatingSystem.MAC) {
            systemArchitecture = Architecture.UNIVERSAL;
            javaArchitecture = architectureByOsArch();
        } else {
            systemArchitecture = architectureByOsArch();
            javaArchitecture = systemArchitecture;
        }

    }

    private static Architecture architectureByOsArch() {
        Architecture architecture;
        String arch = System.getProperty("os.arch").toLowerCase();
        // "x86_64" is tested before the bare "86" check below because it also contains "86".
        if (arch.contains("x86_64") || arch.contains("amd64")) {
            architecture = Architecture.AMD_64;
        } else if (arch.contains("86")) {
            architecture = Architecture.X_86;
        } else if (arch.contains("arm") || arch.contains("aarch64")) {
            architecture = Architecture.ARM;
        } else {
            // Any unrecognized os.arch value falls back to MIPS.
            architecture = Architecture.MIPS;
        }
        return architecture;
    }

    static String getOsArchName() {
        // For example, Windows with a 32-bit JVM reporting "x86" yields "windows-i586".
        return instance.os.getOsName() + "-" + instance.javaArchitecture.description();
    }

    private enum Architecture {
        AMD_64("amd64"),
        X_86("i586"),
        ARM("arm"),
        MIPS("mips"),
        UNIVERSAL("universal");

        private final String description;

        Architecture(String description) {
            this.description = description;
        }

        public String description() {
            return description;
        }

    }
}
