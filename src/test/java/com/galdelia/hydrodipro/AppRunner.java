/*
 * Reads the call file line by line. For each call it posts the call, waits up to ten seconds for a
 * first reply and prints every script recorded since the previous print, using printed as its
 * index into the shared list. After the last line it keeps idling for the settle time, so events
 * that arrive late are still printed.
 */
package com.galdelia.hydrodipro;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The app's start command (see README): launches MyApplication and MainActivity, posts each line
 * "pluginId methodName {options}" of the file that -Dcalls names to the bridge, and prints every
 * reply and event that the bridge sends back. Not one of the tests.
 */
public class AppRunner extends AppHarness {
    @Test
    public void run() throws Exception {
        start();
        // Index of the first recorded script not yet printed.
        int printed = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            // The limit of 3 keeps spaces inside the options JSON: "Mobile isAppInstalled
            // {\"appId\": \"x\"}" splits into three parts. A line with only two words gets "{}" as
            // its options.
            String[] parts = line.trim().split("\\s+", 3);
            String callbackId = post(parts[0], parts[1], parts.length > 2 ? parts[2] : "{}");
            System.out.println("> " + line);
            try {
                // A timeout is caught, so a call with no reply only prints a note and the run goes
                // on.
                await(() -> replies(callbackId).isEmpty() ? null : true);
            } catch (AssertionError e) {
                System.out.println("(no reply yet)");
            }
            printed = print(printed);
        }
        // The settle time defaults to 1000 ms and can be changed with -Dsettle.
        long end = System.currentTimeMillis() + Long.getLong("settle", 1000);
        while (System.currentTimeMillis() < end) {
            // Idles the main looper once and returns at once, because the condition is already
            // true.
            await(() -> true);
            printed = print(printed);
            Thread.sleep(50);
        }
    }

    private static int print(int from) {
        java.util.List<String> scripts = RecordingWebView.scripts;
        for (int i = from; i < scripts.size(); i++) {
            System.out.println(scripts.get(i));
        }
        return scripts.size();
    }
}
