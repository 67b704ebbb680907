/*
 * Tests the Intents plugin's startIntent through the harness under Robolectric, reading the
 * intents the plugin started from the activity's shadow. It covers an explicit component, an
 * implicit view intent that needs a registered handler, extras of several JSON types, a package
 * restriction, a start for result that replies only once the result comes back, and the error
 * messages of rejected calls.
 */
package com.brilavan.plugins.intent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.galdelia.hydrodipro.AppHarness;
import com.galdelia.hydrodipro.MainActivity;
import com.getcapacitor.JSObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class IntentsPluginTest extends AppHarness {
    /**
     * The component is the app's own main activity, so an explicit intent built from it resolves
     * without any extra setup.
     */
    private static final String MAIN_ACTIVITY = "{\"packageName\":\"com.galdelia.hydrodi\",\"clazzName\":\"com.galdelia.hydrodipro.MainActivity\"}";

    @Test
    public void startIntentStartsWhatTheDeviceResolves() throws Exception {
        MainActivity activity = start();
        assertTrue(call("Intents", "startIntent", "{\"componentName\":" + MAIN_ACTIVITY + "}").getBoolean("success"));
        // The started intent must name the main activity class, which shows the componentName
        // fields were used.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // An activity of this package that views web pages.
        ComponentName viewer = new ComponentName("com.galdelia.hydrodi", "com.galdelia.hydrodi.Viewer");
        // The shadow package manager has no https viewer by default; registering this one with the
        // filter makes the view intent resolvable, and without it the call would fail like the
        // unresolved action below.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        // Numbers and strings keep their JSON types as extras, while the nested object arrives as
        // its JSON string, as the assertions below check.
        assertTrue(call("Intents", "startIntent", "{\"data\":\"https://example.com/a\",\"extras\":{\"n\":1,\"s\":\"x\",\"d\":1.5,\"o\":{\"k\":1}}}").getBoolean("success"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://example.com/a", started.getDataString());
        assertEquals(1, started.getIntExtra("n", 0));
        assertEquals("x", started.getStringExtra("s"));
        assertEquals(1.5, started.getDoubleExtra("d", 0), 0);
        assertEquals("{\"k\":1}", started.getStringExtra("o"));
        // A packageName without a component restricts the view intent to that package.
        assertTrue(call("Intents", "startIntent", "{\"packageName\":\"com.galdelia.hydrodi\",\"data\":\"https://example.com/b\"}").getBoolean("success"));
        assertEquals("com.galdelia.hydrodi", shadowOf(activity).getNextStartedActivity().getPackage());
    }

    @Test
    public void startIntentWithMethodNameResolvesWhenTheActivityReturns() throws Exception {
        MainActivity activity = start();
        // Posted rather than called, because with methodName the call stays open until the started
        // activity returns.
        String callbackId = post("Intents", "startIntent", "{\"componentName\":" + MAIN_ACTIVITY + ",\"methodName\":\"back\"}");
        ShadowActivity.IntentForResult started = await(() -> shadowOf(activity).getNextStartedActivityForResult());
        // methodName makes the plugin start for result with REQUEST_INTENT_CODE.
        assertEquals(IntentsPlugin.REQUEST_INTENT_CODE, started.requestCode);
        // No reply may exist before the result arrives.
        assertTrue(replies(callbackId).isEmpty());
        // Feeding RESULT_OK back through the shadow is what completes the open call.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertTrue(awaitReply(callbackId).getBoolean("success"));
    }

    @Test
    public void checkedMistakesAreRejected() throws Exception {
        start();
        // An empty options object fails at once with this message.
        JSObject empty = call("Intents", "startIntent", "{}");
        assertFalse(empty.getBoolean("success"));
        assertEquals("Android 参数不能全部为空", empty.getJSObject("error").getString("message"));
        // The component lacks clazzName; the call is posted and its single reply is read
        // afterwards.
        String noClass = post("Intents", "startIntent", "{\"componentName\":{\"packageName\":\"com.galdelia.hydrodi\"},\"action\":\"com.example.NOTHING\"}");
        assertEquals("component 对象中 packageName clazzName 不能为空", awaitReply(noClass).getJSObject("error").getString("message"));
        // An action that nothing on the device handles is rejected with the unresolved message.
        JSObject unresolved = call("Intents", "startIntent", "{\"action\":\"com.example.NOTHING\"}");
        assertEquals("系统里没有解析指定 Intent 的应用,请检查参数", unresolved.getJSObject("error").getString("message"));
        // The bridge runs one call after another: the rejected component call went no further.
        assertEquals(1, replies(noClass).size());
    }
}
