package com.landavio.drama;

/**
 * Has only a private constructor, so it holds nothing to reference.
 */
public final class R$color {
    private R$color() {
    }
}
