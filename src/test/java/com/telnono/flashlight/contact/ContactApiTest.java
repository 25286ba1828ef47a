/*
 * Tests ContactApi.instance against a content provider registered under the contacts authority.
 * The provider answers each query by its URI path with fixed rows for one contact, id 7. The
 * single test checks the name lookup by number, the contact, phone, e-mail and structured-name
 * cursors, and photo decoding.
 */
package com.telnono.flashlight.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/** ContactApi.instance answering from a contacts provider the test registers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContactApiTest {

	/** The contacts provider's stand-in: one contact, 张三, with a number, an address and a photo. */
	public static class Contacts extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor c = new MatrixCursor(projection);
			String path = uri.getPath();
			if (path.startsWith("/phone_lookup/")) {
				// Only this exact number matches. Any other number, such as 10086, gets an empty
				// cursor, which the test expects to give null.
				if (uri.getLastPathSegment().equals("13800000000")) {
					c.addRow(new Object[] { "张三" });
				}
			} else if (path.equals("/contacts")) {
				c.addRow(new Object[] { 7, "张三" });
			} else if (path.equals("/data/phones")) {
				c.addRow(new Object[] { 7, "13800000000" });
			} else if (path.equals("/data/emails")) {
				c.addRow(new Object[] { 7, "zs@example.com" });
			} else if (path.equals("/data") && Arrays.asList(args).contains(StructuredName.CONTENT_ITEM_TYPE)) {
				// The assertions expect given name 三 and family name 张, so the projection must
				// list the id, then the given name, then the family name.
				c.addRow(new Object[] { 7, "三", "张" });
			} else if (path.equals("/contacts/7/photo")) {
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				// A blank 3x2 PNG is enough for the test to check that the photo bytes decode. It
				// asserts a width of 3.
				Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
				c.addRow(new Object[] { png.toByteArray() });
			}
			return c;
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
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * A shared singleton, so setUp initialises it again for each test's application and resolver.
	 */
	private final ContactApi api = ContactApi.instance;

	@Before
	public void setUp() {
		// Registers the fake provider under the real contacts authority, so the API's ordinary
		// queries reach it.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		api.initContext(RuntimeEnvironment.getApplication());
		api.initContentResolver(RuntimeEnvironment.getApplication().getContentResolver());
	}

	/**
	 * Checks that the cursor holds exactly one row, reads one column by name, and always closes
	 * the cursor, even when an assertion fails.
	 */
	private String only(Cursor c, String column) {
		try {
			assertTrue(c.moveToFirst());
			assertEquals(1, c.getCount());
			return c.getString(c.getColumnIndexOrThrow(column));
		} finally {
			c.close();
		}
	}

	@Test
	public void answersFromTheContactsProvider() {
		assertTrue(api instanceof ContactApiSdk5);
		assertEquals("张三", api.queryDisplayNameByPhoneNumber("13800000000"));
		assertNull(api.queryDisplayNameByPhoneNumber("10086"));
		assertEquals("张三", only(api.queryContacts(), api.getColumnDisplayName()));
		assertEquals("13800000000", only(api.queryPhoneNumbers(), api.getColumnPhoneNumber()));
		assertEquals("zs@example.com", only(api.queryEmailAddresses(), api.getColumnEmailAddress()));
		assertEquals("7", only(api.queryEmailAddresses(), api.getColumnContactId()));
		assertEquals("张", only(api.queryStructuredNames(), api.getColumnFamilyName()));
		assertEquals("三", only(api.queryStructuredNames(), api.getColumnGivenName()));
		Bitmap photo = api.queryPhotoById(7);
		assertEquals(3, photo.getWidth());
		// No photo row exists for id 8, so the empty cursor must give null rather than a bitmap.
		assertNull(api.queryPhotoById(8));
	}
}
