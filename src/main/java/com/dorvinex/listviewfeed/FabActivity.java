/*
 * Shows a fixed flash-sale web page in a WebView under a toolbar, with a banner ad and an
 * interstitial that is shown as soon as it loads. onCreate sets everything up in order: ad
 * requests, WebView settings, progress and navigation callbacks, the first page load, then the
 * toolbar. Product links go out through ACTION_VIEW when the shopping app's launch intent was
 * found at creation, and other http(s) links stay in the WebView. The options menu and the back
 * key both drive the same WebView. A static counter on MainActivity limits how often this screen
 * loads and shows the interstitial.
 */
package com.dorvinex.listviewfeed;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.dorvinex.listviewfeed.adapter.FeedListAdapter;

public class FabActivity extends AppCompatActivity {

    private ListView listView;
    private FeedListAdapter listAdapter;

    private Runnable runnable;
    private Handler handler;
    private AdView mAdView;
    private InterstitialAd mInterstitialAd;

    /**
     * Resolved once in onCreate and non-null only when the shopping app package is installed.
     * shouldOverrideUrlLoading treats it as that test and never launches it directly.
     */
    private Intent launchIntent;
    private WebView webView = null;
    /**
     * Static, so it holds the value from the most recently created instance rather than one value
     * per activity.
     */
    static String defaultUserAgent;

    /**
     * The start page, loaded once at the end of onCreate. Later navigation changes the WebView's
     * URL but not this field.
     */
    String url = "https://pages.lazada.com.my/wow/i/my/LandingPage/flashsale?spm=a2o4k.home.flashSale.1.75f824f6rjrqmH&hybrid=1";

    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fab);

        launchIntent = getPackageManager().getLaunchIntentForPackage("com.lazada.android");

        // The npa extra goes to the AdMob adapter, and the same built request is reused for both
        // the banner and the interstitial.
        Bundle extras = new Bundle();
        extras.putString("npa", "1");

        mAdView = (AdView) findViewById(R.id.adView3);
        AdRequest adRequest = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();
        mAdView.loadAd(adRequest);

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.interstitial));

        // Once MainActivity.countFabInterstitialAd reaches 2, this screen stops requesting
        // interstitials, so neither the load nor the show happens.
        if (MainActivity.countFabInterstitialAd < 2) {
            mInterstitialAd.loadAd(adRequest);
        }

        mInterstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                // The counter is checked again when the ad arrives, and it is incremented only
                // after the ad is shown. Sound is muted before showing and restored in onAdClosed
                // or onAdLeftApplication.
                if (MainActivity.countFabInterstitialAd < 2) {
                    MainActivity.muteSound(FabActivity.this);
                    mInterstitialAd.show();
                    MainActivity.countFabInterstitialAd++;
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) { }

            @Override
            public void onAdClosed() {
                MainActivity.unmuteSound(FabActivity.this);
            }

            @Override
            public void onAdLeftApplication() {
                MainActivity.unmuteSound(FabActivity.this);
            }

        });


        webView = (WebView) findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();

        webSettings.setLoadsImagesAutomatically(true);

        // Enable JavaScript
        webSettings.setJavaScriptEnabled(true);

        // Zoom
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(true);

        webSettings.setAllowFileAccess(false);

        webSettings.setDomStorageEnabled(true);

        // On API 21 and later, an https page may load http sub-resources. Older versions keep the
        // WebView default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        // Cookies are switched on explicitly only on API 21 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
        }

        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        defaultUserAgent = webSettings.getUserAgentString();

        progressBar =  (ProgressBar)findViewById(R.id.awv_progressBar);
        // WebChromeClient reports progress as 0 to 100, which matches this maximum. Starting at 1
        // makes the bar visibly non-empty before the first callback.
        progressBar.setMax(100);
        progressBar.setProgress(1);

        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int progress) {
                progressBar.setProgress(progress);
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onLoadResource(WebView view, String url) {
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {

                if(launchIntent != null && url.startsWith("https://www.lazada.com.my/products/")){

                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        webView.getContext().startActivity(intent);
                    } catch(Exception e) {
                    }

                }else{
                    if (url == null || url.startsWith("http://") || url.startsWith("https://")) {
                        return false;
                    }
                }

                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);

            }

            // A toast is raised for every reported error, so a page with several failing loads can
            // show several toasts.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(getApplicationContext(), "Unable to load content. Please try again later.", Toast.LENGTH_SHORT).show();
            }


            @Override
            public void onPageFinished(WebView view, String url) {
                // The bar is shown in onPageStarted and hidden here, so it stays visible across a
                // whole page load including redirects.
                progressBar.setVisibility(View.GONE);
            }
        });

        // This runs after both clients are set, so the first page's progress and navigation reach
        // them.
        webView.loadUrl(url);

        //Add ActionBar and OverFlow
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        toolbar.setTitle("  Flash Sales");

        toolbar.setContentInsetStartWithNavigation(0);
        toolbar.setLogo(R.drawable.baseline_close_white_24);
        // A tap anywhere on the toolbar, not only on the close logo, finishes the activity.
        toolbar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Set after the toolbar is configured, so the menu inflated in onCreateOptionsMenu
        // attaches to this toolbar.
        setSupportActionBar(toolbar);

    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_webview, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();

        if (id == R.id.action_open_browser2) {
            // Opens the page currently shown, not the start URL. If the WebView has no URL yet,
            // openBrowser does nothing.
            openBrowser(FabActivity.this, webView.getUrl());
        }else if (id == R.id.action_refresh) {

            if (webView != null) {
                webView.reload();
            }
        }else if (id == R.id.action_go_back) {

            if (webView.canGoBack()) {
                webView.goBack();
            }
        }else if (id == R.id.action_go_forward) {

            if (webView.canGoForward()) {
                webView.goForward();
            }
        }

        // Handled items also fall through to the superclass, whose result is returned for every
        // id.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back walks the WebView history first and consumes the key. Only when there is no history
        // left does the default handling run, which closes the activity.
        boolean returnValue = true;

        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
        }
        else {
            returnValue = super.onKeyDown(keyCode, event);
        }

        return returnValue;
    }

    /**
     * The intent is started from this activity rather than from context. A null url starts
     * nothing.
     */
    public void openBrowser(Context context, String url){

        if(url != null){
            Intent intent = new Intent(Intent.ACTION_VIEW);

            intent.setData(Uri.parse(url));

            startActivity(intent);
        }

    }

    /**
     * Takes a View so it can serve as a click handler. It copies the view's tag as plain text with
     * an empty clip label and toasts it, and shows a message when the tag is missing.
     */
    public void copyCode(View v){

        if(v.getTag() != null) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("", v.getTag().toString());
            clipboard.setPrimaryClip(clip);

            Toast.makeText(getApplicationContext(), v.getTag().toString() + " copied.", Toast.LENGTH_SHORT).show();
        }else{
            Toast.makeText(getApplicationContext(), "No code available.", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Sends the view's tag text through a system chooser as text/plain.
     */
    public void shareCode(View v){

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, v.getTag().toString());
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, "Share"));

    }

    /**
     * Launches a fixed app package. If the package is not installed, it toasts and opens that
     * app's store page in a viewer instead.
     */
    public void openApp(View v){
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.shopee.my");

        if (launchIntent != null) {
            startActivity(launchIntent);//null pointer check in case package name was not found
        }else{
            Toast.makeText(getApplicationContext(), "Shopee app not install.", Toast.LENGTH_LONG).show();
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.shopee.my")));
        }

    }

}
