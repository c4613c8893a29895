/*
 * Holds one SMS or MMS row as public fields, either filled directly or read from the current row
 * of a Cursor. The Cursor constructor reads each column in its own try, so a missing or unreadable
 * column only sets that field to a sentinel and does not fail the whole message. isValid then
 * accepts the message only when a positive thread id was read.
 */
package com.zaltetia.ragib.appbackup.iap.models;

import android.database.Cursor;
import android.os.Build;

public class UnitMessage {
    /**
     * Holds "sms", "mms" or MessageConstants.INVALID_VALUE_STR when built from a cursor.
     */
    public String COMPONENT_TYPE_ID;

    public boolean LOCKED;
    public boolean READ;
    public boolean SEEN;
    public boolean REPLY_PATH_PRESENT;

    public int THREAD_ID;
    public int ERROR_CODE;
    public int TYPE;
    public int PERSON;
    public int PROTOCOL;
    public int STATUS;

    public long DATE_RECEIVED;
    public long DATE_SENT;
    public long SUBSCRIPTION_ID;

    public String ADDRESS;
    public String BODY;
    public String SERVICE_CENTER;
    public String SUBJECT;

    /**
     * Leaves every field at its Java default (false, 0 or null), so isValid returns false until
     * THREAD_ID is set.
     */
    public UnitMessage() {
    }

    /**
     * Assigns each argument to its field without checks; the parameter order differs from the
     * field declaration order, so callers must follow this signature.
     */
    public UnitMessage(String componentType,
                       boolean read,
                       boolean replyPathPresent,
                       boolean locked,
                       boolean seen,
                       int threadID,
                       int status,
                       int type,
                       int person,
                       int errorCode,
                       int protocol,
                       long subscriptionID,
                       long dateReceived,
                       long dateSent,
                       String subject,
                       String address,
                       String body,
                       String serviceCenter) {
        COMPONENT_TYPE_ID = componentType;
        LOCKED = locked;
        READ = read;
        SEEN = seen;
        REPLY_PATH_PRESENT = replyPathPresent;
        THREAD_ID = threadID;
        ERROR_CODE = errorCode;
        TYPE = type;
        PERSON = person;
        PROTOCOL = protocol;
        STATUS = status;
        DATE_RECEIVED = dateReceived;
        DATE_SENT = dateSent;
        SUBSCRIPTION_ID = subscriptionID;
        ADDRESS = address;
        BODY = body;
        SERVICE_CENTER = serviceCenter;
        SUBJECT = subject;
    }

