/*
 * Tracks one tapped ad campaign as a queued request that moves through a small status machine:
 * first a tap report, then optionally an install report, then done. getUrl and getParams build the
 * request for the current status, and isReadyToSend decides whether it may go out now. setJson
 * advances the status from the server's reply, and setSent marks completion and counts retries.
 * toJson and instantiateFromJSONObject round-trip every instance field, so a campaign can be
 * stored and rebuilt at the same step. A per-package install history lives in shared preferences
 * as one ';'-joined string under a single lock; it is read at construction and written when an
 * install report succeeds.
 */
package com.midarex;

import android.content.SharedPreferences;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

final class Campaign implements PendingRequest {

    /**
     * Status values: PENDING means the tap report is still to be sent, TAPPED means an install
     * report is awaited, VERIFIED means the server accepted the current report, and FINISHED is
     * set by setSent(true). isPending treats only VERIFIED and FINISHED as done, and getUrl
     * returns null for both.
     */
    protected static final int STATUS_PENDING = 0;
    protected static final int STATUS_TAPPED = 10;
    protected static final int STATUS_VERIFIED = 20;
    protected static final int STATUS_FINISHED = 100;
    
    // API request fields
    private static final String CAMPAIGN_ID_KEY = "campaign_id";

    private static final String IMPRESSION_ID_KEY = "impression_id";
    private static final String TAPPED_AT_KEY = "tapped_at";
    private static final String CAMPAIGN_TYPE_KEY = "campaign_type";
    private static final String DATA_KEY = "data";
    private static final String INSTALLED_KEY = "installed";
    private static final String RETRY_KEY = "retry";
    private static final String ALREADY_INSTALLED_KEY = "already_installed";

    
    // BEGIN - SERIALIZATION FIELDS 
    private static final String CAMPAIGN_ID_FIELD = "campaign_id";
    private static final String PACKAGE_NAME_KEY = "package_name";
    private static final String DATA_FIELD = "data";
    private static final String TAPPED_AT_FIELD = "tapped_at";

    private static final String STATUS_KEY = "status";
    
    private static final String CAMPAIGN_TYPE_FIELD="campaign_type";
    
    private static final String IMPRESSION_ID_FIELD = "impression_id";
    private static final String TEST_MODE_KEY = "test_mode";
    private static final String INSTALLED_WHEN_TAPPED_KEY = "installed_when_tapped";
    /**
     * Read from the tap response in setJson; it is not serialized.
     */
    private static final String DETECT_INSTALL_KEY = "detect_install";
    private static final String RETRY_FIELD = "retry";
    private static final String IS_IN_HISTORY_KEY = "is_in_history";

    // FIELDS
    
    private String campaignId;
    private String packageName;
    private String campaignData; 
    /**
     * Epoch milliseconds at construction; stored as a number by toJson, sent as a formatted GMT
     * string by getParams, and compared in isDuplicateOf.
     */
    private long tappedAt;
    private int status;
    private String impressionId;
    private boolean testMode;
    private int campaignType;
    
    /**
     * Whether the package was already on the device at construction; sent as installed=1 with the
     * tap report only.
     */
    private boolean installedWhenTapped = false;
    /**
     * Count of setSent calls since the last status change; setStatus resets it to 0 and getParams
     * sends it as retry only when above 0.
     */
    private int retryCount = 0;
    
    /**
     * Snapshot of isInHistory(packageName) taken at construction; a later addToHistory does not
     * update it.
     */
    private boolean isInHistory;

    
    /**
     * Guards every read and write of the history_list preference so that one addToHistory
     * read-modify-write cannot interleave with another; addToHistory calls getHistory while
     * already holding it, which works because Java monitors are reentrant.
     */
    private static Object HISTORY_LOCK = new Object();

    
    /**
     * Private constructor is used to make campaign from Json
     * 
     */
    private Campaign() {
    }
   
