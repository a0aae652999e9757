/*
 * Robolectric tests of FavoritesActivity. Favorites saved through SharedPreference appear newest
 * first, with their count in the toolbar title. A Collect line offers no code to copy, and an
 * empty store shows a zero count and a toast. MainActivityTest also uses the item helper.
 */
package com.dorvinex.listviewfeed;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.dorvinex.listviewfeed.data.FeedItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FavoritesActivityTest {

    /**
     * Sets only name, status and a current timestamp; url, images and voucherMsg stay null.
     */
    static FeedItem item(String name, String status) {
        FeedItem item = new FeedItem();
        item.setName(name);
        item.setStatus(status);
        item.setTimeStamp(String.valueOf(System.currentTimeMillis()));
        return item;
    }

    @Test
    public void listsFavoritesNewestFirst() {
        // The two items are saved in this order, so the newer one is expected at position 0.
        SharedPreference.addFavorite(RuntimeEnvironment.getApplication(), item("OLDCODE", "RM5 off"));
        SharedPreference.addFavorite(RuntimeEnvironment.getApplication(), item("Collect from Shop", "Shop voucher"));

        FavoritesActivity activity = Robolectric.buildActivity(FavoritesActivity.class).setup().get();

        assertEquals("My Favorites (2)", ((Toolbar) activity.findViewById(R.id.toolbar_actionbar)).getTitle().toString());
        ListView list = activity.findViewById(R.id.list2);
        // With a null convertView, getView inflates a fresh row whose buttons the test can click.
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Collect from Shop", ((TextView) first.findViewById(R.id.name)).getText().toString());
        assertEquals("OLDCODE", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.name)).getText().toString());

        // A "Collect from …" line has no code to copy
        first.findViewById(R.id.button_copy).performClick();
        assertEquals("No code available.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showsNoneWhenNothingIsSaved() {
        // Nothing is saved beforehand, so the store is expected to be empty.
        FavoritesActivity activity = Robolectric.buildActivity(FavoritesActivity.class).setup().get();

        assertEquals("My Favorites (0)", ((Toolbar) activity.findViewById(R.id.toolbar_actionbar)).getTitle().toString());
        assertEquals("No Favorite at the moment.", ShadowToast.getTextOfLatestToast());
    }
}
