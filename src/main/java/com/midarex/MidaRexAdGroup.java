package com.midarex;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A set of ads that share one impression. Reading an ad through get reports the impression; size
 * does not.
 */
public final class MidaRexAdGroup {

	// Constants
	private static final String JSON_KEY = "json";
	private static final String ADS_KEY = "ads";
	
	// Impression will be kept in the ad group object
	private Impression impression;
	
	// List of ad included in this group
	private List<MidaRexAd> listAds = new ArrayList<MidaRexAd>();
	
	/**
	 * Builds the impression and ads from http response in JSON
	 */
	protected static MidaRexAdGroup buildFromApiResponse(JSONObject objResponse, int viewId, boolean testMode) {
	
		// When data is empty in the response, no group is built
		if (objResponse == null || objResponse.length() == 0) {
			MidaRexLog.logDebugTagged(MidaRexAdGroup.class.toString(),"No content for this type of view");
			MidaRexLog.logErrorMessage("Error in view response");
			return null;
		}
		
		// The result is null for an empty response, a missing impression or zero ads, so callers
		// get either a group holding ads or nothing.
		MidaRexAdGroup adGroup = new MidaRexAdGroup();
		
		Impression impression = Impression.create(objResponse, viewId, testMode);
		
		if (impression == null) {
			MidaRexLog.logDebugTagged(MidaRexAdGroup.class.toString(), "Error when retrieving impression for MidaRexAdGroup");
			MidaRexLog.logErrorMessage("Error in view content");
			return null;
		}
		// The impression is set before the loop because every ad is built with its impression id.
		adGroup.setImpression(impression);
		
		// If a JSON error happens part way through, the ads already built are kept, and the size
		// check below decides the result.
		try {
			
			JSONObject jsonObj = objResponse.getJSONObject(JSON_KEY);
			JSONArray arrayAdsObj = jsonObj.getJSONArray(ADS_KEY);
	
			for (int i = 0; i < arrayAdsObj.length(); i++) {
				
				// Fetching the ad object json and building the ad
				MidaRexAd ad = MidaRexAd.buildFromJSON(arrayAdsObj.getJSONObject(i), adGroup.getImpression().getImpressionId());
				// An ad that fails to build is skipped and does not stop the rest of the group.
				if (ad != null)
					adGroup.getListAds().add(ad);
			}
		
		} catch (JSONException jsonEx) {
			MidaRexLog.logErrorWithCause(MidaRexAdGroup.class.toString(), "Error with the response from view API", jsonEx);
			MidaRexLog.logErrorMessage("Error in view content");
		}
		
		// At least one ad needs to be returned
		if (adGroup.getListAds().size() == 0) {
			MidaRexLog.logError(MidaRexAdGroup.class.toString(), "No MidaRexAd where received in response");
			MidaRexLog.logErrorMessage("Error in view content");
			return null;
		}

		return adGroup;
	}
	
	/**
	 * @return the impression
	 */
	protected Impression getImpression() {
		return impression;
	}

	/**
	 * @param impression the impression to set
	 */
	protected void setImpression(Impression impression) {
		this.impression = impression;
	}

	/**
	 * @return the listAds
	 */
	protected List<MidaRexAd> getListAds() {
		// This is the field itself, so changes made through it show in size and get.
		return listAds;
	}

	
	/**
	 * @param listAds the listAds to set
	 */
	protected void setListAds(List<MidaRexAd> listAds) {
		this.listAds = listAds;
	}

	
	public int size() {
		
		return listAds.size();
	}
	
	public MidaRexAd get(int index) {
		
		// The impression is reported before the index is checked, so an out-of-range index still
		// reports it before the list throws.
		notifyImpressionShown();
		
		return listAds.get(index);		
	}
	
	/**
	 * Adds the impression to the notification list the first time an ad is read
	 */
	private void notifyImpressionShown() {
	
		if (impression != null) {
		
			// The ads are flagged and the impression posted only when tryStart returns true.
			if (impression.tryStart()) {
				MidaRexLog.logDebugTagged(MidaRexAdGroup.class.toString(), "This impression " + impression.getImpressionId() +  " is added to the notification list");
				
				// Each of the ads will have to remember it has been notified
				for (MidaRexAd ad : listAds) {
					ad.setImpressionNotified(true);
				}
				
				MidaRex.postNotification(impression);
			} else {
				MidaRexLog.logDebugTagged(MidaRexAdGroup.class.toString(), "This impression " + impression.getImpressionId() +  " has already been added to the notification list");
			}
		}
	}
}