    /**
     * Creates a tapped campaign in the pending state.
     */
    protected Campaign(String pcampaignId, String ppackageName, String pimpressionId, int pcampaignType, String pcampaignData, boolean ptestMode) {
        this.campaignId = pcampaignId;
        this.packageName = ppackageName;
        this.tappedAt = System.currentTimeMillis();

        this.status = STATUS_PENDING;
        this.impressionId = pimpressionId;

        this.testMode = ptestMode;
        this.campaignType = pcampaignType;
        this.campaignData = pcampaignData;

        // Remember whether the package was already installed when tapped.
        if (this.packageName != null && this.packageName.length() > 0) {
            // Requires MidaRex.getInstance() to hold an activity whenever a package name is given;
            // a null or empty name leaves installedWhenTapped false, and isInHistory also returns
            // false for it.
            this.installedWhenTapped = DeviceUtils.isPackageInstalled(MidaRex.getInstance().getActivity(), this.packageName);
        }
        // Set whether the package is in the history
        this.isInHistory = isInHistory(ppackageName);
    }

    protected int getStatus() {
        return this.status;
    }

    /**
     * Only a real change resets retryCount, so setting the same status again keeps the count.
     */
    private void setStatus(int pstatus) {
        // Change state and reset retry count. 
        if(this.status != pstatus) {
            this.status = pstatus;
            this.retryCount = 0;
        }
    }

    /********************************************************************************************************
     * 
     * 
     * BEGIN PendingRequest methods
     */
    @Override
    public JSONObject toJson() {
        try {
            // Make json object
            JSONObject result = new JSONObject();

            result.put(CAMPAIGN_ID_FIELD, this.campaignId);
            // org.json's put removes the key when the value is null, which is why
            // instantiateFromJSONObject reads the package name and data with optString.
            result.put(PACKAGE_NAME_KEY, this.packageName);
            result.put(DATA_FIELD, this.campaignData);

            // (we use epoch time stamp instead of formatted string)
            result.put(TAPPED_AT_FIELD, this.tappedAt);


            result.put(STATUS_KEY, this.status);
            result.put(IMPRESSION_ID_FIELD, this.impressionId);
            result.put(CAMPAIGN_TYPE_FIELD, this.campaignType);
            result.put(TEST_MODE_KEY, this.testMode);
            result.put(INSTALLED_WHEN_TAPPED_KEY, this.installedWhenTapped);
            result.put(RETRY_FIELD, this.retryCount);
            result.put(IS_IN_HISTORY_KEY, this.isInHistory);

            return result;
        } catch (JSONException e) {
            // The caller receives null rather than a partly filled object.
            MidaRexLog.logErrorWithCause(this.getClass().toString(), "Failed to convert to JSON Object", e);
            return null;
        }
    }

    @Override
    public List<NameValuePair> getParams() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        
        // Add impression id first
        params.add(new BasicNameValuePair(IMPRESSION_ID_KEY, this.impressionId));

        params.add(new BasicNameValuePair(CAMPAIGN_ID_KEY, this.campaignId));

        params.add(new BasicNameValuePair(CAMPAIGN_TYPE_KEY, String.valueOf(this.campaignType)));
        
        params.add(new BasicNameValuePair(DATA_KEY, this.campaignData));
       
