/*
 * Binds a CoordinatorLayout root whose main_layout child is itself bound by f.a, so one object
 * exposes both the root and the nested f binding. b(View) throws a NullPointerException naming
 * main_layout when that child is absent. Failures inside main_layout surface from f.a instead.
 */
package com.lansano.otpublishers.headless.databinding;

import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.lansano.otpublishers.headless.R;

public final class b implements androidx.viewbinding.a  {
    /**
     * a and c hold the same CoordinatorLayout, because b(View) passes rootView for both.
     */
    public final CoordinatorLayout a;

    public final f b;

    public final CoordinatorLayout c;

    public b(CoordinatorLayout rootView, f sdkListLayout, CoordinatorLayout coordinatorLayout) {
        this.a = rootView;
        this.b = sdkListLayout;
        this.c = coordinatorLayout;
    }

    public static b b(View rootView) {
        // The id of the missing child view is reported if the lookup fails.
        int id;
        missingId: {
            id = R.id.main_layout;
            View mainLayoutView = rootView.findViewById(id);

            if (mainLayoutView == null) {
                break missingId;
            }
            // Any NullPointerException from f.a propagates unchanged and names the inner view, not
            // main_layout.
            f mainLayout = f.a(mainLayoutView);

            CoordinatorLayout coordinatorLayout = (CoordinatorLayout) rootView;
            return new b(coordinatorLayout, mainLayout, coordinatorLayout);

        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    public CoordinatorLayout a() {  return a;  }

}
