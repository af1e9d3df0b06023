/*
 * Starts the ad server and points it at a data folder, launches ExampleActivity with a publisher
 * id, then lets Device play ads until a callback says the ad ended or was unavailable. It waits
 * for late requests to settle before printing the callbacks and every request the server logged.
 * Renderer is installed in place of WebView's behaviour for the whole run.
 */
package example;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

import adserver.AdServerStandIn;

/**
 * Runs ExampleActivity under Robolectric against the stand-in ad server, for the publisher id of
 * the "publisher" setting and the data folder of the "data" setting, then prints the listener's
 * callbacks and the requests that the stand-in received.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Renderer.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        AdServerStandIn server = AdServerStandIn.start();
        // The data folder comes from the "data" system property, or the server's default folder
        // when it is unset.
        server.setDataFolder(new File(System.getProperty("data", AdServerStandIn.DEFAULT_DATA_FOLDER)));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                .putExtra("publisher", System.getProperty("publisher", "vast"));
        // setup() runs onCreate, which issues the ad request; all further work happens while
        // Device.runAds runs the looper.
        Robolectric.buildActivity(ExampleActivity.class, intent).setup();

        // Stops at the first adClosed or adUnavailable callback; the result is ignored, so a 30 s
        // timeout still falls through to printing whatever has arrived.
        Device.runAds(() -> {
            for (String callback : ExampleActivity.callbacks) {
                if (callback.startsWith("adClosed") || callback.startsWith("adUnavailable")) {
                    return true;
                }
            }
            return false;
        }, 30000);

        // Lets the tracking sent off the main thread arrive.
        int received;
        // Stops once the request count stays the same for 500 ms: counts 3 then 5 loop again, 5
        // then 5 stop.
        do {
            received = server.getRequests().size();
            Thread.sleep(500);
        } while (received != server.getRequests().size());

        System.out.println("== callbacks");
        for (String callback : ExampleActivity.callbacks) {
            System.out.println(callback);
        }
        System.out.println("== requests the stand-in ad server received");
        List<String> requests = server.getRequests();
        for (String request : requests) {
            System.out.println(request);
        }
    }
}
