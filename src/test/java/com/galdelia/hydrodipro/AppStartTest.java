/*
 * Starts the app once and checks four things: the application class, that the bridge has
 * registered each named plugin, that CameraX was configured during start-up, and one full round
 * trip of a call through the bridge.
 */
package com.galdelia.hydrodipro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import androidx.camera.camera2.Camera2Config;
import androidx.camera.core.CameraXConfig;
import androidx.camera.lifecycle.ProcessCameraProvider;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AppStartTest extends AppHarness {
    @Test
    public void appStartsWithEveryPluginAndTheModulesLifecycle() throws Exception {
        MainActivity activity = start();
        assertEquals(MyApplication.class, RuntimeEnvironment.getApplication().getClass());
        // getPlugin gives null for a name that is not registered; the plugin name doubles as the
        // failure message.
        for (String plugin : new String[]{"Mobile", "Intents", "NettyTcp", "Media", "Scanner", "SplashScreen"}) {
            assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
        }
        // AppLifecycleImpl configured CameraX at the start, so it can't be configured again.
        assertThrows(IllegalStateException.class, () -> ProcessCameraProvider.configureInstance(
                CameraXConfig.Builder.fromConfig(Camera2Config.defaultConfig()).build()));
        // Reads data.value from the first reply, so an error reply, which carries no data, fails
        // the test here as well.
        assertEquals(true, call("Mobile", "isAppInstalled", "{\"appId\":\"com.galdelia.hydrodi\"}").getJSObject("data").getBoolean("value"));
    }
}
