// Stands in for the system contacts provider (authority "com.android.contacts", ContactsContract) that
// Robolectric lacks: raw contacts and their data rows (name, phone) kept in tables, one contact per raw
// contact; contacts, phones and vCards (as_vcard / as_multi_vcard with ':'-joined lookup keys) read from them.
package providers;

import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ContactsProvider extends TableProvider {
    @Override
    protected String[] schema() {
        // Lookup keys are 'lookup' plus the raw contact id and photo_thumb_uri is always NULL,
        // unlike Android's encoded keys and stored photos.
        return new String[]{"CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT)",
                "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT)",
                "CREATE VIEW contacts AS SELECT r._id AS _id, 'lookup' || r._id AS lookup, (SELECT data1 FROM data WHERE raw_contact_id = r._id"
                        + " AND mimetype = '" + StructuredName.CONTENT_ITEM_TYPE + "') AS display_name, NULL AS photo_thumb_uri FROM raw_contacts r",
                "CREATE VIEW phones AS SELECT d._id AS _id, c._id AS contact_id, c.display_name AS display_name,"
                        + " d.data1 AS data1, c.photo_thumb_uri AS photo_thumb_uri"
                        + " FROM data d JOIN contacts c ON c._id = d.raw_contact_id WHERE d.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'"};
    }

    @Override
    protected String table(Uri uri) {
        // Other URIs resolve by first path segment only, so trailing ids or lookup segments don't
        // narrow the rows as they do on Android.
        return uri.getPath().equals("/data/phones") ? "phones" : uri.getPathSegments().get(0);
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        StringBuilder vcf = new StringBuilder();
        for (String key : uri.getLastPathSegment().split(":")) {
            try (Cursor c = db.query("contacts", new String[]{"_id", "display_name"}, "lookup = ?", new String[]{key}, null, null, null)) {
                if (!c.moveToFirst()) throw new FileNotFoundException("No contact " + key);
                String name = c.getString(1) == null ? "" : c.getString(1);
                vcf.append("BEGIN:VCARD\r\nVERSION:3.0\r\nN:;").append(name).append(";;;\r\nFN:").append(name).append("\r\n");
                try (Cursor p = db.query("phones", new String[]{"data1"}, "contact_id = ?", new String[]{c.getString(0)}, null, null, "_id")) {
                    while (p.moveToNext()) vcf.append("TEL:").append(p.getString(0)).append("\r\n");
                }
                vcf.append("END:VCARD\r\n");
            }
        }
        try {
            File file = File.createTempFile("vcard", ".vcf", getContext().getCacheDir());
            Files.write(file.toPath(), vcf.toString().getBytes(StandardCharsets.UTF_8));
            return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }
}
