// Stand-in for the instutil library's PlatformImpl, which can't be had here: it works the
// architecture name out from the running JVM.
package com.mathworks.instutil;

/**
 * Reads the architecture from the os.name and os.arch system properties.
 */
public class PlatformImpl implements Platform {

    @Override
    public String getArchString() {
        String osName = System.getProperty("os.name", "").toLowerCase();
        if (osName.startsWith("windows")) {
            return System.getProperty("os.arch", "").contains("64") ? "win64" : "win32";
        }
        if (osName.startsWith("mac")) {
            return "maci64";
        }
        return "glnxa64";
    }
}
