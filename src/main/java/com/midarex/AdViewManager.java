/*
 * Coordinates ad views of several types on an Android activity through static state shared by
 * every caller: a list of views per type, the current view per type, and per-type prepare and
 * refresh timers. prepare runs on its own thread, loads content through ViewLoader, pushes it into
 * the existing views or adds a fullscreen view, and then schedules its next run with a
 * RefreshTimer. show, loadOverlay and refresh first cancel pending timers, then wait for any
 * running prepare by briefly taking the same per-type lock. They then act on the views and either
 * start prepare again or schedule it. Each kind of operation is serialized per type through a lock
 * that KeyedLocks returns for one of the lock objects and the type, and each view list is guarded
 * by locking the list itself.
 */
package com.midarex;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

final class AdViewManager {

	/**
	 * View types handled by the methods below; only these five are keys of overlaysByType, so any
	 * method that locks overlaysByType.get(type) needs one of them.
	 */
	protected static final int TYPE_ICON = 1;
	protected static final int TYPE_FULLSCREEN = 2;
	protected static final int TYPE_BANNER = 3;
    protected static final int TYPE_LARGE_BANNER = 4;
    protected static final int TYPE_LANDSCAPE_BANNER = 5;

	/**
	 * Codes numbered 11 to 15; none of them is a key of overlaysByType.
	 */
	protected static final int TYPE_ADS_ICON = 11;
	protected static final int TYPE_ADS_RECTANGLE = 12;
    protected static final int TYPE_ADS_BANNER = 13;
	protected static final int TYPE_ADS_LARGE_BANNER = 14;
	protected static final int TYPE_ADS_LANDSCAPE_BANNER = 15;
	/**
	 * Keys inside the ad group maps handed to ViewLoader and read back from ImpressionStore;
	 * raw_ads names the single group that getAds requests.
	 */
	private static final String KEY_AD_NUMS = "ad_nums";
    private static final String KEY_AD_SIZES = "ad_sizes";
	private static final String KEY_RAW_ADS = "raw_ads";
	
	/**
	 * Views per type. Only this initializer puts into the map, so its five lists stay fixed, and
	 * each list object is also the monitor that guards its own contents; code copies a list under
	 * that monitor before calling into the views.
	 */
	private static Map<Integer,ArrayList<AbstractDTView>> overlaysByType = new HashMap<Integer,ArrayList<AbstractDTView>>()
	{
		private static final long serialVersionUID = 1L;
		
		{

			put(TYPE_FULLSCREEN, new ArrayList<AbstractDTView>());
			put(TYPE_ICON, new ArrayList<AbstractDTView>());
			put(TYPE_BANNER, new ArrayList<AbstractDTView>());
            put(TYPE_LARGE_BANNER, new ArrayList<AbstractDTView>());
            put(TYPE_LANDSCAPE_BANNER, new ArrayList<AbstractDTView>());
		}
	};

    /**
     * Guards prepareTimers. Like every lock object below, it is only ever used together with a
     * type through KeyedLocks.getLock.
     */
    private static Object preparedLock = new Object();
	/**
	 * One RefreshTimer per type that schedules the next prepare; dismissPrepared cancels it
	 * without removing the entry.
	 */
	private static Map<Integer,RefreshTimer> prepareTimers = new HashMap<Integer,RefreshTimer>();
    private static Object refreshTimerLock = new Object();
	/**
	 * Pending delayed prepare per type from scheduleRefresh; an entry exists from scheduling until
	 * the task fires or cancelRefreshTimer removes it.
	 */
	private static Map<Integer,Timer> refreshTimers = new HashMap<Integer,Timer>();
    private static Object currentLock = new Object();
	/**
	 * The view recorded through setCurrent for each type; canShow and dismissOverlays dismiss it
	 * for fullscreen.
	 */
	private static Map<Integer,AbstractDTView> currentOverlays = new HashMap<Integer,AbstractDTView>();
    /**
     * Held by a running prepare thread for its whole run; waitForPrepare takes it only to block
     * until that run ends.
     */
    private static Object prepareLock = new Object();
    /**
     * Serializes show and loadOverlay per type.
     */
    private static Object showLock = new Object();
    private static Object getAdsLock = new Object();
    private static Object visibilityLock = new Object();
    /**
     * Serializes refresh threads per type.
     */
    private static Object refreshLock = new Object();

	/**
	 * Config used when createView gets none, and the first source of refresh intervals in
	 * getRefreshInterval.
	 */
	private static DTViewConfig defaultConfig = new DTViewConfig();

	protected static void setDefaultConfig(DTViewConfig defaultConfig) {
		AdViewManager.defaultConfig = defaultConfig;
	}
	
