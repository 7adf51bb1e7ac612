// Stand-in for Readium's reading Theme and preference Color.
package org.readium.r2.navigator.preferences

enum class Theme { LIGHT, DARK, SEPIA }

data class Color(val int: Int)
