/*
 * Plain data holder for one chat row that the chat list shows.
 */
package com.bellazo.idolrank;

/**
 * Holder for one chat message. creation is in epoch milliseconds.
 */
public class ChatItem {
    public String name;
    public String text;
    public String user_image;
    public long creation;
}
