/*
 * Binds the ot_vendors_list_item row, whose root is a RelativeLayout. b inflates it, optionally
 * attaches it, and passes it to c. c checks eight child ids in a fixed order and either builds an
 * instance or throws a NullPointerException naming the first absent one. a() returns the root.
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

public final class g implements androidx.viewbinding.a {
    public final RelativeLayout a;

    /**
     * b and d_3 are both SwitchCompat: b comes from legit_int_switchButton and d_3 from
     * switchButton, so swapping them would bind the wrong toggle silently.
     */
    public final SwitchCompat b;

    public final ImageView c;

    public final SwitchCompat d_3;

    public final TextView e_3;

    /**
     * Holds the view found under view3, typed only as View; g and h hold view_powered_by_logo and
     * vl_items.
     */
    public final View f;

    public final TextView g;

    public final RelativeLayout h;

    public g(RelativeLayout rootView, SwitchCompat legitIntSwitch, ImageView showMore, SwitchCompat switchButton, TextView vendorName, TextView vendorsPrivacyNotice, View view3, TextView viewPoweredByLogo, RelativeLayout vlItems) {
        this.a = rootView;
        this.b = legitIntSwitch;
        this.c = showMore;
        this.d_3 = switchButton;
        this.e_3 = vendorName;
        this.f = view3;
        this.g = viewPoweredByLogo;
        this.h = vlItems;
    }

    public RelativeLayout a() {
        return a;
    }

    /**
     * Inflates with parent only for layout params and never attaches during inflation;
     * attachToParent then decides whether addView runs, which needs a non-null parent.
     */
    public static g b(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.ot_vendors_list_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return c(root);
    }

    public static g c(View rootView) {
        // Each required child view is looked up in turn; the first missing id is reported.
        int id;
        // Lookup order sets which id is reported: if both vendor_name and vl_items are absent, id
        // is R.id.vendor_name at the throw.
        missingId: {
            id = R.id.legit_int_switchButton;
            SwitchCompat legitIntSwitchButton = rootView.findViewById(id);
            if (legitIntSwitchButton == null) {
                break missingId;
            }

            id = R.id.show_more;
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

            id = R.id.vendors_privacy_notice;
            TextView vendorsPrivacyNotice = rootView.findViewById(id);
            if (vendorsPrivacyNotice == null) {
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

            // The root cast happens only after all eight lookups pass; a root that is not a
            // RelativeLayout then throws ClassCastException instead of the NullPointerException
            // below.
            return new g((RelativeLayout) rootView, legitIntSwitchButton,
                    showMore, switchButton, vendorName, vendorsPrivacyNotice, view3,
                    viewPoweredByLogo, vlItems);
        }
        // getResourceName gives the full package:type/entry string, so the message names the view
        // rather than its int id.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
