/*
 * Tests the SplashScreen plugin through the harness under Robolectric: the guide pager and its
 * start button, going back out of the guide, rejected guide lists, and the launch video. The video
 * view is added to the window, not to the activity layout, so videoView searches the views held by
 * the shadow window manager. One test builds the activity itself to replace its Capacitor config
 * before it starts.
 */
package com.brilavan.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.brilavan.splash.video.FullScreenVideoView;
import com.galdelia.hydrodipro.AppHarness;
import com.galdelia.hydrodipro.MainActivity;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.CapConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;

public class SplashScreenTest extends AppHarness {
    /**
     * Three guide image names, shared by the tests that show the guide.
     */
    private static final String GUIDE = "{\"guideResources\":[\"guide_1\",\"guide_2\",\"guide_3\"]}";
    /**
     * Looked up as a view id; its absence means the guide layout has been removed.
     */
    private static final int GUIDE_LAYOUT = 251;

    @Test
    public void guidePagesEndWithTheStartButtonWhichCompletesTheGuide() throws Exception {
        MainActivity activity = start();
        String callbackId = post("SplashScreen", "showGuide", GUIDE);
        ViewPager pager = await(() -> activity.findViewById(R.id.viewpager));
        View start = activity.findViewById(R.id.btn_start);
        // btn_start shows only on the last page, index 2 of the 3 pages, and turning back to page
        // 1 hides it again.
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(2);
        assertEquals(View.VISIBLE, start.getVisibility());
        pager.setCurrentItem(1);
        assertEquals(View.INVISIBLE, start.getVisibility());
        pager.setCurrentItem(2);
        start.performClick();
        assertTrue(awaitReply(callbackId).getBoolean("success"));
        // Completing the guide removes its layout.
        await(() -> activity.findViewById(GUIDE_LAYOUT) == null);
    }

    @Test
    public void backTwiceLeavesTheGuideAndAnUnknownImageOrNoListIsRejected() throws Exception {
        MainActivity activity = start();
        // A single unknown image name rejects the whole list, and a missing list is rejected too.
        assertFalse(call("SplashScreen", "showGuide", "{\"guideResources\":[\"guide_1\",\"no_such_image\"]}").getBoolean("success"));
        assertFalse(call("SplashScreen", "showGuide", "{}").getBoolean("success"));
        // An always-true await is used only to let pending work run before checking that no guide
        // was added.
        await(() -> true);
        assertNull(activity.findViewById(GUIDE_LAYOUT));
        post("SplashScreen", "showGuide", GUIDE);
        await(() -> activity.findViewById(R.id.viewpager));
        activity.getOnBackPressedDispatcher().onBackPressed();
        // The first back leaves the activity running and the second finishes it.
        assertFalse(activity.isFinishing());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launchVideoPlaysAndGoesOnCompletionOrPause() throws Exception {
        start();
        // The launch video is found through the window manager and must be in the START state.
        FullScreenVideoView video = await(this::videoView);
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        // Completion removes the video from the window.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertNull(videoView());

        // A fresh start shows the video again; this time pausing the activity removes it.
        start();
        await(this::videoView);
        controller.pause();
        assertNull(videoView());
    }

    @Test
    public void withoutLaunchDurationNothingShowsUntilShowAndHide() throws Exception {
        // The activity is only created here, so that its config can be replaced before start runs.
        controller = Robolectric.buildActivity(MainActivity.class).create();
        Field config = BridgeActivity.class.getDeclaredField("config");
        config.setAccessible(true);
        // launchShowDuration 0 means no video shows at launch, as the null check below confirms.
        config.set(controller.get(), new CapConfig(controller.get().getAssets(),
                new JSONObject("{\"plugins\":{\"SplashScreen\":{\"launchShowDuration\":0}}}")));
        controller.start().postCreate(null).resume().visible();
        await(() -> true);
        assertNull(videoView());

        // autoHide false keeps the video up until hide is called.
        assertTrue(call("SplashScreen", "show", "{\"autoHide\":false}").getBoolean("success"));
        assertEquals(ShadowVideoView.START, shadowOf(await(this::videoView)).getCurrentVideoState());
        assertTrue(call("SplashScreen", "hide", "{}").getBoolean("success"));
        await(() -> videoView() == null);
    }

    private FullScreenVideoView videoView() {
        // Shadow.extract gives the Robolectric shadow that holds every view added to the window.
        ShadowWindowManagerImpl windowManager = Shadow.extract(controller.get().getSystemService(Context.WINDOW_SERVICE));
        for (View view : windowManager.getViews()) {
            if (view instanceof FullScreenVideoView) {
                return (FullScreenVideoView) view;
            }
        }
        return null;
    }

}
