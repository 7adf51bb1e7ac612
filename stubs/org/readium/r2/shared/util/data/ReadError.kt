// Stand-in for Readium's ReadError: why a resource or publication could not be read.
package org.readium.r2.shared.util.data

open class ReadError(private val message: String) {
  override fun toString() = message
}
