/*
 * Integer codes 1 to 4 for chat list item kinds, with getListItemType returning one of them as a
 * long.
 */
package com.quaretro.models;

public interface ChatListItem {

    public static final int Text = 1;
    public static final int Image = 2;
    public static final int Other = 3;
    public static final int Notification = 4;


    long getListItemType();

}
