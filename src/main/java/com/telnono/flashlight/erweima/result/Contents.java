/*
 * Lists the extra keys of the platform contact insert intent for the first, second and third phone
 * number and email. Index i holds the key for the (i+1)th value, so values are filled in that
 * order.
 */
package com.telnono.flashlight.erweima.result;

import android.provider.ContactsContract;

/**
 * Keys of the contact insert screen's extras.
 */
public final class Contents {

	/**
	 * Three keys, so at most three phone numbers can be passed.
	 */
	public static final String[] PHONE_KEYS = { ContactsContract.Intents.Insert.PHONE,
			ContactsContract.Intents.Insert.SECONDARY_PHONE,
			ContactsContract.Intents.Insert.TERTIARY_PHONE };

	/**
	 * Three keys, so at most three email addresses can be passed.
	 */
	public static final String[] EMAIL_KEYS = { ContactsContract.Intents.Insert.EMAIL,
			ContactsContract.Intents.Insert.SECONDARY_EMAIL,
			ContactsContract.Intents.Insert.TERTIARY_EMAIL };

}
