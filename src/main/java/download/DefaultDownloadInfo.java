package download;

import org.json.JSONObject;

/**
 * Every setter is a no-op, so each getter returns a fixed value: getStatus stays 0 after
 * setStatus(5), and getProgress stays 0 after setProgress(50).
 */
@Deprecated
public class DefaultDownloadInfo implements DownloadInfo {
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
     * isForeground, isResumable and isEnabled always report true.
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
        return true;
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
        return 0;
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
    }

    @Override // download.DownloadInfo
    public void setStatus(int status) {
    }

    @Override // download.DownloadInfo
    public int getStatus() {
        return 0;
    }

    @Override // download.DownloadInfo
    public void setSupportResume(boolean supportResume) {
    }

    @Override // download.DownloadInfo
    public void setDeleted(boolean deleted) {
    }
}
