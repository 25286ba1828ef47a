/*
 * Maps the contact interface onto the SDK 5+ ContactsContract tables, through the resolver held by
 * ContactApi. The column getters name the columns that the query methods project, so callers read
 * the returned Cursors through them. Phone, email and name rows all carry Data.CONTACT_ID, which
 * joins them to the Contacts._ID values from queryContacts. Name lookup and photo loading close
 * their Cursor or stream before returning.
 */
package com.telnono.flashlight.contact;

import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;

import java.io.IOException;
import java.io.InputStream;

/**
 * 联系人Api, SDK 5 及以上 (ContactsContract)
 */
public class ContactApiSdk5 extends ContactApi {

    @Override
    public String getColumnId() {
        return Contacts._ID;
    }

    @Override
    public String getColumnDisplayName() {
        return Contacts.DISPLAY_NAME;
    }

    @Override
    public String getColumnPhoneNumber() {
        return Phone.NUMBER;
    }

    @Override
    public String getColumnEmailAddress() {
        return Email.DATA;
    }

    @Override
    public String getColumnContactId() {
        // Phone, email and structured-name rows are all rows of the Data table, so this one column
        // links each of them to its contact.
        return Data.CONTACT_ID;
    }

    @Override
    public String getColumnGivenName() {
        return StructuredName.GIVEN_NAME;
    }

    @Override
    public String getColumnFamilyName() {
        return StructuredName.FAMILY_NAME;
    }

    @Override
    public String queryDisplayNameByPhoneNumber(String phoneNumber) {
        // PhoneLookup matches the number against stored numbers. Uri.encode keeps characters such
        // as '+' or '/' inside a single path segment.
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        Cursor cursor = mResolver.query(uri, new String[] { PhoneLookup.DISPLAY_NAME }, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            // Takes the first match, or null when no contact has the number. The finally block
            // then closes the Cursor.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    @Override
    public Cursor queryContacts() {
        return mResolver.query(Contacts.CONTENT_URI,
                new String[] { getColumnId(), getColumnDisplayName() }, null, null, null);
    }

    @Override
    public Cursor queryPhoneNumbers() {
        return mResolver.query(Phone.CONTENT_URI,
                new String[] { getColumnContactId(), getColumnPhoneNumber() }, null, null, null);
    }

    @Override
    public Cursor queryEmailAddresses() {
        return mResolver.query(Email.CONTENT_URI,
                new String[] { getColumnContactId(), getColumnEmailAddress() }, null, null, null);
    }

    @Override
    public Cursor queryStructuredNames() {
        // The Data table mixes every kind of row, so the MIMETYPE filter keeps only
        // structured-name rows, the only ones whose given and family columns hold names. A contact
        // made of several raw contacts can yield several rows.
        return mResolver.query(Data.CONTENT_URI,
                new String[] { getColumnContactId(), getColumnGivenName(), getColumnFamilyName() },
                Data.MIMETYPE + " = ?", new String[] { StructuredName.CONTENT_ITEM_TYPE }, null);
    }

    @Override
    public Bitmap queryPhotoById(long contactId) {
        // Builds the contact's URI from its Contacts._ID, and the photo stream is opened from that
        // URI.
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        InputStream in = Contacts.openContactPhotoInputStream(mResolver, uri);
        if (in == null) {
            return null;
        }
        try {
            // Returns null when the stream cannot be decoded into an image.
            return BitmapFactory.decodeStream(in);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
