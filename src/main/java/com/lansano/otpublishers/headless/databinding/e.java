/*
 * Binds the ot_sdk_list_item row, whose root is a FrameLayout. b inflates the layout, optionally
 * adds it to the parent, and passes it to c. c checks nine child ids in a fixed order and either
 * builds an instance or throws a NullPointerException naming the first absent one. a() returns the
 * root.
 */
package com.lansano.otpublishers.headless.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.lansano.otpublishers.headless.R;

public final class e implements androidx.viewbinding.a {
    public final FrameLayout a;

    /**
     * Fields b through i follow constructor order: the views found under alwaysActiveTextSdk,
     * item_layout, legit_int_switchButton, sdk_description, sdk_name, switchButton, view3 and
     * view_powered_by_logo.
     */
    public final TextView b;

    public final RelativeLayout c;

    /**
     * d_3 and g are both SwitchCompat, from legit_int_switchButton and switchButton respectively;
     * swapping them would bind the wrong toggle without any error.
     */
    public final SwitchCompat d_3;

    public final TextView e_3;

    public final TextView f;

    public final SwitchCompat g;

    public final View h;

    public final TextView i;

    public e(FrameLayout rootView, TextView alwaysActiveText, RelativeLayout itemLayout, SwitchCompat legitIntSwitch, TextView sdkDescription, FrameLayout sdkItemContainer, TextView sdkName, ImageView showMore, SwitchCompat switchButton, View view3, TextView viewPoweredByLogo) {
        this.a = rootView;
        this.b = alwaysActiveText;
        this.c = itemLayout;
        this.d_3 = legitIntSwitch;
        this.e_3 = sdkDescription;
        this.f = sdkName;
        this.g = switchButton;
        this.h = view3;
        this.i = viewPoweredByLogo;
    }

    public FrameLayout a() {  return a; }

    /**
     * Inflates with parent for layout params but never attaches during inflation; attachToParent
     * alone decides whether addView runs, and that call needs a non-null parent.
     */
    public static e b(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.ot_sdk_list_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return c(root);
    }

    public static e c(View rootView) {
        // Each required child view is looked up in turn; the first missing id is reported.
        int id;
        // A break from any check skips the return and leaves id at the lookup that failed. So if
        // item_layout is absent, the message names item_layout even when later views are absent
        // too.
        missingId: {
            id = R.id.alwaysActiveTextSdk;
            TextView alwaysActiveText = rootView.findViewById(id);
            if (alwaysActiveText == null) {
                break missingId;
            }

            id = R.id.item_layout;
            RelativeLayout itemLayout = rootView.findViewById(id);

            if (itemLayout == null) {
                break missingId;
            }

            id = R.id.legit_int_switchButton;
            SwitchCompat legitIntSwitch = rootView.findViewById(id);

            if (legitIntSwitch == null) {
                break missingId;
            }

            id = R.id.sdk_description;
            TextView sdkDescription = rootView.findViewById(id);

            if (sdkDescription == null) {
                break missingId;
            }

            // No lookup for the container; the root fills that slot. A root that is not a
            // FrameLayout fails here with ClassCastException, but only after the first four views
            // were found.
            FrameLayout sdkItemContainer = (FrameLayout) rootView;


            id = R.id.sdk_name;
            TextView sdkName = rootView.findViewById(id);

            if (sdkName == null) {
                break missingId;
            }

            // show_more is required like the rest; its absence ends the bind with show_more named
            // in the message.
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

            // rootView is cast again for the root slot, so the root and the container argument are
            // one object.
            return new e((FrameLayout) rootView, alwaysActiveText, itemLayout,
                    legitIntSwitch, sdkDescription, sdkItemContainer, sdkName, showMore, switchButton,
                    view3, viewPoweredByLogo);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

}