	protected static DTViewConfig getDefaultConfig() {
		return defaultConfig;
	}

	
	/**
	 * Starts a prepare thread and returns only once that thread holds the per-type prepare lock,
	 * so a later waitForPrepare blocks until this run ends. A caller whose thread cannot yet take
	 * the lock, for example while an earlier prepare runs, waits here until that run releases it.
	 * timeDelta is subtracted from the next scheduled interval in getRefreshInterval.
	 */
	protected static void prepare(final Activity activity, final int viewType, long timeDelta) {


		MidaRexLog.logDebugMessage("[Prepare] prepare process started for "+viewType);
		MidaRexLog.logDebugTagged(AdViewManager.class.toString(), "->Prepare create thread");

        final CountDownLatch preparedLatch = new CountDownLatch(1);
		
		new Thread() {			
			@Override
			public void run() {
				MidaRexLog.logDebugMessage("[Prepare] synchronization with other processes");
				final Object lock = KeyedLocks.getLock(prepareLock, viewType);
				synchronized (lock) {


                    // Released inside the lock, and before the early return below, so the caller
                    // never waits longer than it takes to acquire the lock.
                    preparedLatch.countDown();

					// Fullscreen always loads; other types load only when some view in their list
					// has loadContent set, so an empty list ends the run here without scheduling
					// another prepare.
					if (!hasLoadContent(viewType)) {
						MidaRexLog.logDebugMessage("[Prepare] no component for which to load content");
						return;
					}
					setPriority(Thread.NORM_PRIORITY + 2);
					
					MidaRexLog.logDebugMessage("[Prepare] preload content");
					
					ViewLoader.startLoad(activity, viewType);
					
					MidaRexLog.logDebugMessage("[Prepare] fetch UI settings");
					
					final ViewSettings preparedSettings = new ViewSettings();
					
					MidaRexLog.logDebugMessage("[Prepare] get preloaded content for type " + viewType);
					
					ImpressionStore loadedViews = ViewLoader.getLoadedViews(viewType);
					
					if (loadedViews == null || loadedViews.isImpressionsEmpty())
					{
						MidaRexLog.logDebugMessage("[Prepare] failed to get content to show for type " + viewType);
						MidaRexLog.logDebugTagged(AdViewManager.class.toString(), "-->Prepare failed to get an impression to show for type " + viewType);
					}
					else
					{
						MidaRexLog.logDebugTagged(AdViewManager.class.toString(), "-->Prepare with impression_id list " + loadedViews.describeImpressions());
					}

					// Preloadable types go on even with no content; refreshOverlays then refreshes
					// their views with a null impression.
					if ((loadedViews != null && !loadedViews.isImpressionsEmpty())
							|| isPreloadable(viewType))
					{
						// A new fullscreen view is built only when refreshOverlays found no
						// refreshed view visible; other types never get a view here, only canShow,
						// loadOverlay and addOverlay add them.
						if (refreshOverlays(activity, viewType, loadedViews) && isFullscreen(viewType))
						{
							createAndAddOverlay(activity, viewType, loadedViews, preparedSettings, null);
						} 
					}
					// Example: with a 180000 ms interval and a timeDelta of 5000 from a refresh
					// timer, the next prepare is scheduled 175000 ms out.
					long refreshInterval = getRefreshInterval(viewType, timeDelta);						
					schedulePrepare(activity, viewType, refreshInterval);
	
					MidaRexLog.logDebugTagged(AdViewManager.class.toString(), "-->Prepare for " + viewType + " finish thread");
					MidaRexLog.logDebugMessage("[Prepare] Prepare process finished");
				}
			}
			
		}.start();

        // Blocks the caller only until the thread has entered the lock; it does not wait for the
        // load itself.
        try {
            preparedLatch.await();
        } catch (Exception e) {
            MidaRexLog.logErrorWithCause(AdViewManager.class.toString(), "Error while waiting prepare", e);
        }
		
		
	}

	
	
