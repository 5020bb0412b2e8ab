// Stand-in for the video trimmer library (package com.gowtham.library.utils), which no registry serves.
package com.gowtham.library.utils;

public enum TrimType {
    /**
     * This stub has only MIN_MAX_DURATION; the library also has DEFAULT, FIXED_DURATION and
     * MIN_DURATION.
     */
    MIN_MAX_DURATION
}
