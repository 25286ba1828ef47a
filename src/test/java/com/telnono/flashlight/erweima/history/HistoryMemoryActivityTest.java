/*
 * Drives the QR history screen end to end against real rows of the ewm table, reached through the
 * TorchDBHelper singleton. setUp empties the table, seeds three records and builds the activity;
 * the ViewPager's first two pages then give the history list and the collected list. The single
 * test works in order through month headers, the type filter, the tap dialogs, collecting, and the
 * bottom menu's copy, share, select-all and delete. Each step sees the rows and selection the
 * previous steps left behind, so the steps cannot be reordered freely.
 */
package com.telnono.flashlight.erweima.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.telnono.flashlight.R;
import com.telnono.flashlight.util.TorchDBHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The QR history screen over rows of table ewm. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HistoryMemoryActivityTest {

	private SQLiteDatabase db;
	private HistoryMemoryActivity activity;
	private ListView history, collected;

	/**
	 * Writes one ewm row and returns its row id. cret holds the structured contact fields and is
	 * null for plain records, group is the year and month the history list groups by, and collect
	 * 1 marks a collected record.
	 */
	private long insert(String type, String content, String cret, String group, int collect) {
		ContentValues v = new ContentValues();
		v.put("etype", type);
		v.put("econtent", content);
		v.put("ecre_t", cret);
		v.put("egroup_t", group);
		v.put("iscollect", collect);
		return db.insert("ewm", null, v);
	}

	@Before
	public void setUp() {
		db = TorchDBHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
		// Clearing first makes every count below depend only on the three inserts that follow.
		db.delete("ewm", null, null);
		// Seeds two records in 201405, one of them collected, and one in 201312. The history list
		// therefore gets two month groups and the collected list gets one.
		insert("联系人", "张三", "张三;;;13800000000;;zs@example.com;;note;;addr;;org;boss;;19900101", "201405", 1);
		insert("文本信息", "hello", null, "201312", 0);
		insert("网站链接", "HTTP://EXAMPLE.COM/a", null, "201405", 0);
		activity = Robolectric.buildActivity(HistoryMemoryActivity.class).setup().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		// Page 0 holds the full history and page 1 the collected records. Both pages use the same
		// list id, so each lookup is scoped to its page.
		history = (ListView) pager.getChildAt(0).findViewById(R.id.ewmlistView);
		collected = (ListView) pager.getChildAt(1).findViewById(R.id.ewmlistView);
	}

	private View row(ListView list, int position) {
		// Inflates a fresh row through the adapter instead of reading a laid-out child, so
		// positions count header entries too.
		return list.getAdapter().getView(position, null, list);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Clicks a history row, checks the confirmation dialog's title and presses its positive
	 * button. It then idles the main looper so work posted by that button finishes before the
	 * caller inspects intents or the clipboard.
	 */
	private void tap(int position, String expectedTitle) {
		history.performItemClick(row(history, position), position, position);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(expectedTitle, shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String clipboard() {
		return ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
	}

	@Test
	public void listsFiltersCollectsAndActsOnRecords() {
		// Month groups, newest first: 201405 (link, contact) and 201312 (text); headers are not rows.
		assertEquals(5, history.getAdapter().getCount());
		// The five entries are: the 201405 header at 0, the link at 1, the contact at 2, the
		// 201312 header at 3 and the text at 4.
		assertEquals("2014年05月", ((TextView) row(history, 0).findViewById(R.id.header)).getText().toString());
		assertEquals("网站链接", ((TextView) row(history, 1).findViewById(R.id.textViewtype)).getText().toString());
		assertEquals("hello", ((TextView) row(history, 4).findViewById(R.id.textViewcontent)).getText().toString());
		// Header entries report disabled so they take no clicks, while record rows stay enabled.
		// Asking for an item one past the end gives null rather than throwing.
		assertFalse(history.getAdapter().isEnabled(3));
		assertTrue(history.getAdapter().isEnabled(4));
		assertNull(history.getAdapter().getItem(5));
		// The collected list holds one 201405 header plus the collected contact.
		assertEquals(2, collected.getAdapter().getCount());

		// The tabs follow the pages' titles and switch pages.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0);
		// The tab at index 1 carries the collected page's title, and clicking it moves the pager
		// to page 1.
		assertEquals("我的收藏", ((TextView) tabs.getChildAt(1)).getText().toString());
		tabs.getChildAt(1).performClick();
		assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());

		// The type filter applies to both tabs; collected ones are queried as type + 10.
		Spinner spinner = (Spinner) activity.findViewById(R.id.erweimaspinner);
		// The listener is called directly. Position 1 leaves a header plus one record in both
		// lists, and since only the contact is collected, this filter keeps the contact.
		spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 1, 1);
		assertEquals(2, history.getAdapter().getCount());
		assertEquals(2, collected.getAdapter().getCount());
		// Position 3 keeps a header plus one uncollected record in history and empties the
		// collected list.
		spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 3, 3);
		assertEquals(2, history.getAdapter().getCount());
		assertEquals(0, collected.getAdapter().getCount());
		// Position 0 restores the unfiltered lists, so the row positions used below hold again.
		spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 0, 0);

		// The three tap actions: contact to the insert screen, link opened, text copied.
		tap(2, "确认添加联系人吗？");
		// The contact's cret fields become insert extras: name, phone, email and job title, plus
		// notes made of the birthday, a newline, then the note.
		Intent contact = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT_OR_EDIT, contact.getAction());
		assertEquals("张三", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));
		assertEquals("13800000000", contact.getStringExtra(ContactsContract.Intents.Insert.PHONE));
		assertEquals("zs@example.com", contact.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
		assertEquals("19900101\nnote", contact.getStringExtra(ContactsContract.Intents.Insert.NOTES));
		assertEquals("boss", contact.getStringExtra(ContactsContract.Intents.Insert.JOB_TITLE));
		tap(1, "确认开打链接");
		Intent link = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		// The scheme is lowercased while the host and path keep their original case.
		assertEquals("http://EXAMPLE.COM/a", link.getDataString());
		tap(4, "需要负责下列文本吗？");
		assertEquals("hello", clipboard());

		// Collecting the text shows it in the collected tab.
		row(history, 4).findViewById(R.id.imageViewcollect).performClick();
		// There are now four entries: a header and the contact for 201405, and a header and the
		// text for 201312.
		assertEquals(4, collected.getAdapter().getCount());

		// Checked rows open the bottom menu: copy and share join their contents.
		((CheckBox) row(history, 1).findViewById(R.id.ewmcheckBox)).setChecked(true);
		((CheckBox) row(history, 4).findViewById(R.id.ewmcheckBox)).setChecked(true);
		// The bottom menu sits beside the list in the history page, so it is looked up from the
		// list's parent.
		View menu = ((View) history.getParent()).findViewById(R.id.buttommenu);
		assertEquals(View.VISIBLE, menu.getVisibility());
		// The selection count covers the two checked records only, never headers.
		assertEquals("选中2条记录", text(R.id.textxuanzhong));
		menu.findViewById(R.id.imageView2).performClick();
		// Copy joins the checked contents in list order with no separator: the link first, then
		// the text.
		assertEquals("HTTP://EXAMPLE.COM/ahello", clipboard());
		menu.findViewById(R.id.imageView3).performClick();
		// Share goes through a chooser, so the ACTION_SEND intent is the one wrapped in
		// EXTRA_INTENT.
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("HTTP://EXAMPLE.COM/ahello", share.getStringExtra(Intent.EXTRA_TEXT));

		// Select all, then delete: the records leave the table and both tabs.
		menu.findViewById(R.id.imageView1).performClick();
		// Select all checks the three records and skips the two headers.
		assertEquals("选中3条记录", text(R.id.textxuanzhong));
		menu.findViewById(R.id.imageView4).performClick();
		// After delete, the menu hides and the title bar returns. The lists are left with no
		// headers, and the table's own row count confirms the records were removed from the
		// database.
		assertEquals(View.GONE, menu.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.linertitles).getVisibility());
		assertEquals(0, history.getAdapter().getCount());
		assertEquals(0, collected.getAdapter().getCount());
		assertEquals(0, android.database.DatabaseUtils.queryNumEntries(db, "ewm"));
	}
}
