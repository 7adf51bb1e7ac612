/*
 * Implements DownloadInfo as a plain holder, where three fields hold what their setters pass and
 * every other query answers a constant. As a result isFinished reports true while isCompleted
 * reports false, whatever status or progress is stored.
 */
package download;

import org.json.JSONObject;

/**
 * Keeps the status, progress and resume support set; setDeleted keeps nothing, and the other
 * getters return fixed values.
 */
@Deprecated
public class DefaultDownloadInfo implements DownloadInfo {
    /**
     * Stored as given and returned by getStatus. No range is checked, and no other getter reads
     * it.
     */
    private int status;
    /**
     * Returned as given by getProgress and read nowhere else, so a progress of 100 still leaves
     * isCompleted false.
     */
    private int progress;
    /**
     * Starts true, so a fresh instance reports resumable before any setSupportResume call.
     */
    private boolean supportResume = true;

    @Override
    public boolean isPaused() {
        return false;
    }

    @Override
    public boolean isCompleted() {
        return false;
    }

    @Override
    public int getRetryCount() {
        return 0;
    }

    /**
     * isForeground and isEnabled always report true; isResumable is true until setSupportResume(false).
     */
    @Override
    public boolean isForeground() {
        return true;
    }

    @Override
    public boolean isRunning() {
        return false;
    }

    @Override
    public boolean isResumable() {
        return supportResume;
    }

    @Override
    public Object getTag() {
        return null;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public int getProgress() {
        return progress;
    }

    @Override
    public JSONObject getJsonObject() {
        return null;
    }

    @Override
    public int getErrorCode() {
        return 0;
    }

    @Override
    public boolean isFinished() {
        // Fixed true, independent of status and progress.
        return true;
    }

    @Override
    public boolean isHidden() {
        return false;
    }

    @Override
    public boolean isCanceled() {
        return false;
    }

    @Override
    public Object getExtra() {
        return null;
    }

    @Override
    public void setProgress(int progress) {
        this.progress = progress;
    }

    @Override
    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public void setSupportResume(boolean supportResume) {
        this.supportResume = supportResume;
    }

    @Override
    public void setDeleted(boolean deleted) {
    }
}