        // Add the timestamp only for tap calls
        if (this.status == STATUS_PENDING) {
            // Formats the epoch milliseconds as year/month/day hour:minute:second in GMT, so the
            // result does not depend on the device's zone or locale.
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH);
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            params.add(new BasicNameValuePair(TAPPED_AT_KEY, sdf.format(new Date(this.tappedAt))));
            if (this.installedWhenTapped) {
                params.add(new BasicNameValuePair(INSTALLED_KEY, String.valueOf(1)));
            }
        }
        // Add info that it was already installed only for detect install calls
        if (this.status == STATUS_TAPPED && this.isInHistory) {
            params.add(new BasicNameValuePair(ALREADY_INSTALLED_KEY, String.valueOf(1)));
        }

        // Set the test mode
        if (this.testMode && !ServerSettings.isTestMode()) {
            params.add(new BasicNameValuePair("test", String.valueOf(1)));
        }
        if (this.retryCount > 0) {
            params.add(new BasicNameValuePair(RETRY_KEY, String.valueOf(retryCount)));
        }
        return params;
    }


    @Override
    public long getCreatedAt() {
        // The queue's creation time is the tap time, which toJson also persists.
        return this.tappedAt;
    }

    @Override
    public String getUrl() {
        String urlPath = null;
        // VERIFIED and FINISHED map to null; isReadyToSend returns false for both, so no request
        // is built for them.
        switch (this.status) {
            case STATUS_PENDING:
                urlPath = ServerSettings.getUrl("tap");
                break;
                
            case STATUS_TAPPED:
                urlPath = ServerSettings.getUrl("install");
                break;
            default:
                break;
        }
        
        return urlPath;
    }

    @Override
    public boolean isReadyToSend(List<PendingRequest> requests) {
        boolean ready = false;
        switch (this.status) {
        case STATUS_PENDING:
            // The tap waits while any queued Impression carries the same impression id, so the
            // impression is reported before the tap.
            ready = !this.hasMatchingImpression(requests);
            break;
        case STATUS_TAPPED:
            // if we have a package name and it is not installed on the
            // phone then don't try to send the data.
            if (this.packageName != null && this.packageName.length() > 0) {
                // The install report is held back until the package is really installed; this is
                // checked again on every call.
                ready = DeviceUtils.isPackageInstalled(MidaRex.getInstance().getActivity(), this.packageName);
                if (!ready) {
                    MidaRexLog.logDebugTagged(Campaign.class.toString(), "This app is not yet installed " + this.getKey());
                }
            } else {
                // can happen.
                ready = true;
            }
            break;
        default:
            break;
        }
        return ready;
    }


    /**
     * Advances the status after a successful request.
     * A verified install is added to the history.
     */
    @Override
    public void setJson(JSONObject json) {
        switch (this.status) {
        case STATUS_PENDING:

            // A reply without detect_install, with it false, or with an unreadable value falls
            // through to VERIFIED; only true moves the campaign to TAPPED, where an install report
            // is then built.
            if (json != null && json.has(DETECT_INSTALL_KEY)) {
                try {
                    boolean detectInstall = json.getBoolean(DETECT_INSTALL_KEY);
                    if (detectInstall) {
                        // we enter the campaign in tapped mode.
                        this.setStatus(STATUS_TAPPED);
                        // This break leaves the switch, so the VERIFIED assignment below is
                        // skipped.
                        break;
                    }
                } catch (JSONException e) {
                    MidaRexLog.logErrorWithCause(Campaign.class.toString(), "Failed to decode API response on success", e);
                }
            }
            
            this.setStatus(STATUS_VERIFIED);
            break;
        case STATUS_TAPPED:
            // History is written only here, after a successful install report.
            this.setStatus(STATUS_VERIFIED);
            // adds the package to the history.
            addToHistory(this.packageName);
            break;
        default:
            break;
        }
    }

    
    @Override
    public void setSent(boolean sent) {
        if(sent) {
            this.setStatus(STATUS_FINISHED);
        }
        // Trace: VERIFIED with retry 0, then setSent(true) gives FINISHED, setStatus resets retry
        // to 0, and this line makes it 1; setSent(false) only increments it.
        this.retryCount = this.retryCount + 1;
    }
    
    @Override
    public boolean isDuplicateOf(PendingRequest newRequest) {
        boolean result = false;
        if(newRequest instanceof Campaign) {
            // Same campaign and test mode, and this one was tapped later.
            result = this.campaignId.equals(((Campaign) newRequest).campaignId)  && this.testMode == ((Campaign) newRequest).testMode && this.tappedAt > ((Campaign) newRequest).tappedAt;
        }

        return result;
    }
  
    /**
     * Checks whether a pending impression with the same impression id exists.
     */
    private boolean hasMatchingImpression(List<PendingRequest> requests) {

        // Only Impression entries are inspected; other request types, including other campaigns,
        // are skipped.
        for (PendingRequest request : requests) {
            if (request instanceof Impression) {
                String remoteImpression = ((Impression) request).getImpressionId();
                if (this.impressionId.equals(remoteImpression)) {
                    MidaRexLog.logDebugTagged(Campaign.class.toString(), "Find the DTImpression corresponding to this instance " + this.impressionId);
                    return true;
                }
            }
        }
        return false;
    }

    
    /**
     * Extract all fields from JSON object.
     */
    public static Campaign instantiateFromJSONObject(JSONObject json) {
        if (json == null) {
            MidaRexLog.logError(Campaign.class.toString(), "JSONObject cannot be null to instantiate an App");
            return null;
        }
        
        try {
            Campaign instance = new Campaign();

            // getString, getLong, getInt and getBoolean throw JSONException when a key is missing,
            // so any absent required field makes this method return null.
            instance.campaignId = json.getString(CAMPAIGN_ID_FIELD);
            // toJson leaves out a null package name or data.
            instance.packageName = json.optString(PACKAGE_NAME_KEY, null);
            instance.campaignData = json.optString(DATA_FIELD, null);
            instance.tappedAt = json.getLong(TAPPED_AT_FIELD);

            // The stored status and retry count are restored as they are, so a rebuilt campaign
            // resumes at the same step.
            instance.status = json.getInt(STATUS_KEY);
            instance.impressionId = json.getString(IMPRESSION_ID_FIELD);
            instance.campaignType = json.getInt(CAMPAIGN_TYPE_FIELD);
            
            instance.testMode = json.getBoolean(TEST_MODE_KEY);
            instance.retryCount = json.getInt(RETRY_FIELD);
            instance.installedWhenTapped = json.getBoolean(INSTALLED_WHEN_TAPPED_KEY);
            instance.isInHistory = json.getBoolean(IS_IN_HISTORY_KEY);
            
            return instance;
        } catch (JSONException e) {
            MidaRexLog.logDebugTagged(Campaign.class.toString(), "Not possible to instantiate an App from this JSONObject instance " + json.toString());
            return null;
        }
    }
    
    @Override
    public boolean isPending() {
        return this.status != Campaign.STATUS_VERIFIED && this.status != Campaign.STATUS_FINISHED;
    }

    @Override
    public String getKey() {
        // Used in log lines; the installed flag and retry count appear only when set.
        return Campaign.class.toString() + " packageName=[" + (packageName)
                + "] campaignId=[" + campaignId + "] impression_id=[" + this.impressionId +"] " 
                + (this.installedWhenTapped ? "installed when tapped" : "")
                        + (this.retryCount > 0 ? " retry count : " + retryCount : "");
    }
    
    @Override
    public long getDuration() {
        // Taken from the install_check_period server setting; the mock config in TestModeApiClient
        // sets it to 604800000, which as milliseconds is seven days.
        return ServerSettings.getLong("install_check_period");
    }

    /**
     * Adds an install to history
     * 
     * @param packagename
     */
    protected static void addToHistory(String packagename) {
        synchronized (HISTORY_LOCK) {
            ArrayList<String> installHistory = getHistory();

            // Appends without a contains check, so repeated verified installs repeat the entry;
            // isInHistory still answers correctly because it uses contains.
            installHistory.add(packagename);
            SharedPreferences preferences = MidaRex.getInstance().getPreferences();
            SharedPreferences.Editor edit = preferences.edit();
            edit.putString("history_list", TextUtils.join(";", installHistory.toArray()));
            // commit writes synchronously while the lock is still held, so the next caller to take
            // the lock reads this entry.
            edit.commit();
        }
    }

    /**
     * Check if the package name is in the history
     * 
     * @param packagename
     * @return
     */
    protected static boolean isInHistory(String packagename) {
        boolean isInHistory = false;
        // Null or empty names are never in the history, and preferences are not read for them.
        if (packagename != null && packagename.length() > 0) {
            synchronized (HISTORY_LOCK) {
                isInHistory = getHistory().contains(packagename);
            }
        }
        return isInHistory;
    }

    /**
     * Fetch the list of installed packages from the history
     * 
     * @return
     */
    protected static ArrayList<String> getHistory() {
        String joined;
        synchronized (HISTORY_LOCK) {
            SharedPreferences preferences = MidaRex.getInstance().getPreferences();
            joined = preferences.getString("history_list", "");
        }

        // TextUtils.split returns an empty array for an empty string, so no history gives an empty
        // list rather than one empty entry; the list is a new ArrayList that callers may modify.
        return new ArrayList<String>(Arrays.asList(TextUtils.split(joined, ";")));
    }
}
