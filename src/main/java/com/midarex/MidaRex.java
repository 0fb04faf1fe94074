package com.midarex;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
* Starting point of the SDK API...<br/>
* Provide all methods to initialize and manage the SDK...<br/>
*/
public final class MidaRex
{
	/**
	 * initLock guards the init work inside start and sessionLock guards the session check. Take
	 * sessionLock first whenever both are needed.
	 */
	private static Object initLock = new Object();
	private static Object sessionLock = new Object();
	
	private static MidaRex instance = null;

	private static TestModeApiClient apiCaller;
	private static WebView webView; 
	private Activity activity;
	private NotificationScheduler notificationManager;

	private MidaRex(Activity activity)
	{
		this.activity = activity;
	}
	
	private static void initWebView(WebView webView){
		// Assigned even when null, so a start without setInterfaceForThisWebView clears a WebView
		// set by an earlier start.
		MidaRex.webView = webView;
		if(MidaRex.webView != null){
			// JavaScript must be on for the page to call the bridge. Pages reach it as the global
			// MidaRexJS.
			MidaRex.webView.getSettings().setJavaScriptEnabled(true);
			MidaRex.webView.addJavascriptInterface(new JsBridge(), "MidaRexJS");
		}
	}
	
	/**
	* Do not call this method...<br/>
	* Use Starter.start() ...<br/>
	* Start
	* @param activity Activity to start MidaRex
	* @param applicationCode MidaRex application code
	* @param testMode true to check if a new version of the SDK is available
	*/
	private static void start(final Activity activity, final String applicationCode, final boolean testMode)
	{
		// Taken on the caller's thread, so the final start timer also covers thread start-up and
		// both latch waits.
		final long startTime = System.currentTimeMillis();
		// Set up the latch to synchronized the behavior
		final CountDownLatch started = new CountDownLatch(1);
		
		new Thread()
		{
			@Override
			public void run()
			{
				// Released before sessionLock is taken, so the caller of start never waits for
				// another start that holds the lock. It waits at most 1 second, and only for this
				// thread to begin running.
				started.countDown();
				synchronized(sessionLock)
				{
					// A new session starts when none exists or the stored one has no Activity.
					// Otherwise only the running session's Activity is swapped and settings are
					// not fetched again.
					if(instance == null || instance.getActivity() == null) // no session running yet
					{						
						MidaRexLog.setConfig(new ServerSettings.DefaultSdkInfo());
						MidaRexLog.logVerbose("Starting MidaRex sdk");
						
						// Set up the latch to synchronized the behavior
						final CountDownLatch latch = new CountDownLatch(1);
						
						new Thread() {
							@Override
							public void run()
							{
								synchronized (initLock)
								{
									// Counted down only once initLock is held. When the outer
									// thread then leaves sessionLock, getInstance (sessionLock,
									// then initLock) blocks until this block ends, and it then
									// sees either the new instance or the unchanged old value.
									latch.countDown();						
							
									// Initialize API caller instance
									MidaRexLog.logDebugMessage("[Start] initialize API caller");
									// Static and never reset here, so it is created once and kept
									// across sessions. The application code of a later start is
									// not applied to it. It is built before the activity check.
									if(apiCaller == null)
										apiCaller = new TestModeApiClient(activity, applicationCode);
									
									MidaRexLog.logDebugMessage("[Start] check activity parameter");
									if(activity == null){
										MidaRexLog.logErrorMessage("activity parameter can not be null when calling MidaRex start() method");
										return;
									}
									
									MidaRexLog.logDebugMessage("[Start] get package manager");
									PackageManager packageManager = activity.getPackageManager();
									
									MidaRexLog.logDebugMessage("[Start] check internet permission");
									if(packageManager.checkPermission("android.permission.INTERNET", activity.getPackageName())
											== PackageManager.PERMISSION_DENIED){
										MidaRexLog.logErrorMessage("android.permission.INTERNET should be granted in AndroidManifest.xml to use MidaRex SDK");							
										return;
									}
									
									long time = System.currentTimeMillis();
									MidaRexLog.logDebugMessage("[Start] retrieve settings");

									// On any early return the static instance keeps its previous
									// value, so after a first failed start getInstance keeps
									// returning null.
									if(!ServerSettings.isReady()){
										MidaRexLog.logVerbose("Initilization not possible, verify your application code and your connection to the network");
										return;
									}
										
									MidaRexLog.logTimer(MidaRex.class.toString(), "fetch settings", time);
									
									MidaRexLog.logDebugMessage("[Start] instantiation");
									// Assigned only after settings are ready. It must come before
									// the next two calls, which read the static instance rather
									// than this.
									instance = new MidaRex(activity);
									
									if(testMode)
									{
										MidaRexLog.logDebugMessage("[Start] check if a new version of SDK is available");
										instance.checkForNewVersion();	
									}
									
									instance.initializeNotificationManager();
									
									MidaRexLog.logDebugMessage("[Start] start prepare process");
									AdViewManager.prepare(activity, AdViewManager.TYPE_FULLSCREEN, 0L); // Prepare the fullscreen view right after the DT start
									
									MidaRexLog.logTimer(MidaRex.class.toString(), "MidaRex start process", startTime);
								}
							}
						}.start();
						
						// Runs while sessionLock is held and waits up to 1 second for the init
						// thread to take initLock. A timeout is not reported, because await just
						// returns false.
						try
						{
							// Only wait for 1 sec before the rest of the app's code executes
							latch.await(1L,TimeUnit.SECONDS);
						}
						catch(Exception e)
						{
							MidaRexLog.logError(MidaRex.class.toString(), "Failed to wait latch in MidaRex processStart()");
						}
					}
					else
					{
						// A null Activity on a running session changes nothing.
						if(activity != null)
						{
							MidaRexLog.logDebugMessage("There is already a session of MidaRex SDK : only the Activity is updated");
							
							// change the current activity in the current session
							instance.activity = activity;
						}
					}
				}
			}
		}.start();
		
		// The caller waits at most 1 second for the outer thread to start. A timeout is only
		// logged, and start returns either way.
		try
		{
			// Only wait for 1 sec before the rest of the app's code executes
			if(!started.await(1L,TimeUnit.SECONDS))
				MidaRexLog.logError(MidaRex.class.toString(), "Failed to wait latch in MidaRex processStart()" + " before time up");
		}
		catch(Exception e)
		{
			MidaRexLog.logError(MidaRex.class.toString(), "Failed to wait latch in MidaRex processStart()");
		}
	}
		
