/*
 * Describes one download task: its identity, source and backup URLs, file location and app
 * metadata. It also covers notification, network and process flags and JSON config, plus the
 * control calls cancel, pause and restart.
 */
package download;

import com.ss.android.socialbase.downloader.c.sy;

import downloadstate.TaskDetail;
import downloadstate.TaskOptions;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public interface DownloadTask {
    String getUrl();

    long getId();

    String getName();

    /**
     * Returns the sy type rather than this package's DownloadSettings.
     */
    sy getSettings();

    String getFilePath();

    long getCurrentBytes();

    String getMimeType();

    /**
     * Returns a DownloadTask, so calls can chain. The interface leaves open whether that is the
     * same object.
     */
    DownloadTask withAppName(String appName);

    String getAppName();

    int getVersionCode();

    String getVersionName();

    boolean isAutoInstall();

    boolean isShowNotification();

    String getIconUrl();

    long getExpectedSize();

    /**
     * Alternatives to getUrl; the interface does not say whether the list may be empty or null.
     */
    List<String> getBackupUrls();

    String getMd5();

    int getPriority();

    List<String> getClickTrackUrls();

    void cancel();

    boolean isPaused();

    boolean isComplete();

    boolean isResumable();

    boolean isCanceled();

    boolean isSilent();

    boolean isVisibleInDownloadsUi();

    int getStatusCode();

    void pause();

    JSONObject getExtra();

    boolean isAd();

    Map<String, String> getHeaders();

    boolean isNeedWifi();

    String getTarget();

    String getDirectory();

    boolean isIndependentProcess();

    int getMaxRetries();

    String getNotificationTitle();

    String getLogExtra();

    void restart();

    String getSource();

    JSONObject getConfig();

    TaskDetail getDetail();

    TaskOptions getOptions();
}
