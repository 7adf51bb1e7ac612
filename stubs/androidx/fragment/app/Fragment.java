// Stand-in for AndroidX's Fragment: a piece of UI whose view a FragmentManager puts into a container.
package androidx.fragment.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {
    View view;
    boolean added;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public final View getView() {
        return view;
    }

    public final boolean isAdded() {
        return added;
    }
}
