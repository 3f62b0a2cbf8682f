/*
 * Binds a layout whose root is a RelativeLayout. The static a(View) finds each required child by
 * resource id and passes them all to the constructor, which keeps them in public final fields
 * named by single letters. The lookups form one deep chain of null checks. As a result, a(View)
 * either returns an instance whose fields are all set or throws an exception. A missing child
 * gives a NullPointerException naming the first id it could not find. A root that is not a
 * RelativeLayout gives a ClassCastException. Every field is final, so nothing is looked up again
 * after construction.
 */
package com.lansano.otpublishers.headless.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lansano.otpublishers.headless.R;

/**
 * Each field is set once by the constructor, so an instance reflects the view tree only as it
 * stood when a(View) ran; views added or replaced later are not seen.
 */
public final class a implements androidx.viewbinding.a  {
    /**
     * The root view; a(View) passes the same RelativeLayout here and, as bannerContainer, to h, so
     * a and h refer to one object.
     */
    public final RelativeLayout a;
    /**
     * Fields b through g hold, in constructor order, the text views found under alert_notice_text,
     * banner_additional_desc_after_desc, banner_additional_desc_after_dpd,
     * banner_additional_desc_after_title, banner_IAB_desc and banner_IAB_title.
     */
    public final TextView b;
    public final TextView c;
    public final TextView d_3;
    public final TextView e;
    public final TextView f;
    public final TextView g;
    /**
     * Same object as a, cast from rootView a second time in a(View) rather than found by id.
     */
    public final RelativeLayout h;
    /**
     * Holds the ImageView found under banner_logo; j and k hold banner_title and
     * banner_top_layout.
     */
    public final ImageView i;
    public final TextView j;
    public final LinearLayout k;
    /**
     * Holds the Button found under btn_accept_cookies; m holds btn_reject_cookies, so swapping the
     * two constructor arguments would silently wire the wrong buttons.
     */
    public final Button l;
    public final Button m;
    /**
     * Holds button_layout; o, p and q hold close_banner (an ImageView), close_banner_button and
     * close_banner_text.
     */
    public final LinearLayout n;
    public final ImageView o;
    public final Button p;
    public final TextView q;
    /**
     * Holds cookie_policy_banner; s and t hold cookies_setting (a TextView) and
     * cookies_setting_button (a Button), which share a prefix but differ in type.
     */
    public final TextView r;
    public final TextView s;
    public final Button t;
    /**
     * Holds the ScrollView found under cookies_text_layout.
     */
    public final ScrollView u;
    /**
     * Holds show_vendors_list; w, x and y hold small_banner_close, small_banner_title and
     * small_banner_top_layout.
     */
    public final TextView v;
    public final ImageView w;
    public final TextView x;
    public final RelativeLayout y;

    /**
     * Assigns arguments to fields without any null check; only when called through a(View) has
     * every argument already been checked for null, so a direct call can leave fields null.
     */
    public a(RelativeLayout rootView, TextView alertNoticeText, TextView bannerAdditionalDescAfterDesc, TextView bannerAdditionalDescAfterDpd, TextView bannerAdditionalDescAfterTitle, TextView bannerIabDesc, TextView bannerIabTitle, RelativeLayout bannerContainer, ImageView bannerLogo, TextView bannerTitle, LinearLayout bannerTopLayout, Button acceptCookiesButton, Button rejectCookiesButton, LinearLayout buttonLayout, ImageView closeBanner, Button closeBannerButton, TextView closeBannerText, TextView cookiePolicyBanner, TextView cookiesSetting, Button cookiesSettingButton,  ScrollView cookiesTextLayout, LinearLayout rightSideElementsLayout, TextView showVendorsList, ImageView smallBannerClose, TextView smallBannerTitle, RelativeLayout smallBannerTopLayout) {
        this.a = rootView;
        this.b = alertNoticeText;
        this.c = bannerAdditionalDescAfterDesc;
        this.d_3 = bannerAdditionalDescAfterDpd;
        this.e = bannerAdditionalDescAfterTitle;
        this.f = bannerIabDesc;
        this.g = bannerIabTitle;
        this.h = bannerContainer;
        this.i = bannerLogo;
        this.j = bannerTitle;
        this.k = bannerTopLayout;
        this.l = acceptCookiesButton;
        this.m = rejectCookiesButton;
        this.n = buttonLayout;
        this.o = closeBanner;
        this.p = closeBannerButton;
        this.q = closeBannerText;
        this.r = cookiePolicyBanner;
        this.s = cookiesSetting;
        this.t = cookiesSettingButton;
        this.u = cookiesTextLayout;
        this.v = showVendorsList;
        this.w = smallBannerClose;
        this.x = smallBannerTitle;
        this.y = smallBannerTopLayout;
    }

