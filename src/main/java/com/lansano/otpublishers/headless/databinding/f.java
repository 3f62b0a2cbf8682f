/*
 * Binds a list screen rooted at a RelativeLayout. a(View) looks up ten children by id in a fixed
 * order and either builds an instance or throws a NullPointerException naming the first absent id.
 * Both b.b and c.a call this method on their main_layout child. Any failure here therefore reaches
 * their callers with the inner id's name.
 */
package com.lansano.otpublishers.headless.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lansano.otpublishers.headless.R;

public final class f implements androidx.viewbinding.a {
    /**
     * a and h hold the same RelativeLayout, because a(View) passes rootView both as the root and
     * as sdkListPageContainer.
     */
    public final RelativeLayout a;

    public final ImageView b;

    public final ImageView c;

    /**
     * Holds the RecyclerView found under rv_sdk_list.
     */
    public final RecyclerView d_3;

    public final TextView e;

    /**
     * Holds the SwitchCompat found under sdk_allow_all_toggle; e is the sdk_allow_all_title text
     * beside it.
     */
    public final SwitchCompat f;

    public final TextView g;

    public final RelativeLayout h;

    public final TextView i;

    /**
     * Holds the SearchView found under search_sdk.
     */
    public final SearchView j;

    public f(RelativeLayout rootView, ImageView backFromSdkList, ImageView filterSdk, RecyclerView sdkList, TextView sdkAllowAllTitle, SwitchCompat sdkAllowAllToggle, TextView sdkListPageTitle, RelativeLayout sdkListPageContainer, TextView sdkTitle, SearchView searchSdk, View view2, View view3) {
        this.a = rootView;
        this.b = backFromSdkList;
        this.c = filterSdk;
        this.d_3 = sdkList;
        this.e = sdkAllowAllTitle;
        this.f = sdkAllowAllToggle;
        this.g = sdkListPageTitle;
        this.h = sdkListPageContainer;
        this.i = sdkTitle;
        this.j = searchSdk;
    }

    public static f a(View rootView) {
        // Each required child view is looked up in turn; the first missing id is reported.
        int id;
        // id tracks the lookup in progress, and a break from any check leaves it there. So a
        // missing filter_sdk is reported as filter_sdk even when rv_sdk_list is missing too.
        missingId: {
            id = R.id.back_from_sdklist;
            ImageView backFromSdklist = rootView.findViewById(id);

            if (backFromSdklist == null) {
                break missingId;
            }

            id = R.id.filter_sdk;
            ImageView filterSdk = rootView.findViewById(id);

            if (filterSdk == null) {
                break missingId;
            }

            id = R.id.rv_sdk_list;
            RecyclerView rvSdkList = rootView.findViewById(id);

            if (rvSdkList == null) {
                break missingId;
            }

            id = R.id.sdk_allow_all_title;
            TextView sdkAllowAllTitle = rootView.findViewById(id);

            if (sdkAllowAllTitle == null) {
                break missingId;
            }

            id = R.id.sdk_allow_all_toggle;
            SwitchCompat sdkAllowAllToggle = rootView.findViewById(id);

            if (sdkAllowAllToggle == null) {
                break missingId;
            }

            id = R.id.sdk_list_page_title;
            TextView sdkListPageTitle = rootView.findViewById(id);

            if (sdkListPageTitle == null) {
                break missingId;
            }

            // No lookup here; the root fills the container slot. A root that is not a
            // RelativeLayout fails with ClassCastException, but only after the six views above are
            // found.
            RelativeLayout sdkListPageContainer = (RelativeLayout) rootView;

            id = R.id.sdk_title;
            TextView sdkTitle = rootView.findViewById(id);

            if (sdkTitle == null) {
                break missingId;
            }

            id = R.id.search_sdk;
            SearchView searchSdk = rootView.findViewById(id);

            if (searchSdk == null) {
                break missingId;
            }

            // view2 and view3 are required like every other id, so a layout lacking either one
            // cannot be bound.
            id = R.id.view2;
            View view2 = rootView.findViewById(id);

            if (view2 == null) {
                break missingId;
            }

            id = R.id.view3;
            View view3 = rootView.findViewById(id);

            if (view3 == null) {
                break missingId;
            }

            return new f((RelativeLayout) rootView, backFromSdklist, filterSdk,
                    rvSdkList, sdkAllowAllTitle, sdkAllowAllToggle, sdkListPageTitle,
                    sdkListPageContainer, sdkTitle, searchSdk, view2, view3);
        }
        // The thrown NullPointerException is not caught by b.b or c.a, so their callers see the
        // inner view's name rather than main_layout.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
