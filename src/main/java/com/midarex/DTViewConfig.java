package com.midarex;

import android.util.SparseArray;
import android.view.Gravity;
import android.widget.LinearLayout;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Configuration holder that define the parameters of the full screen, icon and banner views.
 * A default configuration can be applied for these types of view or one specific for a view.
 */
final class DTViewConfig {

	protected static final int ICON_TYPE = 0x1;
	protected static final int FULLSCREEN_TYPE = 0x2;
	protected static final int BANNER_TYPE = 0x3;
	
	protected static final String KEY_FULLSCREEN_ORIENTATION = "fullscreenOrientation";
	protected static final String KEY_ICON_ORIENTATION = "iconOrientation";
	protected static final String KEY_ICON_POSITION = "iconPosition";
	protected static final String KEY_ICON_SIZE = "iconSize";
	protected static final String KEY_ICON_NUMBER = "iconNumber";
	protected static final String KEY_AD_NUMBER = "adNumber";
	protected static final String KEY_BANNER_POSITION = "bannerPosition";
	protected static final String KEY_BANNER_FIT_SCREEN_WIDTH = "bannerFitScreenWidth";
	protected static final String KEY_REFRESH_TIME_INTERVAL = "refreshTimeInterval";
	protected static final String VALUE_HORIZONTAL = "horizontal";
	protected static final String VALUE_VERTICAL = "vertical";
	protected static final String VALUE_TOP = "top";
	protected static final String VALUE_BOTTOM = "bottom";
	protected static final String VALUE_RIGHT = "right";
	protected static final String VALUE_LEFT = "left";
	
	/**
	 * 1 is also the value setFromJSONString falls back to for an unrecognised
	 * fullscreenOrientation.
	 */
	private int fullScreenOrientation = MidaRex.Starter.ORIENTATION_AUTO;
	
	private int iconSize = 50;

	private int iconPosition = Gravity.TOP | Gravity.RIGHT;

	private int iconNumber = 1;
	
	private int iconOrientation = LinearLayout.HORIZONTAL;
	
	private int bannerPosition = Gravity.BOTTOM;

	private boolean bannerFitScreenWidth = false;
	
	private boolean loadContent = true;
	
	private boolean releaseOnDetached = true;
	
	private String uniqueId;

	private int adNumber = 1;
	
	protected DTViewConfig() {
		super();
		// Every instance gets its own random id, including copies made with the copy constructor.
		uniqueId = UUID.randomUUID().toString();
	}
	
	protected DTViewConfig(DTViewConfig config) {
		// this() gives the copy a new random uniqueId and a new empty refreshTimeIntervals map, so
		// neither the id nor any custom refresh interval is carried over from the source config.
		this();
		fullScreenOrientation = config.fullScreenOrientation;
		iconSize = config.iconSize;
		iconPosition = config.iconPosition;
		iconNumber = config.iconNumber;
		iconOrientation = config.iconOrientation;
		bannerPosition = config.bannerPosition;
		bannerFitScreenWidth = config.bannerFitScreenWidth;
		loadContent = config.loadContent;
		releaseOnDetached = config.releaseOnDetached;
		adNumber = config.adNumber;
	}
	
	/**
	 * @return The configured icon size
	 */
	protected int getIconSize() {
		return iconSize;
	}
	
	/**
	 * Set the size of the icon
	 * @param iconSize Value will be checked and must be between 50 and 124
	 */
	protected void setIconSize(int iconSize) {
		// Out-of-range values are clamped rather than ignored. For example, 10 becomes 50 and 200
		// becomes 124.
		if (iconSize < 50) {
			MidaRexLog.logErrorMessage("You should set an iconSize value between 50 and 124");
			this.iconSize = 50;
		} else if (iconSize > 124) {
			MidaRexLog.logErrorMessage("You should set an iconSize value between 50 and 124");
			this.iconSize = 124;
		} else {
			this.iconSize = iconSize;
		}
	}
	
	/**
	 * @return the icon number to display
	 */
	protected int getIconNumber() {
		return iconNumber;
	}
	
	/**
	 * Set the icon number to display
	 * @param iconNumber Value will be checked and must be between 1 and 50
	 */
	protected void setIconNumber(int iconNumber) {
		// Clamped like iconSize. For example, 0 becomes 1 and 80 becomes 50.
		if (iconNumber < 1) {
			MidaRexLog.logErrorMessage("You should set an iconNumber value between 1 and 50");
			this.iconNumber = 1;
		} else if (iconNumber > 50) {
			MidaRexLog.logErrorMessage("You should set an iconNumber value between 1 and 50");
			this.iconNumber = 50;
		} else {
			this.iconNumber = iconNumber;
		}
	}
	