    /**
     * Each lookup sits inside the previous non-null check, and id is overwritten just before each
     * lookup. When any check fails, control falls out of every enclosing if to the throw with id
     * still naming that view. For example, if all views up to banner_logo are found but
     * banner_title is not, id equals R.id.banner_title at the throw.
     */
    public static a a(View rootView) {
        // Each required child view is looked up in turn; the first missing id is reported.
        int id;
        // This sequence fixes which id is reported when several views are absent: the earliest one
        // in this order wins, regardless of where it sits in the layout.
        id = R.id.alert_notice_text;
        TextView alertNoticeText = rootView.findViewById(id);
        if (alertNoticeText != null) {
            id = R.id.banner_additional_desc_after_desc;
            TextView bannerAdditionalDescAfterDesc = rootView.findViewById(id);
            if (bannerAdditionalDescAfterDesc != null) {
                id = R.id.banner_additional_desc_after_dpd;
                TextView bannerAdditionalDescAfterDpd = rootView.findViewById(id);
                if (bannerAdditionalDescAfterDpd != null) {
                    id = R.id.banner_additional_desc_after_title;
                    TextView bannerAdditionalDescAfterTitle = rootView.findViewById(id);
                    if (bannerAdditionalDescAfterTitle != null) {
                        id = R.id.banner_IAB_desc;
                        TextView bannerIabDesc = rootView.findViewById(id);
                        if (bannerIabDesc != null) {
                            id = R.id.banner_IAB_title;
                            TextView bannerIabTitle = rootView.findViewById(id);
                            if (bannerIabTitle != null) {
                                // No lookup happens for the container; the root itself fills that
                                // slot. If rootView is not a RelativeLayout, this cast throws
                                // ClassCastException instead of the NullPointerException below,
                                // and only after the six text views above were found.
                                RelativeLayout bannerContainer = (RelativeLayout) rootView;
                                id = R.id.banner_logo;
                                ImageView bannerLogo = rootView.findViewById(id);
                                if (bannerLogo != null) {
                                    id = R.id.banner_title;
                                    TextView bannerTitle = rootView.findViewById(id);
                                    if (bannerTitle != null) {
                                        id = R.id.banner_top_layout;
                                        LinearLayout bannerTopLayout = rootView.findViewById(id);
                                        if (bannerTopLayout != null) {
                                            id = R.id.btn_accept_cookies;
                                            Button acceptCookiesButton = rootView.findViewById(id);
                                            if (acceptCookiesButton != null) {
                                                id = R.id.btn_reject_cookies;
                                                Button rejectCookiesButton = rootView.findViewById(id);
                                                if (rejectCookiesButton != null) {
                                                    id = R.id.button_layout;
                                                    LinearLayout buttonLayout = rootView.findViewById(id);
                                                    if (buttonLayout != null) {
                                                        id = R.id.close_banner;
                                                        ImageView closeBanner = rootView.findViewById(id);
                                                        if (closeBanner != null) {
                                                            id = R.id.close_banner_button;
                                                            Button closeBannerButton = rootView.findViewById(id);
                                                            if (closeBannerButton != null) {
                                                                id = R.id.close_banner_text;
                                                                TextView closeBannerText = rootView.findViewById(id);
                                                                if (closeBannerText != null) {
                                                                    id = R.id.cookie_policy_banner;
                                                                    TextView cookiePolicyBanner = rootView.findViewById(id);
                                                                    if (cookiePolicyBanner != null) {
                                                                        id = R.id.cookies_setting;
                                                                        TextView cookiesSetting = rootView.findViewById(id);
                                                                        if (cookiesSetting != null) {
                                                                            id = R.id.cookies_setting_button;
                                                                            Button cookiesSettingButton = rootView.findViewById(id);
                                                                            if (cookiesSettingButton != null) {
                                                                                id = R.id.cookies_text_layout;
                                                                                ScrollView cookiesTextLayout = rootView.findViewById(id);
                                                                                if (cookiesTextLayout != null) {
                                                                                    // The floating_button_layout id must resolve like
                                                                                    // every other id here, or the bind fails and reports
                                                                                    // floating_button_layout.
                                                                                    id = R.id.floating_button_layout;
                                                                                    LinearLayout rightSideElementsLayout = rootView.findViewById(id);
                                                                                    if (rightSideElementsLayout != null) {
                                                                                        id = R.id.show_vendors_list;
                                                                                        TextView showVendorsList = rootView.findViewById(id);
                                                                                        if (showVendorsList != null) {
                                                                                            id = R.id.small_banner_close;
                                                                                            ImageView smallBannerClose = rootView.findViewById(id);
                                                                                            if (smallBannerClose != null) {
                                                                                                id = R.id.small_banner_title;
                                                                                                TextView smallBannerTitle = rootView.findViewById(id);
                                                                                                if (smallBannerTitle != null) {
                                                                                                    id = R.id.small_banner_top_layout;
                                                                                                    RelativeLayout smallBannerTopLayout = rootView.findViewById(id);
                                                                                                    if (smallBannerTopLayout != null) {
                                                                                                        // Reached only when all lookups returned non-null;
                                                                                                        // rootView is cast again for the root slot, so the
                                                                                                        // root and bannerContainer arguments are the same
                                                                                                        // object.
                                                                                                        return new a((RelativeLayout) rootView, alertNoticeText,
                                                                                                                bannerAdditionalDescAfterDesc, bannerAdditionalDescAfterDpd, bannerAdditionalDescAfterTitle,
                                                                                                                bannerIabDesc, bannerIabTitle, bannerContainer, bannerLogo, bannerTitle, bannerTopLayout,
                                                                                                                acceptCookiesButton, rejectCookiesButton, buttonLayout, closeBanner, closeBannerButton,
                                                                                                                closeBannerText, cookiePolicyBanner, cookiesSetting, cookiesSettingButton,
                                                                                                                cookiesTextLayout, rightSideElementsLayout, showVendorsList, smallBannerClose, smallBannerTitle,
                                                                                                                smallBannerTopLayout);
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached whenever any check fails; getResourceName turns the int id into its full
        // package:type/entry form, so a missing banner_title yields a name ending in
        // id/banner_title.
        String missingId = rootView.getResources().getResourceName(id);
        // Throwing instead of returning null means callers never receive a partly bound instance;
        // the message carries the resolved name, not the raw int.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
