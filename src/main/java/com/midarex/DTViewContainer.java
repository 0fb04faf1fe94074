/*
 * Hosts one ad view inside a RelativeLayout, configured either from XML attributes or from an
 * Activity and a ready DTViewConfig. Construction and window attachment each start a worker thread
 * that loads or attaches the content. The caller waits on a latch only until that worker has
 * started, not until it finishes. viewLock serializes the workers' use of content and attached,
 * while stateLock guards the initializing flag that keeps onAttachedToWindow from starting a
 * second load. Adding the view is posted to the UI thread through attachContent, and release, or
 * detachment when the config asks for it, dismisses the content and drops it.
 */
package com.midarex;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Layout container hosting an ad view
 * 
 */
abstract class DTViewContainer extends RelativeLayout {

    /**
     * Attribute names looked up under NAMESPACE by readConfig and parseAdType; each value is read
     * as a raw string.
     */
    private static final String NUMBER_ATTR = "number";
    private static final String ORIENTATION_ATTR = "orientation";
    private static final String SIZE_ATTR = "size";
    private static final String FIT_PARENT_WIDTH_ATTR = "fitParentWidth";
    private static final String LOAD_ON_CREATE_ATTR = "loadOnCreate";
    private static final String TYPE_ATTR = "type";
    /**
     * Lookups are case-sensitive, so a value such as "Large" is not found and leaves the ad type
     * unchanged.
     */
    private static final Map<String, Integer> sizeTypes = new HashMap<String, Integer>() {

        // The anonymous HashMap subclass is Serializable, hence the id.
        private static final long serialVersionUID = 1L;

        {
            put("normal", AdViewManager.TYPE_BANNER);
            put("large", AdViewManager.TYPE_LARGE_BANNER);
            put("landscape", AdViewManager.TYPE_LANDSCAPE_BANNER);
        }
    };

    /**
     * Namespace for every custom XML attribute of this view; an attribute declared under another
     * namespace is not seen.
     */
    protected static final String NAMESPACE = "http://www.midarex.com/sdk/android/com.midarex";
    private int adType;
    /**
     * The current ad view. It is written by the init worker, attachContent and release, and is
     * null before loading ends and after release.
     */
    private AbstractDTView content;
    private DTViewConfig config = null;
    /**
     * Held by the init, attach and release workers while they use content or attached, so loading,
     * attaching and releasing do not interleave.
     */
    private Object viewLock = new Object();
    /**
     * The config's loadContent flag as it was at construction, written back into the config before
     * a reload in onAttachedToWindow.
     */
    private boolean loadContent = false;
    private Object stateLock = new Object();
    /**
     * True from the start of init until its worker finishes or gives up; onAttachedToWindow reads
     * it to avoid a second concurrent load.
     */
    private boolean initializing = false;
    /**
     * Set by the attach worker; it tells a still-running init worker to attach the content itself
     * once loaded.
     */
    private boolean attached = false;

    /**
     * Outside edit mode the config and ad type come from XML attributes and loading starts at
     * once; in a layout editor the view only paints black and config stays null.
     */
    public DTViewContainer(Context context, AttributeSet attrs, int adType) {
        super(context, attrs);

        if (!isInEditMode()) {
            // readConfig gets the type before parseAdType may replace it; a banner overridden to
            // large still takes the banner branch, so fitParentWidth is read either way.
            this.config = readConfig(adType, attrs);
            this.loadContent = config.isLoadContent();
            this.adType = parseAdType(adType, attrs);
            init();
        } else {
            this.setBackgroundColor(Color.BLACK);
        }
    }

    /**
     * The config must be non-null, since its loadContent flag is read at once; no XML attributes
     * are involved.
     */
    public DTViewContainer(Activity activity, DTViewConfig config, int adType) {
        super(activity);

        this.config = config;
        this.loadContent = config.isLoadContent();
        this.adType = adType;

        init();
    }

