/*
 * Holds one download's settings behind DownloadSettings. A config comes either from the public
 * no-argument constructor or from DownloadConfigBuilder, whose build copies every builder field
 * into a new instance. The config has no setters that store anything: setPriority and setFileName
 * accept values and drop them. Its fields therefore keep their build-time values for the object's
 * whole life. getConfigJson parses the stored text again on each call.
 */
package download;

import org.json.JSONException;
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
    /**
     * Kept as raw text and parsed only on read, so a malformed string is accepted here without
     * complaint.
     */
    private String configJson;
    /**
     * Held by reference, and getAttachment returns the same object, so changes made through it
     * show to every caller.
     */
    private Object attachment;
    private boolean paused;
    private boolean cancelable;
    private boolean retryable;
    private String fileHint;
    private String savePath;

    /**
     * Leaves every field at its default, null for strings and the attachment and false for flags.
     * No setter can fill them later, so such a config returns null from getUrl and false from
     * isResumable.
     */
    public DownloadConfig() {
    }

    /**
     * Private, so within this file only build() calls it. It copies all seventeen builder fields
     * once, so later builder calls do not alter a config already built.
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

    @Override
    public String getReferer() {
        return referer;
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

    /**
     * Ignores the value; the config stores no priority, so none can be read back.
     */
    @Override
    public void setPriority(int priority) {

    }

    /**
     * Drops its argument; the name is neither stored nor returned by any getter.
     */
    @Override
    public void setFileName(String fileName) {

    }

    @Override
    public String getSavePath() {
        return savePath;
    }

    /**
     * getExtraInfo and getRetryTimes return fixed null and 0.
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
        try {
            // A null string yields null without parsing. Each call builds a new JSONObject, so
            // edits to the result never reach the stored text. For example, {"a":1} gives an
            // object with a equal to 1, while { alone throws JSONException and the method returns
            // null.
            return configJson == null ? null : new JSONObject(configJson);
        } catch (JSONException e) {
            return null;
        }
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
        // Reports only the flag fixed at build time; nothing in this class changes it afterwards.
        return paused;
    }

    /**
     * Each setter returns the builder, so calls chain up to build().
     */
    public final static class DownloadConfigBuilder {
        /**
         * These mirror the config's fields, and any left unset keep their defaults. A builder used
         * without setUrl therefore builds a config whose getUrl returns null.
         */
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

        public DownloadConfigBuilder setUrl(String url) {
            this.url = url;
            return this;
        }

        public DownloadConfigBuilder setResumable(boolean resumable) {
            this.resumable = resumable;
            return this;
        }

        public DownloadConfigBuilder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public DownloadConfigBuilder setDescription(String description) {
            this.description = description;
            return this;
        }

        public DownloadConfigBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public DownloadConfigBuilder setCookie(String cookie) {
            this.cookie = cookie;
            return this;
        }

        public DownloadConfigBuilder setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        public DownloadConfigBuilder setReferer(String referer) {
            this.referer = referer;
            return this;
        }

        public DownloadConfigBuilder setFileSuffix(String fileSuffix) {
            this.fileSuffix = fileSuffix;
            return this;
        }

        public DownloadConfigBuilder setCacheKey(String cacheKey) {
            this.cacheKey = cacheKey;
            return this;
        }

        /**
         * Stored unchecked; invalid JSON surfaces only later, as a null from getConfigJson.
         */
        public DownloadConfigBuilder setConfigJson(String configJson) {
            this.configJson = configJson;
            return this;
        }

        public DownloadConfigBuilder setAttachment(Object attachment) {
            this.attachment = attachment;
            return this;
        }

        public DownloadConfigBuilder setPaused(boolean paused) {
            this.paused = paused;
            return this;
        }

        public DownloadConfigBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public DownloadConfigBuilder setRetryable(boolean retryable) {
            this.retryable = retryable;
            return this;
        }

        public DownloadConfigBuilder setFileHint(String fileHint) {
            this.fileHint = fileHint;
            return this;
        }

        public DownloadConfigBuilder setSavePath(String savePath) {
            this.savePath = savePath;
            return this;
        }

        /**
         * Each call makes a new config from the builder's current values. One builder can
         * therefore produce several configs, each a snapshot of the state at its own call.
         */
        public DownloadConfig build() {
            return new DownloadConfig(this);
        }
    }
}
