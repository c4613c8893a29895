// Stands in for the system call-log provider (authority "call_log", CallLog.Calls) that Robolectric lacks:
// an in-memory table of the calls put in.
package providers;

import android.net.Uri;

public class CallLogProvider extends TableProvider {
    @Override
    protected String[] schema() {
        return new String[]{"CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, formatted_number TEXT,"
                + " normalized_number TEXT, numberlabel TEXT, name TEXT, countryiso TEXT, subject TEXT, via_number TEXT,"
                + " geocoded_location TEXT, call_screening_app_name TEXT, call_screening_component_name TEXT,"
                + " subscription_component_name TEXT, subscription_id TEXT, post_dial_digits TEXT DEFAULT '', transcription TEXT,"
                + " photo_uri TEXT, date INTEGER, duration INTEGER, data_usage INTEGER, type INTEGER, numbertype INTEGER,"
                + " block_reason INTEGER DEFAULT 0, missed_reason INTEGER DEFAULT 0, features INTEGER DEFAULT 0,"
                + " presentation INTEGER DEFAULT 1, priority INTEGER DEFAULT 0, is_read INTEGER, new INTEGER)"};
    }

    @Override
    protected String table(Uri uri) {
        // Any URI, even calls/5, reaches the whole table; Android's provider narrows item URIs to
        // their row.
        return "calls";
    }
}