	/**
	 * Creates the notification scheduler for Campaign and Impression requests, using the
	 * "notifs_list" preferences key and the "check_loop_interval" setting. Must run after the
	 * static instance is assigned.
	 */
	private void initializeNotificationManager()
	{
		long time = System.currentTimeMillis();

		List notifiables = new ArrayList();
		notifiables.add(Campaign.class);
		notifiables.add(Impression.class);
		
		MidaRexLog.logDebugMessage("[Notif] create background process");
		instance.notificationManager = new NotificationScheduler(notifiables, getApiCaller(), getPreferences(), "notifs_list", ServerSettings.getLong("check_loop_interval"));
		
		MidaRexLog.logDebugMessage("[Notif] check background process launch");
		// Wait 5s before ensuring the background process is running
		ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
		// ensureRunning is called only once, 5 seconds after creation, on its own single-thread
		// executor.
		scheduler.schedule(
			new Runnable(){
				public void run() 
				{
					// Reads the static instance when the task runs, 5 seconds later, so it checks
					// the manager of whichever session is current by then.
					MidaRex.instance.notificationManager.ensureRunning();
				}
			}, 
			5, 
			TimeUnit.SECONDS
		 );
		// The scheduled check still runs; the executor's thread ends after it.
		scheduler.shutdown();
		
		MidaRexLog.logTimer(MidaRex.class.toString(), "initializeNotificationManager()", time);
	}
	
