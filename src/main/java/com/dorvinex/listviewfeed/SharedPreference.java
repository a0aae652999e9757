/*
 * Keeps the favorites list as one Gson JSON string under the key "MyFavorites", in the preferences
 * file named by MainActivity.MY_PREFS_NAME. addFavorite and removeFavorite each read the whole
 * list with getFavorites, change it, and write it all back with saveFavorites. getFavorites
 * returns null until something has been saved.
 */
package com.dorvinex.listviewfeed;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.dorvinex.listviewfeed.data.FeedItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SharedPreference {

    public static final String PREFS_NAME = MainActivity.MY_PREFS_NAME;
    public static final String FAVORITES = "MyFavorites";


    public SharedPreference() {
        super();
    }

    public static void saveFavorites(Context context, List<FeedItem> favorites) {
        SharedPreferences settings;
        SharedPreferences.Editor editor;
        settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        editor = settings.edit();

        Gson gson = new Gson();
        String jsonFavorites = gson.toJson(favorites);
        editor.putString(FAVORITES, jsonFavorites);

        // commit writes synchronously, so a getFavorites call right after this sees the new list.
        editor.commit();
    }

    /**
     * Appends to the end without checking for duplicates. The favorites screen reverses the list
     * to show newest first.
     */
    public static void addFavorite(Context context, FeedItem product) {
        List<FeedItem> favorites = getFavorites(context);
        if (favorites == null)
            favorites = new ArrayList<FeedItem>();
        favorites.add(product);
        saveFavorites(context, favorites);
    }

    /**
     * Removes at most one item, the first one that matches. Each item is compared by non-empty
     * equal URL, and failing that by case-insensitive name, with "Highlights" and "On Sales Now"
     * never matched by name. So with [A(url x, name Deal), B(url y, name Deal)], removing (url y,
     * name Deal) removes A. The list is saved even when nothing matched.
     */
    public static void removeFavorite(Context context, FeedItem product) {
        ArrayList<FeedItem> favorites = getFavorites(context);

        if (favorites != null) {

            for(int i=0; i<favorites.size(); i++){
                if(favorites.get(i).getUrl() != null &&
                        favorites.get(i).getUrl().length() > 0 &&
                        product.getUrl() != null &&
                        product.getUrl().length() > 0 &&
                        favorites.get(i).getUrl().equals(product.getUrl())) {
                    favorites.remove(i);
                    break;
                }else{
                    if( favorites.get(i).getName().equalsIgnoreCase(product.getName()) &&
                            !favorites.get(i).getName().equalsIgnoreCase("Highlights") &&
                            !favorites.get(i).getName().equalsIgnoreCase("On Sales Now") ){

                        favorites.remove(i);
                        break;
                    }
                }

            }

            saveFavorites(context, favorites);

        }
    }

    /**
     * The array Gson returns is copied into a new ArrayList, so callers can add to and remove from
     * the result.
     */
    public static ArrayList<FeedItem> getFavorites(Context context) {
        SharedPreferences settings;
        ArrayList<FeedItem> favorites = null;

        settings = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);

        if (settings.contains(FAVORITES)) {
            String jsonFavorites = settings.getString(FAVORITES, null);
            Gson gson = new Gson();
            FeedItem[] favoriteItems = gson.fromJson(jsonFavorites,
                    FeedItem[].class);

            favorites = new ArrayList<FeedItem>(Arrays.asList(favoriteItems));

        }

        return favorites;
    }

}
