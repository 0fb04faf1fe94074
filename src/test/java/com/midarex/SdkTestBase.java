package com.midarex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.midarex.stub.AdServerStub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Starts the ad server's stand-in, points the SDK at it and gives each test an Activity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    protected static final String APP_CODE = "demo-app";

    protected AdServerStub server;
    protected Activity activity;

    @Before
    public void startServer() throws Exception {
        server = AdServerStub.start();
        System.setProperty(ServerSettings.FEATURES_URL_PROPERTY, server.featuresUrl());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    /** Records what a MidaRexListener hears. */
    protected static class RecordingListener implements MidaRexListener {
        protected final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        protected boolean handles = true;

        public void onStartWaiting(Activity activity) {
            events.add("startWaiting");
        }

        public void onShow(Activity activity) {
            events.add("show");
        }

        public boolean onShowNotPossible(Activity activity, int error) {
            events.add("notPossible " + error);
            return handles;
        }

        public void onDismiss(Activity activity, int typeDismiss) {
            events.add("dismiss " + typeDismiss);
        }
    }

    /** The views of this type that the SDK added to the activity's window. */
    protected <T extends View> List<T> overlays(Class<T> type) {
        List<T> result = new ArrayList<T>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews()) {
            if (type.isInstance(view)) {
                result.add(type.cast(view));
            }
        }
        return result;
    }

    /** The last view of this type that the SDK added to the activity's window, or null. */
    protected <T extends View> T overlay(Class<T> type) {
        List<T> views = overlays(type);
        return views.isEmpty() ? null : views.get(views.size() - 1);
    }

    /** The html last loaded into a WebView. */
    protected static String html(WebView webView) {
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    /** The layout that a view of the SDK shows: the last visible one; refreshed content waits hidden. */
    private static WebView shownWebView(AbstractDTView view) {
        synchronized (view.layouts) {
            for (int i = view.layouts.size() - 1; i >= 0; i--) {
                if (view.layouts.get(i).getVisibility() == View.VISIBLE) {
                    return view.layouts.get(i).webView;
                }
            }
        }
        return null;
    }

    /** The html that a view of the SDK shows, or null while it shows none. */
    protected static String shownHtml(AbstractDTView view) {
        WebView webView = shownWebView(view);
        return (webView == null || shadowOf(webView).getLastLoadDataWithBaseURL() == null) ? null : html(webView);
    }

    /** The html that a view of the SDK shows. */
    protected static String html(AbstractDTView view) {
        return html(shownWebView(view));
    }

    /** Waits for an icon overlay that shows a page, and gives it. */
    protected IconView awaitShownIcons() {
        await("the icons", () -> overlay(IconView.class) != null && shownHtml(overlay(IconView.class)) != null);
        return overlay(IconView.class);
    }

    /** The number of ads on the page that a view of the SDK shows. */
    protected static int adCount(AbstractDTView view) {
        return html(view).split("tapAppProcess").length - 1;
    }

    /** The groups of the last view request for this view type, or null. */
    protected JSONObject viewGroups(int viewType) throws JSONException {
        JSONObject groups = null;
        for (AdServerStub.Request view : server.requests("/view")) {
            if (view.params.get("view_id").equals(String.valueOf(viewType))) {
                groups = new JSONObject(view.params.get("groups"));
            }
        }
        return groups;
    }

    /** Whether the SDK logged a message holding this text. */
    protected static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains(message)) {
                return true;
            }
        }
        return false;
    }

    /** Installs an app on the device. */
    protected void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /** Starts the SDK with the stand-in's application code and waits for its session. */
    protected void startSession(boolean testMode) {
        new MidaRex.Starter(activity, APP_CODE).setTestMode(testMode).start();
        await("a session", () -> MidaRex.getInstance() != null);
    }

    /** Runs the main looper until the condition holds, for at most 30 seconds. */
    protected static void await(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            idleFor(20);
        }
    }

    /** Runs the main looper for the given time. */
    protected static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
    }
}