    /**
     * Init content
     */
    private void init() {
        // Set before the worker starts, so an onAttachedToWindow that arrives meanwhile does not
        // call init again.
        synchronized (stateLock) {
            initializing = true;
        }
        MidaRexLog
                .logDebugTagged(DTViewContainer.class.toString(), "init called");
        // The view id stays tracked while content is pending; the worker removes it after loading,
        // or at once when there is no session.
        if (config != null && !config.isLoadContent()) {
            ViewLoadTracker.addViewId(adType, config.getUniqueId());
        }
        // The latch only confirms that the worker thread has begun; init returns while loading may
        // still be running.
        final CountDownLatch latch = new CountDownLatch(1);
        new Thread() {
            @Override
            public void run() {
                latch.countDown();

                // With no MidaRex instance no content is made: the tracker entry is undone and
                // initializing cleared, so a later attach can call init again.
                if (MidaRex.getInstance() == null) {
                    if (config != null && !config.isLoadContent()) {
                        ViewLoadTracker.removeViewId(adType, config.getUniqueId());
                    }
                    synchronized (stateLock) {
                        initializing = false;
                    }
                    return;
                }
                // Loading under viewLock makes an attach or release worker wait until the load
                // ends and then see the new content.
                synchronized (viewLock) {
                    MidaRexLog.logDebugTagged(
                            DTViewContainer.class.toString(),
                            "init called in lock synchronization");
                    // instantiate the content and store the value
                    content = AdViewManager.loadOverlay(
                            (Activity) getActivityContext(), adType, config);

                    // The tracker entry is removed using the loaded content's own config.
                    if (content.getConfig() != null
                            && !content.getConfig().isLoadContent()) {
                        ViewLoadTracker.removeViewId(adType, content
                                .getConfig().getUniqueId());
                    }

                    // add the content to the container if already attached
                    // to window
                    if (attached) {
                        attachContent(content);
                    }
                    // Cleared only after content is set, so onAttachedToWindow never sees both a
                    // null content and no load running while this worker is mid-load.
                    synchronized (stateLock) {
                        initializing = false;
                    }
                }
            }
        }.start();

        try {
            latch.await();
        } catch (InterruptedException e) {
            MidaRexLog.logErrorWithCause(DTViewContainer.class.toString(),
                    "Failed to wait for init", e);
        }

    }

    /**
     * The Activity behind the context, which LayoutInflater wraps for a view with android:theme.
     */
    private Context getActivityContext() {
        Context context = getContext();
        // Unwraps ContextWrapper layers until an Activity appears; if there is none, the first
        // context that is not a ContextWrapper is returned, and it is not an Activity.
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context;
    }

