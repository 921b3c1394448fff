/*
 * Declares only the DownloadType enum, whose single constant WIFI is carried along with a video
 * file.
 */
package media;

/**
 * Download policy for video files that are not yet on the device. No download server exists, so
 * the callers' type is only carried along with the file.
 */
public class DownloadManager {

    /**
     * Network over which a missing file may be fetched.
     */
    public enum DownloadType {
        WIFI
    }
}