	/**
	 * @return The configured icon position (combination of Gravity.TOP, Gravity.BOTTOM, Gravity.LEFT or Gravity.RIGHT)
	 */
	protected int getIconPosition() {
		return iconPosition;
	}

	/**
	 * Set the icon position. For example, to display the icon on the bottom and on the right of the parent container, use Gravity.BOTTOM|Gravity.RIGHT
	 * @param position Use one of Gravity.TOP, Gravity.BOTTOM, Gravity.LEFT or Gravity.RIGHT joined
	 */
	protected void setIconPosition(int position) {
		// Accepts a single edge or one of the four corners. Any other value, including 0 or a
		// combination with a centre flag, is rejected and the current position is kept.
		if (position == Gravity.TOP || position == Gravity.BOTTOM || position == Gravity.LEFT || position == Gravity.RIGHT
				|| position == (Gravity.TOP | Gravity.LEFT) || position == (Gravity.TOP | Gravity.RIGHT)
				|| position == (Gravity.BOTTOM | Gravity.LEFT) || position == (Gravity.BOTTOM | Gravity.RIGHT)) {
			
			this.iconPosition = position;
		} else {
			MidaRexLog.logErrorMessage("You should set a position value as a combination of Gravity.TOP, Gravity.BOTTOM, Gravity.LEFT or Gravity.RIGHT constants");
		}
	}
	
	/**
	 * @return the icon orientation (LinearLayout.HORIZONTAL or LinearLayout.VERTICAL).
	 */
	protected int getIconOrientation() {
		return iconOrientation;
	}
	
	/**
	 * Set the icon orientation (default orientation is horizontal)
	 * @param orientation Use one of LinearLayout.HORIZONTAL or LinearLayout.VERTICAL constants.
	 */
	protected void setIconOrientation(int orientation) {
		// Invalid values are logged and the current orientation is kept, not reset to the default.
		if (orientation == LinearLayout.HORIZONTAL || orientation == LinearLayout.VERTICAL) {
			this.iconOrientation = orientation;
		} else {
			MidaRexLog.logErrorMessage("This orientation is not available for Icon. Please use one of LinearLayout.HORIZONTAL and LinearLayout.VERTICAL. Will use default value.");
		}
	}
	
	/**
	 * @return the screen orientation
	 */
	protected int getFullScreenOrientation() {
		return fullScreenOrientation;
	}
	
	/**
	 * Set the screen orientation of the full screen view
	 * @param orientation Use one of MidaRex.Starter.ORIENTATION_AUTO, ORIENTATION_LANDSCAPE or ORIENTATION_PORTRAIT.
	 */
	protected void setFullScreenOrientation(int orientation) {
		// Only 1, 2 and 3 are accepted. Any other value keeps the current orientation.
		if (orientation == MidaRex.Starter.ORIENTATION_AUTO || orientation == MidaRex.Starter.ORIENTATION_LANDSCAPE
				 || orientation == MidaRex.Starter.ORIENTATION_PORTRAIT) {
			this.fullScreenOrientation = orientation;
		} else {
			MidaRexLog.logErrorMessage("This orientation is not available for FullScreen. Please use one of MidaRex.ORIENTATION_AUTO, " +
					"MidaRex.ORIENTATION_LANDSCAPE and MidaRex.ORIENTATION_PORTRAIT. Will use default value.");
		}
	}

	/**
	 * Set the banner to be displayed at top or bottom of the screen
	 * @param bannerPosition Use Gravity.TOP or Gravity.BOTTOM. Other values will not be set.
	 */
	protected void setBannerPosition(int bannerPosition) {
		// Any other value is logged and the current banner position is kept.
		if (bannerPosition == Gravity.TOP || bannerPosition == Gravity.BOTTOM) {
			this.bannerPosition = bannerPosition;
		} else {
			MidaRexLog.logErrorMessage("You should set Gravity.TOP or Gravity.BOTTOM");
		}
	}
	
	/**
	 * @return the banner position
	 */
	protected int getBannerPosition() {
		return bannerPosition;
	}
	
	/**
	 * Set the banner to fit screen width.
	 * @param fitScreenWidth
	 */
	protected void setBannerFitScreenWidth(boolean fitScreenWidth) {
		this.bannerFitScreenWidth = fitScreenWidth;
	}

	/**
	 * @return if the banner view has to fit screen width
	 */
	protected boolean isBannerFitScreenWidth() {
		return bannerFitScreenWidth;
	}

	/**
	 * @return if the view loads its content by itself
	 */
	protected boolean isLoadContent() {
		return loadContent;
	}

