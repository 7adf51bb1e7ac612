/*
 * Callbacks for one download's life. The start event carries the task and a possibly null
 * DownloadInfo, the later events carry a DownloadState, and cancellation carries nothing.
 */
package download;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import downloadstate.DownloadState;

public interface DownloadListener {

    void onDownloadStart(@NonNull DownloadTask task, @Nullable DownloadInfo info);

    void onDownloadFailed(DownloadState downloadInfo);

    void onDownloadFinished(DownloadState downloadInfo);

    void onDownloadCanceled();

    void onDownloadActive(DownloadState downloadInfo, int percent);

    void onDownloadPaused(DownloadState downloadInfo, int reason);

    void onInstalled(DownloadState info);
}
