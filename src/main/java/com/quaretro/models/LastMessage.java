/*
 * Pairs a key, set by the constructor, with a chatId that starts null.
 */
package com.quaretro.models;

public class LastMessage {
    public String key;
    public String chatId;

    public LastMessage(String key) {
        this.key = key;
    }
}