    /**
     * Stores the content and posts its insertion to the UI thread. The posted task reads the field
     * again, so a release that clears content before the task runs leaves the container empty.
     */
    private void attachContent(AbstractDTView content) {
        this.content = content;
        if (content != null) {
            post(new Runnable() {

                public void run() {
                    // Removing all children first means a repeated attach leaves at most one ad
                    // view in the container.
                    removeAllViews();
                    // A view that still has a parent is skipped, since addView throws for a child
                    // that already has a parent.
                    if (DTViewContainer.this.content != null
                            && DTViewContainer.this.content.getParent() == null) {
                        // add the content to the container
                        RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(
                                LayoutParams.WRAP_CONTENT,
                                LayoutParams.WRAP_CONTENT);
                        adParams.addRule(CENTER_IN_PARENT);
                        addView(DTViewContainer.this.content, adParams);
                    }
                }

            });
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        boolean loading = false;
        synchronized (stateLock) {
            loading = initializing;
        }
        // A reload starts only when there is no content and no load running, for example after
        // release on detach. It restores the saved loadContent flag into the config first.
        if (content == null && !loading && !isInEditMode()) {
            removeAllViews();
            config.setLoadContent(loadContent);
            init();
        }

        // This worker takes viewLock, so it waits for a running init worker. If content exists by
        // then, it is attached here; if not, the init worker attaches it when it sees attached
        // set.
        final CountDownLatch latch = new CountDownLatch(1);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                latch.countDown();

                synchronized (viewLock) {
                    attached = true;
                    MidaRexLog.logDebugTagged(
                            DTViewContainer.class.toString(),
                            "DTViewContainer attached to window");
                    if (getActivityContext() instanceof Activity && content != null) {
                        attachContent(content);
                    }
                }
            }
        });

        thread.start();
        try {
            latch.await();
        } catch (InterruptedException e) {
            MidaRexLog.logErrorWithCause(DTViewContainer.class.toString(),
                    "Failed to wait for init", e);
        }

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        MidaRexLog
                .logDebugTagged(DTViewContainer.class.toString(),
                        "DTViewContainer detached from window");
        // Without releaseOnDetached the content survives detachment and is attached again on the
        // next onAttachedToWindow.
        if (!isInEditMode() && config.isReleaseOnDetached()) {
            release();
        }
    }

    /**
     * Dismisses and unregisters the content on a worker thread under viewLock. The caller returns
     * once that worker starts, before dismissal finishes; with no content nothing happens.
     */
    public void release() {
        final CountDownLatch latch = new CountDownLatch(1);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                latch.countDown();
                synchronized (viewLock) {
                    if (content != null) {

                        MidaRexLog.logDebugTagged(DTViewContainer.class
                                .toString(), "DTViewContainer is stopped");
                        content.dismissForCause(MidaRexListener.DISMISS_METHOD_CALL);
                        AdViewManager.removeOverlay(content);
                        // A null content makes the next onAttachedToWindow run init again.
                        content = null;
                    }
                }
            }
        });

        thread.start();
        try {
            latch.await();
        } catch (InterruptedException e) {
            MidaRexLog.logErrorWithCause(DTViewContainer.class.toString(),
                    "Failed to wait for init", e);
        }
    }

    /**
     * Only ad type 3 can be overridden, e.g. type="large" turns 3 into 4. Other types, and a value
     * that sizeTypes does not hold, ignore the attribute.
     */
    private int parseAdType(int adType, AttributeSet attrs) {
        int result = adType;
        // A null attrs leaves the given type as it is.
        if (attrs != null) {
            String type = attrs.getAttributeValue(NAMESPACE,
                    DTViewContainer.TYPE_ATTR);
            if (type != null) {
                switch (result) {
                case AdViewManager.TYPE_BANNER:
                    if (sizeTypes.containsKey(type)) {
                        result = sizeTypes.get(type);
                    }
                    break;
                }
            }
        }
        return result;
    }

    /**
     * attrs must be non-null here, unlike in parseAdType. Only the attributes for the given ad
     * type are read, and a number that fails to parse is logged and leaves the config default.
     */
    private DTViewConfig readConfig(int adType, AttributeSet attrs) {
        DTViewConfig config = new DTViewConfig();
        String loadOnCreate = attrs.getAttributeValue(NAMESPACE,
                DTViewContainer.LOAD_ON_CREATE_ATTR);
        if (loadOnCreate != null) {
            // loadOnCreate="true" stores loadContent true, as setLoadOnCreate does. Without the
            // attribute the DTViewConfig default stands.
            config.setLoadContent(Boolean.parseBoolean(loadOnCreate));
        }
        switch (adType) {
        case AdViewManager.TYPE_ICON:
            String number = attrs.getAttributeValue(NAMESPACE,
                    DTViewContainer.NUMBER_ATTR);
            // An empty value is skipped the same as an absent one.
            if (number != null && number.length() > 0) {
                try {
                    config.setIconNumber(Integer.parseInt(number));
                } catch (NumberFormatException e) {
                    MidaRexLog.logError(getClass().toString(),
                            "Failed to decode number for icon " + number);
                }
            }
            String orientation = attrs.getAttributeValue(NAMESPACE,
                    DTViewContainer.ORIENTATION_ATTR);
            if (orientation != null) {
                // Values other than the two recognized constants leave the config's orientation
                // untouched.
                if (orientation.equals(DTViewConfig.VALUE_HORIZONTAL)) {
                    config.setIconOrientation(LinearLayout.HORIZONTAL);
                } else if (orientation.equals(DTViewConfig.VALUE_VERTICAL)) {
                    config.setIconOrientation(LinearLayout.VERTICAL);
                }
            }
            String size = attrs.getAttributeValue(NAMESPACE,
                    DTViewContainer.SIZE_ATTR);
            if (size != null && size.length() > 0) {
                // Strips a dp suffix, e.g. "48dp" gives 48; another unit such as "48px" keeps its
                // letters, fails to parse and is only logged.
                size = size.replace("dp", "");
                try {
                    config.setIconSize(Integer.parseInt(size));
                } catch (NumberFormatException e) {
                    MidaRexLog.logError(getClass().toString(),
                            "Failed to decode size for icon " + size);
                }
            }
            break;
        case AdViewManager.TYPE_BANNER:
        case AdViewManager.TYPE_LARGE_BANNER:
        case AdViewManager.TYPE_LANDSCAPE_BANNER:
            String fitScreenWidth = attrs.getAttributeValue(NAMESPACE,
                    DTViewContainer.FIT_PARENT_WIDTH_ATTR);
            // Boolean.parseBoolean gives true only for "true" in any case; any other value sets
            // false.
            if (fitScreenWidth != null) {
                config.setBannerFitScreenWidth(Boolean
                        .parseBoolean(fitScreenWidth));
            }
            break;
        }
        return config;
    }
}
