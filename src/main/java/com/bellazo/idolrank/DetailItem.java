package com.bellazo.idolrank;

/**
 * Holder for one reply. creation is in epoch milliseconds, since it is passed to Date(long).
 */
public class DetailItem {
    public String reply_id;
    public String user_id;
    public String name;
    public String profile_url;
    public long creation;
    public String text;

    public DetailItem(String reply_id, String user_id, String name, String profile_url, String text, long creation) {
        this.reply_id = reply_id;
        this.user_id = user_id;
        this.name = name;
        this.profile_url = profile_url;
        this.creation = creation;
        this.text = text;
    }
}
