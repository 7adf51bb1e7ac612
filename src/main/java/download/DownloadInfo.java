/*
 * Describes one download's state. Four setters write status, resume support, deletion and
 * progress, and the getters report flags, progress, error code, tag, extra and JSON data.
 */
package download;

import org.json.JSONObject;

/**
 * DefaultDownloadInfo implements this; its status, progress and resume support read back as set.
 */
public interface DownloadInfo {
    /**
     * No range is set for status or progress; DefaultDownloadInfo stores whatever ints it
     * receives.
     */
    void setStatus(int status);

    void setSupportResume(boolean enabled);

    void setDeleted(boolean deleted);

    int getStatus();

    void setProgress(int progress);

    boolean isPaused();

    boolean isCompleted();

    @Deprecated
    int getRetryCount();

    boolean isForeground();

    boolean isRunning();

    boolean isResumable();

    Object getTag();

    boolean isEnabled();

    int getProgress();

    JSONObject getJsonObject();

    int getErrorCode();

    boolean isFinished();

    @Deprecated
    boolean isHidden();

    boolean isCanceled();

    Object getExtra();
}
