/*
 * Value object for one storage root. Path and type are fixed; the two size fields hold a snapshot
 * taken in the constructor, refreshed only when update() is called again.
 */
package com.seltatro.utils.externalstorage;

import java.io.File;

/**
 * A storage root: type 0 local, 1 removable. Sizes are in bytes, read by {@link #update()}.
 */
public class ExternalStorageInfo {
    private final String path;
    private final int type;
    private long totalSize;
    private long avaliableSize;

    public ExternalStorageInfo(String path, int type) {
        this.path = path;
        this.type = type;
        update();
    }

    public String getPath() {
        return path;
    }

    public int getType() {
        return type;
    }

    /**
     * @return the root's folder name
     */
    public String getTitle() {
        // The last name in the path: "/mnt/usb1" gives "usb1".
        return new File(path).getName();
    }

    public long getTotalSize() {
        return totalSize;
    }

    public long getAvaliableSize() {
        return avaliableSize;
    }

    public void update() {
        File file = new File(path);
        // java.io.File reports 0 for both sizes when the path does not exist, so a root that is
        // gone reads as empty rather than raising an error.
        totalSize = file.getTotalSpace();
        avaliableSize = file.getUsableSpace();
    }
}
