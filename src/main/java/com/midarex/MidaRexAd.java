/*
 * Holds one ad's fields, filled from a JSON object by buildFromJSON and written back by
 * toJSONObject using the same key constants. Each key is read only when present, so absent keys
 * leave ints at 0 and strings at null. The public getters expose display fields. The instance tap
 * posts a Campaign notification through MidaRex and then opens the download URL, but only after
 * impressionNotified has been set true through setImpressionNotified; before that it only logs an
 * error.
 */
package com.midarex;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An ad returned by MidaRex
 */
public final class MidaRexAd
{
	private int campaignId;
	private String downloadUrl;
	private int campaignType;
	private String data;
	private String impressionId;
	/**
	 * Starts false and is changed only through setImpressionNotified. The instance tap() checks it
	 * before doing anything else.
	 */
	private boolean impressionNotified;

	private String name;
	private String description;
	private String category;
	private String packageName;
	private String imageUrl;
	/**
	 * Starts empty. buildFromJSON appends to it through the getter, which returns this same list,
	 * so callers who get it share and can change it.
	 */
	private List<String> listScreenShotsUrl = new ArrayList<String>();
	private String rating;
	private String ratingImageUrl;

	// to build object from JSON
	private static final String campaignIdKey = "campaign_id";
	/**
	 * These keys are used both to parse and to serialize. titleKey is only read, so a name that
	 * came from title is written back under nameKey.
	 */
	private static final String packageNameKey = "package_name";
	private static final String urlKey = "url";
	private static final String campaignTypeKey = "campaign_type";
	private static final String nameKey = "name";
	private static final String titleKey = "title";
	private static final String descriptionKey = "description";
	private static final String categoryKey = "category";
	private static final String imageUrlKey = "image_url";
	private static final String screenShotsKey = "screen_shots";
	private static final String reviewKey = "review";
	private static final String ratingKey = "rating";
	private static final String imageKey = "image";
	private static final String dataKey = "data";
	private static final String impressionIdKey = "impression_id";

	private MidaRexAd(){
		//Don't instanciate this class
	}

	/**
	 * referImpressionId is set first as a fallback, and an impression_id key in the JSON replaces
	 * it. Any JSONException, such as campaign_id holding a non-numeric string, drops the whole ad
	 * and returns null, so callers must handle null.
	 */
	protected static MidaRexAd buildFromJSON(JSONObject adsJson, String referImpressionId){
		MidaRexAd result = new MidaRexAd();
		result.setImpressionId(referImpressionId);
		try {
			if(adsJson.has(campaignIdKey))
				result.setCampaignId(adsJson.getInt(campaignIdKey));
			if(adsJson.has(campaignTypeKey))
				result.setCampaignType(adsJson.getInt(campaignTypeKey));
			if(adsJson.has(packageNameKey))
				result.setPackageName(adsJson.getString(packageNameKey));
			if(adsJson.has(urlKey))
				result.setDownloadUrl(adsJson.getString(urlKey));
			if(adsJson.has(nameKey))
				result.setName(adsJson.getString(nameKey));
			// Title is read after name, so it wins when both are present. For example,
			// {"name":"A","title":"B"} gives the name B.
			if(adsJson.has(titleKey))
				result.setName(adsJson.getString(titleKey));
			if(adsJson.has(descriptionKey))
				result.setDescription(adsJson.getString(descriptionKey));
			if(adsJson.has(categoryKey))
				result.setCategory(adsJson.getString(categoryKey));
			if(adsJson.has(imageUrlKey))
				result.setImageUrl(adsJson.getString(imageUrlKey));
			// Screenshot URLs are appended in array order, and duplicates are kept.
			if(adsJson.has(screenShotsKey)){
				JSONArray screenShotsJsonArray = adsJson.getJSONArray(screenShotsKey);
				for(int i = 0; i < screenShotsJsonArray.length(); i++)
					result.getListScreenShotsUrl().add(screenShotsJsonArray.getString(i));
			}
			if(adsJson.has(reviewKey)){
				// org.json's getJSONObject throws when the value is not an object, so a review
				// given as a string makes the whole parse return null.
				JSONObject reviewJsonObject = adsJson.getJSONObject(reviewKey);
				if(reviewJsonObject != null){
					if(reviewJsonObject.has(ratingKey))
						result.setRating(reviewJsonObject.getString(ratingKey));
					if(reviewJsonObject.has(imageKey))
						result.setRatingImageUrl(reviewJsonObject.getString(imageKey));
				}
			}
			if(adsJson.has(dataKey))
				result.setData(adsJson.getString(dataKey));
			// Replaces the referImpressionId set at the top.
			if(adsJson.has(impressionIdKey))
				result.setImpressionId(adsJson.getString(impressionIdKey));

		} catch (JSONException e) {
			MidaRexLog.logErrorWithCause(MidaRexAd.class.toString(), "Error in deserialize JSON for MidaRexAd", e);
			return null;
		}
		return result;
	}

	protected int getCampaignId(){
		return campaignId;
	}

	protected void setCampaignId(int campaignId){
		this.campaignId = campaignId;
	}

	protected String getDownloadUrl(){
		return downloadUrl;
	}