	/**
	 * Runs a one-off load on the calling thread under the per-type getAds lock and reports through
	 * the listener on the UI thread. The request is a single raw_ads group whose ad_nums is
	 * config's ad number, so config must be non-null. A null store from ViewLoader is reported as
	 * a failure, with the loader's retry count passed as the error code.
	 */
	protected static void getAds(final Activity activity, final int viewType, final MidaRexAdGroupListener listener, final DTViewConfig config) {
		MidaRexLog.logDebugMessage("[GetAds] synchronization with other processes");
		final Object lock = KeyedLocks.getLock(getAdsLock, viewType);
		synchronized (lock) {
			Map<String, Map<String, String>> adGroups = new HashMap<String, Map<String, String>>();
			Map<String, String> provided = new HashMap<String, String>();
			provided.put(KEY_AD_NUMS, String.valueOf(config.getAdNumber()));
			adGroups.put(KEY_RAW_ADS, provided);
			ViewLoader.runLoad(activity, viewType, adGroups);
			final ImpressionStore storage = ViewLoader.getLoadedViews(viewType);
			if (storage != null)
			{
				MidaRexLog.logDebugMessage("[GetAds] wait to call success callback on UIThread");
				activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        MidaRexLog.logDebugMessage("[GetAds] call of onReceiveAds");
						listener.onReceiveAds(storage.getAdGroup(KEY_RAW_ADS));
                    }
                });
			}
			else
			{
				final int errorCode = ViewLoader.getRetryCount(viewType);
				MidaRexLog.logDebugMessage("[GetAds] wait to call failure callback on UIThread");
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						MidaRexLog.logDebugMessage("[GetAds] call of onFailedToReceiveAds with cause " + errorCode);
						listener.onFailedToReceiveAds(errorCode);						
					}
				});
			}
		}
	}

	/**
	 * Builds one view for viewType from the impression stored under the activity's group key and
	 * appends it to the type's list. For fullscreen, which is not preloadable, nothing is built
	 * without an impression; other types are built even with a null impression or a null
	 * loadedViews. A null viewConfig falls back to defaultConfig inside createView.
	 */
	private static void createAndAddOverlay(Activity activity, int viewType,
			ImpressionStore loadedViews,
			ViewSettings preparedSettings, DTViewConfig viewConfig) {
		
		Impression impression = null;
		if (loadedViews != null)
		{

			impression = loadedViews.getImpression(getGroupKey(activity, viewType));
		}
		if (impression != null || isPreloadable(viewType))
		{
			MidaRexLog.logDebugMessage("[Prepare] check for bitmap for type " + viewType);	
			
			final Map<Integer,Bitmap> bitmaps = ViewLoader.getBitmaps(viewType);
			
			MidaRexLog.logDebugMessage("[Prepare] instantiate desired view and manage icon for type " + viewType);
			
			AbstractDTView currentView = createView(viewType, activity, impression, bitmaps, preparedSettings, viewConfig, true);
			if (currentView != null)
			{
				MidaRexLog.logDebugTagged(AdViewManager.class.toString(), "We add the overlay for type " + viewType + " with " + (impression != null ? "impression_id " + impression.getImpressionId() : "no impression"));
				synchronized (overlaysByType.get(viewType))
				{
					overlaysByType.get(viewType).add(currentView);
				}
			}
		}
	}
	
	/**
	 * Pushes newly loaded impressions into every existing view of the type and tells prepare
	 * whether a new view may be added. Each view looks up its impression by its own key. The
	 * method returns true when no refreshed view reports getOverlayVisible, and views skipped for
	 * lack of an impression do not count. Example: with two fullscreen views, one visible with an
	 * impression and one without, only the first is refreshed and the result is false.
	 */
	private static boolean refreshOverlays(Activity activity, int viewType,
			ImpressionStore loadedViews) {
		
		boolean canEraseCurrent = true;
		// Copied under the list monitor so that refresh calls on the views run without holding it.
		List<AbstractDTView> overlays = new ArrayList<AbstractDTView>();
		synchronized (overlaysByType.get(viewType))
		{
			if (!overlaysByType.get(viewType).isEmpty())
			{
				for (AbstractDTView overlay : overlaysByType.get(viewType))
				{
					overlays.add(overlay);
				}
			}
		}
		if (!overlays.isEmpty())
		{
			for (AbstractDTView overlay : overlays)
			{
				Impression currentImpression = null;
				if (loadedViews != null)
				{
					currentImpression = loadedViews.getImpression(overlay.getKey());
				}
				if (currentImpression != null || isPreloadable(viewType))
				{
					MidaRexLog.logDebugMessage("[Prepare] refresh for type " + viewType + " with " + (currentImpression != null ? "impression_id " + currentImpression.getImpressionId() : "no impression"));
					overlay.refresh(activity, currentImpression);

					// Overlay-enabled views take the new content later, when refresh calls their
					// applyRefresh after prepare has finished.
					if (!overlay.isOverlayEnabled())
					{
						overlay.applyRefresh(activity);
					}
					if (overlay.getOverlayVisible())
					{
						canEraseCurrent = false;
					}
				}				
			}
		} 
		return canEraseCurrent;
	}


	
	
	/**
	 * True when the type's list holds at least one view, whether visible or not.
	 */
	protected static boolean hasOverlays(int viewType) {
		boolean result = false;
		synchronized (overlaysByType.get(viewType))
		{
			if (overlaysByType.get(viewType)!=null && !overlaysByType.get(viewType).isEmpty()) {
				result = true;
			}
		}
		return result;
	}

	
	/**
	 * Returns at once after telling the listener it is waiting; the work runs on a new thread
	 * under the per-type show lock. That thread cancels both timers, lets canShow create or
	 * prepare a view, shows the first visible view, and then restarts loading. A view that is not
	 * overlay-enabled is removed from the list after one show. When the list is empty, the
	 * listener gets show-not-possible with the loader's retry count.
	 */
	protected static void show(final Activity activity,final int viewType, final MidaRexListener listener, final DTViewConfig config, final boolean userTriggered) {

		AbstractDTView.dispatchStartWaiting(activity, listener);
		
		
		Thread t = new Thread() {
			@Override
			public void run() {

				MidaRexLog.logDebugMessage("[Show] synchronization with other processes");
				final Object lock = KeyedLocks.getLock(showLock, viewType);
				synchronized (lock) {
					setPriority(Thread.NORM_PRIORITY + 2);
					AbstractDTView candidate = null;

					// Both timers stop here; when content loading is on, loading restarts at the
					// end of this run through prepare, refresh or scheduleRefresh.
					cancelRefreshTimer(viewType);
					dismissPrepared(viewType);


					// Watch if previous overlays need to be dismissed here
					if (!canShow(activity, viewType, config)) {
						AbstractDTView.dispatchShowNotPossible(activity, MidaRexListener.SHOW_ERROR_GUI,
								listener, false);
						MidaRexLog
						.logDebugTagged(
								AdViewManager.class.toString(),
								"-->show finish thread without displaying : already displayed and not yet dismissed");
						if (config != null && !config.isLoadContent()) {
							ViewLoadTracker.removeViewId(viewType, config.getUniqueId());
						}
						return;
					}
					MidaRexLog.logDebugTagged(AdViewManager.class.toString(),
							"[Show] try to show " + viewType);
					boolean result = true;
					List<AbstractDTView> localList = null;
					synchronized (overlaysByType.get(viewType)) {
						localList = new ArrayList<AbstractDTView>(
								overlaysByType.get(viewType));
					}
					
					// The first visible view in list order wins, whereas makeOverlayVisible and
					// changePosition take the last.
					if (!localList.isEmpty()) {
						for (AbstractDTView aCandidate : localList) {
							if (aCandidate.getOverlayVisible()) {
								candidate = aCandidate;
								break;
							}
						}
						if (candidate != null) {
							result = candidate.show(activity, userTriggered,
									listener, config, true);

							if (!candidate.isOverlayEnabled()) {
								synchronized (overlaysByType.get(viewType)) {
									overlaysByType.get(viewType).remove(candidate);
								}

							}
						}

					} else {
						AbstractDTView.dispatchShowNotPossible(activity,
								ViewLoader.getRetryCount(viewType), listener,
								userTriggered);
						MidaRexLog
						.logDebugTagged(
								AdViewManager.class.toString(),
								"--> show finish thread without displaying : nothing to display for view type "
										+ viewType);
					}
					// A small type that showed runs prepare now and waits synchronously for
					// refresh, which reschedules its timer. Fullscreen, or a failed show, only
					// calls scheduleRefresh, which for fullscreen calls prepare right away.
					if (config == null || config.isLoadContent()) {
						if (isSmallType(viewType) && result) {
							prepare(activity, viewType, 0);
							refresh(activity, viewType, true, false);
						} else {
							scheduleRefresh(activity, viewType);
						}
					}
					// A view whose config does not load content is dropped from ViewLoadTracker
					// when this show ends, on the early-return path as well.
					if (config != null && !config.isLoadContent()) {
						ViewLoadTracker.removeViewId(viewType, config.getUniqueId());
					}
				}
			}
		};
		t.start();

	}

	/**
	 * Sets the visible flag on the last view in list order that reports getOverlayVisible, on a
	 * new thread so the caller does not block. Only the search holds the visibility lock and the
	 * list monitor; setVisibleFlag runs after both are released. If no view is visible, nothing
	 * changes.
	 */
	protected static void makeOverlayVisible(final int viewType, final boolean value)
	{
		Thread t = new Thread() {
			@Override
			public void run() {

				MidaRexLog.logDebugMessage("[MakeOverlayVisible] synchronization with other processes");
				AbstractDTView candidate = null;
				final Object lock = KeyedLocks.getLock(visibilityLock, viewType);
				synchronized (lock) {


				synchronized (overlaysByType.get(viewType)) {
					if (!overlaysByType.get(viewType).isEmpty()) {
						for (AbstractDTView aCandidate : overlaysByType
								.get(viewType)) {
							if (aCandidate.getOverlayVisible()) {
								candidate = aCandidate;
							}
						}
					}
				}
				}
				if (candidate != null) {
					candidate.setVisibleFlag(value);
				}
			}};
			t.start();
	}

	/**
	 * Applies gravity to the last visible view of the type on a new thread; unlike
	 * makeOverlayVisible, it takes no per-type lock beyond the list monitor.
	 */
	protected static void changePosition(final int viewType, final int gravity)
	{
		Thread t = new Thread() {
			@Override
			public void run() {
				MidaRexLog.logDebugMessage("[ChangePosition] synchronization with other processes");
			
				AbstractDTView candidate = null;
				synchronized (overlaysByType.get(viewType)) {
					if (!overlaysByType.get(viewType).isEmpty()) {
						for (AbstractDTView aCandidate : overlaysByType
								.get(viewType)) {
							if (aCandidate.getOverlayVisible()) {
								candidate = aCandidate;
							}
						}
					}
				}
				if (candidate != null) {
					candidate.setGravity(gravity);
				}
			}
			
		};
		t.start();
	}
	
	/**
	 * Builds, shows and registers a view synchronously on the caller's thread under the same
	 * per-type lock as show, so the two never overlap for one type. The view starts with no
	 * impression, no bitmaps and refresh disabled, and is shown with no listener. When its config
	 * loads content, prepare and a synchronous refresh then fill it, so the call returns only
	 * after that refresh has run. viewType must be one that createView handles, since its result
	 * is used without a check.
	 */
	protected static AbstractDTView loadOverlay(Activity activity, int viewType,
			DTViewConfig config) {

		synchronized (KeyedLocks.getLock(showLock, viewType))
		{
			cancelRefreshTimer(viewType);
			dismissPrepared(viewType);


			
			AbstractDTView overlay = createView(viewType, activity, null, null, new ViewSettings(), config, false);
			overlay.show(activity, false, null, config, false);
			addOverlay(overlay);
			
			if (config == null || config.isLoadContent())
			{		
				prepare(activity, viewType, 0);
				refresh(activity, viewType, true, false);			
			} 
			return overlay;
		}
	}

	/**
	 * Makes sure a visible view exists before show picks one, and dismisses the current fullscreen
	 * view. It first waits for any running prepare; then, for small types with no visible view, it
	 * builds one with no impression and the caller's config. For fullscreen it starts prepare and
	 * waits again: prepare returns once its thread holds the lock, so the second wait lasts until
	 * the fresh load ends. It returns true on every path.
	 */
	private static boolean canShow(Activity activity, int viewType, DTViewConfig config) {

		MidaRexLog.logDebugTagged(AdViewManager.class.toString(), "[Show] check if can show "+viewType);
                /*
                 Tricks to make a wait for our thread because our thread also synchronize on prepareLock.
                 So it is the trick to wait for prepare process to finish.
                */
                waitForPrepare(viewType);


		// Read before any new view is made, so only a view that was current on entry counts.
		boolean hadPrepared = false;
		synchronized (KeyedLocks.getLock(currentLock, viewType))
		{
			if (currentOverlays.get(viewType) != null) {
				hadPrepared = true;
			}
		}

		boolean noAvailableView = true;
		synchronized (overlaysByType.get(viewType)) {
			if (!overlaysByType.get(viewType).isEmpty()) {
				for (AbstractDTView candidate : overlaysByType
						.get(viewType)) {
					if (candidate.getOverlayVisible()) {
						noAvailableView = false;
						break;
					}
				}
			}
		}
		if (noAvailableView) {
			MidaRexLog.logDebugTagged(AdViewManager.class.toString(), "[Show] view " + viewType + " was not available so we load a new one ");
			switch (viewType) {
                case AdViewManager.TYPE_ICON: {
                    createAndAddOverlay(activity, viewType, null,
                            new ViewSettings(), config);

				}
				break;
                case AdViewManager.TYPE_BANNER: {
                    createAndAddOverlay(activity, viewType, null,
                            new ViewSettings(), config);

				}
				break;

                case AdViewManager.TYPE_LARGE_BANNER: {
                    createAndAddOverlay(activity, viewType, null,
                            new ViewSettings(), config);

                }
                break;

                case AdViewManager.TYPE_LANDSCAPE_BANNER: {
                    createAndAddOverlay(activity, viewType, null,
                            new ViewSettings(), config);

                }
                break;
                default: {
                    prepare(activity, viewType, 0);
                    waitForPrepare(viewType);

				}
				break;
			}
		}
		// isDismissible is false only for fullscreen, so only a current fullscreen view is
		// dismissed before the new show.
		if (hadPrepared && !isDismissible(viewType)) {
			synchronized (KeyedLocks.getLock(currentLock, viewType)) {
				if (currentOverlays.get(viewType) != null) {
					currentOverlays.get(viewType).dismissForCause(MidaRexListener.DISMISS_METHOD_CALL);
				}
			} 
		}
		return true;
	}
	


	/**
	 * Files the view under its own view type, which must be one of the five list keys.
	 */
	protected static void addOverlay(AbstractDTView overlay) {
		int type = overlay.getViewType();
		synchronized (overlaysByType.get(type))
		{
			overlaysByType.get(type).add(overlay);
		}
	}

	/**
	 * A view that is not in the list leaves the list unchanged.
	 */
	protected static void removeOverlay(AbstractDTView overlay) {
		int type = overlay.getViewType();
		synchronized (overlaysByType.get(type))
		{
			if (overlaysByType.get(type).contains(overlay))
			{
				overlaysByType.get(type).remove(overlay);
			}
		}
	}

	
	/**
	 * For fullscreen, dismisses only the view recorded by setCurrent. Other types dismiss and
	 * remove every visible view, newest first, while views that are not visible stay in the list.
	 * The dismiss calls run on a copy, outside the list monitor.
	 */
	protected static void dismissOverlays(int viewType) {
		switch (viewType)
		{
			case TYPE_FULLSCREEN: {
                synchronized (KeyedLocks.getLock(currentLock, viewType)) {
                    if (currentOverlays.get(viewType) != null) {
                        currentOverlays.get(viewType).dismissForCause(MidaRexListener.DISMISS_METHOD_CALL);
                    }
                }
            }
            break;
            default: {

                List<AbstractDTView> views = new ArrayList<AbstractDTView>();
                synchronized (overlaysByType.get(viewType)) {
					for (int viewIndex = overlaysByType
							.get(viewType).size() - 1; viewIndex >= 0; viewIndex--) {
                        views.add(overlaysByType
                                .get(viewType).get(viewIndex));
                    }
                }
                for (AbstractDTView candidate : views) {
                    if (candidate.getOverlayVisible()) {
                        candidate.dismissForCause(MidaRexListener.DISMISS_METHOD_CALL);
                        removeOverlay(candidate);
                    }
                }
            }
		}
	}

	
	
	/**
	 * Turns content loading on for every view of the type. Only if at least one view had it off
	 * does it start prepare and an asynchronous refresh; if all were already on, nothing is
	 * reloaded.
	 */
	protected static void enableLoadContent(Activity activity, int viewType) {
		boolean willRefresh = false;
		synchronized (overlaysByType.get(viewType))
		{
			for (AbstractDTView overlayView : overlaysByType.get(viewType))
			{
				if (!overlayView.getConfig().isLoadContent())
				{
					willRefresh = true;
				}
				overlayView.getConfig().setLoadContent(true);
				MidaRexLog.logDebugTagged(AdViewManager.class.toString(), "isLoadContent uniqueId " + overlayView.getConfig().getUniqueId() + " ? "+overlayView.getConfig().isLoadContent());
			}
		} 
		if (willRefresh)
		{
			MidaRexLog.logDebugTagged(AdViewManager.class.toString(), "One config changed so we refresh");
			prepare(activity, viewType, 0);
			refresh(activity, viewType, false, false);
		}
	}

	/**
	 * Enters and leaves the per-type prepare lock, returning once no prepare thread holds it. This
	 * only covers a prepare whose thread has already taken the lock, which prepare ensures before
	 * returning to its caller.
	 */
	private static void waitForPrepare(int viewType) {
        MidaRexLog.logDebugTagged(AdViewManager.class.toString(), "Trick to wait for prepare process to finish for type " + viewType);
        synchronized (KeyedLocks.getLock(prepareLock, viewType)) {
            MidaRexLog.logDebugTagged(AdViewManager.class.toString(), "Finish to wait for prepare process to finish for type " + viewType);
        }

    }

    /**
     * Maps a type to its view class, using defaultConfig when viewConfig is null. Bitmaps reach
     * only FullscreenView, and enableRefresh reaches only icons and banners; the three banner
     * types share BannerView, which receives the type. Any other type yields null.
     */
    private static AbstractDTView createView(int viewType, Activity activity,
			Impression impression,
			Map<Integer,Bitmap> bitmaps, ViewSettings preparedSettings,
			DTViewConfig viewConfig, boolean enableRefresh) {
		AbstractDTView currentView = null;

		DTViewConfig config = viewConfig != null ? viewConfig : defaultConfig;
		switch (viewType)
		{
		case AdViewManager.TYPE_ICON:
			currentView = 
				new IconView(activity, impression,
						preparedSettings, config, enableRefresh);
			break;
		case AdViewManager.TYPE_FULLSCREEN:
		{
			currentView = 
					new FullscreenView(activity, impression, bitmaps, preparedSettings, config);
		}
		break;		
		case AdViewManager.TYPE_BANNER:
        case AdViewManager.TYPE_LARGE_BANNER:
        case AdViewManager.TYPE_LANDSCAPE_BANNER: {

            currentView = new BannerView(activity, impression,
                    preparedSettings, config, enableRefresh, viewType);

		}
		break; 
		}
		
		return currentView;
	}
	
	/**
	 * Records the view for a type, or clears the entry when current is null.
	 */
	protected static void setCurrent(int typeDTView, AbstractDTView current) {
		synchronized (KeyedLocks.getLock(currentLock, typeDTView)) {
			if (current != null)
			{
				currentOverlays.put(typeDTView, current);
			}
			else
			{
				currentOverlays.remove(typeDTView);
			}
		}
	}	
	
	/**
	 * Cancels the pending prepare timer but leaves it in prepareTimers; schedulePrepare replaces
	 * it later.
	 */
	protected static void dismissPrepared(int typeDTView) {
		synchronized (KeyedLocks.getLock(preparedLock, typeDTView)) {
			if (prepareTimers.get(typeDTView) != null) {
				prepareTimers.get(typeDTView).cancelTimer();
			}
		} 
	}
	
	
	/**
	 * Cancels the old RefreshTimer and puts in a new one under a single hold of the per-type lock.
	 * The nested lock taken in dismissPrepared is the same monitor, which Java lets the holding
	 * thread re-enter.
	 */
	protected static void schedulePrepare(Activity activity, int typeDTView,
			long refreshInterval) {
		synchronized (KeyedLocks.getLock(preparedLock, typeDTView)) {
			dismissPrepared(typeDTView);
			prepareTimers.put(typeDTView, new RefreshTimer(activity,
					typeDTView, refreshInterval));
		}
	}

	/**
	 * Only TYPE_FULLSCREEN counts as a fullscreen type.
	 */
	protected static List<Integer> getFullscreenTypes() {
		List<Integer> result = new ArrayList<Integer>();
		result.add(AdViewManager.TYPE_FULLSCREEN);
		return result;
	}

	/**
	 * False when the device is not interactive or the app is not in the foreground; the screen
	 * check comes first, and each failure is logged.
	 */
	protected static boolean isAppActive(Context context) {
		
		if (!DeviceUtils.isDeviceInteractive(context)) {
			MidaRexLog.logDebugTagged(AdViewManager.class.toString(),
					"Application is not visible (screen off or behind screen lock)");
			return false;
		}
		else if (!DeviceUtils.isAppInForeground(context)) {
			MidaRexLog.logDebugTagged(AdViewManager.class.toString(),
					"Application is not in foreground");
			return false;
		}
		return true;
	}

	/**
	 * Runs a refresh on a new thread under the per-type refresh lock; with sync, the caller waits
	 * until that run has rescheduled its timer. The run snapshots the views newest first and hides
	 * them when makeGone is set. If it cancelled a pending refresh timer, it calls prepare itself.
	 * It then waits for prepare to finish, applies the prepared content to overlay-enabled views,
	 * which refreshOverlays left pending, and schedules the next refresh.
	 */
	protected static void refresh(final Activity activity, final int viewType, boolean sync, final boolean makeGone)
	{
		final CountDownLatch latch = new CountDownLatch(1);

		Thread t = new Thread() {
			@Override
			public void run() {
			
				MidaRexLog.logDebugMessage("[Refresh] synchronization with other processes");
				final Object lock = KeyedLocks.getLock(refreshLock, viewType);
				synchronized (lock) {
				MidaRexLog.logDebugTagged(AdViewManager.class.toString(), "refresh() : We try to refresh "+viewType);
				
				List<AbstractDTView> overlays = new ArrayList<AbstractDTView>();
				synchronized (overlaysByType.get(viewType))
				{
					for (int viewIndex = overlaysByType.get(viewType).size() - 1; viewIndex >= 0; viewIndex--)
					{
						overlays.add(overlaysByType.get(viewType).get(viewIndex));
						MidaRexLog.logDebugTagged(AdViewManager.class.toString(), "refresh() typeDTView "+viewType+" index "+viewIndex+" overlay ? "+overlaysByType.get(viewType).get(viewIndex).getOverlayVisible()+" "+(overlaysByType.get(viewType).get(viewIndex).getConfig() != null ? overlaysByType.get(viewType).get(viewIndex).getConfig().getUniqueId() : ""));
					}
				}				
				
				if (makeGone)
				{
					for (AbstractDTView overlayView : overlays)
					{
						overlayView.hideView();
					}
				}
				// Without this call, cancelling the timer would drop the prepare that the timer
				// was about to start.
				if (cancelRefreshTimer(viewType))
				{
					MidaRexLog.logDebugTagged(AdViewManager.class.toString(), "We stoped a timer so we have to call prepare because it has not been calling "+viewType);
					prepare(activity, viewType, 0);
				}

				// Blocks until any prepare started above or by the caller has finished, so
				// applyRefresh comes after that run's refreshOverlays.
				waitForPrepare(viewType);
				
				for (AbstractDTView overlayView : overlays)
				{
					if (overlayView.isOverlayEnabled()) {
						overlayView.applyRefresh(activity);
					}				
				}				

				scheduleRefresh(activity, viewType);
				latch.countDown();
			}
			}
		};
		t.start();
		// A sync caller must not itself hold this type's refresh lock, or the new thread can never
		// count the latch down and the wait never ends.
		if (sync)
		{
			MidaRexLog.logDebugTagged(AdViewManager.class.toString(), "Wait for refresh process to finish");
			try {
				latch.await();
			} catch (InterruptedException e) {
				MidaRexLog.logErrorWithCause(AdViewManager.class.toString(), "Wait for refresh process to finish", e);
			}			
		}		
	}

	/**
	 * A positive refresh interval from the default config wins; otherwise the per-type ServerSettings
	 * value is used. The 180000 ms default stays only for a type that matches no case.
	 */
	private static long getRefreshInterval(int viewType, long timeDelta) {
		long refreshInterval = 180 * 1000;

		if (defaultConfig.getRefreshTimeInterval(viewType) > 0) {
			refreshInterval = defaultConfig.getRefreshTimeInterval(viewType);
		}
		else {
			switch (viewType) {
			case AdViewManager.TYPE_FULLSCREEN:
				refreshInterval = (ServerSettings.getLong("fullscreen_timing_refresh"));
				break;
			case AdViewManager.TYPE_ICON:
				refreshInterval = (ServerSettings.getLong("icon_timing_refresh"));
				break;
            case AdViewManager.TYPE_BANNER:
            case AdViewManager.TYPE_LARGE_BANNER:
            case AdViewManager.TYPE_LANDSCAPE_BANNER:
                refreshInterval = (ServerSettings.getLong("banner_timing_refresh"));
                break;
			}	
		}
		// Subtracted only when the interval exceeds timeDelta: 180000 with a timeDelta of 5000
		// gives 175000, while 3000 with 5000 stays 3000.
		if (refreshInterval > timeDelta) {
			refreshInterval -= timeDelta;
		}
		return refreshInterval;
	}

	/**
	 * Delay after which a scheduled refresh calls prepare again.
	 */
	private static long getDelayMs(int typeDTView) {
		// The type is not read; every type waits 5000 ms, which is also the timeDelta that the
		// timer passes to prepare.
		return 5000;
	}	

	/**
	 * Fullscreen has no delayed refresh; scheduleRefresh calls prepare for it at once.
	 */
	private static boolean usesRefreshTimer(int typeDTView) {
		switch (typeDTView)
		{
		case AdViewManager.TYPE_FULLSCREEN: 
			return false;
		}
		return true;
	}	
	
	/**
	 * False only for fullscreen; canShow then dismisses the current view before another is shown.
	 */
	private static boolean isDismissible(int typeDTView) {
		switch (typeDTView)
		{
		case AdViewManager.TYPE_FULLSCREEN: 
			return false;
		}
		return true;
	}
	
	/**
	 * Fullscreen is the only type that needs an impression before a view is built or refreshed.
	 */
	protected static boolean isPreloadable(int typeDTView) {
		switch (typeDTView)
		{
		case AdViewManager.TYPE_FULLSCREEN: 
			return false;
		}
		return true;
	}	
	
	protected static boolean isFullscreen(int typeDTView) {
		switch (typeDTView)
		{
		case AdViewManager.TYPE_FULLSCREEN: 
			return true;
		}
		return false;
	}
	
	/**
	 * The four non-fullscreen types; after a successful show they prepare and refresh immediately
	 * instead of waiting for the refresh timer.
	 */
	private static boolean isSmallType(int type) {
		switch (type) {
		case TYPE_ICON:
		case TYPE_BANNER:
		case TYPE_LARGE_BANNER:
		case TYPE_LANDSCAPE_BANNER:
			return true;
		default:
			return false;
		}
	}	
	
	/**
	 * Key under which an impression is looked up: a fixed name for fullscreen, shared across
	 * activities, and for the other types the activity's hash code as a string, so each activity
	 * has its own key. Null for a null activity or an unknown type.
	 */
	private static String getGroupKey(Activity activity, int typeDTView)
	{
		String result = null;
		switch (typeDTView)
		{
		case AdViewManager.TYPE_FULLSCREEN:
			result = FullscreenView.TYPE_NAME;
			break;
        case AdViewManager.TYPE_BANNER:
        case AdViewManager.TYPE_LARGE_BANNER:
        case AdViewManager.TYPE_LANDSCAPE_BANNER:
		case AdViewManager.TYPE_ICON:
			if (activity != null)
			{
				result = String.valueOf(activity.hashCode());
			}
			break;		
		}
		return result;
	}
	
	/**
	 * Fullscreen always loads; other types load when at least one view's config has loadContent,
	 * checked newest first and stopping at the first match. An empty list returns false.
	 */
	private static boolean hasLoadContent(int typeDTView) {
		if (typeDTView == AdViewManager.TYPE_FULLSCREEN) {
			return true;
		}

		synchronized (overlaysByType.get(typeDTView)) {
			for (int viewIndex = overlaysByType.get(typeDTView)
					.size() - 1; viewIndex >= 0; viewIndex--) {
				if (overlaysByType.get(typeDTView)
						.get(viewIndex).getConfig().isLoadContent()) {

					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Builds the request groups for a load. Fullscreen asks for one group with ad_nums 5. Other
	 * types make one group per view key among the views that load content, joining each view's ad
	 * width into ad_nums with commas and, for icons, its ad height into ad_sizes. Example: a last
	 * view with width 50 and height 50 and an earlier one with 100 and 100, sharing a key, give
	 * ad_nums 50,100 and ad_sizes 50,100. Views with a null key are logged and left out.
	 */
	protected static Map<String,Map<String,String>> buildAdGroups(int typeDTView) {
		Map<String,Map<String,String>> adGroups = new HashMap<String,Map<String,String>>();
		Map<String,String> group = null;
		switch (typeDTView)
		{
		case AdViewManager.TYPE_FULLSCREEN:
            group = new HashMap<String, String>();
            group.put(KEY_AD_NUMS, String.valueOf(5));
			adGroups.put(FullscreenView.TYPE_NAME, group);
			break;
        case AdViewManager.TYPE_BANNER:
        case AdViewManager.TYPE_LARGE_BANNER:
        case AdViewManager.TYPE_LANDSCAPE_BANNER:
		case AdViewManager.TYPE_ICON:
			
			synchronized (overlaysByType.get(typeDTView)) {
				List<AbstractDTView> views = overlaysByType.get(typeDTView);
				// Walked from the end, so values are joined newest view first.
				for (int i = views.size() - 1; i >= 0; i--) {
					if (views.get(i).getConfig().isLoadContent()) {
						String groupKey = views.get(i).getKey();
						if (groupKey != null) {
							group = adGroups.get(groupKey);
							if (group == null) {
                                group = new HashMap<String, String>();
								// A new group starts empty so that the first value is appended
								// without a leading comma; ad_sizes exists only for icons.
								group.put(KEY_AD_NUMS, "");
                                if (typeDTView == AdViewManager.TYPE_ICON) {
                                    group.put(KEY_AD_SIZES, "");
                                }
                            } else {
								// An existing group gets a comma before the next value in each
								// field.
								String current = group.get(KEY_AD_NUMS)
										+ ","; 

								group.put(KEY_AD_NUMS, current);
                                if (group.containsKey(KEY_AD_SIZES)) {
									String currentSizes = group
											.get(KEY_AD_SIZES) + ",";
									group.put(KEY_AD_SIZES,
											currentSizes);
								}                            }
                            group.put(KEY_AD_NUMS,
                                    group.get(KEY_AD_NUMS).concat(
                                            String.valueOf(views.get(i).getAdWidth())));
                            if (group.containsKey(KEY_AD_SIZES)) {
								String currentSizes = group
										.get(KEY_AD_SIZES)
										.concat(String.valueOf(views.get(i)
												.getAdHeight()));
								group.put(KEY_AD_SIZES, currentSizes);
                            }
                            MidaRexLog.logDebugTagged(
                                    AdViewManager.class.toString(),
                                    "groupKey " + groupKey
                                        + " "
                                        + group.get(KEY_AD_NUMS)
                                        + group.get(KEY_AD_SIZES));
                            adGroups.put(groupKey, group);
                        } else {
							MidaRexLog.logDebugTagged(
									AdViewManager.class.toString(),
									"groupKey is null for this view ad_num:"
											+ views.get(i).getAdWidth()
											+ " ad_size:"
											+ views.get(i).getAdHeight());
                        }
                    }
                }
            }
            break;
        }
		return adGroups;
	}	

	/**
	 * Cancels and removes the pending delayed prepare for the type; true tells refresh that the
	 * prepare this timer would have started will not run.
	 */
	protected static boolean cancelRefreshTimer(int typeDTView) {
		synchronized (KeyedLocks.getLock(refreshTimerLock, typeDTView)) {
			if (refreshTimers.get(typeDTView) != null) {
				refreshTimers.get(typeDTView).cancel();
				refreshTimers.remove(typeDTView);
				return true;
			}
			return false;
		} 
	}
	
	/**
	 * For icons and banners, replaces any pending delayed prepare with one that fires after
	 * getDelayMs and calls prepare with that delay as timeDelta; for fullscreen, it calls prepare
	 * at once. Each Timer runs its own thread, so every replaced or fired timer is cancelled.
	 */
	private static void scheduleRefresh(final Activity activity, final int typeDTView) {
		if (usesRefreshTimer(typeDTView))
		{
			synchronized (KeyedLocks.getLock(refreshTimerLock, typeDTView)) {
				// The old timer is cancelled here, but its entry stays until the put below
				// replaces it.
				if (refreshTimers.get(typeDTView) != null) {
					refreshTimers.get(typeDTView).cancel();
				}
			}
			final long delay = getDelayMs(typeDTView);
			final Timer adFetchTimer = new Timer();
			adFetchTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					MidaRexLog
					.logDebugTagged(
							RefreshTimer.class.toString(),
							"Timer time over "+typeDTView+" -> delayed call to prepare");
					// The task removes its own entry before calling prepare, so cancelRefreshTimer
					// no longer reports this timer as pending once it has fired, and ends its
					// timer's thread.
					synchronized (KeyedLocks.getLock(refreshTimerLock, typeDTView)) {
						// Compared by identity so that a task whose timer has already been
						// replaced does not remove its successor.
						if (refreshTimers.get(typeDTView) == adFetchTimer) {
							refreshTimers.remove(typeDTView);
						}
					}
					adFetchTimer.cancel();
					prepare(activity, typeDTView, delay);
				}
			}, delay);
			synchronized (KeyedLocks.getLock(refreshTimerLock, typeDTView)) {
				// A timer that another thread scheduled meanwhile is cancelled too.
				Timer previous = refreshTimers.put(typeDTView, adFetchTimer);
				if (previous != null) {
					previous.cancel();
				}
			}
		}
		else
		{
			prepare(activity, typeDTView, 0);
		}
	}
	
}
