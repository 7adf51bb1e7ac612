package com.landavio.drama;

/**
 * Only a private constructor exists; there is nothing to reference.
 */
public final class R$integer {
    private R$integer() {
    }
}