	protected void setDownloadUrl(String downloadUrl){
		this.downloadUrl = downloadUrl;
	}

	protected int getCampaignType(){
		return this.campaignType;
	}

	protected void setCampaignType(int campaignType){
		this.campaignType = campaignType;
	}

	protected String getData(){
		return data;
	}

	protected void setData(String data){
		this.data = data;
	}

	protected String getImpressionId(){
		return impressionId;
	}

	protected void setImpressionId(String impressionId){
		this.impressionId = impressionId;
	}

	protected boolean isImpressionNotified(){
		return impressionNotified;
	}

	protected void setImpressionNotified(boolean impressionNotified){
		this.impressionNotified = impressionNotified;
	}

	public String getName(){
		return name;
	}

	protected void setName(String name){
		this.name = name;
	}

	public String getDescription(){
		return description;
	}

	protected void setDescription(String description){
		this.description = description;
	}

	public String getCategory(){
		return category;
	}

	protected void setCategory(String category){
		this.category = category;
	}

	public String getPackageName(){
		return packageName;
	}

	protected void setPackageName(String packageName){
		this.packageName = packageName;
	}

	/**
	 * Image Url of the ad
	 * @return imageUrl
	 */
	public String getImageUrl() {
		return imageUrl;
	}

	protected void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	/**
	 * List of screenshot Urls of the ad
	 * @return listScreenShotsUrl
	 */
	public List<String> getListScreenShotsUrl() {
		return listScreenShotsUrl;
	}

	protected void setListScreenShotsUrl(List<String> listScreenShotsUrl) {
		this.listScreenShotsUrl = listScreenShotsUrl;
	}

	public String getRating(){
		return rating;
	}

	protected void setRating(String rating){
		this.rating = rating;
	}

	public String getRatingImageUrl(){
		return ratingImageUrl;
	}

	protected void setRatingImageUrl(String ratingImageUrl){
		this.ratingImageUrl = ratingImageUrl;
	}

	/**
	* Notify that the user tapped on this ad and open its url.
	* Only works once the impression has been notified.
	*/
	public void tap(){
		// Without a notified impression, nothing is posted and no URL is opened; the call only
		// logs.
		if(!impressionNotified)
			MidaRexLog.logErrorMessage("MidaRexAdGroup parent's notifyImpression() has not been called so you can't call tap() on this MidaRexAd. You should call MidaRexAdGroup as soon as it is displayed to the user");
		else
			tap(downloadUrl, campaignId, packageName, impressionId, campaignType, data);
	}

	/**
	 * @param downloadUrl
	 * @param campaignId
	 * @param packageName
	 * @param impressionId
	 * @param campaignType
	 * @param data
	 */
	public static void tap(String downloadUrl, int campaignId, String packageName, String impressionId, int campaignType, String data){
		// The click notification is posted first and on every call, even when the URL is empty or
		// null. It carries the campaign id as a string and the current test-mode flag.
		// MidaRex.postNotification adds it on a separate thread.
		MidaRexLog.logDebugTagged(MidaRexAd.class.toString(), "tap is called for campaign id " + campaignId);
		MidaRex.postNotification(new Campaign(String.valueOf(campaignId), packageName, impressionId, campaignType, data, ServerSettings.isTestMode()));

		//If there is an url
		if(downloadUrl != null && downloadUrl.length()>0){
			//Launch any intent to parse the Url
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
			// If there is no session or it has no activity, the URL is not opened, even though the
			// notification was already posted. A missing handler for the URL scheme is logged and
			// is not thrown to the caller.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			MidaRex instance = MidaRex.getInstance();
			if(instance != null && instance.getActivity() != null)
				try {
					MidaRex.getInstance().getActivity().startActivity(intent);
				} catch (ActivityNotFoundException anfe) {
					MidaRexLog.logErrorWithCause(MidaRex.class.toString(),
							"No Activity found to handle this url scheme", anfe);
				}
		}
	}

	/**
	 * With Android's org.json, put with a null value removes the key, so null string fields are
	 * left out of the output. The review object and the screenshots array are always written, the
	 * array possibly empty. The impressionNotified flag is not written.
	 */
	public JSONObject toJSONObject() throws JSONException{
		JSONObject result = new JSONObject();
		result.put(campaignIdKey, this.getCampaignId());
		result.put(urlKey, this.getDownloadUrl());
		result.put(campaignTypeKey, this.getCampaignType());
		result.put(dataKey, this.getData());
		result.put(impressionIdKey, this.getImpressionId());
		result.put(nameKey, this.getName());
		result.put(descriptionKey, this.getDescription());
		result.put(categoryKey, this.getCategory());
		result.put(packageNameKey, this.getPackageName());
		result.put(imageUrlKey, this.getImageUrl());

		JSONArray screenShots = new JSONArray();
		for(String screenShotUrl : this.listScreenShotsUrl){
			screenShots.put(screenShotUrl);
		}

		result.put(screenShotsKey, screenShots);
		
		// Rating and its image are nested under review, matching what buildFromJSON reads.
		JSONObject rating = new JSONObject();
		rating.put(ratingKey, this.getRating());
		rating.put(imageKey, this.getRatingImageUrl());
		
		result.put(reviewKey, rating);

		return result;
	}
}
