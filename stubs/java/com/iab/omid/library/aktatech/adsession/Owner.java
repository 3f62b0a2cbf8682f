// Stand-in for the Open Measurement SDK's Owner (com.iab.omid.library.aktatech.adsession).
package com.iab.omid.library.aktatech.adsession;

public enum Owner { NATIVE }
