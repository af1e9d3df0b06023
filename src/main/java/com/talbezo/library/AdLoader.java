/*
 * Turns a parsed ad list into a waterfall. Ads are grouped into batches by ascending
 * loadingPriority, and every ad in a batch is loaded at once through its own AdManager. The first
 * ad that loads while no earlier ad in its batch is still pending goes to Talbezo.adLoaded.
 * Managers report back through onAdLoaded and onAdUnavailable, which repost to the main looper so
 * the batch lists are only read and changed on one thread. When every ad in a batch fails, the
 * next batch starts. When no batches remain, Talbezo.noAdAvailable gets the request id. Each
 * instance serves one request and is started by the static processAds.
 */
package com.talbezo.library;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talbezo.library.external.ExternalAdNetworks;
import com.talbezo.library.mraid.MraidAdManager;
import com.talbezo.library.utils.SdkLog;
import com.talbezo.library.vast.VastAdManager;
import com.talbezo.library.webview.WebViewAdManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AdLoader implements AdManager.AdLoadingListener {

  private final static String TAG = "AdLoader";
  private Context context = null;
  private ArrayList<Ad> ads = null;
  private ArrayList<ArrayList<Ad>> adBatches = null;
  /**
   * Set once an ad has been chosen; after that, every later load is tracked with code 6 and closed
   * instead of shown.
   */
  private boolean previousLoadedAdAlreadySelected = false;
  /**
   * The batch now loading, kept in priority order; isHighestPriorityLoadingAd relies on this
   * order.
   */
  private ArrayList<Ad> loadingAds = null;
  /**
   * Ads of the current batch that loaded while an earlier ad was still pending; they wait here
   * until every ad ahead of them has failed.
   */
  private ArrayList<Ad> loadedAds = null;
  /**
   * Ads of the current batch that reported failure; when this list is as long as loadingAds, the
   * batch is used up.
   */
  private ArrayList<Ad> unavailableAds = null;
  /**
   * Index of the next batch to start, so it is already one past the batch held in loadingAds.
   */
  private int currentBatch = 0;
  private long requestId = 0;

  private AdLoader(final Context context, final ArrayList<Ad> ads, final long requestId) {
    this.context  = context;
    this.ads = ads;
    this.requestId = requestId;
  }

  public static void processAds(final Context context, final ArrayList<Ad> ads, final long requestId) {
    new AdLoader(context, ads, requestId).processAds();
  }
  
  public void processAds() {
    // A null list, which AdRequester passes on download or parse failure, ends the request at
    // once. An empty list gives no batches and ends through loadNextBatchInParallel instead.
    if (ads == null) {
      notifyNoAdAvailable("Didn't get any ad from Talbezo, please check your logs for errors.");
    } else {
      adBatches = orderAdsByPriorityBatches(ads);
      loadNextBatchInParallel();
    }
  }
  
  private void loadNextBatchInParallel() {
    if (adBatches.size() > currentBatch) {
      SdkLog.d(TAG, "Load new batch of ads of size: " + adBatches.get(currentBatch).size());
      // The lists are replaced rather than cleared, so each batch starts with no loaded or
      // unavailable ads.
      loadingAds = adBatches.get(currentBatch);
      currentBatch++;
      loadedAds = new ArrayList<Ad>();
      unavailableAds = new ArrayList<Ad>();
      for (Ad ad : loadingAds) {
        // loadAd may report failure at once, but onAdUnavailable only posts a runnable. This loop
        // runs on the main thread, so the failure bookkeeping happens after every ad of the batch
        // has been started and tracked.
        loadAd(ad);
        AdTracker.trackInternalOnly(ad, 1);
      }
    } else {
      SdkLog.d(TAG, "No more ads to load.");
      notifyNoAdAvailable("Attempts to load ads provided by Talbezo failed. Please check your logs for potential errors and refer to the Talbezo documentation to integrate additional ad networks.");
    }
  }

  @Override
  public void onAdLoaded(final Ad ad) {
    // Fast path on the manager's thread: once an ad has been chosen, a late load is closed
    // straight away without touching the batch lists.
    if (previousLoadedAdAlreadySelected) {
      SdkLog.d(TAG, "Ignore loaded ad of type " + ad.adTypeString() + " because previous loaded ad already selected.");
      AdTracker.trackInternalOnly(ad, 6);
      ad.close(false);
    } else {
        Handler mainHandler = new Handler(context.getMainLooper());
        Runnable myRunnable = new Runnable() {
         public void run() {
           if (previousLoadedAdAlreadySelected) { // an ad selected since this one loaded drops it
             onAdLoaded(ad);
           } else if (ad != null && isHighestPriorityLoadingAd(ad)) {
             SdkLog.d(TAG, "Selecting loaded ad of type " + ad.adTypeString() + " to be displayed.");
             notifyAdLoaded(ad);
           } else {
             SdkLog.d(TAG, "Queued loaded ad of type " + ad.adTypeString() + " while higher priority ads load.");
             loadedAds.add(ad);
           }
         }
        };
        mainHandler.post(myRunnable);
    }
  }

  @Override
  public void onAdUnavailable(final Ad ad) {
    Handler mainHandler = new Handler(context.getMainLooper());
    Runnable myRunnable = new Runnable() {
      public void run() {
        // The contains check stops a repeated failure report from counting twice toward the
        // batch-exhausted test below.
        if (!unavailableAds.contains(ad)) {
          unavailableAds.add(ad);
        }
        // Each failure status is logged and tracked under its own code (4 to 4, 3 to 5, 2 to 3);
        // other status values are not tracked.
        if (ad.loadingStatus == 4) {
          SdkLog.d(TAG, "Error for ad of type " + ad.adTypeString());
          AdTracker.trackInternalOnly(ad, 4);
        } else if(ad.loadingStatus == 3) {
          SdkLog.d(TAG, "Time out for ad of type " + ad.adTypeString());
          AdTracker.trackInternalOnly(ad, 5);
        } else if(ad.loadingStatus == 2) {
          SdkLog.d(TAG, "Unavailibility for ad of type " + ad.adTypeString());
          AdTracker.trackInternalOnly(ad, 3);
        }
        // A failure can promote a queued ad. Example: batch [A, B, C], B loaded and was queued,
        // then A fails; B is now the first ad not yet failed, so it is selected.
        for (Ad loadedAd : loadedAds) {
          if (isHighestPriorityLoadingAd(loadedAd)) {
            SdkLog.d(TAG, "Selecting loaded ad of type " + ad.adTypeString() + " to be displayed.");
            notifyAdLoaded(loadedAd);
            return;
          }
        }
        // Queued loaded ads never enter unavailableAds, so a batch that has any loaded ad never
        // falls through to the next batch.
        if (loadingAds.size() == unavailableAds.size()) {
          loadNextBatchInParallel();
        }
      }
    };
    mainHandler.post(myRunnable);
  }

  private void notifyAdLoaded(final Ad ad) {
    // Set before anything else, so runnables that run after this one drop their ads instead of
    // selecting a second one.
    previousLoadedAdAlreadySelected = true;
    Talbezo.adLoaded(ad);
    preloadAdditionalWebViewsIfAny(ad);
    // The list is only changed on the main thread: the thread drops a copy, and no later callback
    // selects one of these ads again.
    final ArrayList<Ad> droppedAds = new ArrayList<Ad>(loadedAds);
    loadedAds.clear();
    new Thread(
      new Runnable() {
        public void run() {
          // The chosen ad is in the copy when it had been queued before being selected; it is
          // removed so only the others are tracked and closed.
          if (droppedAds.contains(ad)) {
            droppedAds.remove(ad);
          }
          for (Ad loadedAd : droppedAds) {
            AdTracker.trackInternalOnly(loadedAd, 6);
            loadedAd.close(false);
          }
        }
      }
    ).start();
  }

  private void notifyNoAdAvailable(final String reason){
    Talbezo.noAdAvailable(requestId, reason);
  }

  /**
   * Priorities are sorted ascending, so a lower loadingPriority loads earlier. A priority group
   * becomes one parallel batch if any of its ads has loadInParallel set; otherwise each ad becomes
   * its own one-ad batch in list order. Example: A(p2, parallel), B(p1), C(p2) give batches [B]
   * then [A, C].
   */
  private ArrayList<ArrayList<Ad>> orderAdsByPriorityBatches(final ArrayList<Ad> ads) {
    final ArrayList<ArrayList<Ad>> priorityOrderedAds = new ArrayList<ArrayList<Ad>>();
    final ArrayList<Integer> priorities = new ArrayList<Integer>();
    for (final Ad ad : ads) {
      if (!priorities.contains(ad.loadingPriority)) {
        priorities.add(ad.loadingPriority);
      }
    }
    Collections.sort(priorities, new Comparator<Integer>(){
      public int compare (final Integer i, final Integer j){
        if (i > j) {
          return 1;
        } else {
          return -1;
        }
      }
    });
    for (final Integer priority : priorities) {
      final ArrayList<Ad> samePriorityAds = new ArrayList<Ad>();
      for (final Ad ad : ads) {
        if (ad.loadingPriority == priority) {
          samePriorityAds.add(ad);
        }
      }
      boolean loadInParallel = false;
      for (final Ad ad : samePriorityAds) {
        if (ad.loadInParallel){
          loadInParallel = true;
        }
      }
      if (loadInParallel) {
        priorityOrderedAds.add(samePriorityAds);
      }
      else {
        for (final Ad ad : samePriorityAds) {
          final ArrayList<Ad> sequentialAd = new ArrayList<Ad>();
          sequentialAd.add(ad);
          priorityOrderedAds.add(sequentialAd);
        }
      }
    }
    return priorityOrderedAds;
  }

  /**
   * Walks the batch in order and skips ads that have failed. The first ad not yet failed decides
   * the answer: true only if it is the given ad. If every ad has failed, the result is true.
   */
  private boolean isHighestPriorityLoadingAd(final Ad ad) {
    boolean highest = true;
    for (final Ad loadingAd : loadingAds) {
      if (unavailableAds.contains(loadingAd)) {
        //Ignored this one so do nothing
      } else {
        if (loadingAd != ad) {
          highest = false;
        }
        break;
      }
    }
    return highest;
  }
  
  private void loadAd(final Ad ad) {

    SdkLog.d(TAG, "Start loading ad of type " + ad.adTypeString());

    try {
      SdkLog.d(TAG, "Adtype " + ad.adType);
      // Types 1 and 5 both use VastAdManager, started through LoadAdTask off the main thread.
      // Types 2 and 3 request directly on this thread. Type 4 asks ExternalAdNetworks for a
      // manager. Any other value is marked status 4 and reported unavailable.
      switch (ad.adType) {
        case 1:
          ad.adManager = new VastAdManager();
          new LoadAdTask().execute(ad);
          break;
        case 2:
          ad.adManager = new MraidAdManager();
          ad.adManager.requestAd(context, ad, this);
          break;
        case 3:
          ad.adManager = new WebViewAdManager();
          ad.adManager.requestAd(context, ad, this);
          break;
        case 4:
          ad.adManager = ExternalAdNetworks.getExternalAdManager(ad);
          if (ad.adManager == null){
            ad.loadingStatus = 4;
            onAdUnavailable(ad);
          } else {
            ad.adManager.requestAd(context, ad, this);
          }
          break;
        case 5:
          // Just like a vast video
          ad.adManager = new VastAdManager();
          new LoadAdTask().execute(ad);
          break;
        default:
          ad.loadingStatus = 4;
          onAdUnavailable(ad);
          break;
      }
    } catch (Exception e) {
      SdkLog.e(TAG, "Unexpected error: " + e);
      ad.loadingStatus = 4;
      onAdUnavailable(ad);
    }

  }

  /**
   * Only the chosen ad's extra web views are preloaded. Each URL is skipped unless it is non-null
   * and accepted by URLUtil.isValidUrl.
   */
  private void preloadAdditionalWebViewsIfAny(final Ad ad) {
    if (ad.hasEndWebView()) {
      //Prepare end screen webview
      if ((ad.vast.endScreenUrl != null) && URLUtil.isValidUrl(ad.vast.endScreenUrl)) {
        preloadWebView(ad.vast.endScreenUrl);
      }
    }
    if (ad.hasBackgroundWebViews()) {
      //Prepare background webviews
      if ((ad.vast.topScreenUrl != null) && URLUtil.isValidUrl(ad.vast.topScreenUrl)) {
        preloadWebView(ad.vast.topScreenUrl);
      }
      if ((ad.vast.bottomWebviewUrl != null) && URLUtil.isValidUrl(ad.vast.bottomWebviewUrl)) {
        preloadWebView(ad.vast.bottomWebviewUrl);
      }
    }
  }

  private void preloadWebView(final String url) {
    final WebView webView = new WebView(context);
    final WebSettings webSettings = webView.getSettings();

    webSettings.setJavaScriptEnabled(true);
    webSettings.setAppCachePath(context.getCacheDir().getAbsolutePath());
    webSettings.setAllowFileAccess(true);
    webSettings.setAppCacheEnabled(true);
    // LOAD_NO_CACHE makes page loads go to the network even though the app cache is enabled and
    // pointed at the app cache directory.
    webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

    webView.setWebViewClient(new WebViewClient());

    webView.loadUrl(url);
  }

  /**
   * Runs requestAd for VAST-managed ads in doInBackground, off the main thread. Their callbacks
   * therefore arrive on a worker thread, which is why onAdLoaded and onAdUnavailable repost to the
   * main looper.
   */
  class LoadAdTask extends AsyncTask<Ad, Void, Void> {

    @Override
    protected Void doInBackground(Ad... params) {

      final Ad ad = params[0];

      ad.adManager.requestAd(context, ad, AdLoader.this);

      return null;

    }

    @Override
    protected void onPostExecute(Void result) { }


  }
  
}