	/**
	 * Set if the view will load its content by itself.
	 * @param loadContent True to let the view load its content
	 */
	protected void setLoadContent(boolean loadContent) {
		this.loadContent = loadContent;
	}

	/**
	 * @return if the view will release content when detached from parent
	 */
	protected boolean isReleaseOnDetached() {
		return releaseOnDetached;
	}

	/**
	 * Set if the view will release content when detached from parent window.
	 * @param releaseOnDetached
	 */
	protected void setReleaseOnDetached(boolean releaseOnDetached) {
		this.releaseOnDetached = releaseOnDetached;
	}

	/**
	 * @return the number of ads that the view wants
	 */
	protected int getAdNumber() {
		return adNumber;
	}

	/**
	 * Set the number of ads that the view wants to display.
	 * @param adNumber Will be checked and must be between 1 and 50
	 */
	protected void setAdNumber(int adNumber) {
		// Clamped to 1..50 like iconNumber.
		if (adNumber < 1) {
			MidaRexLog.logErrorMessage("You should set an adNumber value between 1 and 50");
			this.adNumber = 1;
		} else if (adNumber > 50) {
			MidaRexLog.logErrorMessage("You should set an adNumber value between 1 and 50");
			this.adNumber = 50;
		} else {
			this.adNumber = adNumber;
		}
	}

	/**
	 * @return The unique id of this configuration
	 */
	protected String getUniqueId() {
		return uniqueId;
	}
	
	/**
	 * Testing if the config equals for the related container type
	 * @param containerType One of this class constants values
	 * @param config
	 * @return if this config equals the one in parameter regarding the related container type
	 */
	protected boolean equalsForType(int containerType, DTViewConfig config) {
		if (config == null) {
			return false;
		}
		switch(containerType) {
		case ICON_TYPE:
			// Only the fields for the given type are compared. loadContent, releaseOnDetached,
			// adNumber, uniqueId and the refresh intervals never take part.
			return iconNumber == config.iconNumber && iconOrientation == config.iconOrientation 
			&& iconPosition == config.iconPosition && iconSize == config.iconSize;
		case FULLSCREEN_TYPE:
			return fullScreenOrientation == config.fullScreenOrientation;
		case BANNER_TYPE:
		case AdViewManager.TYPE_LARGE_BANNER:
		case AdViewManager.TYPE_LANDSCAPE_BANNER:
			return bannerPosition == config.bannerPosition && bannerFitScreenWidth == config.bannerFitScreenWidth;
		default: return false;
		}
	}

	/**
	 * Decoding a position value from a textual value.
	 * @param position Values can be in combination of top, bottom, left and right
	 * @return a combination of Gravity.TOP or Gravity.BOTTOM joined with Gravity.LEFT or Gravity.RIGHT. 0 when position value is null or empty.
	 */
	protected static int decodePositionFromString(String position) {
		int res = 0;
		// 0 is returned for null or empty input and is not an accepted icon position.
		if (position == null || position.length() == 0) {
			return 0;
		}
		// The checks use substring matching, so "topRight" does not match but "top-right" does.
		// When both "top" and "bottom" appear, top wins, and left wins over right. For example,
		// "bottom left" gives Gravity.BOTTOM | Gravity.LEFT.
		if (position.contains(VALUE_TOP)) {
			res = res | Gravity.TOP;
		} else if (position.contains(VALUE_BOTTOM)) {
			res = res | Gravity.BOTTOM;
		}
		if (position.contains(VALUE_LEFT)) {
			res = res | Gravity.LEFT;
		} else if (position.contains(VALUE_RIGHT)) {
			res = res | Gravity.RIGHT;
		}
		return res;
	}
	
