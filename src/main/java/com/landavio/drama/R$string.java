package com.landavio.drama;

/**
 * Holds no members; the private constructor blocks any instance.
 */
public final class R$string {
    private R$string() {
    }
}
