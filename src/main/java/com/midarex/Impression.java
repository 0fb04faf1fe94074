/*
 * Holds one impression delivered by the server. create parses the view API response into HTML ad
 * bodies, button image URLs keyed 0 to 4, and the impression JSON that is reported back later. As
 * a PendingRequest it provides the URL and parameters for posting that report, and it stays ready
 * until setJson marks it notified. Each setSent call raises the retry count, which later sends
 * include. tryStart and takeHtmlAd are synchronized so that a view can claim the impression, and
 * each HTML ad, only once.
 */
package com.midarex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Impression implements PendingRequest {
    private static final String KEY_IMPRESSION = "impression";
    private static final String KEY_CLOSE_BUTTON_URL = "close_button_url";
    private static final String KEY_BACK_BUTTON_URL = "back_button_url";
    private static final String KEY_FINISH_BUTTON_URL = "finish_button_url";
    private static final String KEY_BACK_LANDSCAPE_URL = "back_landscape_button_url";
    private static final String KEY_FINISH_LANDSCAPE_URL = "finish_landscape_button_url";
    private static final String KEY_IMPRESSION_ID = "impression_id";
    private static final String KEY_VIEW_ID = "view_id";
    private static final String KEY_CREATION_TIME = "creation_time";
    private static final String KEY_NOTIFIED = "notified";
    private static final String KEY_TEST_MODE = "test_mode";
    private static final String KEY_EVENT_ID = "event_id";
    private static final String KEY_LOADED_AT = "loaded_at";
    private static final String KEY_APPS = "apps";
    private static final String KEY_CAMPAIGN_ID = "campaign_id";
    private static final String KEY_RETRY = "retry";
    private static final String KEY_HTMLS = "htmls";
    private static final String KEY_AD_NUM = "ad_num";
    private static final String KEY_AD_SIZE = "ad_size";
    private static final String KEY_HTML = "html";
    private static final String KEY_DATA = "data";


    protected static final String ORIENTATION_VERTICAL = "vertical";
    protected static final String ORIENTATION_HORIZONTAL = "horizontal";
    protected static final int ORIENTATION_VERTICAL_CODE = 1;
    protected static final int ORIENTATION_HORIZONTAL_CODE = 2;

    /**
     * HTML ad bodies parsed from "htmls". The list stays empty when the response has none.
     */
    private List<HtmlAd> htmlAds = new ArrayList<>();
    private String impressionId = null;
    private JSONObject impressionJson = null;
    /**
     * Button URLs keyed by index: 0 close, 1 back, 2 finish, 3 landscape back and 4 landscape
     * finish, matching the keys read in create.
     */
    private Map<Integer, String> buttonUrls = new HashMap<>();
    private int viewId;
    private long creationTime;
    private boolean notified;
    private boolean testMode;
    /**
     * Set only by tryStart, under the instance lock.
     */
    private boolean started;
    private boolean previousCampaignSet;
    /**
     * Number of setSent calls so far. It is restored from persisted JSON and reported as "retry"
     * once it is above 0.
     */
    private int retryCount = 0;
    private boolean sent = false;

    private Impression() {}

    /**
     * Returns null for a null or empty object, and for any JSONException, including a missing
     * impression_id. A malformed entry inside htmls is skipped and does not fail the whole
     * impression. creationTime is set to now before parsing.
     */
    protected static Impression create(JSONObject impressionJson, int viewId, boolean isTestMode) {
        // startCreation feeds only the timing log at the end.
        long startCreation = System.currentTimeMillis();
        Impression impression = new Impression();
        impression.creationTime = System.currentTimeMillis();

        try {
            if (impressionJson == null || impressionJson.length() == 0) {
                MidaRexLog.logDebugTagged(Impression.class.toString(), "No content for this type of view");
                return null;
            }

            if (impressionJson.has(KEY_HTMLS) && !impressionJson.isNull(KEY_HTMLS)) {
                impression.htmlAds = HtmlAd.parseAll(impressionJson.getJSONArray(KEY_HTMLS));
            } //else no html string

            // getString throws when impression_id is absent, which ends in the catch and a null
            // result.
            impression.setImpressionId(impressionJson.getString(KEY_IMPRESSION_ID));

            if (impressionJson.has(KEY_IMPRESSION) && !impressionJson.isNull(KEY_IMPRESSION)) {
                impression.setImpressionJson(impressionJson.getJSONObject(KEY_IMPRESSION));
                // add a 'loaded_at' attribute with the current time
                if (impression.getImpressionJson() != null && !impression.getImpressionJson().has(KEY_LOADED_AT)) {
                    impression.getImpressionJson().put(KEY_LOADED_AT, DeviceUtils.currentTimestamp());
                }
            }

            // Each optional button URL is stored only when present and non-null. For absent ones
            // hasButtonUrl stays false.
            if (impressionJson.has(KEY_CLOSE_BUTTON_URL) && !impressionJson.isNull(KEY_CLOSE_BUTTON_URL)) {
                impression.setButtonUrl(0, impressionJson.getString(KEY_CLOSE_BUTTON_URL));
            }

            if (impressionJson.has(KEY_BACK_BUTTON_URL) && !impressionJson.isNull(KEY_BACK_BUTTON_URL)) {
                impression.setButtonUrl(1, impressionJson.getString(KEY_BACK_BUTTON_URL));
            }

            if (impressionJson.has(KEY_FINISH_BUTTON_URL) && !impressionJson.isNull(KEY_FINISH_BUTTON_URL)) {
                impression.setButtonUrl(2, impressionJson.getString(KEY_FINISH_BUTTON_URL));
            }

            if (impressionJson.has(KEY_BACK_LANDSCAPE_URL) && !impressionJson.isNull(KEY_BACK_LANDSCAPE_URL)) {
                impression.setButtonUrl(3, impressionJson.getString(KEY_BACK_LANDSCAPE_URL));
            }

            if (impressionJson.has(KEY_FINISH_LANDSCAPE_URL) && !impressionJson.isNull(KEY_FINISH_LANDSCAPE_URL)) {
                impression.setButtonUrl(4, impressionJson.getString(KEY_FINISH_LANDSCAPE_URL));
            }


            // The view id and test mode come from the caller, not from the JSON.
            impression.setViewId(viewId);
            impression.setTestMode(isTestMode);
        } catch (JSONException e) {
            MidaRexLog.logErrorWithCause(Impression.class.toString(), "Error with the response from view API", e);
            MidaRexLog.logErrorMessage("Error in view content");
            return null;
        }
        MidaRexLog.logTimer(Impression.class.toString(), "build impression from JSON", startCreation);
        return impression;
    }

    protected String getImpressionId() {
        return impressionId;
    }

    protected void setImpressionId(String impressionId) {
        this.impressionId = impressionId;
    }

    protected JSONObject getImpressionJson() {
        return impressionJson;
    }

    protected void setImpressionJson(JSONObject impressionJson) {
        this.impressionJson = impressionJson;
    }

    protected String getButtonUrl(int refButton) {
        return buttonUrls.get(refButton);
    }

    protected void setButtonUrl(int refButton, String buttonUrl) {
        buttonUrls.put(refButton, buttonUrl);
    }

    /**
     * Also false for an index that was explicitly set to null.
     */
    protected boolean hasButtonUrl(int refButton) {
        return getButtonUrl(refButton) != null;
    }

    protected void setViewId(int viewId) {
        this.viewId = viewId;
    }

    protected int getViewId() {
        return viewId;
    }

    protected void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }

    protected void setNotified(boolean notified) {
        this.notified = notified;
    }

    protected boolean isNotified() {
        return notified;
    }

    protected void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    protected boolean isTestMode() {
        return testMode;
    }

    protected void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    /** PendingRequest implements **/

    @Override
    public List<NameValuePair> getParams() {
        // Example: a test-mode impression on its second attempt sends impression_id, data (the
        // impression JSON with loaded_at and any event_id), view_id, test=1 when the global test
        // mode is off, and retry=1.
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair(KEY_IMPRESSION_ID, getImpressionId()));
        params.add(new BasicNameValuePair(KEY_DATA, getImpressionJson().toString()));
        params.add(new BasicNameValuePair(KEY_VIEW_ID, String.valueOf(getViewId())));
        // The test flag is sent only when the common parameters do not already carry it.
        if (testMode && !ServerSettings.isTestMode()) {
            params.add(new BasicNameValuePair("test", String.valueOf(1)));
        }
        // retry is omitted on the first attempt, because retryCount starts at 0.
        if(retryCount > 0) {
            params.add(new BasicNameValuePair(KEY_RETRY, String.valueOf(retryCount)));
        }
        return params;
    }

    @Override
    public JSONObject toJson() {
        // HTML ads, started, previousCampaignSet and sent are not persisted, so a
        // restored impression has no ad bodies.
        try {
            // Only the fields that reporting needs are written. The same key names are read back
            // by instantiateFromJSONObject.
            JSONObject jsonImpression = new JSONObject();
            jsonImpression.put(KEY_IMPRESSION, impressionJson);
            jsonImpression.put(KEY_IMPRESSION_ID, impressionId);
            jsonImpression.put(KEY_VIEW_ID, viewId);
            jsonImpression.put(KEY_CREATION_TIME, creationTime);
            jsonImpression.put(KEY_NOTIFIED, notified);
            jsonImpression.put(KEY_TEST_MODE, testMode);
            jsonImpression.put(KEY_RETRY, retryCount);
            return jsonImpression;
        } catch (JSONException e) {
            MidaRexLog.logErrorWithCause(getClass().toString(), "Failed to convert to JSON Object", e);
            return null;
        }
    }

    public static Impression instantiateFromJSONObject(JSONObject jsonObject) {
        // Each key is read with a throwing getter, so an object missing any key yields null rather
        // than a partly filled impression.
        if (jsonObject != null) {
            try {
                // Note : the impression object doesn't contain the html string
                Impression impression = new Impression();
                // only restore keys put by toJson()
                impression.setImpressionJson(jsonObject.getJSONObject(KEY_IMPRESSION));
                impression.setImpressionId(jsonObject.getString(KEY_IMPRESSION_ID));
                impression.setViewId(jsonObject.getInt(KEY_VIEW_ID));
                // The original creation time is restored, so getCreatedAt does not report the time
                // of the restore.
                impression.setCreationTime(jsonObject.getLong(KEY_CREATION_TIME));
                impression.setNotified(jsonObject.getBoolean(KEY_NOTIFIED));
                impression.setTestMode(jsonObject.getBoolean(KEY_TEST_MODE));
                impression.setRetryCount(jsonObject.getInt(KEY_RETRY));
                return impression;
            } catch (JSONException e) {
                MidaRexLog.logDebugTagged(Impression.class.toString(), "Not possible to instantiate an Impression from this JSONObject instance");
            }
        } else {
            MidaRexLog.logError(Campaign.class.toString(), "JSONObject cannot be null to instantiate an Impression");
        }

        return null;
    }

    @Override
    public long getCreatedAt() {
        return creationTime;
    }

    @Override
    public String getUrl() {
        return ServerSettings.getUrl("impression");
    }

    @Override
    public boolean isReadyToSend(List<PendingRequest> requests) {
        // Ready whenever the impression has not been notified. The other pending requests do not
        // affect the answer.
        return !notified;
    }

    @Override
    public void setJson(JSONObject dataJson) {
        // The response data is ignored. The call only sets notified, which turns off both
        // isReadyToSend and isPending.
        notified = true;
    }

    @Override
    public void setSent(boolean hasSentToServer) {
        // Every call increments the count, whether or not the send reached the server, so the next
        // getParams and getKey report the higher count.
        this.sent = hasSentToServer;
        retryCount++;
    }

    @Override
    public boolean isDuplicateOf(PendingRequest request) {
        // An impression is never treated as a duplicate of another request.
        return false;
    }

    @Override
    public String getKey() {
        // Example: impression id abc after one setSent gives "class com.midarex.Impression
        // impression_id=[abc] retry count : 1". At count 0 the suffix is dropped.
        return Impression.class.toString() + " impression_id=[" + impressionId + "]" + (retryCount > 0 ? " retry count : " + retryCount: "");
    }

    @Override
    public boolean isPending() {
        // Pending until it is notified or a send is recorded with hasSentToServer true.
        return !notified && !sent;
    }

    /**
     * Does nothing without impression JSON. The first event id written wins.
     */
    protected void addEventId(int eventId) {
        if (impressionJson != null) {
            try {
                if (!impressionJson.has(KEY_EVENT_ID)) {
                    impressionJson.put(KEY_EVENT_ID, eventId);
                } else { // an existing event_id is never overwritten
                    MidaRexLog.logDebugTagged(Impression.class.toString(), "Impression object has already an event_id key");
                }
            } catch (JSONException e) {
                MidaRexLog.logErrorWithCause(Impression.class.toString(), "Error when adding event_id to impression object", e);
            }
        }
    }

    @Override
    public long getDuration() {
        // no time out taken into account for Impressions
        return 0;
    }

    /**
     * Returns true only to the first caller. The check and the set happen under the same lock, so
     * concurrent callers cannot both succeed.
     */
    public synchronized boolean tryStart() {
        if (isStarted()) {
            return false;
        }
        started = true;
        return true;
    }

    /**
     * Returns the first unused ad with a matching count and size, and marks it used, so repeated
     * calls never return the same ad. Returns null once none are left. An ad without ad_size
     * matches only expectedSize 0.
     */
    protected synchronized HtmlAd takeHtmlAd(int expectedNum, int expectedSize) {
        for (HtmlAd htmlAd: htmlAds) {
            if (htmlAd.getAdNum() == expectedNum && htmlAd.getAdSize() == expectedSize && !htmlAd.isUsed()) {
                htmlAd.setUsed(true);
                return htmlAd;
            }
        }
        return null;
    }

    public synchronized boolean isStarted() {
        return started;
    }

    /**
     * Reads campaign_id from the first entry of the apps array. Returns null when there is no
     * impression JSON or the array is empty. A missing apps array or campaign_id is logged and
     * also gives null.
     */
    protected String getPreviousCampaignId() {
        try {
            if (impressionJson == null)
                return null;

            JSONArray apps = getImpressionJson().getJSONArray(KEY_APPS);
            if (apps.length() <= 0)
                return null;
            return apps.getJSONObject(0).getString(KEY_CAMPAIGN_ID);
        } catch (JSONException e) {
            MidaRexLog.logErrorWithCause(Impression.class.toString(), "Error when searching for previous campaign id", e);
        }
        return null;
    }

    protected boolean isPreviousCampaignSet() {
        return previousCampaignSet;
    }

    protected void setPreviousCampaignSet(boolean previousCampaignSet) {
        this.previousCampaignSet = previousCampaignSet;
    }

    /** Holding class for custom html ad content**/

    static final class HtmlAd {
        private String html = null;
        private int adNum = 0;
        private int adSize = 0;
        private boolean used = false;

        /**
         * html and ad_num are required, because their getters throw when the key is missing. An
         * empty html is only logged and is still kept. ad_size is optional and stays 0 when
         * absent.
         */
        public HtmlAd(JSONObject jsonHtml) throws JSONException {
            String html = jsonHtml.getString(KEY_HTML);
            if (html == null || html.length() == 0) {
                MidaRexLog.logDebugTagged(Impression.class.toString(), "No html for this impression");
            }
            setHtml(html);
            setAdNum(jsonHtml.getInt(KEY_AD_NUM));
            if (jsonHtml.has(KEY_AD_SIZE) && !jsonHtml.isNull(KEY_AD_SIZE)) {
                setAdSize(jsonHtml.getInt(KEY_AD_SIZE));
            }
        }

        protected String getHtml() {
            return html;
        }

        protected void setHtml(String html) {
            this.html = html;
        }

        protected int getAdNum() {
            return adNum;
        }

        protected void setAdNum(int adNum) {
            this.adNum = adNum;
        }

        protected int getAdSize() {
            return adSize;
        }

        protected void setAdSize(int adSize) {
            this.adSize = adSize;
        }

        protected boolean isUsed() {
            return used;
        }

        protected void setUsed(boolean used) {
            this.used = used;
        }

        /**
         * An entry that fails to parse is logged and skipped. The remaining ads keep their array
         * order.
         */
        protected static List<HtmlAd> parseAll(JSONArray jsonHtmls) {
            List<HtmlAd> htmlAds = new ArrayList<>();
            for (int i = 0; i < jsonHtmls.length(); i++) {
                try {
                    htmlAds.add(new HtmlAd(jsonHtmls.getJSONObject(i)));
                } catch (JSONException e) {
                    MidaRexLog.logErrorWithCause(HtmlAd.class.toString(), "Failed to obtain JSONObject", e);
                }
            }
            return htmlAds;
        }
    }
}
