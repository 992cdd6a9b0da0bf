package com.bellazo.idolrank;

/**
 * Holder for one reply. creation is in epoch milliseconds, since it is passed to Date(long). The
 * constructor's doc_id sets reply_id.
 */
public class DetailItem {
    public String reply_id;
    public String user_id;
    public String name;
    public String profile_url;
    public long creation;
    public String text;

    public DetailItem(String doc_id, String u_id, String nm, String profile, String cont, long ctime) {
        reply_id = doc_id;
        user_id = u_id;
        name = nm;
        profile_url = profile;
        creation = ctime;
        text = cont;
    }
}
