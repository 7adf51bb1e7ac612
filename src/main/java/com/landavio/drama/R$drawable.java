package com.landavio.drama;

/**
 * Each field's value equals the hex in its name: 0x7f080084 is 2131230852. The fields are static
 * but not final, so callers read them at run time rather than inlining them.
 */
public final class R$drawable {
    public static int drawable_7f080084 = 2131230852;
    public static int drawable_7f08008e = 2131230862;
    public static int drawable_7f08008f = 2131230863;
    public static int drawable_7f080090 = 2131230864;
    public static int drawable_7f080091 = 2131230865;
    public static int drawable_7f080092 = 2131230866;
    public static int drawable_7f080093 = 2131230867;
    public static int drawable_7f080094 = 2131230868;
    public static int drawable_7f080097 = 2131230871;
    public static int drawable_7f080098 = 2131230872;
    public static int drawable_7f080099 = 2131230873;
    /**
     * Declaration order is not numeric order: 0x7f080085 comes after 0x7f080099 here.
     */
    public static int drawable_7f080085 = 2131230853;
    public static int drawable_7f08009a = 2131230874;
    public static int drawable_7f08009b = 2131230875;
    public static int drawable_7f08009c = 2131230876;
    public static int drawable_7f08009d = 2131230877;
    public static int drawable_7f08009e = 2131230878;
    public static int drawable_7f08009f = 2131230879;
    public static int drawable_7f0800a0 = 2131230880;
    public static int drawable_7f080086 = 2131230854;
    public static int drawable_7f080087 = 2131230855;
    public static int drawable_7f080088 = 2131230856;
    public static int drawable_7f080089 = 2131230857;
    public static int drawable_7f08008a = 2131230858;
    public static int drawable_7f08008c = 2131230860;
    public static int drawable_7f08008d = 2131230861;
    public static int drawable_7f0800a1 = 2131230881;
    public static int drawable_7f0800a2 = 2131230882;
    public static int drawable_7f0800a3 = 2131230883;
    public static int drawable_7f0800a4 = 2131230884;
    public static int drawable_7f0800a5 = 2131230885;
    public static int drawable_7f0800a6 = 2131230886;
    public static int drawable_7f0800a7 = 2131230887;

    private R$drawable() {
    }
}
