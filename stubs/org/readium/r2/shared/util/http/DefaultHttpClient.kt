// Stand-in for Readium's DefaultHttpClient: named only as the HTTP client the retriever and parser take.
package org.readium.r2.shared.util.http

class DefaultHttpClient
