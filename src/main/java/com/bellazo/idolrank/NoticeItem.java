/*
 * Plain data holder for one notice row, which MainActivity.showLists builds from cache.
 */
package com.bellazo.idolrank;

/**
 * Holder for one notice. creation is in epoch milliseconds.
 */
public class NoticeItem {
    public String name;
    public String text;
    public String user_image;
    public long creation;
}
