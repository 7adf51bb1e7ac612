package com.landavio.drama;

public final class R$style {
    /**
     * 2132017166 is 0x7f14000e. The field is non-final, so it is read at run time.
     */
    public static int appTheme = 2132017166;

    private R$style() {
    }
}
