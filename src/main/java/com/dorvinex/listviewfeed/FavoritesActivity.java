/*
 * Lists the favorites saved through SharedPreference in a ListView, newest first, with a banner ad
 * above them. onCreate reads the stored list, reverses it, and copies it into the adapter's list,
 * repeating some items to leave rows for ad slots. It then titles the toolbar with the number of
 * stored favorites. The click handlers act on the tag of the tapped view, to copy, share or open a
 * link.
 */
package com.dorvinex.listviewfeed;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.dorvinex.listviewfeed.adapter.FeedListAdapter;
import com.dorvinex.listviewfeed.data.FeedItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FavoritesActivity extends AppCompatActivity {

    private ListView listView;
    private FeedListAdapter listAdapter;
    private List<FeedItem> feedItems;
    private List<FeedItem> favorites;

    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite);

        Bundle extras = new Bundle();
        extras.putString("npa", "1");

        mAdView = (AdView) findViewById(R.id.adView2);
        AdRequest adRequest = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();
        mAdView.loadAd(adRequest);

        listView = (ListView) findViewById(R.id.list2);
        favorites = SharedPreference.getFavorites(this);
        int favSize = 0;

        if(favorites!= null && favorites.size() >0){
            feedItems = new ArrayList<FeedItem>();
            // addFavorite appends, so reversing this fresh copy puts the most recently added
            // favorite first.
            Collections.reverse(favorites);
            for(int i=0; i < favorites.size(); i++){
                feedItems.add(favorites.get(i));

                // Extra row for an ad slot
                if(feedItems.size() == 2 || feedItems.size() % 15 == 0){
                    feedItems.add(favorites.get(i));
                }

            }

            listAdapter = new FeedListAdapter(this, feedItems);
            listView.setAdapter(listAdapter);

            // The title counts stored favorites, not rows. When nothing is saved it stays 0 and
            // reads "My Favorites (0)".
            favSize = favorites.size();

        }else{
            Toast.makeText(this, "No Favorite at the moment.", Toast.LENGTH_LONG ).show();
        }

        //Add ActionBar and OverFlow
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        toolbar.setTitle("My Favorites (" + favSize +")");

        toolbar.setContentInsetStartWithNavigation(0);
        toolbar.setLogo(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });
        setSupportActionBar(toolbar);
    }

    public void copyCode(View v){
        // A tag containing "Collect" is treated like a missing tag, and the same "No code
        // available." toast is shown.
        if(v.getTag() != null && !v.getTag().toString().contains("Collect")) {

            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("", v.getTag().toString());
            clipboard.setPrimaryClip(clip);

            Toast.makeText(getApplicationContext(), v.getTag().toString() + " copied.", Toast.LENGTH_SHORT).show();
        }else{
            Toast.makeText(getApplicationContext(), "No code available.", Toast.LENGTH_SHORT).show();
        }

    }

    public void shareCode(View v){

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, v.getTag().toString());
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, "Share"));

    }

    public void openApp(View v){
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.lazada.android");

        if (launchIntent != null) {
            startActivity(launchIntent);//null pointer check in case package name was not found
        }else{
            Toast.makeText(getApplicationContext(), "Lazada app not install.", Toast.LENGTH_LONG).show();
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.lazada.android")));
        }

    }

    /**
     * The tag must be a String or null. A null tag falls back to the shop's home page, and
     * CLEAR_TOP is added to the view intent.
     */
    public void openSite(View v){
        String siteUrl = (String)v.getTag();

        if(siteUrl ==null){
            siteUrl ="https://www.lazada.com.my/";
        }
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(siteUrl));
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(browserIntent);
    }

}
