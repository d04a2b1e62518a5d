// Stand-in for the instutil library's Platform type, which can't be had here: only the member
// that this project calls.
package com.mathworks.instutil;

/**
 * The platform this process runs on.
 */
public interface Platform {

    /**
     * @return the architecture name: glnxa64, maci64, win32 or win64
     */
    String getArchString();
}
