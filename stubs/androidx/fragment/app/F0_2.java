// Stand-in for androidx.fragment's obfuscated fragment state manager: c is the fragment it manages.
package androidx.fragment.app;

import androidx.core.app.SharedElementCallback;

public class F0_2 {
    public final Managed c;

    public F0_2(Managed c) {
        this.c = c;
    }

    /** The managed fragment, whose shared-element enter callback the transition code reads. */
    public static class Managed extends Fragment {
        @Override
        public SharedElementCallback getEnterTransitionCallback() {
            return super.getEnterTransitionCallback();
        }
    }
}
