// Stand-in for androidx.fragment's obfuscated fragment state manager: it holds the fragment it manages.
package androidx.fragment.app;

import androidx.core.app.SharedElementCallback;

public class FragmentStateHolder {
    public final Managed fragment;

    public FragmentStateHolder(Managed fragment) {
        this.fragment = fragment;
    }

    /** The managed fragment, whose shared-element enter callback the transition code reads. */
    public static class Managed extends Fragment {
        @Override
        public SharedElementCallback getEnterTransitionCallback() {
            return super.getEnterTransitionCallback();
        }
    }
}
