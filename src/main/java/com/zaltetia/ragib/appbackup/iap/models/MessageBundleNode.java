/*
 * Groups one contact's list of messages with that contact's display name and photo.
 */
package com.zaltetia.ragib.appbackup.iap.models;

import android.graphics.drawable.Drawable;
import android.util.Pair;

import java.util.List;

public class MessageBundleNode {
    private final List<UnitMessage> messages;
    private final String contact_name;
    private final Drawable contact_photo;

    /**
     * The pair is unpacked immediately, so it must not be null.
     */
    public MessageBundleNode(List<UnitMessage> messages, Pair<String, Drawable> contact_name_photo) {
        this.messages = messages;
        this.contact_name = contact_name_photo.first;
        this.contact_photo = contact_name_photo.second;
    }

    public List<UnitMessage> getMessages() {
        return messages;
    }

    public String getContactName() {
        return contact_name;
    }

    public Drawable getContactPhoto() {
        return contact_photo;
    }

    /**
     * Uses the first message of the list as the preview, and returns null for an empty list.
     */
    public UnitMessage getPreviewNode() {
        return messages.size() > 0 ? messages.get(0) : null;
    }
}
