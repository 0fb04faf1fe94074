package com.midarex;

import android.app.Activity;

/**
 * Codes 0 to 3 are the error argument of onShowNotPossible, as its javadoc lists. Codes 0 and 2
 * equal the GET_ codes of MidaRexAdGroupListener.
 */
public interface MidaRexListener {

	// Error code
	
	public static final int SHOW_ERROR_NO_APPLICATION = 0;
	public static final int SHOW_ERROR_GUI = 1;
	public static final int SHOW_NOTICE_APPLI_ALL_INSTALLED = 2;
	public static final int SHOW_NOTICE_NOT_LOADED = 3;
	
	/**
	 * Dismiss types reported to onDismiss
	 */
	public final static int DISMISS_BACK_BUTTON 	= 0;
	/**
	 * Dismiss codes run from 0 to 6 with no gaps. They are plain ints, so renumbering changes what
	 * listeners receive.
	 */
	public final static int DISMISS_CLOSE_BUTTON 	= 1;
	public final static int DISMISS_FINISH_BUTTON 	= 2;
	public final static int DISMISS_OUTSIDE 		= 3;
	public final static int DISMISS_OPEN_URL 		= 4;
	public final static int DISMISS_DOWNLOAD 		= 5;
	public final static int DISMISS_METHOD_CALL 	= 6;
	
	/**
	 * @param activity The activity on which ads will be shown.
	 */
	public void onStartWaiting(final Activity activity);
	
	public void onShow(final Activity activity);

	/**
	 * Fired when ads cannot be shown.
	 * 
	 * @param activity the activity on which ads will be shown.
	 * @param error error code reason of ad failure.
	 * @see MidaRexListener#SHOW_ERROR_NO_APPLICATION
	 * @see MidaRexListener#SHOW_NOTICE_APPLI_ALL_INSTALLED
	 * @see MidaRexListener#SHOW_ERROR_GUI
	 * @see MidaRexListener#SHOW_NOTICE_NOT_LOADED
	 */
	public boolean onShowNotPossible(final Activity activity, final int error);
	
	public void onDismiss(final Activity activity, final int typeDismiss);
}
