// Stand-in for the video trimmer library (package com.gowtham.library.utils), which no registry serves.
package com.gowtham.library.utils;

import java.io.Serializable;

/** How the trimmed video is to be compressed; no option (the empty constructor): not at all. */
public class CompressOption implements Serializable {
    public final int frameRate;
    public final String bitRate;
    public final int width;
    public final int height;

    public CompressOption() {
        this(0, "0k", 0, 0);
    }

    public CompressOption(int frameRate, String bitRate, int width, int height) {
        this.frameRate = frameRate;
        this.bitRate = bitRate;
        this.width = width;
        this.height = height;
    }
}
