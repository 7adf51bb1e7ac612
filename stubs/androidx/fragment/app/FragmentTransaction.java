// Stand-in for AndroidX's FragmentTransaction: adds and removes fragments when committed.
package androidx.fragment.app;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class FragmentTransaction {
    private final FragmentManager manager;
    private final List<Runnable> ops = new ArrayList<>();

    FragmentTransaction(FragmentManager manager) {
        this.manager = manager;
    }

    /**
     * The args Bundle is dropped here, whereas AndroidX sets it as the fragment's arguments.
     */
    public FragmentTransaction add(int containerViewId, Class<? extends Fragment> fragmentClass, Bundle args, String tag) {
        ops.add(() -> manager.add(containerViewId, fragmentClass, tag));
        return this;
    }

    public FragmentTransaction remove(Fragment fragment) {
        ops.add(() -> manager.remove(fragment));
        return this;
    }

    public void commitNowAllowingStateLoss() {
        for (Runnable op : ops) op.run();
        ops.clear();
    }
}