	/**
	 * Do not use this method...<br/>
	 * Use FullScreen.show()...<br/>
	 * Tries to show the given ad type
	 */
	protected static void show(final Activity activity, final int adType, final MidaRexListener listener, final DTViewConfig config, final boolean dismiss, final boolean noWait)
	{
		// With noWait set and no loaded overlay of this type, the listener is told at once with
		// code 3, without looking at the session. Code 0 below is used when there is no session.
		if(noWait && !AdViewManager.hasOverlays(adType))
		{
			MidaRexLog.logDebugMessage("[Show] not yet loaded so nothing will be shown");
			new Thread()
			{
				@Override
				public void run()
				{
					AbstractDTView.dispatchShowNotPossible(activity, 
							MidaRexListener.SHOW_NOTICE_NOT_LOADED, listener, dismiss);
				}
			}.start();
		}
		else
		{
			// Registered on the caller's thread before the worker runs. The no-session branch
			// removes the same id again so the tracker does not keep it.
			if(config != null && !config.isLoadContent())
				ViewLoadTracker.addViewId(adType, config.getUniqueId());
			
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					MidaRexLog.logDebugMessage("[Show] initialize process");
					MidaRex instance = getInstance();
					if(instance != null)
					{
						// Only type 2 is named FullScreen; banner types are also logged as Icon.
						MidaRexLog.logDebugTagged(MidaRex.class.toString(), "Trying to show " + (adType == AdViewManager.TYPE_FULLSCREEN ? "FullScreen" : "Icon"));
						
						Activity targetActivity = activity;
						// A null activity falls back to the one held by the session.
						if(targetActivity == null)
							targetActivity = instance.activity;
						
						AdViewManager.show(targetActivity, adType, listener, config, dismiss);
					}
					else
					{
						AbstractDTView.dispatchShowNotPossible(activity, 
								MidaRexListener.SHOW_ERROR_NO_APPLICATION, listener, dismiss);	
						
						if(config != null && !config.isLoadContent())
							ViewLoadTracker.removeViewId(adType, config.getUniqueId());	
					}
				}
			}).start();
		}
	}

	/**
	* Do not use this method...<br/>
	* Use ads.get()...<br/>
	* Get ads of the given type
	* @param adType Ad type
	* @param listener MidaRexAdGroupListener
	* @param config DTViewConfig
	*/
	protected static void getAds(final int adType, final MidaRexAdGroupListener listener, final DTViewConfig config)
	{
		// Checked on the caller's thread; with no listener no thread is started.
		if(listener == null)
		{
			MidaRexLog.logErrorMessage("[GetAds] Error : no MidaRexAdGroupListener specified");
			return;
		}
		
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				MidaRexLog.logDebugMessage("[GetAds] initialize process");
				MidaRex instance = getInstance();
				// With no session the listener is never called back.
				if(instance != null)
				{
					MidaRexLog.logDebugTagged(MidaRex.class.toString(), "Trying to get ads");
						
					// Always uses the session's Activity; no Activity is taken from the caller.
					AdViewManager.getAds(instance.getActivity(), adType, listener, config);
				}
			}
		}).start();
	}

	/**
	* Do not use this method...<br/>
	* Use Banner.dismissOverlay()...<br/>
	* Dismiss the overlays of the given ad type
	*/
	private static void dismissOverlay(final int adType)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				MidaRexLog.logDebugMessage("[DismissOverlay] initialize process");
				MidaRex instance = getInstance();
				if(instance != null)
				{
					MidaRexLog.logDebugTagged(MidaRex.class.toString(), "Trying to dismiss dtView for " + adType);
						
					AdViewManager.dismissOverlays(adType);
				}
			}
		}).start();
	}	
	
	/**
	* Do not use this method...<br/>
	* Use Banner.makeOverlayVisible()...<br/>
	* Make the overlays of the given ad type visible or not
	*/
	private static void makeOverlayVisible(final int adType, final boolean visible)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				MidaRexLog.logDebugMessage("[MakeOverlayVisibile] initialize process");
				MidaRex instance = getInstance();
				if(instance != null)
				{
					MidaRexLog.logDebugTagged(MidaRex.class.toString(), "Trying to make dtView visible for " + adType + " " + visible);
						
					AdViewManager.makeOverlayVisible(adType, visible);
				}
			}
		}).start();
	}
	
	/**
	* Do not use this method...<br/>
	* Use Banner.refresh()...<br/>
	* Refresh the views of the given ad type
	*/
	private static void refresh(final int adType, final Activity activity)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
					MidaRexLog.logDebugMessage("[Refresh] initialize process");

					MidaRex instance = getInstance();
					if(instance != null)
					{
						MidaRexLog.logDebugTagged(MidaRex.class.toString(), "Trying to refresh dtView for " + adType);
						
						Activity targetActivity = activity;
						if(targetActivity == null)
							targetActivity = instance.activity;
						
						// Drops the prepared view of this type before refreshing it.
						AdViewManager.dismissPrepared(adType);
						AdViewManager.refresh(targetActivity, adType, false, false);
					}
			}
		}).start();
	}
	
	/**
	* Do not use this method...<br/>
	* Use Banner.changeOverlayPosition()...<br/>
	* Change the position of the overlays of the given ad type
	*/
	private static void changeOverlayPosition(final int adType, final int position)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				MidaRexLog.logDebugMessage("[ChangePosition] initialize process");
				MidaRex instance = getInstance();
				if(instance != null)
				{
					MidaRexLog.logDebugTagged(MidaRex.class.toString(), "Trying to change position of dtView for " + adType + " " + position);
						
					AdViewManager.changePosition(adType, position);
				}
			}
		}).start();
	}
	
	/**
	* Load the content of the given ad type
	* @param activity Activity
	* @param adType Ad type
	*/
	protected static void loadContent(final Activity activity, final int adType)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				MidaRexLog.logDebugMessage("[LoadContent] initialize process");
				MidaRex instance = getInstance();
				if(instance != null)
				{
					MidaRexLog.logDebugTagged(MidaRex.class.toString(), "Trying to load the content for " + adType);
						
					AdViewManager.enableLoadContent(activity, adType);
				}
			}
		}).start();
	}	
	
	/**
	* Only for internal use...<br/>
	* Add a notification to the notification manager
	* @param request Notification to add
	*/
	protected static void postNotification(final PendingRequest request)
	{
		// Start an async thread to add the notification
		new Thread()
		{
			@Override
			public void run()
			{
				// Runs just below normal priority. Requires a started session: the static instance
				// is read directly, not through getInstance, so this does not wait for a start in
				// progress.
				setPriority(Thread.NORM_PRIORITY - 1);
				MidaRex.instance.notificationManager.addNotification(request);
			}
		}.start();
	}
	
	/**
	 * Get the unique MidaRex instance
	 * @return Unique MidaRex instance
	 */
	protected static MidaRex getInstance()
	{
		// Lock order is sessionLock then initLock. A caller arriving during a start waits until
		// that start finishes or returns early, so null here means no session or a failed start.
		synchronized(sessionLock)
		{
			synchronized(initLock)
			{
				if(instance == null)
				{
					MidaRexLog.logErrorMessage("start() method must be called before to call other methods (or an error occurred when calling start() method)");
					return null;
				}
				else
					return instance;
			}
		}
	}
	
	protected static TestModeApiClient getApiCaller()
	{
		return apiCaller;
	}

	protected Activity getActivity()
	{
		return activity;
	}
	
	protected static WebView getWebView(){
		return webView;
	}
	
	protected SharedPreferences getPreferences()
	{
		// Requires a non-null Activity; all SDK preferences live in this one private file.
		return activity.getSharedPreferences("MIDAREX_SDK", Context.MODE_PRIVATE);
	}
	
	/**
	 * Runs its body at most once per "version_check_interval" milliseconds. With an interval of
	 * 86,400,000 and a last check at T, the next check happens only once the clock passes T +
	 * 86,400,000. Always returns false, and the caller ignores the result.
	 */
	private boolean checkForNewVersion()
	{
		SharedPreferences preferences = getPreferences();
		// Defaults to 0, so the first check runs right away.
		long lastVersionCheckTime = preferences.getLong("checked_version_time", 0);
		long versionCheckInterval = ServerSettings.getLong("version_check_interval");
		long currentTime = System.currentTimeMillis();
		if((currentTime - versionCheckInterval) > lastVersionCheckTime)
		{
			// The time is stored before the version comparison, so a check that finds no newer
			// version still waits a full interval.
			SharedPreferences.Editor editor = preferences.edit();
			editor.putLong("checked_version_time",currentTime);
			editor.commit();
			
			// Plain String comparison, character by character. "1.2" and "1.10.0" both sort after
			// "1.1.1", while "1.1.0" does not.
			if(ServerSettings.getInstance() != null && ServerSettings.getInstance().getLatestVersion() != null 
					&& ServerSettings.getInstance().getLatestVersion().compareTo("1.1.1") > 0)
			{
				//A newer version is available
				MidaRexLog.logDebugMessage("A new version of MidaRex SDK is available");
					// A Toast must be shown on the UI thread, and this runs on the init thread. It
					// uses the session's Activity as it is when the runnable runs.
					activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							Toast.makeText(instance.activity, "A new version of MidaRex SDK is available", Toast.LENGTH_LONG).show();
						}
					});
			}
		}
		return false;
	}
	
	/**
	* This class is supposed to be used ONLY ONCE to configure your application...<br/>
	* It's a starter with several functions that you can use to configure and start MidaRex...<br/>
	* Starter
	*/
	public static final class Starter
	{
		 /**
		  * Keep the orientation sent by the WebService when opening a FullScreen
		  */
		public static final int ORIENTATION_AUTO = 1;
		
		/**
		  * Force portrait mode when opening a FullScreen
		  */
		public static final int ORIENTATION_PORTRAIT = 2;
		
		/**
		  * Force landscape mode when opening a FullScreen
		  */
		public static final int ORIENTATION_LANDSCAPE = 3;		
		
		private Activity activity = null;
		private String applicationCode = null;
		
		private DTViewConfig config = new DTViewConfig();
		
		private WebView webView = null;
		
		private boolean testMode = false;

		/**
		* Create a new Starter to configure the application using the code provided by MidaRex<br/>
		* @param activity First activity loaded in your application<br/>
		* @param applicationCode MidaRex application code<br/>
		*/
		public Starter(Activity activity, String applicationCode)
		{
			this.activity = activity;
			this.applicationCode = applicationCode;
		}
		
		public Starter setInterfaceForThisWebView(WebView webView){
			this.webView = webView;
			return this;
		}
		
		/**
		* Set the orientation used when opening a FullScreen<br/>
		* - Starter.ORIENTATION_AUTO: Keep the orientation sent by the WebService<br/>
		* - Starter.ORIENTATION_PORTRAIT: Set the orientation to portrait<br/>
		* - Starter.ORIENTATION_LANDSCAPE: Set the orientation to landscape<br/>
		* @param orientation Orientation for the FullScreen
		* @return Starter
		*/
		public Starter setFullScreenOrientation(int orientation)
		{
			config.setFullScreenOrientation(orientation);
			return this;
		}

		/**
		* Set icon position<br/>
		* @param iconPosition icon position
		*/
		public Starter setIconPosition(int iconPosition)
		{
			config.setIconPosition(iconPosition);
			return this;
		}
		
		/**
		* Set icon size<br/>
		* @param iconSize icon size
		*/		
		public Starter setIconSize(int iconSize)
		{
			config.setIconSize(iconSize);
			return this;
		}

		/**
		* Set icon number<br/>
		* @param iconNumber icon number
		*/	
		public Starter setIconNumber(int iconNumber)
		{
			config.setIconNumber(iconNumber);
			return this;
		}
		
		/**
		* Set icon orientation<br/>
		* @param iconOrientation icon orientation
		*/	
		public Starter setIconOrientation(int iconOrientation)
		{
			config.setIconOrientation(iconOrientation);
			return this;
		}
		
		/**
		* Activate the test mode
		* @param testMode test mode to activate
		* @return Starter
		*/
		public Starter setTestMode(boolean testMode)
		{
			this.testMode = testMode;
			return this;
		}	

		/**
		* Start MidaRex with the configured parameters<br/>
		*/
		public void start()
		{
			// Checked on the caller's thread; on failure nothing is configured or started.
			if(activity == null)
			{
				MidaRexLog.logErrorMessage("The Activity instance passed when initializing Starter cannot be null");
				return;
			}
			
			if(applicationCode == null)
			{
				MidaRexLog.logErrorMessage("The application code passed when initializing Starter cannot be null");
				return;
			}
			
			//Set test mode
			ServerSettings.setTestMode(testMode);
			
			//Set default configuration
			AdViewManager.setDefaultConfig(config);
			
			// Test mode, default config and WebView are all set before start, so the threads it
			// starts see them.
			MidaRex.initWebView(webView);
			
			MidaRex.start(activity, applicationCode, testMode);
		}		
	}
	
	/**
	* Use this class if you want to keep the control when showing icons<br/>
	* Icon
	*/
	public static final class Icon 
	{
		private Activity activity = null;
		private DTViewConfig config = new DTViewConfig(AdViewManager.getDefaultConfig());

		/**
		* Create an Icon for the given activity<br/>
		* @param activity Activity to show your icon
		*/
		public Icon(Activity activity)
		{
			this.activity = activity;
		}
		
		/**
		* Set icon position<br/>
		* @param iconPosition icon position
		* @return Icon
		*/
		public Icon setIconPosition(int iconPosition)
		{
			config.setIconPosition(iconPosition);	
			return this;
		}
		
		/**
		* Set icon size<br/>
		* @param iconSize icon size
		* @return Icon
		*/	
		public Icon setIconSize(int iconSize)
		{
			config.setIconSize(iconSize);
			return this;
		}

		/**
		* Set icon number<br/>
		* @param iconNumber icon number
		* @return Icon
		*/	
		public Icon setIconNumber(int iconNumber)
		{
			config.setIconNumber(iconNumber);
			return this;
		}
		
		/**
		* Set icon orientation<br/>
		* @param iconOrientation icon orientation
		* @return Icon
		*/	
		public Icon setIconOrientation(int iconOrientation)
		{
			config.setIconOrientation(iconOrientation);
			return this;
		}
		
		/**
		 * @param loadOnCreate
		 * @return Icon
		 */
		public Icon setLoadOnCreate(boolean loadOnCreate)
		{
			config.setLoadContent(loadOnCreate);
			return this;
		}

		/**
		* @param releaseOnDetached
		* @return Icon
		*/
		public Icon setReleaseOnDetached(boolean releaseOnDetached)
		{
			config.setReleaseOnDetached(releaseOnDetached);
			return this;
		}
		
		protected Icon setConfig(DTViewConfig config)
		{
			this.config = config;
			return this;
		}
		
		/**
		* Set the interval in milliseconds for refreshing the ad<br/>
		* @param refreshInterval refresh time interval for icon type
		* @return Icon
		*/
		public Icon setRefreshTimeInterval(long refreshInterval)
		{
			// Writes the refresh interval for type 1 into the shared default config, not into this
			// Icon's own config.
			AdViewManager.getDefaultConfig().setRefreshTimeInterval(AdViewManager.TYPE_ICON, refreshInterval);
			return this;
		}
		
		/**
		* Show icon overlays into the caller Activity<br/>
		*/
		public void showOverlay()
		{
			MidaRex.show(activity, AdViewManager.TYPE_ICON, null, config, false, false);
		}

		/**
		* Creates a MidaRexIcon<br/>
		*/
		public MidaRexIcon build()
		{
			return new MidaRexIcon(activity, config);
		}
		
		/**
		* Dismiss the icon overlays
		*/
		public static void dismissOverlay()
		{
			MidaRex.dismissOverlay(AdViewManager.TYPE_ICON);
		}
		
		/**
		* Make the icon overlays visible or not
		*/
		public static void makeOverlayVisible(boolean visible)
		{
			MidaRex.makeOverlayVisible(AdViewManager.TYPE_ICON, visible);
		}		
		
		/**
		* Change the position of the icon overlays
		*/
		public static void changeOverlayPosition(int position)
		{
			MidaRex.changeOverlayPosition(AdViewManager.TYPE_ICON, position);
		}		
		
		/**
		* Load the icon content
		*/
		public static void load(Activity activity)
		{
			ViewLoadTracker.requestLoad(activity, AdViewManager.TYPE_ICON);
		}		
		
		/**
		* Refresh the icons
		*/
		public static void refresh(Activity activity)
		{
			MidaRex.refresh(AdViewManager.TYPE_ICON, activity);
		}				
	}
	
	public static abstract class BannerBase 
	{
		private Activity activity = null;
		private DTViewConfig config = new DTViewConfig(AdViewManager.getDefaultConfig());
		
		/**
		 * Overlay types are 1 icon, 2 fullscreen, 3 banner, 4 large banner and 5 landscape banner.
		 * Each subclass sets its own type after super().
		 */
		protected int bannerType = AdViewManager.TYPE_BANNER;
		
		protected BannerBase(Activity activity)
		{
			this.activity = activity;
		}

		public BannerBase setBannerPosition(int bannerPosition)
		{
			config.setBannerPosition(bannerPosition);
			return this;
		}

		public BannerBase setBannerFitScreenWidth(boolean fitScreenWidth)
		{
			config.setBannerFitScreenWidth(fitScreenWidth);
			return this;
		}
		
		protected BannerBase setConfig(DTViewConfig config)
		{
			this.config = config;
			return this;
		}
		
		public BannerBase setLoadOnCreate(boolean loadOnCreate)
		{
			config.setLoadContent(loadOnCreate);
			return this;
		}

		public BannerBase setReleaseOnDetached(boolean releaseOnDetached)
		{
			config.setReleaseOnDetached(releaseOnDetached);
			return this;
		}
		
		/**
		* Set the interval in milliseconds for refreshing the ad<br/>
		* @param refreshInterval refresh time interval for banner type
		* @return Banner
		*/
		public BannerBase setRefreshTimeInterval(long refreshInterval)
		{
			// Writes into the shared default config for this bannerType, not into this banner's
			// own config.
			AdViewManager.getDefaultConfig().setRefreshTimeInterval(bannerType, refreshInterval);
			return this;
		}
		
		/**
		* Show banner overlays into the caller Activity<br/>
		*/
		public void showOverlay()
		{
			MidaRex.show(activity, bannerType, null, config, false, false);
		}

		/**
		* Creates a MidaRexBanner<br/>
		*/
		public MidaRexBanner build()
		{
			return new MidaRexBanner(activity, config, bannerType);
		}			
	}
	
	/**
	* Use this class if you want to keep the control when showing banner<br/>
	* Banner
	*/
	public static final class Banner extends BannerBase
	{
		/**
		* Create a Banner for the given activity<br/>
		* @param activity Activity to show your banner
		*/
		public Banner(Activity activity)
		{
			super(activity);
			bannerType = AdViewManager.TYPE_BANNER;
		}
		
		/**
		* Dismiss the banner overlays
		*/
		public static void dismissOverlay()
		{
			MidaRex.dismissOverlay(AdViewManager.TYPE_BANNER);
		}
		
		/**
		* Make the banner overlays visible or not
		*/
		public static void makeOverlayVisible(boolean visible)
		{
			MidaRex.makeOverlayVisible(AdViewManager.TYPE_BANNER, visible);
		}		
		
		/**
		* Change the position of the banner overlays
		*/
		public static void changeOverlayPosition(int position)
		{
			MidaRex.changeOverlayPosition(AdViewManager.TYPE_BANNER, position);
		}
		
		public static void load(Activity activity)
		{
			ViewLoadTracker.requestLoad(activity, AdViewManager.TYPE_BANNER);
		}
		
		public static void refresh(Activity activity)
		{
			MidaRex.refresh(AdViewManager.TYPE_BANNER, activity);
		}	
	}
	
	/**
	* Use this class if you want to keep the control when showing large banner<br/>
	* LargeBanner
	*/
	public static final class LargeBanner extends BannerBase
	{
		/**
		* Create a LargeBanner for the given activity<br/>
		* @param activity Activity to show your large banner
		*/
		public LargeBanner(Activity activity)
		{
			super(activity);
			bannerType = AdViewManager.TYPE_LARGE_BANNER;
		}
		
		/**
		* Dismiss the large banner overlays
		*/
		public static void dismissOverlay()
		{
			MidaRex.dismissOverlay(AdViewManager.TYPE_LARGE_BANNER);
		}
		
		/**
		* Make the large banner overlays visible or not
		*/
		public static void makeOverlayVisible(boolean visible)
		{
			MidaRex.makeOverlayVisible(AdViewManager.TYPE_LARGE_BANNER, visible);
		}		
		
		/**
		* Change the position of the large banner overlays
		*/
		public static void changeOverlayPosition(int position)
		{
			MidaRex.changeOverlayPosition(AdViewManager.TYPE_LARGE_BANNER, position);
		}
		
		public static void load(Activity activity)
		{
			ViewLoadTracker.requestLoad(activity, AdViewManager.TYPE_LARGE_BANNER);
		}
		
		public static void refresh(Activity activity)
		{
			MidaRex.refresh(AdViewManager.TYPE_LARGE_BANNER, activity);
		}	
	}
	
	/**
	* Use this class if you want to keep the control when showing landscape banner<br/>
	* LandscapeBanner
	*/
	public static final class LandscapeBanner extends BannerBase
	{
		/**
		* Create a LandscapeBanner for the given activity<br/>
		* @param activity Activity to show your landscape banner
		*/
		public LandscapeBanner(Activity activity)
		{
			super(activity);
			bannerType = AdViewManager.TYPE_LANDSCAPE_BANNER;
		}
		
		/**
		* Dismiss the landscape banner overlays
		*/
		public static void dismissOverlay()
		{
			MidaRex.dismissOverlay(AdViewManager.TYPE_LANDSCAPE_BANNER);
		}
		
		/**
		* Make the landscape banner overlays visible or not
		*/
		public static void makeOverlayVisible(boolean visible)
		{
			MidaRex.makeOverlayVisible(AdViewManager.TYPE_LANDSCAPE_BANNER, visible);
		}		
		
		/**
		* Change the position of the landscape banner overlays
		*/
		public static void changeOverlayPosition(int position)
		{
			MidaRex.changeOverlayPosition(AdViewManager.TYPE_LANDSCAPE_BANNER, position);
		}
		
		public static void load(Activity activity)
		{
			ViewLoadTracker.requestLoad(activity, AdViewManager.TYPE_LANDSCAPE_BANNER);
		}
		
		public static void refresh(Activity activity)
		{
			MidaRex.refresh(AdViewManager.TYPE_LANDSCAPE_BANNER, activity);
		}	
	}
	
	/**
	* Use this class if you want to keep the control when showing fullscreen<br/>
	* FullScreen
	*/
	public static final class FullScreen 
	{
		private Activity activity = null;
		
		private MidaRexListener listener = null;
		
		private boolean noWait = false;
		
		/**
		* Create a FullScreen for the given activity<br/>
		* @param activity Activity to show your fullscreen
		*/
		public FullScreen(Activity activity)
		{
			this.activity = activity;
		}		
		
		/**
		* Set your MidaRexListener to know if there is some FullScreen to show<br/>
		* @param listener MidaRexListener
		* @return FullScreen
		*/
		public FullScreen setMidaRexListener(MidaRexListener listener)
		{
			this.listener = listener;
			return this;
		}

		/**
		* If true and no FullScreen is loaded yet, nothing is shown<br/>
		* and the MidaRexListener is notified immediately<br/>
		* @param noWait true to not wait for the FullScreen to be loaded
		* @return FullScreen
		*/
		public FullScreen setNoWait(boolean noWait)
		{
			this.noWait = noWait;
			return this;
		}
	
		/**
		* Show fullscreen overlays into the caller Activity<br/>
		*/
		public void show()
		{
			MidaRex.show(activity, AdViewManager.TYPE_FULLSCREEN, listener, null, false, noWait);
		}
		
		public static void dismiss()
		{
			MidaRex.dismissOverlay(AdViewManager.TYPE_FULLSCREEN);
		}
	}
	
	/**
	* Use this class if you want to keep the control when showing finish screen<br/>
	* FinishScreen
	*/
	public static final class FinishScreen
	{
		private Activity activity = null;
		
		private MidaRexListener listener = null;
		
		private boolean noWait = false;
		
		/**
		* Create a FinishScreen for the given activity<br/>
		* @param activity Activity to show your FinishScreen
		*/
		public FinishScreen(Activity activity)
		{
			this.activity = activity;
		}		
		
		/**
		* Set your MidaRexListener to know if there is some FinishScreen to show<br/>
		* @param listener MidaRexListener
		* @return FinishScreen
		*/
		public FinishScreen setMidaRexListener(MidaRexListener listener)
		{
			this.listener = listener;
			return this;
		}

		/**
		* If true and no FinishScreen is loaded yet, nothing is shown<br/>
		* and the MidaRexListener is notified immediately<br/>
		* @param noWait true to not wait for the FinishScreen to be loaded
		* @return FinishScreen
		*/
		public FinishScreen setNoWait(boolean noWait)
		{
			this.noWait = noWait;
			return this;
		}
	
		/**
		* Show FinishScreen overlays into the caller Activity<br/>
		*/
		public void show()
		{
			// Same type 2 as FullScreen; only the dismiss flag differs.
			MidaRex.show(activity, AdViewManager.TYPE_FULLSCREEN, listener, null, true, noWait);
		}
		
		public static void dismiss()
		{
			// Dismisses type 2 overlays, which FullScreen shares.
			MidaRex.dismissOverlay(AdViewManager.TYPE_FULLSCREEN);
		}
	}
	
	/**
	* Use this class if you want to have an Ad Object<br/>
	* only support Icon, Rectangle, Banner, LargeBanner, LandscapeBanner<br/>
	*/
	public static abstract class Ads
	{
		private MidaRexAdGroupListener listener; 
		private DTViewConfig config = new DTViewConfig(AdViewManager.getDefaultConfig());
		
		
		/**
		 * Ads types run from 11 to 15 (icon, rectangle, banner, large banner, landscape banner),
		 * separate from the overlay types 1 to 5.
		 */
		protected int adType = AdViewManager.TYPE_ADS_ICON;
		
		protected Ads(MidaRexAdGroupListener listener)
		{
			this.listener = listener;
		}
		
		/**
		 * Number of ad wanted
		 * @param adNumber
		 * @return Ads
		 */
		public Ads setAdNumber(int adNumber)
		{
			config.setAdNumber(adNumber);
			return this;
		}
		
		public void get()
		{
			MidaRex.getAds(adType, listener, config);
		}
	}
	
	/**
	* Get icons ads<br/>
	* Icon
	*/
	public static final class AdsIcon extends Ads
	{
		public AdsIcon(MidaRexAdGroupListener listener)
		{
			super(listener);
			adType = AdViewManager.TYPE_ADS_ICON;
		}
	}
	
	/**
	* Get rectangle ads<br/>
	* Rectangle
	*/
	public static final class AdsRectangle extends Ads
	{
		public AdsRectangle(MidaRexAdGroupListener listener)
		{
			super(listener);
			adType = AdViewManager.TYPE_ADS_RECTANGLE;
		}
	}
	
	/**
	* Get banner ads<br/>
	* Banner
	*/
	public static final class AdsBanner extends Ads
	{
		public AdsBanner(MidaRexAdGroupListener listener)
		{
			super(listener);
			adType = AdViewManager.TYPE_ADS_BANNER;
		}
	}
	
	/**
	* Get large banner ads<br/>
	* LargeBanner
	*/
	public static final class AdsLargeBanner extends Ads
	{
		public AdsLargeBanner(MidaRexAdGroupListener listener)
		{
			super(listener);
			adType = AdViewManager.TYPE_ADS_LARGE_BANNER;
		}
	}
	
	/**
	* Get landscape banner ads<br/>
	* LandscapeBanner
	*/
	public static final class AdsLandscapeBanner extends Ads
	{
		public AdsLandscapeBanner(MidaRexAdGroupListener listener)
		{
			super(listener);
			adType = AdViewManager.TYPE_ADS_LANDSCAPE_BANNER;
		}
	}
}
