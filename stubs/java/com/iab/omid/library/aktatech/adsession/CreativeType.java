// Stand-in for the Open Measurement SDK's CreativeType (com.iab.omid.library.aktatech.adsession).
package com.iab.omid.library.aktatech.adsession;

public enum CreativeType { VIDEO }
