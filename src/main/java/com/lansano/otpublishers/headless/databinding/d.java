/*
 * Binds one row layout, ot_google_vendor_list_item, whose root is a RelativeLayout. b inflates the
 * row and hands it to c. c looks up six children by id and either builds an instance holding them
 * or throws a NullPointerException naming the first absent id. a() returns the root.
 */
package com.lansano.otpublishers.headless.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.lansano.otpublishers.headless.R;

public final class d implements androidx.viewbinding.a {
    public final RelativeLayout a;

    public final ImageView b;

    public final SwitchCompat c;

    public final TextView d_3;

    /**
     * Holds the view found under R.id.view3, typed only as View.
     */
    public final View e_3;

    public final TextView f;

    public final RelativeLayout g;

    public d(RelativeLayout rootView, ImageView showMore, SwitchCompat switchButton, TextView vendorName, View divider, TextView poweredByLogo, RelativeLayout vlItems) {
        this.a = rootView;
        this.b = showMore;
        this.c = switchButton;
        this.d_3 = vendorName;
        this.e_3 = divider;
        this.f = poweredByLogo;
        this.g = vlItems;
    }

    public RelativeLayout a() { return a; }

    /**
     * Inflates with parent but without attaching, so the parent supplies layout params while the
     * view stays detached. addView then runs only when attachToParent is true, in which case
     * parent must be non-null or addView throws.
     */
    public static d b(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.ot_google_vendor_list_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return c(root);
    }

    public static d c(View rootView) {
        // Each required child view is looked up in turn; the first missing id is reported.
        int id;
        // id keeps the last id tried, and each break skips the return and goes to the throw with
        // that id set. For example, if gv_show_more is found but switchButton is not, the message
        // names switchButton.
        missingId: {
            id = R.id.gv_show_more;
            ImageView showMore = rootView.findViewById(id);
            if (showMore == null) {
                break missingId;
            }

            id = R.id.switchButton;
            SwitchCompat switchButton = rootView.findViewById(id);
            if (switchButton == null) {
                break missingId;
            }

            id = R.id.vendor_name;
            TextView vendorName = rootView.findViewById(id);
            if (vendorName == null) {
                break missingId;
            }

            id = R.id.view3;
            View view3 = rootView.findViewById(id);
            if (view3 == null) {
                break missingId;
            }

            id = R.id.view_powered_by_logo;
            TextView viewPoweredByLogo = rootView.findViewById(id);
            if (viewPoweredByLogo == null) {
                break missingId;
            }

            id = R.id.vl_items;
            RelativeLayout vlItems = rootView.findViewById(id);
            if (vlItems == null) {
                break missingId;
            }

            // The root cast runs only after all six lookups succeed; a root that is not a
            // RelativeLayout then throws ClassCastException rather than a NullPointerException.
            return new d((RelativeLayout) rootView, showMore, switchButton,
                    vendorName, view3, viewPoweredByLogo, vlItems);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

}
