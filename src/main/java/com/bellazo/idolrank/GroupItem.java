/*
 * Plain data holder for one group row, which MainActivity.showLists builds from cached JSON.
 */
package com.bellazo.idolrank;

/**
 * Holder for one group row. last_modify is in epoch milliseconds.
 */
public class GroupItem {
    public String group_id;
    public String title;
    public String text;
    public String user_image;
    public long last_modify;
}
