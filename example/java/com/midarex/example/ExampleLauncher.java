package com.midarex.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.midarex.stub.AdServerStub;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the example in its host, Robolectric: starts the ad server's stand-in, points the SDK at
 * it, launches ExampleActivity, lets it run for eight seconds and prints the requests and reports
 * that the stand-in received. Run it with: mvn -q test -Dtest=ExampleLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

    @Test
    public void run() throws Exception {
        AdServerStub server = AdServerStub.start();
        System.setProperty("midarex.features_url", server.featuresUrl());
        Robolectric.buildActivity(ExampleActivity.class).setup();
        for (int i = 0; i < 80; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        for (String path : new String[] { "/features", "/view", "/impression", "/tap" }) {
            for (AdServerStub.Request request : server.requests(path)) {
                String details = path.equals("/view") ? "view_id=" + request.params.get("view_id") + " groups=" + request.params.get("groups")
                        : path.equals("/features") ? "media_code=" + request.params.get("media_code")
                        : "impression_id=" + request.params.get("impression_id") + " data=" + request.params.get("data");
                System.out.println("server received " + path + " " + details);
            }
        }
        server.stop();
    }
}
