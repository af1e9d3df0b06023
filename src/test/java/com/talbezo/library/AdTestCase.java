/*
 * Base class for the Robolectric ad tests. Before each test it gives a fresh AdServerStandIn that
 * reads the default data folder with its request log cleared, plus a started Activity to request
 * from. The shared listener appends each callback to calls as a string, so tests can await calls
 * or compare exact sequences such as adLoaded, adStarted, adClosed(true). serve swaps in a
 * temporary data folder holding one extra or replaced file. The await helpers run the device loop
 * for up to 15 seconds until a call or a server request appears. After each test, Talbezo is
 * closed and test-ads mode switched off so no state carries into the next test.
 */
package com.talbezo.library;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import adserver.AdServerStandIn;
import example.Device;
import example.Renderer;

import static org.junit.Assert.assertTrue;

/**
 * Requests ads from an Activity against the stand-in ad server and records the listener's calls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Renderer.class)
public abstract class AdTestCase {

    /**
     * The exact reason the tests expect once every ad in a config has failed.
     */
    protected static final String UNAVAILABLE = "adUnavailable: Attempts to load ads provided by Talbezo failed. Please check your logs for potential errors and refer to the Talbezo documentation to integrate additional ad networks.";

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    protected AdServerStandIn server;
    protected Activity activity;
    /**
     * Filled in callback order; tests clear it between the separate requests they make within one
     * test.
     */
    protected final List<String> calls = new ArrayList<String>();
    protected final TalbezoListener listener = new TalbezoListener() {
        public void adLoaded() { calls.add("adLoaded"); }
        public void adUnavailable(String reason) { calls.add("adUnavailable: " + reason); }
        public void adStarted() { calls.add("adStarted"); }
        public void adClosed(boolean completed) { calls.add("adClosed(" + completed + ")"); }
    };

    @Before
    public void startServer() throws Exception {
        server = AdServerStandIn.start();
        server.setDataFolder(new File(AdServerStandIn.DEFAULT_DATA_FOLDER));
        server.clearRequests();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void closeAd() {
        Talbezo.close();
        Talbezo.setTestAdsModeEnable(false);
    }

    protected Talbezo request(String publisher) throws Exception {
        return request(publisher, null);
    }

    protected Talbezo request(String publisher, TalbezoAdProperties properties) throws Exception {
        return Talbezo.requestAd(activity, publisher, listener, properties);
    }

    /**
     * Serves the sample data with the file name holding that content.
     */
    protected void serve(String name, String content) throws Exception {
        File folder = new File(temporaryFolder.getRoot(), "data");
        // The rule gives each test a fresh root, so mkdir succeeds only on a test's first serve.
        // The default samples are copied once, and later serves just add or overwrite single
        // files.
        if (folder.mkdir()) {
            for (File sample : new File(AdServerStandIn.DEFAULT_DATA_FOLDER).listFiles()) {
                Files.copy(sample.toPath(), new File(folder, sample.getName()).toPath());
            }
        }
        Files.write(new File(folder, name).toPath(), content.getBytes("UTF-8"));
        server.setDataFolder(folder);
    }

    protected void awaitCall(String call) throws Exception {
        // Polls the condition until it is true or 15000 ms pass; the failure message lists every
        // recorded call.
        boolean called = Device.runUntil(() -> calls.contains(call), 15000);
        assertTrue("no " + call + " in " + calls, called);
    }

    protected void awaitRequest(String part) throws Exception {
        boolean requested = Device.runUntil(() -> {
            for (String request : server.getRequests()) {
                if (request.contains(part)) {
                    return true;
                }
            }
            return false;
        }, 15000);
        assertTrue("no request with " + part + " in " + server.getRequests(), requested);
    }
}
