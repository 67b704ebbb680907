/*
 * Boots the app under Robolectric and drives its Capacitor bridge from the JavaScript side. post
 * builds a message in JSON and hands it to the bridge's "androidBridge" JavaScript interface. The
 * shadowed WebView copies every script the bridge evaluates into one static list. replies scans
 * that list for fromNative payloads carrying a given callbackId, and await pumps the main looper
 * until such a payload turns up. start must run before post, since post reads the controller that
 * start sets.
 */
package com.galdelia.hydrodipro;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.camera.lifecycle.ProcessCameraProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.luck.picture.lib.tools.DoubleUtils;

import org.json.JSONException;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

/**
 * Starts the app as Android does (MyApplication, then MainActivity) and plays the web layer:
 * posts plugin calls to the bridge and reads what the bridge sends back to the WebView.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.RecordingWebView.class)
public abstract class AppHarness {
    /**
     * Prefix of the scripts that deliver results to the web layer; replies cuts it off, together
     * with the closing parenthesis, to get the JSON payload.
     */
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";
    /**
     * Static and never reset, so callbackIds keep rising across tests in one process and an id is
     * never reused; the first post gives "1".
     */
    private static int callbackIds = 0;

    /**
     * Set only by start(); post dereferences it, so posting before start throws a
     * NullPointerException.
     */
    protected ActivityController<MainActivity> controller;

    /** CameraX is configured once a process; each test starts the app again in the same one. */
    @After
    public void shutDownCameraX() {
        ProcessCameraProvider.shutdown();
    }

    protected MainActivity start() {
        // The list is static and outlives each test, so clearing it here limits replies and
        // AppRunner's printing to scripts from this app start.
        RecordingWebView.scripts.clear();
        // setup() takes the activity through create, start and resume to visible, so the bridge
        // and its WebView exist when this returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** Posts a call as the web layer does and returns its callbackId. */
    protected String post(String pluginId, String methodName, String options) {
        // Pre-increment, so the id is taken after the counter moves: a counter of 2 gives "3".
        String callbackId = String.valueOf(++callbackIds);
        WebView webView = controller.get().getBridge().getWebView();
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        // options is spliced in unquoted and must already be JSON text: id "3", plugin Mobile,
        // method isAppInstalled and options {"appId":"x"} give
        // {"type":"message","callbackId":"3","pluginId":"Mobile","methodName":"isAppInstalled","options":{"appId":"x"}}.
        handler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"" + pluginId
                + "\",\"methodName\":\"" + methodName + "\",\"options\":" + options + "}");
        return callbackId;
    }

    /** Posts a call and waits for its first reply: {success, data} or {success, error}. */
    protected JSObject call(String pluginId, String methodName, String options) {
        return awaitReply(post(pluginId, methodName, options));
    }

    /** Waits for the first reply to this callbackId. */
    protected static JSObject awaitReply(String callbackId) {
        // Returns only the first match; any later events for the same id stay in replies for the
        // caller to read.
        return await(() -> replies(callbackId).isEmpty() ? null : replies(callbackId).get(0));
    }

    /** PictureSelector refuses a start within 800 ms of its last one; a test's pickers come faster. */
    protected static void allowPicker() throws Exception {
        // The field is static and private, so it is opened by reflection and set with a null
        // target; 0 makes the time since the last start look far longer than the refusal window.
        Field lastClickTime = DoubleUtils.class.getDeclaredField("lastClickTime");
        lastClickTime.setAccessible(true);
        lastClickTime.setLong(null, 0);
    }

    /** Every reply and event the bridge has sent for this callbackId so far. */
    protected static List<JSObject> replies(String callbackId) {
        List<JSObject> found = new ArrayList<>();
        for (String script : RecordingWebView.scripts) {
            if (script.startsWith(FROM_NATIVE)) {
                try {
                    // "window.Capacitor.fromNative({...})" becomes "{...}" here: the prefix and
                    // the last character are dropped.
                    JSObject reply = new JSObject(script.substring(FROM_NATIVE.length(), script.length() - 1));
                    if (callbackId.equals(reply.getString("callbackId"))) {
                        found.add(reply);
                    }
                } catch (JSONException e) {
                    // A payload that does not parse fails the test rather than being skipped.
                    throw new AssertionError(e);
                }
            }
        }
        return found;
    }

    /** Runs the main looper until the condition gives a value; fails after ten seconds. */
    protected static <T> T await(Supplier<T> condition) {
        // Deadline on the wall clock; each pass below idles the looper once, then checks the
        // condition.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Runs the tasks queued on the main looper, where the bridge's work and its replies
            // get their turn; other threads run in real time, hence the sleep below.
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.get();
            // Boolean.FALSE counts as not ready, so a Supplier<Boolean> works as a condition;
            // await(() -> true) returns after a single idle.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /** Keeps every script that the bridge evaluates in the WebView, not just the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Copy-on-write, so a scan in replies works on a snapshot and an add during the scan
         * cannot throw ConcurrentModificationException.
         */
        static final List<String> scripts = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // Still calls the parent, so ShadowWebView keeps its own handling of the script and
            // the callback.
            super.evaluateJavascript(script, callback);
        }
    }
}
