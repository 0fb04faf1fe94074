package com.midarex.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN for the MidaRex ad server, for tests and the example only (never part of the SDK).
 *
 * A small HTTP server (okhttp's MockWebServer, which keeps the case of header names) on
 * 127.0.0.1 and a free port that answers what the SDK sends, computed from
 * the request and the data files in stubs/data:
 * - /features: the settings envelope of settings.json, its urls pointing back at this server; an
 *   application code that apps.json does not list is refused with 403;
 * - /view: for each requested group an impression whose html shows ads of catalogue.json, one
 *   html per requested ad_num (and ad_size); a "raw_ads" group gets the ads as json.ads; what the
 *   catalogue cannot fill gets nothing;
 * - /impression, /tap, /install: reports, recorded; a report it already holds is answered with
 *   X-Request-Noretry, a tap of a detect_install campaign with detect_install;
 * - /script.js and /buttons/*.png: the custom script and the fullscreen's button images.
 * Every request is recorded with its parameters, for a run to read.
 */
public final class AdServerStub {

    private static final String[] BUTTON_KEYS = { "close_button_url", "back_button_url", "finish_button_url",
            "back_landscape_button_url", "finish_landscape_button_url" };
    private static final String[] BUTTON_FILES = { "close", "back", "finish", "back_landscape", "finish_landscape" };

    private final MockWebServer server = new MockWebServer();
    private final String baseUrl;
    private final JSONObject settings;
    private final JSONArray catalogue;
    private final List<String> apps = new ArrayList<String>();
    private final List<Request> requests = new ArrayList<Request>();
    private final Set<String> heldReports = new HashSet<String>();
    private int nextAd = 0;
    private int nextImpression = 1;
    private int failingReports = 0;

    /** A request as the server received it, numbered in the order of arrival. */
    public static final class Request {
        public final int order;
        public final String path;
        public final Map<String, String> params;

        Request(int order, String path, Map<String, String> params) {
            this.order = order;
            this.path = path;
            this.params = params;
        }
    }

    private AdServerStub() throws IOException, JSONException {
        settings = new JSONObject(read("settings.json"));
        catalogue = new JSONArray(read("catalogue.json"));
        JSONArray appCodes = new JSONArray(read("apps.json"));
        for (int i = 0; i < appCodes.length(); i++) {
            apps.add(appCodes.getString(i));
        }
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return handle(request.getRequestUrl().encodedPath(), request.getBody().readUtf8());
            }
        });
        server.start(InetAddress.getLoopbackAddress(), 0);
        baseUrl = "http://127.0.0.1:" + server.getPort();
    }

    /** Starts a server on a free port. */
    public static AdServerStub start() throws IOException, JSONException {
        return new AdServerStub();
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    /** The URL of the first settings call, which the SDK reads from its features URL setting. */
    public String featuresUrl() {
        return baseUrl + "/features";
    }

    /** The settings envelope's data, served as it stands at each settings call. */
    public synchronized JSONObject settings() {
        return settings;
    }

    /** The next n reports are held but answered 503, as when an answer is lost. */
    public synchronized void failNextReports(int n) {
        failingReports = n;
    }

    /** The requests received on a path, in their order. */
    public synchronized List<Request> requests(String path) {
        List<Request> result = new ArrayList<Request>();
        for (Request request : requests) {
            if (request.path.equals(path)) {
                result.add(request);
            }
        }
        return result;
    }

    private synchronized MockResponse handle(String path, String body) {
        try {
            Map<String, String> params = parseForm(body);
            requests.add(new Request(requests.size(), path, params));
            if (path.equals("/features")) {
                if (apps.contains(params.get("media_code"))) {
                    return answer(200, envelope(settingsData()));
                }
                return answer(403, "{\"code\":\"403\",\"message\":\"unknown application code\"}");
            } else if (path.equals("/view")) {
                return answer(200, envelope(view(params)));
            } else if (path.equals("/impression") || path.equals("/tap") || path.equals("/install")) {
                return report(path, params);
            } else if (path.equals("/script.js")) {
                return answer(200, read("custom_script.js"));
            } else if (path.startsWith("/buttons/")) {
                return new MockResponse().setHeader("Content-Type", "image/png")
                        .setBody(new Buffer().write(readBytes(path.substring(1))));
            }
            return answer(404, "");
        } catch (IOException | JSONException e) {
            return answer(500, String.valueOf(e));
        }
    }

    private JSONObject settingsData() throws JSONException {
        JSONObject data = new JSONObject(settings.toString());
        JSONObject urls = new JSONObject();
        for (String name : new String[] { "features", "view", "impression", "tap", "install" }) {
            urls.put(name, baseUrl + "/" + name);
        }
        urls.put("custom_script", baseUrl + "/script.js");
        return data.put("urls", urls);
    }

    private MockResponse report(String path, Map<String, String> params) throws JSONException {
        String key = path + " " + params.get("impression_id") + " " + params.get("campaign_id");
        if (!heldReports.add(key)) {
            return answer(409, "{\"code\":\"409\",\"message\":\"already held\"}").addHeader("X-Request-Noretry", "1");
        } else if (failingReports > 0) {
            failingReports--;
            return answer(503, "{\"code\":\"503\",\"message\":\"unavailable\"}");
        } else {
            JSONObject data = new JSONObject();
            JSONObject ad = path.equals("/tap") ? findAd(params.get("campaign_id")) : null;
            if (ad != null && ad.optBoolean("detect_install")) {
                data.put("detect_install", true);
            }
            return answer(200, envelope(data));
        }
    }

    private JSONObject view(Map<String, String> params) throws JSONException {
        JSONObject groups = new JSONObject(params.get("groups"));
        int viewId = Integer.parseInt(params.get("view_id"));
        JSONObject data = new JSONObject();
        for (Iterator<String> keys = groups.keys(); keys.hasNext();) {
            String key = keys.next();
            JSONObject group = groups.getJSONObject(key);
            String[] nums = group.getString("ad_nums").split(",");
            String[] sizes = group.has("ad_sizes") ? group.getString("ad_sizes").split(",") : null;
            String impressionId = "imp-" + nextImpression;
            JSONArray shown = new JSONArray();
            JSONObject impression = new JSONObject();
            if (key.equals("raw_ads")) {
                JSONArray ads = pickAds(Integer.parseInt(nums[0]), impressionId, shown);
                if (ads == null) {
                    continue;
                }
                impression.put("json", new JSONObject().put("ads", ads));
            } else {
                JSONArray htmls = new JSONArray();
                for (int i = 0; i < nums.length; i++) {
                    JSONArray ads = pickAds(Integer.parseInt(nums[i]), impressionId, shown);
                    if (ads != null) {
                        JSONObject html = new JSONObject().put("ad_num", nums[i]).put("html", html(ads));
                        if (sizes != null) {
                            html.put("ad_size", sizes[i]);
                        }
                        htmls.put(html);
                    }
                }
                if (htmls.length() == 0) {
                    continue;
                }
                impression.put("htmls", htmls);
                if (viewId == 2) {
                    for (int b = 0; b < BUTTON_KEYS.length; b++) {
                        impression.put(BUTTON_KEYS[b], baseUrl + "/buttons/" + BUTTON_FILES[b] + ".png");
                    }
                }
            }
            nextImpression++;
            impression.put("impression_id", impressionId);
            impression.put("impression", new JSONObject().put("view_id", viewId).put("apps", shown));
            data.put(key, impression);
        }
        return data;
    }

    /**
     * The next n ads of the catalogue, taken in turn, or null when it has fewer than n.
     */
    private JSONArray pickAds(int n, String impressionId, JSONArray shown) throws JSONException {
        if (n > catalogue.length()) {
            return null;
        }
        JSONArray ads = new JSONArray();
        for (int i = 0; i < n; i++) {
            JSONObject ad = new JSONObject(catalogue.getJSONObject(nextAd).toString());
            nextAd = (nextAd + 1) % catalogue.length();
            ad.put("impression_id", impressionId);
            ads.put(ad);
            shown.put(new JSONObject().put("position", shown.length() + 1).put("type", ad.getInt("campaign_type"))
                    .put("campaign_id", String.valueOf(ad.getInt("campaign_id"))));
        }
        return ads;
    }

    /** An ad page: each ad taps through MidaRexJS.tapAppProcess. */
    private static String html(JSONArray ads) throws JSONException {
        StringBuilder html = new StringBuilder("<html><body>");
        for (int i = 0; i < ads.length(); i++) {
            JSONObject ad = ads.getJSONObject(i);
            html.append("<a href=\"#\" onclick=\"MidaRexJS.tapAppProcess('").append(ad.getInt("campaign_id"))
                    .append("','").append(ad.getString("impression_id")).append("','").append(ad.getString("package_name"))
                    .append("','").append(ad.getString("url")).append("',").append(ad.getInt("campaign_type"))
                    .append(",'").append(ad.getString("data")).append("');return false;\">")
                    .append(ad.getString("name")).append("</a>");
        }
        return html.append("</body></html>").toString();
    }

    private JSONObject findAd(String campaignId) throws JSONException {
        for (int i = 0; i < catalogue.length(); i++) {
            if (String.valueOf(catalogue.getJSONObject(i).getInt("campaign_id")).equals(campaignId)) {
                return catalogue.getJSONObject(i);
            }
        }
        return null;
    }

    private static String envelope(JSONObject data) throws JSONException {
        return new JSONObject().put("code", "200").put("message", "OK").put("data", data).toString();
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        for (String pair : body.split("&")) {
            if (pair.contains("=")) {
                String[] nameValue = pair.split("=", 2);
                params.put(URLDecoder.decode(nameValue[0], "UTF-8"), URLDecoder.decode(nameValue[1], "UTF-8"));
            }
        }
        return params;
    }

    private static MockResponse answer(int status, String body) {
        return new MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(body);
    }

    private static String read(String name) throws IOException {
        return new String(readBytes(name), StandardCharsets.UTF_8);
    }

    private static byte[] readBytes(String name) throws IOException {
        InputStream in = AdServerStub.class.getResourceAsStream("/stub/" + name);
        if (in == null) {
            throw new IOException("no stub data " + name);
        }
        return readAll(in);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
