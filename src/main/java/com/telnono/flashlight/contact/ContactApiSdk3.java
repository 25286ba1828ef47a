/*
 * Maps the contact interface onto the pre-SDK-5 android.provider.Contacts tables. The column
 * getters return the names of the columns that the query methods project, so the Cursors returned
 * by queryContacts, queryPhoneNumbers and queryEmailAddresses can be read through those getters.
 * Every query goes through the resolver held by ContactApi. Name lookup and photo loading open
 * their Cursor or stream and close it before returning.
 */
package com.telnono.flashlight.contact;

import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.Contacts.ContactMethods;
import android.provider.Contacts.People;
import android.provider.Contacts.Phones;

import java.io.IOException;
import java.io.InputStream;

/**
 * 联系人Api, SDK 5 以下 (android.provider.Contacts)
 */
@SuppressWarnings("deprecation")
public class ContactApiSdk3 extends ContactApi {

    @Override
    public String getColumnId() {
        return People._ID;
    }

    @Override
    public String getColumnDisplayName() {
        return People.DISPLAY_NAME;
    }

    @Override
    public String getColumnPhoneNumber() {
        return Phones.NUMBER;
    }

    @Override
    public String getColumnEmailAddress() {
        return ContactMethods.DATA;
    }

    @Override
    public String getColumnContactId() {
        // Phone rows point to their person through PERSON_ID, so phone rows can be matched to the
        // People._ID values from queryContacts.
        return Phones.PERSON_ID;
    }

    /**
     * These SDKs keep a person's whole name in one column, so given and family name both read it.
     */
    @Override
    public String getColumnGivenName() {
        return People.NAME;
    }

    @Override
    public String getColumnFamilyName() {
        return People.NAME;
    }

    @Override
    public String queryDisplayNameByPhoneNumber(String phoneNumber) {
        // Uri.encode escapes characters such as '+' and '/' so the number stays a single path
        // segment of the filter URL.
        Uri uri = Uri.withAppendedPath(Phones.CONTENT_FILTER_URL, Uri.encode(phoneNumber));
        Cursor cursor = mResolver.query(uri, new String[] { Phones.DISPLAY_NAME }, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            // Only the first matching row counts; no match gives null.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            // The finally block closes the Cursor on both the found and the not-found path.
            cursor.close();
        }
    }

    @Override
    public Cursor queryContacts() {
        return mResolver.query(People.CONTENT_URI,
                new String[] { getColumnId(), getColumnDisplayName() }, null, null, null);
    }

    @Override
    public Cursor queryPhoneNumbers() {
        return mResolver.query(Phones.CONTENT_URI,
                new String[] { getColumnContactId(), getColumnPhoneNumber() }, null, null, null);
    }

    @Override
    public Cursor queryEmailAddresses() {
        return mResolver.query(ContactMethods.CONTENT_EMAIL_URI,
                new String[] { ContactMethods.PERSON_ID, getColumnEmailAddress() }, null, null, null);
    }

    @Override
    public Cursor queryStructuredNames() {
        // Only the single NAME column is projected here, since given and family name map to the
        // same column.
        return mResolver.query(People.CONTENT_URI,
                new String[] { getColumnId(), getColumnGivenName() }, null, null, null);
    }

    @Override
    public Bitmap queryPhotoById(long contactId) {
        // The photo is looked up by the person's row URI, People.CONTENT_URI plus the id.
        Uri uri = ContentUris.withAppendedId(People.CONTENT_URI, contactId);
        InputStream in = People.openContactPhotoInputStream(mResolver, uri);
        if (in == null) {
            return null;
        }
        try {
            // BitmapFactory.decodeStream returns null when the stream holds no decodable image, so
            // callers get null in that case too.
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
