/*
 * Requests an ad in onCreate with itself as listener, shows it from adLoaded and appends each
 * listener callback to the static callbacks list, which ExampleRun reads to decide when the ad has
 * ended. Talbezo.close() is called when the activity is destroyed.
 */
package example;

import android.app.Activity;
import android.os.Bundle;

import com.talbezo.library.Talbezo;
import com.talbezo.library.TalbezoAdProperties;
import com.talbezo.library.TalbezoListener;

import java.util.ArrayList;
import java.util.List;

/**
 * An app's Activity that shows an ad as soon as it is loaded. The publisher id comes as the
 * "publisher" extra.
 */
public class ExampleActivity extends Activity implements TalbezoListener {

    /**
     * Static, so every instance and the test thread share it; nothing here clears it, so its
     * entries add up across activities in one process.
     */
    public static final List<String> callbacks = new ArrayList<String>();

    private Talbezo ad = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Talbezo.setDebugLogsEnable(true);

        TalbezoAdProperties properties = new TalbezoAdProperties();
        properties.userId = "example-user";
        properties.targetAge = 30;
        // The publisher id is null when the intent carries no "publisher" extra.
        ad = Talbezo.requestAd(this, getIntent().getStringExtra("publisher"), this, properties);
    }

    @Override
    protected void onDestroy() {
        // Closed before super.onDestroy() so the library lets go of the ad while the activity is
        // still being torn down.
        Talbezo.close();
        super.onDestroy();
    }

    @Override
    public void adLoaded() {
        print("adLoaded");
        // Shows from inside the loaded callback, so displaying follows loading with no user step.
        ad.show();
    }

    @Override
    public void adUnavailable(String reason) {
        print("adUnavailable: " + reason);
    }

    @Override
    public void adStarted() {
        print("adStarted");
    }

    @Override
    public void adClosed(boolean completed) {
        print("adClosed(" + completed + ")");
    }

    private static void print(String callback) {
        callbacks.add(callback);
        System.out.println("callback " + callback);
    }
}
