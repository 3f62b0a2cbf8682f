// Stand-in for the Open Measurement SDK's Position (com.iab.omid.library.aktatech.adsession.media).
package com.iab.omid.library.aktatech.adsession.media;

public enum Position { PREROLL, MIDROLL, POSTROLL }
