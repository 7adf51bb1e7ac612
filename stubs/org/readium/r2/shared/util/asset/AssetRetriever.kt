// Stand-in for Readium's AssetRetriever and Asset: a local file that exists becomes an asset to open.
package org.readium.r2.shared.util.asset

import android.content.ContentResolver
import java.io.File
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.data.ReadError
import org.readium.r2.shared.util.http.DefaultHttpClient

class AssetRetriever(contentResolver: ContentResolver, httpClient: DefaultHttpClient) {
  suspend fun retrieve(file: File): Try<Asset, ReadError> =
    if (file.isFile) Try.Success(Asset(file)) else Try.Failure(ReadError("File not found: $file"))
}

class Asset internal constructor(internal val file: File)
