// Stand-in for ExoPlayer 2's XmlPullParserUtil (util.t0): start and end tag tests.
package com.google.android.exoplayer2.util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class t0 {
  private t0() {}

  /** isStartTag(parser, name) */
  public static boolean f(XmlPullParser parser, String name) throws XmlPullParserException {
    return parser.getEventType() == XmlPullParser.START_TAG && name.equals(parser.getName());
  }

  /** isEndTag(parser, name) */
  public static boolean d(XmlPullParser parser, String name) throws XmlPullParserException {
    return parser.getEventType() == XmlPullParser.END_TAG && name.equals(parser.getName());
  }
}
