package com.landavio.drama;

/**
 * Only a private constructor is declared, so it exposes nothing.
 */
public final class R$raw {
    private R$raw() {
    }
}
