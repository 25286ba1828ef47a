/*
 * Defines one contact-query interface over the device's contacts provider. Subclasses supply the
 * column names and query methods, which return cursors, a display name or a photo bitmap. The
 * static initializer picks the subclass once by platform level: ContactApiSdk3 below ECLAIR and
 * ContactApiSdk5 otherwise. It publishes that choice in instance. The Context and ContentResolver
 * go into protected fields through the two init methods, which callers set before querying so
 * subclasses can read them.
 */
package com.telnono.flashlight.contact;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;

/**
 * 联系人Api统一接口
 */
public abstract class ContactApi {

    public abstract String getColumnId();

    public abstract String getColumnDisplayName();

    public abstract String getColumnPhoneNumber();

    public abstract String getColumnEmailAddress();

    public abstract String getColumnContactId();
    
    public abstract String getColumnGivenName();

    public abstract String getColumnFamilyName();

    /**
     * 根据电话号码查询联系人名字
     * @param phoneNumber
     * @return
     */
    public abstract String queryDisplayNameByPhoneNumber(String phoneNumber);
    
	public abstract Cursor queryContacts();
    
    public abstract Cursor queryPhoneNumbers();
    
    public abstract Cursor queryEmailAddresses();
    
    public abstract Cursor queryStructuredNames();
    
    /**
     * 根据ContactId查询头像
     * @param contactId
     * @return
     */
    public abstract Bitmap queryPhotoById(long contactId);
	
    protected Context mContext;
    protected ContentResolver mResolver;
    
    /**
     * Stores the caller's Context for subclasses; nothing here checks it for null.
     */
    public void initContext(Context mContext) {
    	this.mContext = mContext;
    }
    
    public void initContentResolver(ContentResolver mResolver) {
    	this.mResolver = mResolver;
    }
    
    /**
     * Set exactly once when the class loads, so every caller shares the same implementation.
     */
    public static ContactApi instance;
    static {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) {
            instance = new ContactApiSdk3();
        } else {
            instance = new ContactApiSdk5();
        }
    }
}
