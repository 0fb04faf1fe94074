/*
 * Icon view container: both constructors pass AdViewManager.TYPE_ICON to DTViewContainer, from XML
 * attributes or from an activity and config.
 */
package com.midarex;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

public final class MidaRexIcon extends DTViewContainer {
	
	// Constructors
	public MidaRexIcon(Context context, AttributeSet attrs) {
		super(context, attrs, AdViewManager.TYPE_ICON);
	}

	
	protected MidaRexIcon(Activity activity, DTViewConfig viewconfig) {
		super(activity, viewconfig, AdViewManager.TYPE_ICON);
	}

}
