/*
 * Callback that receives a possibly null b_2 handle and a state string.
 */
package dalvirex;

import android.support.annotation.Nullable;

import com.ss.android.socialbase.downloader.h.b_2;

public interface DownloadNotifier {
    void onNotify(@Nullable b_2 handle, String state);
}
