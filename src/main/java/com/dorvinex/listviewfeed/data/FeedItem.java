package com.dorvinex.listviewfeed.data;

/**
 * One row of the feed: a code (or a "Collect from …" line) with its status, link and images.
 * Gson stores it as it is in the favorites.
 */
public class FeedItem {
    private String name, status, voucherMsg, url, profilePic, imge;
    // Milliseconds, as a string
    private String timeStamp;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getVoucherMsg() {
        return voucherMsg;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getProfilePic() {
        return profilePic;
    }

    public String getImge() {
        return imge;
    }

    public void setImge(String imge) {
        this.imge = imge;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }
}
