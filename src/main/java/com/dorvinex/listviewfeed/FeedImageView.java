package com.dorvinex.listviewfeed;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

/**
 * An ImageView that loads its picture through a Volley ImageLoader and tells an observer how the
 * load went.
 */
public class FeedImageView extends ImageView {

    public interface ResponseObserver {
        void onError();

        void onSuccess();
    }

    private ResponseObserver mObserver;

    public FeedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setResponseObserver(ResponseObserver observer) {
        mObserver = observer;
    }

    public void setImageUrl(String url, ImageLoader imageLoader) {
        imageLoader.get(url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // An immediate response without a bitmap only means the request has started.
                if (response.getBitmap() != null) {
                    setImageBitmap(response.getBitmap());
                    if (mObserver != null) {
                        mObserver.onSuccess();
                    }
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                if (mObserver != null) {
                    mObserver.onError();
                }
            }
        });
    }
}
