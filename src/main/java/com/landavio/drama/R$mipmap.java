package com.landavio.drama;

/**
 * No fields and a private constructor, so it cannot be instantiated.
 */
public final class R$mipmap {
    private R$mipmap() {
    }
}
