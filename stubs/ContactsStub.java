/*
 * Стенд контактов телефона (stand-in for the phone's contacts provider, which Robolectric lacks):
 * a ContentProvider holding a few contacts (name, address) that answers the two queries of
 * TopAct and TopVariantAct. The start and the tests register it for ContactsContract.AUTHORITY.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

public class ContactsStub extends ContentProvider {

    // имя, адрес; _id контакта - номер строки с 1
    private static final String[][] CONTACTS = {
            {"Оля Петренко", "olya@example.com"},
            {"Тарас Коваль", "taras@example.com"},
            {"Ира Бондар", "ira@example.com"}};

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
            MatrixCursor cur = new MatrixCursor(new String[]{ContactsContract.Contacts._ID});
            for (int i = 1; i <= CONTACTS.length; i++) cur.addRow(new Object[]{i});
            return cur;
        }
        if (uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI)) {
            MatrixCursor cur = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Email._ID,
                    ContactsContract.CommonDataKinds.Email.DATA, ContactsContract.CommonDataKinds.Email.DISPLAY_NAME});
            for (int i = 1; i <= CONTACTS.length; i++) {
                if (String.valueOf(i).equals(selectionArgs[0])) cur.addRow(new Object[]{i, CONTACTS[i - 1][1], CONTACTS[i - 1][0]});
            }
            return cur;
        }
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
