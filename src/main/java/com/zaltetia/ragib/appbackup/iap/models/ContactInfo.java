/*
 * Immutable contact summary holding an id, a lookup key, a display name and an icon drawable.
 */
package com.zaltetia.ragib.appbackup.iap.models;

import android.graphics.drawable.Drawable;

public class ContactInfo {
	private final String contact_id;
	private final String contact_name;
	private final String lookupKey;
	private final Drawable icon;

	/**
	 * The lookup key is the second argument and the name the third, which is not the field order.
	 */
	public ContactInfo(String contact_id, String lookupKey, String contact_name, Drawable drawable) {
		this.contact_id = contact_id;
		this.contact_name = contact_name;
		this.lookupKey = lookupKey;
		this.icon = drawable;
	}

	public String getContactId() {
		return contact_id;
	}

	public String getLookupKey() {
		return lookupKey;
	}

	public String getContactName() {
		return contact_name;
	}

	public Drawable getIcon() {
		return icon;
	}
}
