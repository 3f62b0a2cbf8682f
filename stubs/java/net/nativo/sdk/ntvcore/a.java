// Stand-in for the Nativo SDK's ad (shrunk names as the app calls them): made by the stand-in
// facade net.nativo.sdk.a from the section it serves; u() is the ad's click-out URL.
package net.nativo.sdk.ntvcore;

import java.util.Date;

public class a {
  public final String id;
  public final int campaignId;
  public final String title;
  public final String sponsor;
  public final Date date;
  private final String clickUrl;

  public a(String id, int campaignId, String title, String sponsor, Date date, String clickUrl) {
    this.id = id;
    this.campaignId = campaignId;
    this.title = title;
    this.sponsor = sponsor;
    this.date = date;
    this.clickUrl = clickUrl;
  }

  public String u() {
    return clickUrl;
  }

  /** The kind of template an index takes. */
  public static class b {}
}
