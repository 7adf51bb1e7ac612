/*
 * Declares an empty final class in the composer package, with no members.
 */
package com.landavio.drama.composer;

public final class ComposerSpec {
}
