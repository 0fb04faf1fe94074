/*
 * Keeps two lookup tables shared between threads, one from string keys to impressions and one to
 * ad groups. Each table is guarded by synchronizing on its own map, so the two can be used
 * independently. A put replaces any earlier entry for the key, and a get returns null for a null
 * or unknown key.
 */
package com.midarex;

import java.util.HashMap;
import java.util.Map;

final class ImpressionStore {

    private Map<String, Impression> impressionsByKey = new HashMap<>();
    private Map<String, MidaRexAdGroup> adGroupsByKey = new HashMap<>();

    protected void putImpression(String key, Impression imp) {
        synchronized (impressionsByKey) {
            impressionsByKey.put(key, imp);
        }
    }

    protected Impression getImpression(String key) {
        if (key != null) {
            synchronized (impressionsByKey) {
                return impressionsByKey.get(key);
            }
        }
        return null;
    }

    /**
     * Joins the stored impression ids, each followed by a space, in HashMap iteration order. An
     * empty store gives "".
     */
    protected String describeImpressions() {
        String description = "";
        synchronized (impressionsByKey) {
            if (!impressionsByKey.isEmpty()) {
                for (String key : impressionsByKey.keySet()) {
                    description = description + impressionsByKey.get(key).getImpressionId() + " ";
                }
            }
        }
        return description;
    }

    protected boolean isImpressionsEmpty() {
        synchronized (impressionsByKey) {
            return impressionsByKey.isEmpty();
        }
    }

    protected void putAdGroup(String key, MidaRexAdGroup adGroup) {
        synchronized (adGroupsByKey) {
            adGroupsByKey.put(key, adGroup);
        }
    }

    protected MidaRexAdGroup getAdGroup(String key) {
        if (key != null) {
            synchronized (adGroupsByKey) {
                return adGroupsByKey.get(key);
            }
        }
        return null;
    }

    /**
     * Checked under the same lock as putAdGroup, so the answer reflects any completed put.
     */
    protected boolean isAdGroupsEmpty() {
        synchronized (adGroupsByKey) {
            return adGroupsByKey.isEmpty();
        }
    }
}
