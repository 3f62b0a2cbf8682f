/*
 * Parses one ad's JSON into fields that the getters expose: identity text, duration, companion and
 * verification lists, a single optional icon with its click and view tracking, tracking URLs
 * grouped by event type, and one chosen media file. All parsing happens in the constructor, so the
 * getters only read or copy what it stored. Companion and Verification objects keep their JSON and
 * hand it back through getCompanionsJson and getVerificationsJson.
 */
package com.jalvilix.androidsdk.util;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VastAd {
	
	String description;
	String adId;
	String adParameters;
	String title;
	int bitrateBps;
	int durationMillis;
	LinkedList<Companion> companions;
	LinkedList<Verification> verifications;
	String mediaUrl;
	String mediaType;
	boolean vpaid=false;
	int width;
	int height;
	JSONArray icons = new JSONArray();
	String iconData = "";  // Need to have some blank string
	String clickThrough = "";
	List<String> clickTrackings = new ArrayList<String>();
	List<String> viewTrackings = new ArrayList<String>();
	/**
	 * Both maps hold the same URLs from the tracking array: one keyed by type exactly as given,
	 * the other by its English lowercase form.
	 */
	HashMap<String, ArrayList<String>> trackingUrlsByLowerType = new HashMap<String, ArrayList<String>>();
	HashMap<String, ArrayList<String>> trackingUrlsByType = new HashMap<String, ArrayList<String>>();
	
	
	/**
	 * Holds one companion's JSON unchanged so that getCompanionsJson can return it as it was.
	 */
	private class Companion{
		private JSONObject json;
		public Companion(JSONObject json){
			this.json = json;
		}
		
		protected JSONObject toJson(){
			return json;
		}
	}

	/**
	 * Parse the JSON describing an ad, as well as the companion ad.
	 */
	public VastAd(JSONObject adJson) throws JSONException{
		// ad_id, duration and tracking are read with throwing getters, so if any of them is
		// missing the whole constructor fails with JSONException; the other text fields default to
		// empty strings.
		adId = adJson.getString("ad_id");
		title = adJson.optString("ad_title");
		description = adJson.optString("ad_description");
	 	
		bitrateBps = 0;
		// Duration arrives in whole seconds, so 15 becomes 15000 ms.
		durationMillis = adJson.getInt("duration") * 1000;
		adParameters = adJson.optString("ad_parameters", "");
		JSONArray tracking = adJson.getJSONArray("tracking");

		companions = new LinkedList<Companion>();
		verifications = new LinkedList<Verification>();
		bitrateBps = 0;
		
		if (adJson.has("companions")){
			JSONArray companionsArray = adJson.getJSONArray("companions");
			for (int i=0; i<companionsArray.length(); i++){
				JSONObject companionJson = companionsArray.getJSONObject(i);
				Companion companion = new Companion(companionJson);
				companions.add(companion);
			}
		}
		
		if (adJson.has("verification")){
			JSONArray verificationsArray = adJson.getJSONArray("verification");
			for (int i=0; i<verificationsArray.length(); i++){
				JSONObject verificationJson = verificationsArray.getJSONObject(i);
				Verification verification = new Verification(verificationJson);
				verifications.add(verification);
			}
		}
		
		if (adJson.has("icons")) {			
			JSONArray icons_array = new JSONArray();
			
			// Only a single icon is supported
			
			try {
				// If icons is not an array, the exception is dropped and the empty array stays,
				// which then falls through to the error log below.
				icons_array = adJson.getJSONArray("icons");
			}
			catch(Exception e) {
				
			}
			
			icons = icons_array;
			
			
			// Icon tracking and click data are taken only when there is exactly one icon; with
			// none or several, iconData and clickThrough keep their empty defaults and both
			// tracking lists stay empty.
			if(icons_array.length() == 1) {
				JSONObject icon = icons_array.getJSONObject(0);
				
				if(icon.has("viewTracking")) {
					JSONArray view_tracking_array = icon.getJSONArray("viewTracking");
					
					for(int v=0; v < view_tracking_array.length(); v++) {
						viewTrackings.add(view_tracking_array.getString(v));
					}
				}
				
				// Click information is read only when the icon has both data and clicks; tracking
				// entries without a url are skipped.
				if(icon.has("data") && icon.has("clicks")) {
					iconData = icon.getString("data");
				
					JSONObject clicks = icon.getJSONObject("clicks");
					
					// clickThrough
					if(clicks.has("clickThrough")) {
						clickThrough = clicks.getString("clickThrough");
					}
					
					// click tracking as an array
					
					if(clicks.has("tracking")) {
						JSONArray tracking_array = clicks.getJSONArray("tracking");
						
						for(int t=0; t < tracking_array.length(); t++) {
							JSONObject tracking_obj = tracking_array.getJSONObject(t);
							
							if(tracking_obj.has("url")) {
								clickTrackings.add(tracking_obj.getString("url"));
							}
						}
					}

				}
			}
			else {
				Logger.logError("VastAd", "Ad contained either 0 or more than 1 icon. Only 1 icon is supported.");
			}

		}
		
		int tracking_length = tracking.length();
		
		// populate both versions for tracking urls by type
		for (int i=0; i<tracking_length; i++){
			JSONObject trackingEvent = tracking.getJSONObject(i);
			String type = trackingEvent.getString("type");
			// Locale.ENGLISH keeps lowercasing independent of the device locale. Entries Start:u1
			// and start:u2 give byType {Start:[u1], start:[u2]} but byLowerType {start:[u1, u2]}.
			String lower_type = trackingEvent.getString("type").toLowerCase(Locale.ENGLISH);
			
			String url = trackingEvent.getString("url");
			
			// A list is created the first time a key appears, so repeated types append their URLs
			// in array order.
			if(trackingUrlsByType.get(type) == null) {
				trackingUrlsByType.put(type, new ArrayList<String>());
			}
			
			if(trackingUrlsByLowerType.get(lower_type) == null) {
				trackingUrlsByLowerType.put(lower_type, new ArrayList<String>());
			}
			
			trackingUrlsByType.get(type).add(url);
			trackingUrlsByLowerType.get(lower_type).add(url);
		}
				
		for(int i=0; i < tracking_length; i++) {
			JSONObject trackingEvent = tracking.getJSONObject(i);	
			String type = trackingEvent.getString("type").toLowerCase(Locale.US);
			String url = trackingEvent.getString("url");
		}

			try{
				JSONArray media = adJson.getJSONArray("media");
				for (int i=0; i<media.length(); i++){
					JSONObject mediaEvent = media.getJSONObject(i);
					// The bitrate comes from the last media entry that has one, whether or not
					// that entry is the one chosen below.
					if (mediaEvent.has("bitrate")) {
						bitrateBps = mediaEvent.getInt("bitrate");
					}
					
					/** 
					 * Prefer a stream no larger than 1280x720.
					 */
					if (mediaEvent.getString("type").contains("mp4") || mediaEvent.getString("type").contains("application/x-mpegURL")
					 || (mediaEvent.getString("type").contains("application/javascript") )
					){
						int mediaWidth = mediaEvent.getInt("width");
						int mediaHeight = mediaEvent.getInt("height");
						
						// A qualifying entry replaces the current choice unless that choice is
						// HLS, so the first HLS stream within 1280x720 is kept, while other types
						// are overwritten by later entries. mediaUrl is tested first, which keeps
						// mediaType from being read before it is set.
						if ((mediaWidth <= (1280)) && (mediaHeight <= 720) && ( (mediaUrl == null) || !mediaType.contains("application/x-mpegURL"))){
							width = mediaWidth;
							height = mediaHeight;
							mediaUrl = mediaEvent.getString("url");
							mediaType = mediaEvent.getString("type");
							vpaid = mediaEvent.optString("apiFramework","").equalsIgnoreCase("VPAID");
						}
						
						if(mediaUrl != null) // Prepend a scheme to scheme-relative URLs
						{
							try
							{
								// If URI parsing fails, the URL is kept unchanged and only the
								// stack trace is printed.
								URI uri = new URI(mediaUrl);
							
								if (uri.getScheme() == null)
								{
									mediaUrl = "http:" + mediaUrl;
								}
							}
							catch (URISyntaxException use)
							{
								use.printStackTrace();
							}
						}
					}
				}
			}
			catch(JSONException je)
			{
				// Any JSON error here, such as a missing media array or a media entry without
				// type, width or height, drops the chosen URL, while width, height, mediaType and
				// vpaid keep whatever was last set.
				mediaUrl = null;
			}


	}
	
	public String getDescription() {
		return description;
	}

	public String getAdId() {
		return adId;
	}

	public String getAdParameters() {
		return adParameters;
	}

	public String getTitle() {
		return title;
	}
	
	public JSONArray getVerificationsJson(){
		JSONArray verificationsJson = new JSONArray();
		for (Verification v : verifications){
			JSONObject vJson = v.toJson();
			// Verifications built from null JSON are left out of the array.
			if (vJson != null){
				verificationsJson.put(vJson);
			}
		}
		return verificationsJson;
	}

	/** Retrieve the media bitrate in kbps */
	public int getBitrateKbps(){
		// Integer division: 1500000 bps gives 1500, and anything under 1000 gives 0.
		return bitrateBps / 1000;
	}
	
	public JSONArray getCompanionsJson(){
		JSONArray companionsJson = new JSONArray();
		for (Companion companion : companions){
			JSONObject companionJson = companion.toJson();
			if (companionJson != null){
				companionsJson.put(companionJson);
			}
		}
		return companionsJson;
	}

	public int getDurationMillis() {
		return durationMillis;
	}

	public String getMediaType() {
		return mediaType;
	}

	public int getHeight() {
		return height;
	}
	
	public String getClickThrough() {
		return clickThrough;
	}
	
	public List<String> getClickTrackings() {
		// Returns a copy, so callers cannot change the stored list; the tracking maps below are
		// returned directly, so changes to them affect this ad.
		return new ArrayList<String>(clickTrackings);
	}
	
	public String getIconData() {
		return iconData;
	}
	
	public List<String> getViewTrackings() {
		return new ArrayList<String>(viewTrackings);
	}
	
	public String getIconsJson() {
		if (icons == null) {
			// Return an empty JSON array
			return new JSONArray().toString();
		}
		return icons.toString();
	}
        
	public String getMediaUrl() {
		return mediaUrl;
	}
	
	public HashMap<String, ArrayList<String>> getTrackingUrlsByType() {
		return trackingUrlsByType;
	}
	
	public HashMap<String, ArrayList<String>> getTrackingUrlsByLowerType() {
		return trackingUrlsByLowerType;
	}

	public int getWidth() {
		return width;
	}
	
	public boolean isVpaid() {
		return vpaid;
	}
	
	
}
