// Stand-in for Readium's DefaultPublicationParser: named only as the parser the opener is given.
package org.readium.r2.streamer.parser

import android.content.Context
import org.readium.r2.shared.util.asset.AssetRetriever
import org.readium.r2.shared.util.http.DefaultHttpClient

class DefaultPublicationParser(context: Context, httpClient: DefaultHttpClient, assetRetriever: AssetRetriever, pdfFactory: Any?)
