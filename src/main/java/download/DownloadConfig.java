package download;

import org.json.JSONObject;

@Deprecated
public class DownloadConfig implements DownloadSettings {
    private String url;
    private boolean resumable;
    private String mimeType;
    private String description;
    private String title;
    private String cookie;
    private String userAgent;
    private String referer;
    private String fileSuffix;
    private String cacheKey;
    private String configJson;
    private Object attachment;
    private boolean paused;
    private boolean cancelable;
    private boolean retryable;
    private String fileHint;
    private String savePath;

    /**
     * Leaves every field at its default: null strings and false flags.
     */
    public DownloadConfig() {
    }

    /**
     * Copies every builder field. This constructor is reachable only through
     * DownloadConfigBuilder.build().
     */
    private DownloadConfig(DownloadConfigBuilder builder) {
        this.url = builder.url;
        this.resumable = builder.resumable;
        this.mimeType = builder.mimeType;
        this.description = builder.description;
        this.title = builder.title;
        this.cookie = builder.cookie;
        this.userAgent = builder.userAgent;
        this.referer = builder.referer;
        this.fileSuffix = builder.fileSuffix;
        this.cacheKey = builder.cacheKey;
        this.configJson = builder.configJson;
        this.attachment = builder.attachment;
        this.paused = builder.paused;
        this.cancelable = builder.cancelable;
        this.retryable = builder.retryable;
        this.fileHint = builder.fileHint;
        this.savePath = builder.savePath;
    }

    @Override
    public String getTitle() {
        return title;
    }

    /**
     * Always returns null, whatever referer the builder held.
     */
    @Override
    public String getReferer() {
        return null;
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

    /**
     * setPriority and setFileName discard their arguments, and no state changes.
     */
    @Override
    public void setPriority(int priority) {

    }

    @Override
    public void setFileName(String fileName) {

    }

    @Override
    public String getSavePath() {
        return savePath;
    }

    /**
     * getExtraInfo, getConfigJson and getRetryTimes return fixed null, null and 0.
     */
    @Override
    public JSONObject getExtraInfo() {
        return null;
    }

    @Override
    public String getUserAgent() {
        return userAgent;
    }

    @Override
    public String getCookie() {
        return cookie;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public JSONObject getConfigJson() {
        return null;
    }

    @Override
    public int getRetryTimes() {
        return 0;
    }

    @Override
    public boolean isResumable() {
        return resumable;
    }

    @Override
    public Object getAttachment() {
        return attachment;
    }

    @Override
    public String getCacheKey() {
        return cacheKey;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    /**
     * The builder exposes only build(), and nothing here assigns its fields. Every built config
     * therefore has null strings and false flags, the same as new DownloadConfig().
     */
    public final static class DownloadConfigBuilder {
        private String url;
        private boolean resumable;
        private String mimeType;
        private String description;
        private String title;
        private String cookie;
        private String userAgent;
        private String referer;
        private String fileSuffix;
        private String cacheKey;
        private String configJson;
        private Object attachment;
        private boolean paused;
        private boolean cancelable;
        private boolean retryable;
        private String fileHint;
        private String savePath;

        /**
         * Each call returns a new DownloadConfig holding the builder's current values.
         */
        public DownloadConfig build() {
            return new DownloadConfig(this);
        }
    }
}
