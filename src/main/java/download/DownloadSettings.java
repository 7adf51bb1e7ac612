/*
 * Read view of a download's settings, plus setters for file name and priority. DownloadConfig
 * implements it and discards both set values.
 */
package download;

import org.json.JSONObject;

public interface DownloadSettings {
    String getTitle();

    String getReferer();

    void setFileName(String finalFileName);

    String getCacheKey();

    boolean isResumable();

    boolean isPaused();

    String getUrl();

    String getUserAgent();

    String getCookie();

    String getMimeType();

    void setPriority(int priority);

    String getSavePath();

    String getDescription();

    int getRetryTimes();

    JSONObject getConfigJson();

    Object getAttachment();

    JSONObject getExtraInfo();
}
