package com.landavio.drama;

/**
 * A private constructor and no fields, so there is nothing to use.
 */
public final class R$xml {
    private R$xml() {
    }
}
