// Stand-in for AndroidX appcompat's AppCompatEditText (served only as an AAR that this build can't link): a plain EditText.
package androidx.appcompat.widget;

import android.content.Context;
import android.widget.EditText;

public class AppCompatEditText extends EditText {
    public AppCompatEditText(Context context) {
        super(context);
    }
}
