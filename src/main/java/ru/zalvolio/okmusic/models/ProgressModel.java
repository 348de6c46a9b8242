/*
 * Holds a download progress and a play progress as final ints, beside the constant MAX_VALUE of
 * 1000.
 */
package ru.zalvolio.okmusic.models;

public class ProgressModel {

    public static final int MAX_VALUE = 1000;

    public final int downloadProgress;
    public final int playProgress;

    public ProgressModel(int downloadProgress, int playProgress) {
        this.downloadProgress = downloadProgress;
        this.playProgress = playProgress;
    }

}
