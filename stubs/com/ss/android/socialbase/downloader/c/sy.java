// Stand-in for the downloader SDK's settings type, which is not served; download.DownloadTask names it only as a type.
package com.ss.android.socialbase.downloader.c;

public class sy {
}
