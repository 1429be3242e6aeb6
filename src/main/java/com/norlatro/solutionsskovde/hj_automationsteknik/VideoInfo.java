/*
 * Holds one listed video's name, size in bytes and last-modified time in epoch milliseconds as
 * final public fields.
 */
package com.norlatro.solutionsskovde.hj_automationsteknik;

/**
 * One entry of the video server's listing: file name, size in bytes and modification time in
 * epoch milliseconds.
 */
public class VideoInfo {
    public final String name;
    public final long sizeBytes;
    public final long lastModified;

    public VideoInfo(String name, long sizeBytes, long lastModified) {
        this.name = name;
        this.sizeBytes = sizeBytes;
        this.lastModified = lastModified;
    }
}
