// Stand-in for the Open Measurement SDK's FriendlyObstructionPurpose (com.iab.omid.library.aktatech.adsession).
package com.iab.omid.library.aktatech.adsession;

public enum FriendlyObstructionPurpose { OTHER }
