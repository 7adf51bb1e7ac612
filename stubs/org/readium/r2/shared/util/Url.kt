// Stand-in for Readium's Url, AbsoluteUrl and Try: an address compared by its text, and a success or failure result.
package org.readium.r2.shared.util

open class Url(private val value: String) {
  override fun toString() = value
  override fun equals(other: Any?) = other is Url && other.value == value
  override fun hashCode() = value.hashCode()
}

class AbsoluteUrl(value: String) : Url(value)

sealed class Try<out S, out F> {
  class Success<S>(val value: S) : Try<S, Nothing>()
  class Failure<F>(val value: F) : Try<Nothing, F>()
}

inline fun <S, F> Try<S, F>.getOrElse(onFailure: (F) -> S): S = when (this) {
  is Try.Success -> value
  is Try.Failure -> onFailure(value)
}
