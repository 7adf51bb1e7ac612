// Stand-in for the downloader SDK's task handle, which is not served; dalvirex.DownloadNotifier names it only as a type.
package com.ss.android.socialbase.downloader.h;

public class b_2 {
}
