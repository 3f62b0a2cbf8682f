// Stand-in for the Open Measurement SDK's ImpressionType (com.iab.omid.library.aktatech.adsession).
package com.iab.omid.library.aktatech.adsession;

public enum ImpressionType { BEGIN_TO_RENDER }
