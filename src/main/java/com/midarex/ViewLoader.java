package com.midarex;

import android.app.Activity;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Loads the content of a view type from the view API and keeps the result of the last load of
 * each type: impressions for the view types 1 to 5, ad groups for the ads types 11 to 15, the
 * fullscreen's button images and the number of failed tries.
 */
final class ViewLoader {

    private static final String VIEW_ID_KEY = "view_id";
    private static final String GROUPS_KEY = "groups";

    private static final Object lock = new Object();
    private static final Map<Integer, ImpressionStore> loadedViews = new HashMap<Integer, ImpressionStore>();
    private static final Map<Integer, Map<Integer, Bitmap>> bitmaps = new HashMap<Integer, Map<Integer, Bitmap>>();
    private static final Map<Integer, Integer> retryCounts = new HashMap<Integer, Integer>();

    /**
     * Loads the groups that the views of this type ask for.
     */
    protected static void startLoad(Activity activity, int viewType) {
        runLoad(activity, viewType, AdViewManager.buildAdGroups(viewType));
    }

    /**
     * Posts the groups to the view API, tried up to the "features_max_retry" setting, and keeps
     * what the answer holds under each group key.
     */
    protected static void runLoad(Activity activity, int viewType, Map<String, Map<String, String>> adGroups) {
        final int maxTries = Math.max(1, ServerSettings.getInt("features_max_retry"));
        JSONObject data = null;
        int failures = 0;
        while (data == null && failures < maxTries) {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair(VIEW_ID_KEY, String.valueOf(viewType)));
            params.add(new BasicNameValuePair(GROUPS_KEY, new JSONObject(adGroups).toString()));
            try {
                data = MidaRex.getApiCaller().requestJson(ServerSettings.getUrl("view"), params, true);
            } catch (ApiException e) {
                failures++;
                MidaRexLog.logErrorWithCause(ViewLoader.class.toString(), "Failed to load the views of type " + viewType, e);
            }
        }

        ImpressionStore store = null;
        Map<Integer, Bitmap> buttons = new HashMap<Integer, Bitmap>();
        if (data != null) {
            store = new ImpressionStore();
            for (String groupKey : adGroups.keySet()) {
                JSONObject groupJson = data.optJSONObject(groupKey);
                if (viewType >= AdViewManager.TYPE_ADS_ICON) {
                    MidaRexAdGroup adGroup = MidaRexAdGroup.buildFromApiResponse(groupJson, viewType, ServerSettings.isTestMode());
                    if (adGroup != null) {
                        store.putAdGroup(groupKey, adGroup);
                    }
                } else {
                    Impression impression = Impression.create(groupJson, viewType, ServerSettings.isTestMode());
                    if (impression != null) {
                        store.putImpression(groupKey, impression);
                        fetchButtons(impression, buttons);
                    }
                }
            }
            if (store.isImpressionsEmpty() && store.isAdGroupsEmpty()) {
                store = null;
            }
        }

        synchronized (lock) {
            loadedViews.put(viewType, store);
            bitmaps.put(viewType, buttons);
            retryCounts.put(viewType, failures);
        }
    }

    /**
     * Fetches the button images 0 to 4 (close, back, finish, landscape back, landscape finish).
     */
    private static void fetchButtons(Impression impression, Map<Integer, Bitmap> buttons) {
        for (int button = 0; button <= 4; button++) {
            try {
                Bitmap bitmap = MidaRex.getApiCaller().fetchBitmap(impression.getButtonUrl(button));
                if (bitmap != null) {
                    buttons.put(button, bitmap);
                }
            } catch (ApiException e) {
                MidaRexLog.logErrorWithCause(ViewLoader.class.toString(), "Failed to load button " + button, e);
            }
        }
    }

    /**
     * @return the content of the last load of this type, or null when it failed or brought
     *         nothing
     */
    protected static ImpressionStore getLoadedViews(int viewType) {
        synchronized (lock) {
            return loadedViews.get(viewType);
        }
    }

    protected static Map<Integer, Bitmap> getBitmaps(int viewType) {
        synchronized (lock) {
            return bitmaps.get(viewType);
        }
    }

    /**
     * @return the failed tries of the last load of this type, handed to listeners as their error
     *         code: 0 when the server answered without content
     */
    protected static int getRetryCount(int viewType) {
        synchronized (lock) {
            Integer count = retryCounts.get(viewType);
            return (count != null) ? count : 0;
        }
    }
}
