/*
 * Hosts an HTML ad inside a FrameLayout that shows one WebView-based ContentLayout at a time,
 * optionally added directly to the WindowManager as its own window. show() builds the layout,
 * loads the markup and blocks the calling thread on renderLock until the page finishes, fails or a
 * timeout passes, while the UI work is posted with runOnUiThread. refresh() stages a second,
 * hidden layout with the next impression and applyRefresh() later swaps it in, so refresh must run
 * before applyRefresh for new content to appear. Page script reaches tapAppProcess, showBrowser
 * and dismiss through the MidaRexJS bridge, and each path ends either in the next refresh (overlay
 * mode) or in dismissForCause.
 */
package com.midarex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

abstract class AbstractDTView extends FrameLayout {

    /**
     * Impression currently on screen; replaced by refresh or applyRefresh under this object's
     * monitor, and read under it by getImpression.
     */
    private Impression impression;

    /**
     * HTML ad taken from the impression for this view's ad width and height; null means there is
     * nothing to load.
     */
    private Impression.HtmlAd content;

    /**
     * When non-null, loadHtml loads this markup in place of the ad's own HTML.
     */
    private String html = null;

    /**
     * Button bitmaps keyed by image type as ContentLayout asks for them: 0 top, 1 left, 2 bottom,
     * 3 center, 4 right. A missing key means that button is never created.
     */
    private Map<Integer, Bitmap> bitmaps = null;

    /**
     * Monitor that background callers wait on in waitForRender; notified by onPageFinished,
     * onReceivedError, dismissWithReason, the show runnable, and buildAndLoad when there is no
     * content to load.
     */
    private Object renderLock = new Object();

    /**
     * Impression and content staged by refresh() and moved into impression/content by
     * applyRefresh(); both are cleared when refresh receives a null impression.
     */
    private Impression pendingImpression = null;

    private Impression.HtmlAd pendingContent = null;

    /**
     * Set by show(); chooses the event id (2 when modal, 1 otherwise) and which buttons
     * applyOrientation reveals.
     */
    private boolean modal = false;

    /**
     * True once prerender ran; show() then skips rebuilding when the config is unchanged, and
     * refresh/applyRefresh treat the view as already displayed.
     */
    private boolean prerendered = false;

    /**
     * Set to true near the end of show(), also after a canDisplay failure, but not when show
     * returns early for missing content.
     */
    private Boolean shown = false;

    /**
     * Serializes view-tree changes: creating, replacing and hiding layouts and toggling this
     * view's visibility.
     */
    private Object layoutLock = new Object();

    /**
     * Content layouts in creation order; index 0 is the one on screen and the last is the newest,
     * which replaceLayout makes visible before dropping every earlier entry.
     */
    protected List<ContentLayout> layouts = new ArrayList<ContentLayout>();

    protected MidaRexListener listener = null;

    protected DTViewConfig config = null;

    protected int height = FrameLayout.LayoutParams.WRAP_CONTENT;

    protected int width = FrameLayout.LayoutParams.WRAP_CONTENT;

    protected View.OnClickListener clickListener = null;

    protected int windowHeight = RelativeLayout.LayoutParams.WRAP_CONTENT;

    protected int windowWidth = RelativeLayout.LayoutParams.WRAP_CONTENT;

    protected int gravity = Gravity.CENTER;

    protected int backgroundColor = Color.BLACK;

    protected int backgroundAlpha = 0;

    protected Activity activity;

    protected int viewType = AdViewManager.TYPE_FULLSCREEN;

    protected ViewSettings displayInfo = null;

    /**
     * When true, window params become non-focusable, the back key is not intercepted, and JS
     * actions move on to the next refresh instead of dismissing.
     */
    protected boolean overlay = false;

    /**
     * Whether the window should be present; addToWindow, removeFromWindow, setGravity and
     * onAttachedToWindow only touch the WindowManager while it is true.
     */
    protected boolean overlayVisible = true;

    private long loadStartTime = 0;

    /**
     * Extra visibility gate combined with window visibility in isWindowVisible and checked by
     * onNewPicture before revealing the view.
     */
    private boolean visibleFlag = true;

    /**
     * Takes the HTML ad out of the impression at construction, sized by the subclass's getAdWidth
     * and getAdHeight; with a null impression both impression and content stay null, and show()
     * later reports missing content unless the view type is preloadable.
     */
    protected AbstractDTView(Context context, Impression impression, Map<Integer, Bitmap> bitmaps, ViewSettings settings, DTViewConfig config, int viewType) {
        super(context);
        this.viewType = viewType;
        this.bitmaps = bitmaps;
        this.overlayVisible = true;
        this.displayInfo = settings;
        this.config = config;
        this.impression = impression;
        this.content = (impression != null) ? impression.takeHtmlAd(getAdWidth(), getAdHeight()) : null;
        MidaRexLog.logDebugTagged(AbstractDTView.class.toString(), "DTView instantiated with " + ((impression != null) ? "impression_id " + impression.getImpressionId() : "no impression"));
    }

    public AbstractDTView(Context context) {
        super(context);
    }