    /**
     * Reads only the row the cursor currently points at, so the caller positions and advances it.
     * On a failed read the sentinels are false for flags, Integer.MIN_VALUE or Long.MIN_VALUE for
     * numbers, and MessageConstants.INVALID_VALUE_STR for text.
     */
    public UnitMessage(Cursor cursor, String forComponent) {//// pass only single cursor record.
        COMPONENT_TYPE_ID = forComponent;
        if (COMPONENT_TYPE_ID != null) {
            // The match is exact and case-sensitive, so "SMS" or any other value becomes the
            // invalid marker.
            switch (COMPONENT_TYPE_ID) {
                case "sms":
                    COMPONENT_TYPE_ID = "sms";
                    break;
                case "mms":
                    COMPONENT_TYPE_ID = "mms";
                    break;
                default:
                    COMPONENT_TYPE_ID = MessageConstants.INVALID_VALUE_STR;
            }
        } else {
            COMPONENT_TYPE_ID = MessageConstants.INVALID_VALUE_STR;
        }
        try {
            // getColumnIndexOrThrow throws when the column is absent, and the catch turns that
            // into false. A flag is true only for the stored value 1, so a stored 2 also reads as
            // false.
            LOCKED = cursor.getInt(cursor.getColumnIndexOrThrow("locked")) == 1;
        } catch (Exception e) {
            e.printStackTrace();
            LOCKED = false;
        }
        try {
            READ = cursor.getInt(cursor.getColumnIndexOrThrow("read")) == 1;
        } catch (Exception e) {
            e.printStackTrace();
            READ = false;
        }
        try {
            SEEN = cursor.getInt(cursor.getColumnIndexOrThrow("seen")) == 1;
        } catch (Exception e) {
            e.printStackTrace();
            SEEN = false;
        }
        try {
            REPLY_PATH_PRESENT = cursor.getInt(cursor.getColumnIndexOrThrow("reply_path_present")) == 1;
        } catch (Exception e) {
            e.printStackTrace();
            REPLY_PATH_PRESENT = false;
        }
        try {
            THREAD_ID = cursor.getInt(cursor.getColumnIndexOrThrow("thread_id"));
        } catch (Exception e) {
            e.printStackTrace();
            THREAD_ID = Integer.MIN_VALUE;
        }
        try {
            ERROR_CODE = cursor.getInt(cursor.getColumnIndexOrThrow("error_code"));
        } catch (Exception e) {
            e.printStackTrace();
            ERROR_CODE = Integer.MIN_VALUE;
        }
        try {
            TYPE = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
        } catch (Exception e) {
            e.printStackTrace();
            TYPE = Integer.MIN_VALUE;
        }
        try {
            PERSON = cursor.getInt(cursor.getColumnIndexOrThrow("person"));
        } catch (Exception e) {
            e.printStackTrace();
            PERSON = Integer.MIN_VALUE;
        }
        try {
            PROTOCOL = cursor.getInt(cursor.getColumnIndexOrThrow("protocol"));
        } catch (Exception e) {
            e.printStackTrace();
            PROTOCOL = Integer.MIN_VALUE;
        }
        try {
            STATUS = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
        } catch (Exception e) {
            e.printStackTrace();
            STATUS = Integer.MIN_VALUE;
        }
        try {
            // The value of the "date" column is kept as the received time.
            DATE_RECEIVED = cursor.getLong(cursor.getColumnIndexOrThrow("date"));
        } catch (Exception e) {
            e.printStackTrace();
            DATE_RECEIVED = Long.MIN_VALUE;
        }
        try {
            DATE_SENT = cursor.getLong(cursor.getColumnIndexOrThrow("date_sent"));
        } catch (Exception e) {
            e.printStackTrace();
            DATE_SENT = Long.MIN_VALUE;
        }
        // sub_id is read only on API 22 and later. Earlier versions get -1, which differs from the
        // Long.MIN_VALUE used when the column is missing.
        if (Build.VERSION.SDK_INT >= 22) {
            try {
                SUBSCRIPTION_ID = cursor.getLong(cursor.getColumnIndexOrThrow("sub_id"));
            } catch (Exception e) {
                e.printStackTrace();
                SUBSCRIPTION_ID = Long.MIN_VALUE;
            }
        } else {
            SUBSCRIPTION_ID = -1;
        }
        try {
            // Text fields fall back to the invalid marker only when reading throws.
            ADDRESS = cursor.getString(cursor.getColumnIndexOrThrow("address"));
        } catch (Exception e) {
            e.printStackTrace();
            ADDRESS = MessageConstants.INVALID_VALUE_STR;
        }
        try {
            BODY = cursor.getString(cursor.getColumnIndexOrThrow("body"));
        } catch (Exception e) {
            e.printStackTrace();
            BODY = MessageConstants.INVALID_VALUE_STR;
        }
        try {
            SERVICE_CENTER = cursor.getString(cursor.getColumnIndexOrThrow("service_center"));
        } catch (Exception e) {
            e.printStackTrace();
            SERVICE_CENTER = MessageConstants.INVALID_VALUE_STR;
        }
        try {
            SUBJECT = cursor.getString(cursor.getColumnIndexOrThrow("subject"));
        } catch (Exception e) {
            e.printStackTrace();
            SUBJECT = MessageConstants.INVALID_VALUE_STR;
        }
    }

    /**
     * Rejects the Integer.MIN_VALUE sentinel left by a missing thread_id, as well as zero or
     * negative ids.
     */
    public boolean isValid() {
        return THREAD_ID > 0;
    }

}
