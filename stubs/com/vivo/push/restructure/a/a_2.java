// Stand-in for the vivo push SDK's received push task, which is not served; it answers what a caller built it with.
package com.vivo.push.restructure.a;

import android.content.Intent;

public class a_2 {
    private final Intent intent;
    private final boolean flagged;
    private final int type;
    private final String target;

    public a_2(Intent intent, boolean flagged, int type, String target) {
        this.intent = intent;
        this.flagged = flagged;
        this.type = type;
        this.target = target;
    }

    public Intent b() {
        return intent;
    }

    public boolean g() {
        return flagged;
    }

    public int k() {
        return type;
    }

    public String l() {
        return target;
    }
}
