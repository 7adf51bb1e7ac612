package download;

import org.json.JSONObject;

/**
 * Keeps the status, progress and resume support set; setDeleted keeps nothing, and the other
 * getters return fixed values.
 */
@Deprecated
public class DefaultDownloadInfo implements DownloadInfo {
    private int status;
    private int progress;
    private boolean supportResume = true;

    @Override // download.DownloadInfo
    public boolean isPaused() {
        return false;
    }

    @Override // download.DownloadInfo
    public boolean isCompleted() {
        return false;
    }

    @Override // download.DownloadInfo
    public int getRetryCount() {
        return 0;
    }

    /**
     * isForeground and isEnabled always report true; isResumable is true until setSupportResume(false).
     */
    @Override // download.DownloadInfo
    public boolean isForeground() {
        return true;
    }

    @Override // download.DownloadInfo
    public boolean isRunning() {
        return false;
    }

    @Override // download.DownloadInfo
    public boolean isResumable() {
        return supportResume;
    }

    /**
     * getTag, getJsonObject and getExtra always return null, and callers must handle that.
     */
    @Override // download.DownloadInfo
    public Object getTag() {
        return null;
    }

    @Override // download.DownloadInfo
    public boolean isEnabled() {
        return true;
    }

    @Override // download.DownloadInfo
    public int getProgress() {
        return progress;
    }

    @Override // download.DownloadInfo
    public JSONObject getJsonObject() {
        return null;
    }

    @Override // download.DownloadInfo
    public int getErrorCode() {
        return 0;
    }

    /**
     * Reports finished even though isCompleted and isRunning report false.
     */
    @Override // download.DownloadInfo
    public boolean isFinished() {
        return true;
    }

    @Override // download.DownloadInfo
    public boolean isHidden() {
        return false;
    }

    @Override // download.DownloadInfo
    public boolean isCanceled() {
        return false;
    }

    @Override // download.DownloadInfo
    public Object getExtra() {
        return null;
    }

    @Override // download.DownloadInfo
    public void setProgress(int progress) {
        this.progress = progress;
    }

    @Override // download.DownloadInfo
    public void setStatus(int status) {
        this.status = status;
    }

    @Override // download.DownloadInfo
    public int getStatus() {
        return status;
    }

    @Override // download.DownloadInfo
    public void setSupportResume(boolean supportResume) {
        this.supportResume = supportResume;
    }

    @Override // download.DownloadInfo
    public void setDeleted(boolean deleted) {
    }
}