	/**
	 * Trying to create a configuration entity for a view from a json string.
	 * If parsing fails, nothing is done excepting an error message with representing exception.
	 * @param containerType Used in refreshTimeInterval key description only. Does not impact the parsing.
	 * @param config String in a Json format
	 */
	protected void setFromJSONString(int containerType, String config) {
		MidaRexLog.logDebugTagged(DTViewConfig.class.toString(), "Build config from json string : " + config + " for view type " + containerType);
		JSONObject json;
		// Keys are applied one by one. A JSONException on a later key leaves the earlier keys
		// applied and skips the rest, with no rollback.
		try {
			if (config == null || config.length() <= 0) {
				return;
			}
			json = new JSONObject(config);
			if (json.has(KEY_FULLSCREEN_ORIENTATION)) {
				// Resetting to 1 first means any value in the JSON other than 2 or 3 falls back to
				// 1 instead of keeping the previous orientation. If getInt then throws, the field
				// is already left at 1.
				setFullScreenOrientation(MidaRex.Starter.ORIENTATION_AUTO);
				if (json.getInt(KEY_FULLSCREEN_ORIENTATION) == MidaRex.Starter.ORIENTATION_PORTRAIT || 
						json.getInt(KEY_FULLSCREEN_ORIENTATION) == MidaRex.Starter.ORIENTATION_LANDSCAPE) {
					setFullScreenOrientation(json.getInt(KEY_FULLSCREEN_ORIENTATION));
				}
			}
			if (json.has(KEY_ICON_ORIENTATION)) {
				// The match is exact and case-sensitive. Any other string, including "Vertical",
				// selects horizontal.
				if (json.getString(KEY_ICON_ORIENTATION).equals(VALUE_VERTICAL)) {
					setIconOrientation(LinearLayout.VERTICAL);
				} else {
					setIconOrientation(LinearLayout.HORIZONTAL);
				}
			}
			if (json.has(KEY_ICON_POSITION)) {
				// A string with none of the four words decodes to 0, which setIconPosition
				// rejects, so the previous position is kept and an error is logged.
				setIconPosition(decodePositionFromString(json.getString(KEY_ICON_POSITION)));
			}
			if (json.has(KEY_ICON_SIZE)) {
				setIconSize(json.getInt(KEY_ICON_SIZE));
			}
			if (json.has(KEY_ICON_NUMBER)) {
				setIconNumber(json.getInt(KEY_ICON_NUMBER));
			}
			if (json.has(KEY_BANNER_POSITION)) {
				// Unlike iconPosition, the banner position is read as a raw integer Gravity value,
				// not as text.
				setBannerPosition(json.getInt(KEY_BANNER_POSITION));
			}
			if (json.has(KEY_BANNER_FIT_SCREEN_WIDTH)) {
				setBannerFitScreenWidth(json.getBoolean(KEY_BANNER_FIT_SCREEN_WIDTH));
			}
			if (json.has(KEY_REFRESH_TIME_INTERVAL) && containerType > 0) {
				// The interval is written to the shared default config from AdViewManager, not to
				// this instance, and only when containerType is positive.
				AdViewManager.getDefaultConfig().setRefreshTimeInterval(containerType, json.getLong(KEY_REFRESH_TIME_INTERVAL));
			}
			if (json.has(KEY_AD_NUMBER)) {
				setAdNumber(json.getInt(KEY_AD_NUMBER));
			}
		} catch (JSONException e) {
			MidaRexLog.logErrorWithCause(DTViewConfig.class.toString(), "Error when decoding the json config String", e);
		}
	}

//	***************************************************************************************************************
//	Refresh time interval
//	***************************************************************************************************************
	
	private SparseArray<Long> refreshTimeIntervals = new SparseArray<Long>();
	
	/**
	 * Set a custom refresh time interval for a type of view.
	 * @param containerType One of {@link DTViewConfig#ICON_TYPE}, {@link DTViewConfig#FULLSCREEN_TYPE} or {@link DTViewConfig#BANNER_TYPE}
	 * @param refreshTimeInterval Value in ms and must be between 5000 and 180000 or 0 to remove the custom refresh time interval
	 */
	protected void setRefreshTimeInterval(int containerType, long refreshTimeInterval) {
		// SparseArray is not thread-safe, so reads and writes of the map lock on the map itself.
		synchronized (refreshTimeIntervals) {
			// Zero removes the custom interval. Other values outside the inclusive range 5000 to
			// 180000 ms are logged and leave any existing interval unchanged.
			if (refreshTimeInterval == 0) {
				MidaRexLog.logDebugTagged(DTViewConfig.class.toString(), "Custom refresh time interval is removed for view type " + containerType);
				refreshTimeIntervals.remove(containerType);
			} else if (refreshTimeInterval < 5000 || refreshTimeInterval > 180000) {
				MidaRexLog.logErrorMessage("You should set a refresh time interval value between 5000 and 180000");
			} else {
				MidaRexLog.logDebugTagged(DTViewConfig.class.toString(), "Custom refresh time interval is set to " + refreshTimeInterval + " ms for view type " + containerType);
				refreshTimeIntervals.put(containerType, refreshTimeInterval);
			}
		}
	}

	/**
	 * @param containerType One of containerType values from this class
	 * @return the custom refresh time interval for this type of view, or 0 if none is set
	 */
	protected long getRefreshTimeInterval(int containerType) {
		synchronized (refreshTimeIntervals) {
			// SparseArray.get returns null for a missing key, and that case is reported as 0.
			Long refreshTimeInterval = refreshTimeIntervals.get(containerType);
			if (refreshTimeInterval != null) {
				return refreshTimeInterval;
			} else {
				return 0;
			}
		}
	}
	
}