    public AbstractDTView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Called from page script as MidaRexJS.tapAppProcess on a WebView bridge thread, not the UI
     * thread. The impression's previous-campaign flag lets only the first tap per impression
     * through, while a null impression only logs and proceeds. It then posts a Campaign
     * notification, opens campaignData as a URI when non-empty, and either schedules the next
     * refresh (overlay) or dismisses with DISMISS_DOWNLOAD.
     */
    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void tapAppProcess(String campaignId, String impressionId, String appIconUrl, String campaignData, int campaignType, String appName) {
        synchronized (this) {
            if (impression != null) {
                // Locking the impression makes the check-and-set of the flag atomic when several
                // threads tap at once.
                synchronized (impression) {
                    if (!impression.isPreviousCampaignSet()) {
                        impression.setPreviousCampaignSet(true);
                    } else {
                        return;
                    }
                }
            } else {
                MidaRexLog.logDebugTagged(AbstractDTView.class.toString(), "Something went wrong as impression is null");
            }
            AdViewManager.dismissPrepared(viewType);
            MidaRexLog.logDebugTagged(AbstractDTView.class.toString(), "Tap on this app : campaignId:" + campaignId + " campaignType " + campaignType + " impressionId " + impressionId);
            notifyImpression(impression);
            MidaRex.postNotification(new Campaign(campaignId, appIconUrl, impressionId, campaignType, appName, ServerSettings.isTestMode()));
            if (campaignData != null && campaignData.length() > 0) {
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(campaignData));
                // NEW_TASK lets startActivity work even when the view's context is not an
                // Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    getContext().startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    MidaRexLog.logErrorWithCause(MidaRex.class.toString(), "No Activity found to handle this url scheme", ex);
                }
            }
            if (isOverlayEnabled()) {
                // In overlay mode the next refresh runs after 500 ms on a separate thread, so the
                // bridge call returns at once; an interrupted sleep is logged and the refresh
                // still runs.
                final Thread thread = new Thread() {

                    @Override
                    public void run() {
                        try {
                            sleep(500);
                        } catch (Exception ex) {
                            MidaRexLog.logError(AbstractDTView.class.toString(), "Failed to wait for delayed refresh of the DTView");
                        }
                        processNextRefresh();
                    }
                };
                thread.start();
            } else {
                dismissForCause(MidaRexListener.DISMISS_DOWNLOAD);
            }
        }
    }

    /**
     * Opens url with ACTION_VIEW through the view's context; a missing handler is only logged.
     * Overlay views move straight to the next refresh, others dismiss with DISMISS_OPEN_URL.
     */
    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void showBrowser(String url) {
        AdViewManager.dismissPrepared(viewType);
        MidaRexLog.logDebugTagged(this.getClass().toString(), "Show browser for url = " + url);
        final Uri uri = Uri.parse(url);
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            MidaRexLog.logErrorWithCause(MidaRex.class.toString(), "No Activity found to handle this url scheme", ex);
        }
        if (isOverlayEnabled()) {
            processNextRefresh();
        } else {
            dismissForCause(MidaRexListener.DISMISS_OPEN_URL);
        }
    }

    /**
     * Script-initiated close: cancels the refresh timer of this view type and drops the prepared
     * view before either refreshing (overlay) or dismissing with DISMISS_METHOD_CALL.
     */
    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void dismiss() {
        AdViewManager.cancelRefreshTimer(viewType);
        AdViewManager.dismissPrepared(viewType);
        MidaRexLog.logDebugTagged(this.getClass().toString(), "Dismiss from JS ");
        if (isOverlayEnabled()) {
            processNextRefresh();
        } else {
            dismissForCause(MidaRexListener.DISMISS_METHOD_CALL);
        }
    }

    /**
     * Marks the view prerendered and builds and loads it ahead of show(), blocking the caller the
     * same way buildAndLoad does.
     */
    protected void prerender(Activity act) {
        prerendered = true;
        buildAndLoad(act);
    }

    /**
     * Does nothing for a null activity. Otherwise posts layout creation and HTML loading to the UI
     * thread and waits on renderLock, returning when onPageFinished, onReceivedError or the
     * no-content branch notifies, or when the animation timeout elapses.
     */
    private void buildAndLoad(final Activity act) {
        if (act != null) {
            fetchHtml();
            // Taking renderLock before posting means the runnable's notify cannot happen before
            // this thread is waiting, because the runnable needs the same monitor and wait()
            // releases it.
            synchronized (renderLock) {
                act.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        long startTime = System.currentTimeMillis();
                        createLayout();
                        MidaRexLog.logTimer(AbstractDTView.class.toString(), "DTView.build()", startTime);
                        if (content != null && isContentReady(content)) {
                            long startTimeLoad = System.currentTimeMillis();
                            // loadHtml targets layouts.get(0), which createLayout has just made
                            // the only entry.
                            synchronized (layouts.get(0)) {
                                loadHtml(layouts.get(0).webView, content.getHtml());
                            }
                            MidaRexLog.logTimer(AbstractDTView.class.toString(), "DTView.load()", startTimeLoad);
                        } else {
                            synchronized (renderLock) {
                                renderLock.notifyAll();
                            }
                        }
                    }
                });
                waitForRender();
            }
        }
    }

    /**
     * Subclass hook; returning false skips loading and releases the waiter immediately.
     */
    protected boolean isContentReady(Impression.HtmlAd content) {
        return true;
    }

    /**
     * Replaces any existing layouts with one new ContentLayout and starts the whole view
     * INVISIBLE; onNewPicture reveals it once the WebView draws content with a height. The
     * background gets backgroundAlpha (0–255), so the default 0 makes it fully transparent.
     */
    private void createLayout() {
        synchronized (layoutLock) {
            setFocusable(true);
            setFocusableInTouchMode(true);
            setVisibility(INVISIBLE);
            ColorDrawable bc = new ColorDrawable(backgroundColor);
            bc.setAlpha(backgroundAlpha);
            setBackgroundDrawable(bc);
            ContentLayout cl = new ContentLayout(getContext());
            synchronized (layouts) {
                // remove only if layout available
                if (!layouts.isEmpty()) {
                    removeAllViews();
                    layouts.clear();
                }
                layouts.add(cl);
            }
            addView(cl);
        }
    }

    /**
     * A null impression only clears staged content. Before the view was ever shown or prerendered,
     * the new impression and ad simply replace the current ones for the next build. Otherwise a
     * hidden ContentLayout is built and loaded on the UI thread while this thread waits on a
     * latch, and applyRefresh later swaps it in.
     */
    protected void refresh(final Activity act, final Impression impression) {
        synchronized (this) {
            if (impression == null) {
                MidaRexLog.logDebugTagged(AbstractDTView.class.toString(), "DTView is refreshed with no impression of type : " + getViewType());
                this.pendingImpression = null;
                this.pendingContent = null;
                return;
            }
            MidaRexLog.logDebugTagged(AbstractDTView.class.toString(), "DTView " + getViewType() + " uniqueId " + (config != null ? config.getUniqueId() : "") + " is refreshed with impression_id " + impression.getImpressionId());
            final Impression.HtmlAd htmlAd = impression.takeHtmlAd(getAdWidth(), getAdHeight());
            if (!wasShown() && !prerendered) {
                this.impression = impression;
                this.content = htmlAd;
            } else {
                // Prefers the activity stored by show(); when neither exists no layout is staged
                // and pendingImpression keeps its earlier value.
                Activity target = (this.activity != null) ? this.activity : act;
                if (target != null) {
                    fetchHtml();
                    final CountDownLatch latch = new CountDownLatch(1);
                    target.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            MidaRexLog.logDebugTagged(AbstractDTView.class.toString(), "DTView " + getViewType() + " uniqueId " + (config != null ? config.getUniqueId() : "") + " content is refreshed on UIThread");
                            ContentLayout newContent = new ContentLayout(getContext());
                            newContent.setVisibility(INVISIBLE);
                            synchronized (layouts) {
                                layouts.add(newContent);
                            }
                            pendingImpression = impression;
                            pendingContent = htmlAd;
                            // Child index 0 puts the new layout at the bottom of the drawing order
                            // while layouts appends it at the end, so the two orders differ until
                            // replaceLayout removes the old layout.
                            addView(newContent, 0);
                            if (htmlAd != null) {
                                MidaRexLog.logDebugTagged(AbstractDTView.class.toString(), "Refresh html content for view uniqueId " + ((config != null) ? config.getUniqueId() : "") + " " + viewType);
                                loadHtml(newContent.webView, pendingContent.getHtml());
                            } else {
                                MidaRexLog.logDebugTagged(AbstractDTView.class.toString(), "Refresh html content for view uniqueId " + ((config != null) ? config.getUniqueId() : "") + " " + viewType + " not possible !");
                            }
                            latch.countDown();
                        }
                    });
                    try {
                        // Waiting here ensures pendingImpression has been assigned by the UI
                        // runnable before the check below reads it.
                        latch.await();
                    } catch (InterruptedException ex) {
                        MidaRexLog.logErrorWithCause(AbstractDTView.class.toString(), "Error while waiting for refresh", ex);
                    }
                }
                if (pendingImpression != null) {
                    // Same event-id rule as show(): 2 when the last show() was modal, 1 otherwise.
                    int eventId = modal ? 2 : 1;
                    pendingImpression.addEventId(eventId);
                }
            }
        }
    }

    /**
     * Needs both pendingImpression and pendingContent; without them a displayed view is emptied
     * and every layout hidden. Otherwise the staged pair becomes current, and on the UI thread
     * replaceLayout reveals the newest layout, after which the impression is reported if the
     * window is visible. act must be non-null on either UI path.
     */
    protected void applyRefresh(final Activity act) {
        synchronized (this) {
            if (pendingImpression == null || pendingContent == null) {
                MidaRexLog.logDebugTagged(AbstractDTView.class.toString(), "DTView is not refreshed because no content set with refreshContent() " + "uniqueId" + ((config != null) ? config.getUniqueId() : ""));
                if (wasShown() || prerendered) {
                    this.impression = null;
                    this.content = null;
                    act.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            synchronized (layouts) {
                                for (ContentLayout layout : layouts) {
                                    layout.setVisibility(INVISIBLE);
                                }
                            }
                        }
                    });
                }
            } else {
                this.impression = pendingImpression;
                this.pendingImpression = null;
                this.content = pendingContent;
                this.pendingContent = null;
                MidaRexLog.logDebugTagged(AbstractDTView.class.toString(), "DTView uniqueId " + (config != null ? config.getUniqueId() : "") + " is refreshed with " + impression.getImpressionId() + " " + viewType);
                act.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        replaceLayout();
                        if (isWindowVisible()) {
                            notifyImpression(impression);
                            MidaRexLog.logDebugTagged(AbstractDTView.class.toString(), "getWindowVisibility() check " + hashCode() + " id " + (impression != null ? impression.getImpressionId() : "no imp") + " overlay " + overlayVisible + " is visible ? " + (getWindowVisibility() != View.GONE));
                        }
                    }
                });
            }
        }
    }

    /**
     * True when the window is not GONE and visibleFlag is set; an INVISIBLE window still counts as
     * visible here.
     */
    private boolean isWindowVisible() {
        MidaRexLog.logDebugTagged(AbstractDTView.class.toString(), hashCode() + " getWindowVisibility() " + getWindowVisibility());
        return (getWindowVisibility() != View.GONE) && visibleFlag;
    }

    /**
     * Example: after a refresh layouts holds [old, new]; new is made VISIBLE, and old is removed
     * from the view and the list, leaving [new] at index 0 where applyOrientation and hideView
     * look.
     */
    private void replaceLayout() {
        synchronized (layoutLock) {
            MidaRexLog.logDebugTagged(AbstractDTView.class.toString(), "Layout is replaced");
            synchronized (layouts) {
                if (!layouts.isEmpty()) {
                    layouts.get(layouts.size() - 1).setVisibility(VISIBLE);
                }
                while (layouts.size() > 1) {
                    removeView(layouts.get(0));
                    layouts.remove(0);
                }
            }
        }
    }

    /**
     * Margin hooks receive the image type (0–4) and its scaled width or height; the defaults leave
     * buttons flush against their anchors.
     */
    protected int getMarginLeft(int imageType, int width) {
        return 0;
    }

    protected int getMarginRight(int imageType, int width) {
        return 0;
    }

    protected int getMarginTop(int imageType, int height) {
        return 0;
    }

    protected int getMarginBottom(int imageType, int height) {
        return 0;
    }

    /**
     * Records the start time that onPageFinished logs against, then loads UTF-8 text/html with a
     * null base URL, preferring the html field over the argument when that field is set.
     */
    private void loadHtml(WebView webView, String html) {
        loadStartTime = System.currentTimeMillis();
        MidaRexLog.logDebugTagged(AbstractDTView.class.toString(), "Load html content for view uniqueId " + ((config != null) ? config.getUniqueId() : "") + " " + viewType);
        if (this.html != null) {
            webView.loadDataWithBaseURL(null, this.html, "text/html", "utf-8", null);
        } else {
            webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        }
    }

    private void fetchHtml() {
        try {
            String dummyUrl = null;
            if (dummyUrl == null) {
                // no dummy url
                return;
            }
            URL url = new URL(dummyUrl);
            InputStream stream = url.openConnection().getInputStream();
            html = readStream(stream);
        } catch (Exception ex) {
            MidaRexLog.logErrorWithCause(AbstractDTView.class.toString(), "Failed to load dummy url", ex);
        }
    }

    /**
     * Reads the stream as UTF-8 line by line and appends a newline after every line, including the
     * last; an IOException mid-read returns the text read so far, and the stream is closed in
     * every case.
     */
    private static String readStream(InputStream is) throws UnsupportedEncodingException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Hook run under layoutLock just before buildAndLoad whenever show() rebuilds; the default
     * does nothing.
     */
    protected void onPrepare(Context context, DTViewConfig config) {
    }

    /**
     * Returns false only when nothing needs doing: same activity, equal config, overlay visible,
     * already shown and content present. Every other path returns true, whether it rebuilt and
     * displayed the view or reported missing content or an unusable activity.
     */
    protected boolean show(final Activity activity, final boolean modal, MidaRexListener listener, DTViewConfig cfg, boolean overlayVisible) {
        synchronized (this) {
            MidaRexLog.logDebugTagged(AbstractDTView.class.toString(), "DTView.show() is called");
            // configChanged is false while no config is stored; activityChanged is true while no
            // activity is stored.
            final boolean configChanged = ((this.config != null) && (!this.config.equalsForType(getViewType(), cfg)));
            final boolean activityChanged = !((this.activity != null) && (this.activity.equals(activity)));
            this.overlayVisible = overlayVisible;
            if (configChanged == false && activityChanged == false && this.overlayVisible && wasShown() && content != null) {
                // already shown
                return false;
            }
            // hideLayout runs before this.activity is reassigned, so removeFromWindow removes the
            // view through the previous activity's WindowManager while the new activity only
            // supplies the UI thread.
            final boolean needsRemove = (activityChanged || configChanged) && wasShown() && this.overlayVisible;
            if (needsRemove) {
                hideLayout(activity);
            }
            this.activity = activity;
            this.listener = listener;
            this.modal = modal;
            // Only fullscreen views record the event id here; refresh records it for every view
            // type.
            if (getViewType() == AdViewManager.TYPE_FULLSCREEN && impression != null) {
                int eventId = modal ? 2 : 1;
                impression.addEventId(eventId);
            }
            // A prerendered view with an unchanged config keeps its loaded layout and only adopts
            // cfg; every other case prepares and rebuilds, blocking in buildAndLoad.
            if (prerendered && configChanged == false) {
                this.config = cfg;
            } else {
                synchronized (layoutLock) {
                    onPrepare(this.activity, cfg);
                }
                buildAndLoad(this.activity);
                MidaRexLog.logDebugTagged(AbstractDTView.class.toString(), "DTView.show() we reinit it because not prerendered or config is different");
            }
            // test if has content
            if (!AdViewManager.isPreloadable(viewType) && (content == null || content.getHtml().trim().length() == 0)) {
                // For non-preloadable types, null or whitespace-only HTML ends show() with
                // SHOW_ERROR_NO_APPLICATION; passing true lets dispatchShowNotPossible finish the
                // activity unless the listener handles it.
                MidaRexLog.logError(AbstractDTView.class.toString(), "No content received");
                dismissWithReason(MidaRexListener.SHOW_ERROR_NO_APPLICATION, true);
                return true;
            }
            if (canDisplay()) {
                MidaRexLog.logDebugTagged(AbstractDTView.class.toString(), "DTView.show() we can display it");
                // renderLock is held before posting so the runnable's notifyAll cannot run before
                // waitForRender starts waiting.
                synchronized (renderLock) {
                    this.activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            applyOrientation(modal);
                            // The view enters the WindowManager only on first show or after
                            // needsRemove took it out, so the same view is not added twice.
                            if (needsRemove || !wasShown()) {
                                addToWindow();
                            }
                            dispatchOnShow();
                            if (isWindowVisible()) {
                                notifyImpression(impression);
                            }
                            MidaRexLog.logDebugTagged(AbstractDTView.class.toString(), "DTView.show() wait for rendering");
                            synchronized (renderLock) {
                                renderLock.notifyAll();
                            }
                            MidaRexLog.logDebugTagged(AbstractDTView.class.toString(), "DTView.show() rendered");
                        }
                    });
                    waitForRender();
                    // Registered as current only after the render wait returns.
                    AdViewManager.setCurrent(viewType, this);
                }
            } else {
                MidaRexLog.logError(AbstractDTView.class.toString(), "Error because can't display");
                dismissWithReason(MidaRexListener.SHOW_ERROR_GUI, true);
            }
            synchronized (shown) {
                shown = true;
            }
            return true;
        }
    }

    /**
     * Hides the front layout and removes the view from the window on the given activity's UI
     * thread, blocking on a latch until that is done. Called from the UI thread, runOnUiThread
     * runs the task inline, so the latch is already released.
     */
    private void hideLayout(final Activity activity) {
        final CountDownLatch latch = new CountDownLatch(1);
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                synchronized (layoutLock) {
                    synchronized (layouts) {
                        layouts.get(0).setVisibility(INVISIBLE);
                    }
                    removeFromWindow();
                }
                latch.countDown();
            }
        });
        try {
            latch.await();
        } catch (InterruptedException ex) {
            MidaRexLog.logErrorWithCause(AbstractDTView.class.toString(), "Failed to wait for DTView to be removed from UI", ex);
        }
    }

    /**
     * Hides all five buttons, then reveals by mode: modal landscape shows center and right, modal
     * portrait shows left and bottom, non-modal shows only top. Buttons without a bitmap are null
     * and skipped, and only the front layout at index 0 is touched.
     */
    private void applyOrientation(boolean modal) {
        ContentLayout layout = null;
        synchronized (layouts) {
            layout = layouts.get(0);
        }
        if (layout != null) {
            if (layout.imageLeft != null) {
                layout.imageLeft.setVisibility(GONE);
            }
            if (layout.imageBottom != null) {
                layout.imageBottom.setVisibility(GONE);
            }
            if (layout.imageCenter != null) {
                layout.imageCenter.setVisibility(GONE);
            }
            if (layout.imageRight != null) {
                layout.imageRight.setVisibility(GONE);
            }
            if (layout.imageTop != null) {
                layout.imageTop.setVisibility(GONE);
            }
            if (modal) {
                boolean landscape = getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                if (landscape) {
                    if (layout.imageCenter != null) {
                        layout.imageCenter.setVisibility(VISIBLE);
                    }
                    if (layout.imageRight != null) {
                        layout.imageRight.setVisibility(VISIBLE);
                    }
                } else {
                    if (layout.imageLeft != null) {
                        layout.imageLeft.setVisibility(VISIBLE);
                    }
                    if (layout.imageBottom != null) {
                        layout.imageBottom.setVisibility(VISIBLE);
                    }
                }
            }
            if (!modal && layout.imageTop != null) {
                layout.imageTop.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Must be called while holding renderLock, as Object.wait requires; the monitor is released
     * while waiting. A positive animation timeout bounds the wait in milliseconds, and zero or
     * less waits until notified; with 3000 the caller resumes after about 3 s even if the page
     * never finishes.
     */
    private void waitForRender() {
        int timeOut = displayInfo.getAnimationTimeOut();
        try {
            if (timeOut > 0) {
                renderLock.wait(timeOut);
            } else {
                renderLock.wait();
            }
        } catch (InterruptedException ex) {
            MidaRexLog.logErrorWithCause(getClass().toString(), "Interrupt while waiting for rendering dismiss", ex);
        }
    }

    /**
     * Posts only when tryStart() returns true, which the log messages treat as the first report;
     * attach, visibility changes, show, applyRefresh and setVisibleFlag all call here.
     */
    private void notifyImpression(Impression impression) {
        if (impression != null) {
            if (impression.tryStart()) {
                onImpressionNotified(impression);
                MidaRexLog.logDebugTagged(AbstractDTView.class.toString(), "This impression " + impression.getImpressionId() + " is added to the notification list");
                MidaRex.postNotification(impression);
            } else {
                MidaRexLog.logDebugTagged(AbstractDTView.class.toString(), "This impression " + impression.getImpressionId() + " has already been added to the notification list");
            }
        }
    }

    /**
     * Subclass hook invoked just before the impression notification is posted.
     */
    protected void onImpressionNotified(Impression impression) {
    }

    /**
     * Needs an activity stored by show() that is not finishing.
     */
    private boolean canDisplay() {
        if (activity != null && !activity.isFinishing()) {
            return true;
        } else {
            MidaRexLog.logDebugMessage("[Show] can't show because of displaying activity");
            return false;
        }
    }

    /**
     * Dismisses the ad from the current screen, for provided cause.
     *
     * @param cause Reason for dismiss.
     */
    protected void dismissForCause(final int cause) {

        // Image clicks call this on the UI thread, where runOnUiThread executes inline and the
        // latch is released before await.
        synchronized (this) {

            MidaRexLog.logDebugTagged(getClass().toString(), "dismiss for cause " + cause);

            if (this.activity != null && !this.activity.isFinishing()) {

                final CountDownLatch latch = new CountDownLatch(1);

                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        removeFromWindow();

                        latch.countDown();
                    }
                });

                try {

                    latch.await();
                } catch (InterruptedException ex) {

                    MidaRexLog.logErrorWithCause(AbstractDTView.class.toString(), "Failed to wait for dismiss process", ex);
                }
            }

            // Runs even when the activity is gone, so the click listener and the current-view slot
            // are cleared regardless.
            finishDismiss(cause);
        }
    }

    /**
     * Drops the prepared view of this type and asks AdViewManager to refresh using the activity
     * stored by show().
     */
    protected void processNextRefresh() {
        MidaRexLog.logDebugTagged(getClass().toString(), "Process next refresh for view type " + viewType);
        AdViewManager.dismissPrepared(viewType);
        AdViewManager.refresh(activity, viewType, false, true);
    }

    /**
     * Hides only the front layout, leaving the view in its window, and blocks until the UI thread
     * has done it.
     */
    protected void hideView() {
        synchronized (this) {

            if (this.activity != null && !this.activity.isFinishing()) {

                final CountDownLatch latch = new CountDownLatch(1);

                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        synchronized (layoutLock) {
                            synchronized (layouts) {
                                layouts.get(0).setVisibility(INVISIBLE);
                            }
                        }
                        latch.countDown();
                    }
                });

                try {

                    latch.await();
                } catch (InterruptedException ex) {

                    MidaRexLog.logErrorWithCause(AbstractDTView.class.toString(), "Failed to wait for dismiss process", ex);
                }
            }
        }
    }

    /**
     * The listener's onDismiss is posted before the current-view slot is cleared;
     * DISMISS_FINISH_BUTTON, sent by the bottom and right buttons, also finishes the host
     * activity.
     */
    private void finishDismiss(int cause) {
        clickListener = null;
        dispatchOnDismiss(cause);
        AdViewManager.setCurrent(viewType, null);

        if (cause == MidaRexListener.DISMISS_FINISH_BUTTON && activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    /**
     * Only non-overlay views intercept Back, and only its first ACTION_DOWN (repeat count 0), so
     * holding the key dismisses once; the event is consumed and never reaches the activity.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (!overlay && event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            MidaRexLog.logDebugTagged(AbstractDTView.class.toString(), "Back button click event");
            dismissForCause(MidaRexListener.DISMISS_BACK_BUTTON);
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    protected boolean getOverlayVisible() {
        return overlayVisible;
    }

    private boolean wasShown() {
        synchronized (shown) {
            return shown;
        }
    }

    protected boolean isOverlayEnabled() {
        return overlay;
    }

    /**
     * Adds this view itself as a top-level window when overlayVisible; RuntimeExceptions from the
     * WindowManager are logged, not thrown.
     */
    private void addToWindow() {
        if (getOverlayVisible()) {
            MidaRexLog.logDebugTagged(getClass().toString(), "Overlay DTView is added to the WindowManager");
            try {
                WindowManager windowManager = (WindowManager) activity.getSystemService(Activity.WINDOW_SERVICE);
                windowManager.addView(this, createLayoutParams());
            } catch (RuntimeException ex) {
                MidaRexLog.logErrorWithCause(AbstractDTView.class.toString(), "Failed to show the overlay", ex);
            }
        }
    }

    /**
     * Skipped when no activity is stored; a RuntimeException, such as for a view that is not
     * attached, is logged.
     */
    private void removeFromWindow() {
        if (getOverlayVisible() && activity != null) {
            MidaRexLog.logDebugTagged(getClass().toString(), "Overlay DTView is removed from the WindowManager");
            try {
                WindowManager windowManager = (WindowManager) activity.getSystemService(Activity.WINDOW_SERVICE);
                windowManager.removeView(this);
            } catch (RuntimeException ex) {
                MidaRexLog.logErrorWithCause(AbstractDTView.class.toString(), "Failed to remove the overlay", ex);
            }
        }
    }

    /**
     * Re-applies button visibility so the landscape and portrait modal buttons follow rotation.
     */
    protected void onConfigurationChanged(Configuration newConfig) {
        applyOrientation(this.modal);
    }

    /**
     * Attaching is another chance to report the impression. Overlay-visible views re-apply their
     * window params instead of calling FrameLayout's implementation.
     */
    @Override
    public void onAttachedToWindow() {
        if (isWindowVisible()) {
            notifyImpression(impression);
        }
        if (getOverlayVisible()) {
            updateLayout();
        } else {
            super.onAttachedToWindow();
        }
    }

    /**
     * Ignored unless overlayVisible; stores gravity and re-applies window params on the UI thread
     * when an activity is stored.
     */
    protected void setGravity(int gravity) {
        if (getOverlayVisible()) {
            this.gravity = gravity;
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        updateLayout();
                    }
                });
            }
        }
    }

    /**
     * Works only while the view is attached to the activity's WindowManager; otherwise the thrown
     * RuntimeException is logged.
     */
    private void updateLayout() {
        try {
            final WindowManager wm = (WindowManager) activity.getSystemService(Activity.WINDOW_SERVICE);
            wm.updateViewLayout(this, createLayoutParams());
        } catch (RuntimeException ex) {
            MidaRexLog.logErrorWithCause(getClass().toString(), "Error when updating view layout", ex);
        }
    }

    /**
     * Window size comes from windowWidth/windowHeight (WRAP_CONTENT by default) with zero margins
     * and RGBA_8888 pixels. Overlay windows are non-focusable attached dialogs; others are
     * TYPE_APPLICATION with flags starting at 0. Both get NOT_TOUCH_MODAL, so touches outside pass
     * to windows behind, and WATCH_OUTSIDE_TOUCH, while LAYOUT_IN_SCREEN is cleared.
     */
    private WindowManager.LayoutParams createLayoutParams() {
        final WindowManager.LayoutParams p = new WindowManager.LayoutParams();
        p.height = this.windowHeight;
        p.width = this.windowWidth;
        p.format = PixelFormat.RGBA_8888;
        p.gravity = this.gravity;
        p.verticalMargin = 0.00f;
        p.horizontalMargin = 0.00f;
        if (this.overlay) {
            p.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            p.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        } else {
            p.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        }
        p.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        p.flags &= ~WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        p.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        return p;
    }

    protected Impression getImpression() {
        synchronized (this) {
            return impression;
        }
    }

    /**
     * Clears the current view for this type and wakes any thread in waitForRender; notify decides
     * whether onShowNotPossible runs, and page load errors pass false.
     */
    private void dismissWithReason(int reason, boolean notify) {
        MidaRexLog.logDebugTagged(AbstractDTView.class.toString(), "Can't show DTView for reason number " + reason);
        AdViewManager.setCurrent(viewType, null);
        synchronized (renderLock) {
            renderLock.notifyAll();
        }
        if (notify) {
            dispatchShowNotPossible(activity, reason, listener, modal);
        }
    }

    /**
     * Listener callbacks are posted to the UI thread and skipped when there is no activity or it
     * is finishing.
     */
    private void dispatchOnShow() {
        MidaRexLog.logDebugTagged(AbstractDTView.class.toString(), "onShow() is called");
        if (activity != null && !activity.isFinishing()) {
            if (listener != null) {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        listener.onShow(activity);
                    }
                });
            }
        }
    }

    private void dispatchOnDismiss(final int reason) {
        MidaRexLog.logDebugTagged(AbstractDTView.class.toString(), "onDismiss() is called");
        if (activity != null && !activity.isFinishing()) {
            if (listener != null) {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        listener.onDismiss(activity, reason);
                    }
                });
            }
        }
    }

    /**
     * Unlike the other dispatchers it does not check activity for null; callers must pass one
     * whenever a listener is set.
     */
    protected static void dispatchStartWaiting(final Activity activity, final MidaRexListener listener) {
        if (listener != null) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    listener.onStartWaiting(activity);
                }
            });
        }
    }

    /**
     * With dismiss true the activity is finished when the listener returns false or when there is
     * no listener; a null activity means nothing happens.
     */
    protected static void dispatchShowNotPossible(final Activity activity, final int dismissReason, final MidaRexListener listener, final boolean dismiss) {
        MidaRexLog.logDebugTagged(AbstractDTView.class.toString(), "onShowNotPossible() is called");
        if (activity != null) {
            if (listener != null) {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        boolean handled = listener.onShowNotPossible(activity, dismissReason);
                        if (dismiss && !handled && !activity.isFinishing()) {
                            activity.finish();
                        }
                    }
                });
            } else {
                if (dismiss && !activity.isFinishing()) {
                    activity.finish();
                }
            }
        }
    }

    protected int getViewType() {
        return viewType;
    }

    protected DTViewConfig getConfig() {
        return config;
    }

    /**
     * Any visibility change of this view or an ancestor is another chance to report the
     * impression.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        MidaRexLog.logDebugTagged(AbstractDTView.class.toString(), "VisibilityChanged detected " + visibility);
        if (isWindowVisible()) {
            notifyImpression(impression);
        }
    }

    /**
     * Overlay-visible views use the activity given to show(); otherwise the view's own context is
     * used if it is an Activity, else null.
     */
    protected Activity resolveActivity() {
        if (this.getOverlayVisible() && this.activity != null) {
            return this.activity;
        } else {
            if (this.getContext() != null && this.getContext() instanceof Activity) {
                return (Activity) this.getContext();
            }
        }
        return null;
    }

    protected abstract String getKey();

    protected abstract int getAdWidth();

    protected abstract int getAdHeight();

    /**
     * Applies only to overlay views whose overlay is visible. The flag is stored at once and the
     * posted runnable reads the field when it runs, so the last call wins; turning visible also
     * reports the impression from the calling thread.
     */
    protected void setVisibleFlag(boolean visibleFlag) {
        if (overlayVisible && overlay) {
            this.visibleFlag = visibleFlag;
            this.post(new Runnable() {

                @Override
                public void run() {
                    synchronized (layoutLock) {
                        if (AbstractDTView.this.visibleFlag) {
                            setVisibility(VISIBLE);
                        } else {
                            setVisibility(INVISIBLE);
                        }
                    }
                }
            });
            if (this.visibleFlag) {
                notifyImpression(impression);
            }
        }
    }

    /**
     * One ad page: a centered WebView sized width by height plus up to five button images anchored
     * around it. Each build or refresh creates a new instance, and it takes the click listener
     * current at construction.
     */
    class ContentLayout extends RelativeLayout {

        protected WebView webView = null;

        protected ImageView imageTop = null;

        protected ImageView imageBottom = null;

        protected ImageView imageLeft = null;

        protected ImageView imageRight = null;

        protected ImageView imageCenter = null;

        protected ContentLayout(Context context) {
            super(context);
            if (clickListener != null) {
                setOnClickListener(clickListener);
            }
            webView = createWebView();
            // The fixed id 1 gives the button rules an anchor inside this RelativeLayout.
            webView.setId(1);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            addView(webView, params);
            // top position rules
            List<Integer> topRules = new ArrayList<Integer>();
            List<Integer> topAligns = new ArrayList<Integer>();
            topRules.add(RelativeLayout.ABOVE);
            topRules.add(RelativeLayout.RIGHT_OF);
            // The top button (type 0) sits above and to the right of the WebView; topAligns is
            // empty, so no parent rule is added.
            imageTop = createImageView(0, topRules, topAligns, webView.getId(), MidaRexListener.DISMISS_CLOSE_BUTTON);
            // bottom position rules
            List<Integer> bottomRules = new ArrayList<Integer>();
            bottomRules.add(RelativeLayout.BELOW);
            bottomRules.add(RelativeLayout.LEFT_OF);
            // Bottom and right buttons dismiss with DISMISS_FINISH_BUTTON, which also finishes the
            // activity; top, left and center use DISMISS_CLOSE_BUTTON.
            imageBottom = createImageView(2, bottomRules, null, webView.getId(), MidaRexListener.DISMISS_FINISH_BUTTON);
            // left position rules
            List<Integer> leftRules = new ArrayList<Integer>();
            leftRules.add(RelativeLayout.BELOW);
            leftRules.add(RelativeLayout.RIGHT_OF);
            imageLeft = createImageView(1, leftRules, null, webView.getId(), MidaRexListener.DISMISS_CLOSE_BUTTON);
            // right position rules
            List<Integer> rightRules = new ArrayList<Integer>();
            rightRules.add(RelativeLayout.LEFT_OF);
            List<Integer> rightAligns = new ArrayList<Integer>();
            rightAligns.add(RelativeLayout.CENTER_IN_PARENT);
            // Right and center images are also centered in the parent, with LEFT_OF or RIGHT_OF
            // the WebView placing them beside it.
            imageRight = createImageView(4, rightRules, rightAligns, webView.getId(), MidaRexListener.DISMISS_FINISH_BUTTON);
            // center position rules
            List<Integer> centerRules = new ArrayList<Integer>();
            centerRules.add(RelativeLayout.RIGHT_OF);
            List<Integer> centerAligns = new ArrayList<Integer>();
            centerAligns.add(RelativeLayout.CENTER_IN_PARENT);
            imageCenter = createImageView(3, centerRules, centerAligns, webView.getId(), MidaRexListener.DISMISS_CLOSE_BUTTON);
        }

        /**
         * Builds a transparent WebView without scrollbars, with JavaScript on, this view exposed
         * as MidaRexJS, no cache and UTF-8 text. On HONEYCOMB and later it requests a software
         * layer through reflection and ignores any failure.
         */
        @SuppressLint({
                "JavascriptInterface",
                "SetJavaScriptEnabled"
        })
        private WebView createWebView() {
            WebView webView = new WebView(getContext());
            webView.setHorizontalScrollBarEnabled(false);
            webView.setVerticalScrollBarEnabled(false);
            webView.setBackgroundColor(Color.TRANSPARENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                try {
                    Method m = View.class.getMethod("setLayerType", int.class, Paint.class);
                    m.invoke(webView, View.LAYER_TYPE_SOFTWARE, null);
                } catch (Exception ex) {
                }
            }
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webView.addJavascriptInterface(AbstractDTView.this, "MidaRexJS");
            webSettings.setUserAgentString(MidaRex.getApiCaller().getUserAgent());
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            webSettings.setDefaultTextEncodingName("utf-8");
            webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
            // These callbacks are what release threads blocked in waitForRender.
            webView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {
                    MidaRexLog.logTimer(AbstractDTView.class.toString(), "to load in the webview in uniqueId " + ((config != null) ? config.getUniqueId() : "") + " " + viewType, loadStartTime);
                    synchronized (renderLock) {
                        renderLock.notifyAll();
                    }
                }

                // A load error still wakes the waiter, so show() continues instead of waiting out
                // the timeout; the listener is not told.
                @Override
                public void onReceivedError(WebView view, final int errorCode, final String description, final String failingUrl) {
                    MidaRexLog.logError(AbstractDTView.class.toString(), "Error because can't display in uniqueId " + ((config != null) ? config.getUniqueId() : "") + errorCode + " " + description + " " + failingUrl);
                    dismissWithReason(MidaRexListener.SHOW_ERROR_GUI, false);
                    synchronized (renderLock) {
                        renderLock.notifyAll();
                    }
                }
            });
            webView.setWebChromeClient(new WebChromeClient() {

                // The three-argument onConsoleMessage is used only to log script output.
                public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                    MidaRexLog.logDebugTagged(AbstractDTView.class.toString(), "JS console : [" + message + "] at line " + lineNumber);
                }
            });
            // Because createLayout starts the view INVISIBLE, this callback is what first shows
            // it: when a new picture arrives with a nonzero view or content height and visibleFlag
            // is set.
            webView.setPictureListener(new WebView.PictureListener() {

                @SuppressWarnings("deprecation")
                @Override
                public void onNewPicture(WebView view, Picture picture) {
                    if (AbstractDTView.this.getVisibility() != View.VISIBLE && AbstractDTView.this.visibleFlag) {
                        if (view.getHeight() > 0 || view.getContentHeight() > 0) {
                            synchronized (layoutLock) {
                                AbstractDTView.this.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            });
            return webView;
        }

        /**
         * Returns null when bitmaps lacks the type. Otherwise the size scales by device densityDpi
         * over the reference density: a 40×40 bitmap with reference 160 on a 480 dpi screen gives
         * mul 3.0 and 120×120. A reference of 0 or less keeps the bitmap size. The image starts
         * GONE until applyOrientation reveals it.
         */
        private ImageView createImageView(int type, List<Integer> relativeRules, List<Integer> parentRules, int webViewId, final int cause) {
            Bitmap bitmap = (bitmaps != null) ? bitmaps.get(type) : null;
            if (bitmap != null) {
                ImageView image = new ImageView(getContext());
                image.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dismissForCause(cause);
                    }
                });
                image.setVisibility(View.GONE);
                image.setImageBitmap(bitmap);
                float mul = 1;
                int density = displayInfo.getCloseButtonRefDensity();
                if (density > 0) {
                    mul = getContext().getResources().getDisplayMetrics().densityDpi / (float) density;
                }
                int w = (int) (bitmap.getWidth() * mul);
                int h = (int) (bitmap.getHeight() * mul);
                LayoutParams params = new LayoutParams(w, h);
                if (relativeRules != null) {
                    for (Integer rule : relativeRules) {
                        // Relative rules are tied to the WebView id as their anchor.
                        params.addRule(rule, webViewId);
                    }
                }
                if (parentRules != null) {
                    for (Integer rule : parentRules) {
                        // Parent rules take no anchor view.
                        params.addRule(rule);
                    }
                }
                params.setMargins(getMarginLeft(type, w), getMarginTop(type, h), getMarginRight(type, w), getMarginBottom(type, h));
                addView(image, params);
                return image;
            } else {
                return null;
            }
        }
    }
}
