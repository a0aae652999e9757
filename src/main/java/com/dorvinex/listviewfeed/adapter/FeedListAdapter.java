/*
 * Adapts a list of feed items for a ListView, placing banner ad rows at fixed positions and
 * building each voucher row with its text, link, images, share text and favorite toggle.
 * getViewTypeCount and getItemViewType tell the list which positions are ad rows, so recycled
 * views are only handed back to rows of the same kind, and getView picks one of three ad branches
 * or the feed row. filter rebuilds the shown list from a backup copy and sets isSearchOn, which
 * turns ad rows off while a query is active. Favorite state is read from and written to
 * SharedPreference, and the toggle button's tag string holds the current state between clicks.
 */
package com.dorvinex.listviewfeed.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.dorvinex.listviewfeed.FeedImageView;
import com.dorvinex.listviewfeed.R;
import com.dorvinex.listviewfeed.SharedPreference;
import com.dorvinex.listviewfeed.app.AppController;
import com.dorvinex.listviewfeed.data.FeedItem;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FeedListAdapter extends BaseAdapter{
	private Activity activity;
	private LayoutInflater inflater;
	private List<FeedItem> feedItems;
	/**
	 * Each ad branch in getView has its own flag, set by that branch's onAdLoaded; once it is
	 * true, a recycled ad view for that branch is reused instead of being inflated and requested
	 * again.
	 */
	private boolean isAdLoaded = false;
    private boolean isAd2Loaded = false;
    private boolean isAd3Loaded = false;
    /**
     * The first ad row always sits at index 2 when no search is active.
     */
    private final int NATIVEADPOSITION = 2;
	ImageLoader imageLoader = AppController.getInstance().getImageLoader();
    /**
     * Backup of the full, unfiltered list that filter copies from; the constructor fills it with
     * the items present at construction time, so later additions reach it only through
     * setArraylist.
     */
    ArrayList<FeedItem> arraylist;
    /**
     * True while filter holds a non-empty query; getItemViewType and the second and third ad
     * branches then treat every position as a feed row.
     */
    boolean isSearchOn = false;

	public FeedListAdapter(Activity activity, List<FeedItem> feedItems) {
		this.activity = activity;
		this.feedItems = feedItems;
        this.arraylist = new ArrayList<FeedItem>();
        arraylist.addAll(feedItems);
	}

    /**
     * Replaces the backup list that filter restores and searches; feedItems itself is not touched
     * until the next filter call.
     */
    public void setArraylist(ArrayList<FeedItem> arraylist) {
        this.arraylist = arraylist;
    }

    public boolean isSearchOn() {
        return isSearchOn;
    }

    @Override
	public int getCount() {
		return feedItems.size();
	}

	@Override
	public Object getItem(int location) {
		return feedItems.get(location);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is an ad row, type 1 a feed row; for example position 2 gives 0, position 15
        // gives 0, position 16 gives 1, and any position gives 1 during a search.
        return (!isSearchOn && (position == NATIVEADPOSITION||position%15 ==0 && position>0))?0:1;
    }

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// The inflater is looked up once on the first call and kept for every later row.
		if (inflater == null)
			inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Sponsored Ad post
        if((!isSearchOn && position == NATIVEADPOSITION)||(position%15 == 0 && position > 0 && position <10 )) {
            // An ad row is inflated until its ad has loaded. Once the flag is set, a recycled
            // convertView passed in is returned unchanged.
            if(!isAdLoaded || convertView == null) {
                // Inflated with a null parent, so the root layout parameters from the XML are not
                // applied against the list.
                convertView = inflater.inflate(R.layout.banner_ad_item, null);
                final TextView name = (TextView) convertView.findViewById(R.id.name);
                final AdView mAdView = (AdView) convertView.findViewById(R.id.adViewItem);
                // The ad view stays hidden until onAdLoaded, so a failed or pending request leaves
                // only the row's name label and no empty ad box.
                mAdView.setVisibility(View.GONE);
                mAdView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        mAdView.setVisibility(View.VISIBLE);
                        name.setText("Sponsored");
                        isAdLoaded = true;
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        mAdView.setVisibility(View.GONE);
                    }
                });
                // Passes the network extra that asks the AdMob adapter for non-personalized ads.
                Bundle extras = new Bundle();
                extras.putString("npa", "1");
                AdRequest adRequest = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .build();
                mAdView.loadAd(adRequest);
                convertView.setVisibility(View.VISIBLE);
                // The row slides in from the left each time this branch builds a fresh ad view.
                Animation animation = AnimationUtils.makeInAnimation(activity.getApplication().getApplicationContext(), false);
                convertView.setAnimation(animation);
                convertView.clearFocus();
            }
        }else if(position%15 ==0 && position>10 && position < 20 && !isSearchOn){
            // Handles position 15 only, the one multiple of 15 between 10 and 20, with its own
            // loaded flag.
            if(!isAd2Loaded || convertView == null) {
                convertView = inflater.inflate(R.layout.banner_ad_item, null);
                final TextView name = (TextView) convertView.findViewById(R.id.name);
                final AdView mAdView = (AdView) convertView.findViewById(R.id.adViewItem);
                mAdView.setVisibility(View.GONE);
                mAdView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        mAdView.setVisibility(View.VISIBLE);
                        name.setText("Sponsored");
                        isAd2Loaded = true;
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        mAdView.setVisibility(View.GONE);
                    }
                });
                Bundle extras = new Bundle();
                extras.putString("npa", "1");
                AdRequest adRequest = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .build();
                mAdView.loadAd(adRequest);
                convertView.setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.makeInAnimation(activity.getApplication().getApplicationContext(), false);
                convertView.setAnimation(animation);
                convertView.clearFocus();
            }

        }else if(position%15 ==0 && position>20 && !isSearchOn){
            // Handles every later multiple of 15 (30, 45, ...), all sharing the single isAd3Loaded
            // flag.
            if(!isAd3Loaded || convertView == null) {
                convertView = inflater.inflate(R.layout.banner_ad_item, null);
                final TextView name = (TextView) convertView.findViewById(R.id.name);
                final AdView mAdView = (AdView) convertView.findViewById(R.id.adViewItem);
                mAdView.setVisibility(View.GONE);
                mAdView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        mAdView.setVisibility(View.VISIBLE);
                        name.setText("Sponsored");
                        isAd3Loaded = true;
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        mAdView.setVisibility(View.GONE);
                    }
                });
                Bundle extras = new Bundle();
                extras.putString("npa", "1");
                AdRequest adRequest = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .build();
                mAdView.loadAd(adRequest);
                convertView.setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.makeInAnimation(activity.getApplication().getApplicationContext(), false);
                convertView.setAnimation(animation);
                convertView.clearFocus();
            }

        }
        else {
            // Reached only for non-ad positions, so the feed item at an ad position is never
            // drawn.
            FeedItem item = feedItems.get(position);

            // Normal Feed post
            if (convertView == null)
                convertView = inflater.inflate(R.layout.feed_item, null);

            if (imageLoader == null)
                imageLoader = AppController.getInstance().getImageLoader();

            TextView name = (TextView) convertView.findViewById(R.id.name);
            TextView timestamp = (TextView) convertView
                    .findViewById(R.id.timestamp);
            TextView statusMsg = (TextView) convertView
                    .findViewById(R.id.txtStatusMsg);
            TextView voucherMsg = (TextView) convertView
                    .findViewById(R.id.voucherMsg);
            TextView url = (TextView) convertView.findViewById(R.id.txtUrl);
            NetworkImageView profilePic = (NetworkImageView) convertView
                    .findViewById(R.id.profilePic);
            FeedImageView feedImageView = (FeedImageView) convertView
                    .findViewById(R.id.feedImage1);

            // feed name
            name.setText(item.getName());

            // Converting timestamp into x ago format
            CharSequence timeAgo = DateUtils
                    .getRelativeTimeSpanString(
                            Long.parseLong(item.getTimeStamp()),
                            System.currentTimeMillis(),
                            DateUtils.SECOND_IN_MILLIS);
            // getTimeStamp must be a string of epoch milliseconds, since Long.parseLong throws on
            // anything else; the result reads like "5 minutes ago".
            timestamp.setText(timeAgo);

            // Check for empty status message
            if (!TextUtils.isEmpty(item.getStatus())) {
                statusMsg.setText(item.getStatus());
                statusMsg.setVisibility(View.VISIBLE);
            } else {
                // status is empty, remove from view
                statusMsg.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(item.getVoucherMsg())) {
                voucherMsg.setText(Html.fromHtml(item.getVoucherMsg()));
                voucherMsg.setVisibility(View.VISIBLE);
            } else {
                // voucher message is empty, remove from view
                voucherMsg.setVisibility(View.GONE);
            }

            // Checking for null feed url
            if (item.getUrl() != null) {
                String shortenURL = item.getUrl()
                        .replaceAll("https://","#")
                        .replace("pages.","")
                        .replace("www.", "")
                        .replace("invol.co","bit.ly")
                        .replace("click.accesstra.de","bit.ly")
                        .replace("adv.php","");
                // The trailing space after the anchor is part of the text shown.
                url.setText(Html.fromHtml("<a href=\"" + item.getUrl() + "\">" + shortenURL + "</a> "));
                // Make sure the hyperlink remains clickable
                url.setMovementMethod(LinkMovementMethod.getInstance());
                url.setVisibility(View.VISIBLE);
            } else {
                // url is null, remove from the view
                url.setVisibility(View.GONE);
            }

            // profile pic
            if(item.getProfilePic()!=null && item.getProfilePic().indexOf("http")>=0) {
                // Any profile string containing "http" is loaded; otherwise the image URL is
                // cleared so a recycled row does not keep the previous picture, and the launcher
                // icon is shown as background.
                profilePic.setImageUrl(item.getProfilePic(), imageLoader);
            }else{
                profilePic.setImageUrl(null, imageLoader);
                profilePic.setBackgroundResource(R.mipmap.ic_launcher);
            }

            // Feed image
            if (item.getImge() != null && item.getImge().length()>6) {
                // Image strings of six characters or fewer are treated as absent and the image
                // view is hidden.
                feedImageView.setImageUrl(item.getImge(), imageLoader);
                feedImageView.setVisibility(View.VISIBLE);
                feedImageView
                        .setResponseObserver(new FeedImageView.ResponseObserver() {
                            @Override
                            public void onError() {
                            }

                            @Override
                            public void onSuccess() {
                            }
                        });
            } else {
                feedImageView.setVisibility(View.GONE);
            }

            // set open Lazada button
            Button bCopy = (Button) convertView.findViewById(R.id.button_copy);
            Button bOpenLazada = (Button) convertView.findViewById(R.id.button_open_lazada);
            // For a name such as "Collect from Shoes", the button tag becomes a catalog search URL
            // with the query "Shoes" URL-encoded; if encoding throws, the tag is left as it was.
            if(item.getName().contains("Collect from")) {
                try {
                    bOpenLazada.setTag("https://www.lazada.com.my/catalog/?q=" + URLEncoder.encode(item.getName().replace("Collect from", "").trim(), "utf-8") + "&from=input");
                }catch(Exception e){}
            }else{
                // Cleared for other rows so a recycled view does not carry a search URL from an
                // earlier item.
                bOpenLazada.setTag(null);
            }

            // set up the share text and the favorite click listener
            final Button bFeedShare = (Button) convertView.findViewById(R.id.button_feed_share);
            String shareText = null;
            // The checks run in order: "On Sales Now" first, then any other row with a voucher
            // message longer than three characters except Highlights and LazMall, then Highlights
            // or LazMall rows that have a URL longer than three characters; everything else counts
            // as a plain code row.
            if(item.getName().equalsIgnoreCase("On Sales Now")){
                bCopy.setTag(null);
                shareText = "Lazada Flash Sale: \n" + item.getVoucherMsg() + "\n\n" + item.getUrl();
            }else if(item.getVoucherMsg()!=null && item.getVoucherMsg().length()>3  && !item.getName().equalsIgnoreCase("Highlights") &&  !item.getName().equalsIgnoreCase("LazMall")){
                // Only the plain code branch sets a copy tag; each other branch clears it so a
                // recycled row cannot copy a stale code.
                bCopy.setTag(null);
                shareText = "Lazada others highlight: \n" +  item.getName() +"\n"+item.getVoucherMsg()+"\n" + item.getUrl();
            }else if(item.getUrl()!=null && item.getUrl().length()>3 && item.getName().equalsIgnoreCase("Highlights")) {
                shareText = "Lazada highlight: \n" + item.getVoucherMsg()+"\n" + item.getUrl();
                bCopy.setTag(null);
            }else if(item.getUrl()!=null && item.getUrl().length()>3 && item.getName().equalsIgnoreCase("LazMall")) {
                shareText = "LazMall highlight: \n" + item.getVoucherMsg()+"\n" + item.getUrl();
                bCopy.setTag(null);
            }else{
                // A plain code row: the copy button's tag holds the code.
                bCopy.setTag(item.getName());
                shareText = "Lazada voucher code: \n" + item.getName() + "\n" + item.getStatus();
            }
            // Every share text ends with a store link built from this app's package name.
            shareText += "\n\nFind out more voucher code with this app: https://play.google.com/store/apps/details?id="+activity.getPackageName()+"\n";
            // The share text is held on the button's tag rather than in a listener, so whatever
            // handles the share reads it from the view.
            bFeedShare.setTag(shareText);

            ToggleButton bFav = (ToggleButton) convertView.findViewById(R.id.btnFav);
            // Called for each feed row drawn, and each call reads the full favorites list from
            // SharedPreference.
            if (checkFavoriteItem(item)) {
                bFav.setBackgroundResource(R.drawable.ic_favorite_black_24dp);
                bFav.setTag("bookmarked");
            } else {
                bFav.setBackgroundResource(R.drawable.ic_favorite_border_black_24dp);
                bFav.setTag("bookmark_border");
            }

            bFav.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // v is the clicked button itself, so this lookup returns the same toggle.
                    ToggleButton bFav = (ToggleButton) v.findViewById(R.id.btnFav);
                    // The tag set during getView, not a fresh favorites lookup, decides whether
                    // this click adds or removes the item; both branches flip the tag and icon so
                    // the next click does the opposite.
                    if (bFav.getTag().toString().equalsIgnoreCase("bookmark_border")) {
                        SharedPreference.addFavorite(activity, item);
                        bFav.setTag("bookmarked");
                        bFav.setBackgroundResource(R.drawable.ic_favorite_black_24dp);
                        Toast.makeText(activity, "Added to Favorites", Toast.LENGTH_SHORT).show();
                    } else {
                        SharedPreference.removeFavorite(activity, item);
                        bFav.setTag("bookmark_border");
                        bFav.setBackgroundResource(R.drawable.ic_favorite_border_black_24dp);
                        Toast.makeText(activity, "Removed from Favorites", Toast.LENGTH_SHORT).show();
                    }

                }
            });
        }
		return convertView;
	}


    public void filter(String charText) {
        // Matching is case-insensitive under the default locale, since both the query and each
        // field are lowercased the same way.
        charText = charText.toLowerCase(Locale.getDefault());
        // The list given to the constructor is cleared and refilled in place, so the caller
        // holding that list sees the filtered contents.
        feedItems.clear();
        if (charText.length() == 0) {
            feedItems.addAll(arraylist);
            isSearchOn = false;
        } else {
            isSearchOn = true;
            // The else-if chain tests name, then status, then URL, then voucher message, and adds
            // an item at most once even if several fields match; null fields are skipped.
            for (FeedItem feedItemDetail : arraylist) {
                if (charText.length() != 0 && feedItemDetail.getName() != null && feedItemDetail.getName().toLowerCase(Locale.getDefault()).contains(charText)) {
                    feedItems.add(feedItemDetail);
                } else if (charText.length() != 0 && feedItemDetail.getStatus() != null && feedItemDetail.getStatus().toLowerCase(Locale.getDefault()).contains(charText)) {
                    feedItems.add(feedItemDetail);
                } else if (charText.length() != 0 && feedItemDetail.getUrl() != null && feedItemDetail.getUrl().toLowerCase(Locale.getDefault()).contains(charText)) {
                    feedItems.add(feedItemDetail);
                } else if (charText.length() != 0 && feedItemDetail.getVoucherMsg() != null && feedItemDetail.getVoucherMsg().toLowerCase(Locale.getDefault()).contains(charText)) {
                    feedItems.add(feedItemDetail);
                }
            }
        }
        // Redraws the list and, with isSearchOn updated, switches ad rows off or back on.
        notifyDataSetChanged();
    }

    public boolean checkFavoriteItem(FeedItem checkFeed) {
        boolean check = false;
        // A null result means no favorites, and the method then returns false.
        List<FeedItem> favorites = SharedPreference.getFavorites(activity);
        if (favorites != null) {
            for (FeedItem feedItem : favorites) {
                // Two items with equal non-empty URLs are the same favorite, whatever their names.
                if(feedItem.getUrl()!=null && checkFeed.getUrl()!=null && feedItem.getUrl().length()>0 &&  checkFeed.getUrl().length()>0  && feedItem.getUrl().equals(checkFeed.getUrl())){
                    return true;
                }else if (feedItem.getName().equalsIgnoreCase(checkFeed.getName()) && feedItem.getStatus()!=null && checkFeed.getStatus()!=null && feedItem.getStatus().equalsIgnoreCase(checkFeed.getStatus()) && !feedItem.getName().equalsIgnoreCase("Highlights") && !feedItem.getName().equalsIgnoreCase("On Sales Now") && !feedItem.getName().equalsIgnoreCase("LazMall")) {
                    check = true;
                    break;
                }
            }
        }
        return check;
    }
}
