package com.midarex;

public interface MidaRexAdGroupListener {

	/**
	 * Values 0 and 2 match SHOW_ERROR_NO_APPLICATION and SHOW_NOTICE_APPLI_ALL_INSTALLED in
	 * MidaRexListener.
	 */
	public static final int GET_ERROR_NO_APPLICATION = 0;
	
	public static final int GET_NOTICE_APPLI_ALL_INSTALLED = 2;
	
	
	public abstract void onReceiveAds(MidaRexAdGroup adGroup);

	public abstract void onFailedToReceiveAds(int errortype);

}
