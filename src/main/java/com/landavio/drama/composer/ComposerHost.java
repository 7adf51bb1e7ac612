package com.landavio.drama.composer;

/**
 * Final and without members, so only the type itself can be referenced.
 */
public final class ComposerHost {
}
