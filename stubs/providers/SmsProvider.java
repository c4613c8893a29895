// Stands in for the system SMS provider (authority "sms", Telephony.Sms) that Robolectric lacks:
// an in-memory table of the rows put in, filed by address into threads as the real one does.
package providers;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.net.Uri;

public class SmsProvider extends TableProvider {
    @Override
    protected String[] schema() {
        return new String[]{"CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT, person INTEGER,"
                + " date INTEGER, date_sent INTEGER DEFAULT 0, protocol INTEGER, read INTEGER DEFAULT 0, status INTEGER DEFAULT -1,"
                + " type INTEGER, reply_path_present INTEGER, subject TEXT, body TEXT, service_center TEXT,"
                + " locked INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1, error_code INTEGER DEFAULT 0, seen INTEGER DEFAULT 0)"};
    }

    @Override
    protected String table(Uri uri) {
        return "sms";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        if (!row.containsKey("thread_id")) {
            String address = row.getAsString("address");
            long thread = address == null ? 0 : DatabaseUtils.longForQuery(db,
                    "SELECT IFNULL((SELECT thread_id FROM sms WHERE address = ? LIMIT 1), (SELECT IFNULL(MAX(thread_id), 0) + 1 FROM sms))",
                    new String[]{address});
            row.put("thread_id", thread);
        }
        return super.insert(uri, row);
    }
}
