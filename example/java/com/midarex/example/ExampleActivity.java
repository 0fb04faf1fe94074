/*
 * Starts the SDK in test mode, passing it the page's WebView, and one second later asks for a
 * fullscreen, an overlay of three icons, a banner overlay and three native ads. The activity is
 * its own listener for the fullscreen, set through setMidaRexListener, and its callbacks only
 * print what they receive.
 */
package com.midarex.example;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebView;

import com.midarex.MidaRex;
import com.midarex.MidaRexAd;
import com.midarex.MidaRexAdGroup;
import com.midarex.MidaRexAdGroupListener;
import com.midarex.MidaRexListener;

/**
 * A host app's Activity: it starts the SDK with its application code, hands over its WebView,
 * and a moment later shows a fullscreen, an icon overlay and a banner overlay and asks for
 * native ads. What the listeners hear is printed.
 */
public class ExampleActivity extends Activity implements MidaRexListener, MidaRexAdGroupListener {

    public static final String APPLICATION_CODE = "example-app";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView page = new WebView(this);
        setContentView(page);

        // setTestMode(true) is set on the Starter before start() is called, and the WebView given
        // here is the page shown by setContentView just above.
        new MidaRex.Starter(this, APPLICATION_CODE).setTestMode(true).setInterfaceForThisWebView(page).start();

        // The handler is bound to the main looper, so run() executes on the UI thread 1000 ms
        // after onCreate posts it, once start() has already returned.
        new Handler(getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Only the fullscreen is given a listener here; the four callbacks below that
                // print "fullscreen" are the ones it calls.
                new MidaRex.FullScreen(ExampleActivity.this).setMidaRexListener(ExampleActivity.this).show();
                new MidaRex.Icon(ExampleActivity.this).setIconNumber(3).showOverlay();
                new MidaRex.Banner(ExampleActivity.this).showOverlay();
                new MidaRex.AdsIcon(ExampleActivity.this).setAdNumber(3).get();
            }
        }, 1000);
    }

    @Override
    public void onStartWaiting(Activity activity) {
        System.out.println("fullscreen: onStartWaiting");
    }

    @Override
    public void onShow(Activity activity) {
        System.out.println("fullscreen: onShow");
    }

    @Override
    public boolean onShowNotPossible(Activity activity, int error) {
        System.out.println("fullscreen: onShowNotPossible " + error);
        return true;
    }

    @Override
    public void onDismiss(Activity activity, int typeDismiss) {
        System.out.println("fullscreen: onDismiss " + typeDismiss);
    }

    @Override
    public void onReceiveAds(MidaRexAdGroup group) {
        // Reads the group by index from 0 up to size() - 1, so an empty group prints nothing.
        for (int i = 0; i < group.size(); i++) {
            MidaRexAd ad = group.get(i);
            System.out.println("native ad: " + ad.getName() + " (" + ad.getPackageName() + ") " + ad.getDescription());
        }
    }

    @Override
    public void onFailedToReceiveAds(int errortype) {
        System.out.println("native ads: onFailedToReceiveAds " + errortype);
    }
}
