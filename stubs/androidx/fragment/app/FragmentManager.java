// Stand-in for AndroidX's FragmentManager: makes fragments through its factory, puts their views into
// the Activity's container views and finds them by tag.
package androidx.fragment.app;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

public class FragmentManager {
    private final FragmentActivity activity;
    private final Map<String, Fragment> byTag = new HashMap<>();
    private FragmentFactory fragmentFactory = new FragmentFactory();

    FragmentManager(FragmentActivity activity) {
        this.activity = activity;
    }

    public FragmentFactory getFragmentFactory() {
        return fragmentFactory;
    }

    public void setFragmentFactory(FragmentFactory factory) {
        fragmentFactory = factory;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    public Fragment findFragmentByTag(String tag) {
        return byTag.get(tag);
    }

    /**
     * Of the lifecycle, only onCreateView is called. Where AndroidX throws because no view has
     * containerId, this stub leaves the view unattached and still marks the fragment added.
     */
    void add(int containerId, Class<? extends Fragment> fragmentClass, String tag) {
        Fragment fragment = fragmentFactory.instantiate(fragmentClass.getClassLoader(), fragmentClass.getName());
        ViewGroup container = activity.findViewById(containerId);
        fragment.view = fragment.onCreateView(LayoutInflater.from(activity), container, null);
        if (container != null && fragment.view != null) container.addView(fragment.view);
        fragment.added = true;
        if (tag != null) byTag.put(tag, fragment);
    }

    void remove(Fragment fragment) {
        if (fragment.view != null && fragment.view.getParent() instanceof ViewGroup) {
            ((ViewGroup) fragment.view.getParent()).removeView(fragment.view);
        }
        fragment.added = false;
        byTag.values().remove(fragment);
    }
}
