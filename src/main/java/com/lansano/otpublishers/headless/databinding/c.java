package com.lansano.otpublishers.headless.databinding;

import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.lansano.otpublishers.headless.R;

/**
 * Binding for a CoordinatorLayout root whose main_layout child is bound by f.
 */
public final class c implements androidx.viewbinding.a {
    public final CoordinatorLayout a;

    public final f b;

    public c(CoordinatorLayout rootView, f content) {
        this.a = rootView;
        this.b = content;
    }

    /**
     * If main_layout is absent, its id is reported. Views missing inside it are reported by f.a.
     */
    public static c a(View rootView) {
        // The id of the missing child view is reported if the lookup fails.
        int id;
        missingId: {
            id = R.id.main_layout;
            View mainLayout = rootView.findViewById(id);
            if (mainLayout == null) {
                break missingId;
            }
            f content = f.a(mainLayout);

            // The root must be a CoordinatorLayout, or this cast throws.
            return new c((CoordinatorLayout) rootView, content);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

}
