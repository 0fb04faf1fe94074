/*
 * Tracks, per view type, the ids of views waiting for content and the loads deferred until those
 * views are removed. requestLoad dispatches at once when no ids are registered for the type.
 * Otherwise it either reuses a pending load whose snapshot covers every current id or stores a new
 * snapshot. removeViewId strikes the id from the registry and from every snapshot, and dispatches
 * for an activity whose snapshot has just emptied. Each step for a type runs inside the lock that
 * KeyedLocks returns for the shared lock object and that type.
 */
package com.midarex;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * Tracks the views that are waiting for content of a given type. A load requested while
 * such views exist is held back until all of them have been removed, so that several
 * requests for the same set of views result in a single load.
 *
 */

final class ViewLoadTracker {

	/**
	 * Ids are appended with no duplicate check, so an id added twice needs two removals.
	 */
	private static Map<Integer, List<String>> viewIds = new HashMap<Integer, List<String>>();
	private static Object lock = new Object();

	private static Map<Integer, List<PendingLoad>> pendingLoads = new HashMap<Integer, List<PendingLoad>>();
	
	static final class PendingLoad {
		private List<String> uniqueIds;
		private Activity activity;
		
		protected PendingLoad(Activity activity, List<String> uniqueIds) {
			// Copied so that later additions to the registry list do not join this snapshot;
			// removals are applied to it explicitly in removeViewId.
			this.uniqueIds = new ArrayList<String>(uniqueIds);
			this.activity = activity;
		}

		protected List<String> getUniqueIds() {
			return uniqueIds;
		}

		protected void setUniqueIds(List<String> uniqueIds) {
			this.uniqueIds = uniqueIds;
		}

		protected Activity getActivity() {
			return activity;
		}

		protected void setActivity(Activity activity) {
			this.activity = activity;
		}

		/**
		 * A null or empty list, or an empty snapshot, counts as fully matched. Example: snapshot
		 * [a,b] against [a] gives false; against [a,c] gives true.
		 */
		protected boolean hasUnmatchedIds(List<String> toCompare) {
			if (toCompare != null && !toCompare.isEmpty() && !uniqueIds.isEmpty()) {
				for (String uid : toCompare) {
					if (!uniqueIds.contains(uid)) {
						return true;
					}
				}
			}
			return false;
		}
		
		@Override
		public String toString() {
			String s = "";
			if (activity != null) {
				s += "Act " + activity.hashCode() + ";";
			}
			for (String uid : uniqueIds) {
				s += uid + ";";
			}
			return s;
		}
	}
	
	protected static void addViewId(int viewType, String uniqueId) {
		MidaRexLog.logDebugTagged(ViewLoadTracker.class.toString(), "Add view uniqueId " + uniqueId);
		synchronized (KeyedLocks.getLock(lock, viewType)) {
			if (viewIds.get(viewType) == null) {
				viewIds.put(viewType, new ArrayList<String>());
			}
			viewIds.get(viewType).add(uniqueId);
		}
	}
	
	protected static void removeViewId(int viewType, String uniqueId) {
		MidaRexLog.logDebugTagged(ViewLoadTracker.class.toString(), "Remove view uniqueId " + uniqueId);
		synchronized (KeyedLocks.getLock(lock, viewType)) {
			if (viewIds.get(viewType) != null) {
				viewIds.get(viewType).remove(uniqueId);
			}
			if (pendingLoads.get(viewType) != null && !pendingLoads.get(viewType).isEmpty()) {
				Activity activityToLoad = null;
				for (int i = 0; i < pendingLoads.get(viewType).size(); i++) {
					PendingLoad pl = pendingLoads.get(viewType).get(i);
					if (pl.getUniqueIds().contains(uniqueId)) {
						pl.getUniqueIds().remove(uniqueId);
						if (pl.getUniqueIds().isEmpty()) {
							pendingLoads.get(viewType).remove(pl);
							// Keeps the index on the element that shifted into the removed slot.
							i--;
							// Only one activity is kept, so if several snapshots empty in one
							// call, the last one is loaded, once.
							activityToLoad = pl.getActivity();
						}
					}
				}
				if (activityToLoad != null) {
					// Runs while this type's lock is still held.
					dispatchLoad(activityToLoad, viewType);
				}
			}
		}
	}
	
	protected static void requestLoad(Activity activity, int viewType) {
		MidaRexLog.logDebugTagged(ViewLoadTracker.class.toString(), "Add call to load for type " + viewType);
		synchronized (KeyedLocks.getLock(lock, viewType)) {
			if (viewIds.get(viewType) == null || viewIds.get(viewType).isEmpty()) {
				MidaRexLog.logDebugTagged(ViewLoadTracker.class.toString(), "No view to add for which we are currently waiting - type " + viewType);
				dispatchLoad(activity, viewType);
			} else {
				if (pendingLoads.get(viewType) == null) {
					pendingLoads.put(viewType, new ArrayList<PendingLoad>());
				}
				
				boolean addNew = true;
				if (!pendingLoads.get(viewType).isEmpty()) {
					for (PendingLoad pl : pendingLoads.get(viewType)) {
						// The newest activity replaces the stored one, so one deferred load serves
						// both requests.
						if (!pl.hasUnmatchedIds(viewIds.get(viewType))) {
							pl.setActivity(activity);
							addNew = false;
							break;
						}
					}
				}
	
				if (addNew) {
					// The constructor copies the current id list as the snapshot.
					PendingLoad p = new PendingLoad(activity, viewIds.get(viewType));
					pendingLoads.get(viewType).add(p);
				}
				
				if (!pendingLoads.get(viewType).isEmpty()) {
					for (PendingLoad pl : pendingLoads.get(viewType)) {
						MidaRexLog.logDebugTagged(ViewLoadTracker.class.toString(), pl.toString());
					}
				}
			}
		}
	}
	
	/**
	 * Single exit point for loads; both callers reach it while holding the type's lock.
	 */
	private static void dispatchLoad(Activity activity, int viewType) {
		MidaRex.loadContent(activity, viewType);
	}
}
