/*
 * Hands each VAST ad straight to the VPAID view supplied at construction, which must be non-null
 * for forwardVast.
 */
package com.jalvilix.androidsdk.player;

import com.jalvilix.androidsdk.util.VastAd;

public class VastForwarder extends PlayerComponent {
	
	private JalvilixVpaidView vpaidView = null;
	
	public VastForwarder(JalvilixVpaidView vpaidView) {
		this.vpaidView = vpaidView;
	}
	
	public void forwardVast(VastAd vast) {
		vpaidView.loadAd(vast);
	}
	
	@Override
	protected void reset() {
		 
	}
}
