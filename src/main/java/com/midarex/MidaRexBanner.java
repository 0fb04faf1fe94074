/*
 * Banner view container that passes the banner type to DTViewContainer when inflated from XML, or
 * a caller-chosen type when built from code.
 */
package com.midarex;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

public class MidaRexBanner extends  DTViewContainer {

	// Constructors
	// Used in xml
	public MidaRexBanner(Context context, AttributeSet attrs) {
		super(context, attrs, AdViewManager.TYPE_BANNER);
	}
	
	protected MidaRexBanner(Activity activity, DTViewConfig viewconfig, int bannerType) {
		super(activity, viewconfig, bannerType);
	}	
}
