// Stand-in for the Open Measurement SDK's InteractionType (com.iab.omid.library.aktatech.adsession.media).
package com.iab.omid.library.aktatech.adsession.media;

public enum InteractionType { CLICK, INVITATION_ACCEPTED }
