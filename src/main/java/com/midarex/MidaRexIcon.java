package com.midarex;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

/**
 * Both constructors fix the third argument at 1.
 */
public final class MidaRexIcon extends DTViewContainer {
	
	// Constructors
	public MidaRexIcon(Context context, AttributeSet attrs) {
		super(context, attrs, 1);
	}

	
	protected MidaRexIcon(Activity activity, DTViewConfig viewconfig) {
		super(activity, viewconfig, 1);
	}

}
