/*
 * Exercises the SQLite store behind TorchDAO under Robolectric, one behaviour per test. setUp
 * builds a fresh DAO but reaches the same TorchDBHelper instance every test uses, so it wipes each
 * table before the test runs. Tests write through the DAO, or through raw SQL for the ewm table,
 * and read back with its query methods. The app factory builds Recommend rows whose class name
 * follows their category, so category queries can be checked by count and appname.
 */
package com.telnono.flashlight.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;


import com.telnono.flashlight.erweima.model.ErWeiMaModel;
import com.telnono.flashlight.model.FlashScreenModel;
import com.telnono.flashlight.model.Recommend;
import com.telnono.flashlight.model.Type;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Robolectric supplies the Context and the SQLiteDatabase the DAO needs, without a device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the store and the client need no app start
public class TorchDAOTest {

	private Context context;
	private TorchDAO dao;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		dao = new TorchDAO(context);
		// the helper is one instance for the whole process: start each test from empty tables
		SQLiteDatabase db = TorchDBHelper.getInstance(context).getWritableDatabase();
		// A table missing from this list would keep rows from an earlier test, so checks such as
		// two types after one save and one update would drift.
		for (String table : new String[] { "skin", "version_update", "type", "typeapp", "tuijianapp",
				"shortcut", "flashscreen", "push", "ewm" }) {
			db.delete(table, null, null);
		}
	}

	/**
	 * Builds a minimal Recommend: id "3" with cid 40 gives appname "app3" and appclassname
	 * "class40", so rows of one category share a class name and differ only by appname.
	 */
	private static Recommend app(String id, int cid) {
		Recommend r = new Recommend();
		r.id = id;
		r.cid = String.valueOf(cid);
		r.appname = "app" + id;
		r.appclassname = "class" + cid;
		return r;
	}

	@Test
	public void queriesOfAnEmptyStoreGiveNoNulls() {
		assertTrue(dao.querySKin().isEmpty());
		assertNull(dao.querySKinFindById(1));
		assertNull(dao.queryVersionUpdate());
		assertNull(dao.queryPush());
		assertNull(dao.queryShowFlashScreen());
		assertTrue(dao.queryAllFlashScreen().isEmpty());
		assertTrue(dao.queryAllType().isEmpty());
		assertTrue(dao.queryAllTypeApp().isEmpty());
		assertTrue(dao.queryEWM(0).isEmpty());
		// 35, 40 and 38 are the category ids the served recommend data is checked against in
		// TorchTaskTest; each must resolve before any type row is saved.
		for (int cid : new int[] { 35, 40, 38 }) {
			assertNotNull(dao.queryTypeByCid(cid).appclassname);
			dao.queryAppByCid(cid).add(app("1", cid)); // the find screen adds to it
		}
	}

	@Test
	public void typeNamesAreSetAddedAndKeptOnNull() {
		Type t = new Type();
		t.cid = 35;
		t.appclassname = "精品";
		dao.saveType(Collections.singletonList(t));
		dao.updateType(35, null);
		assertEquals("精品", dao.queryTypeByCid(35).appclassname);
		dao.updateType(40, "市场导航");
		assertEquals("市场导航", dao.queryTypeByCid(40).appclassname);
		assertEquals(2, dao.queryAllType().size());
	}

	@Test
	public void checkUpdateTellsOfAnAppTheLastFetchDidNotHave() {
		assertFalse(dao.checkUpdate(Arrays.asList(app("1", 40), app("2", 40)), 40));
		assertFalse(dao.checkUpdate(Arrays.asList(app("2", 40), app("1", 40)), 40));
		assertFalse(dao.checkUpdate(Arrays.asList(app("1", 40)), 40));
		assertFalse(dao.checkUpdate(Arrays.asList(app("7", 38)), 38));
		// saving the category apps, as the find screen does first, does not hide the change
		dao.saveTypeApp(Arrays.asList(app("1", 40), app("3", 40)));
		assertTrue(dao.checkUpdate(Arrays.asList(app("1", 40), app("3", 40)), 40));
		assertFalse(dao.checkUpdate(Arrays.asList(app("7", 38)), 38));
		// Both saved apps are still found by cid 40 after checkUpdate, so checking leaves the
		// stored rows as they were.
		assertEquals(2, dao.queryAppByCid(40).size());
	}

	@Test
	public void shortcutsAreReplacedAndFilteredByOther() {
		Recommend a = app("1", 41), b = app("2", 41), c = app("3", 41);
		a.other = "0";
		b.other = "0";
		c.other = "1";
		dao.saveMainshortcut(Arrays.asList(app("9", 41)));
		dao.saveMainshortcut(Arrays.asList(a, b, c));
		assertEquals(3, dao.queryAllshortcut().size());
		assertEquals("app2", dao.queryShortcutByOther("0").get(1).appname);
	}

	@Test
	public void flashScreenTimeIsStampedAndShowingsAreUsedUp() {
		FlashScreenModel f = new FlashScreenModel();
		f.id = 1;
		f.showCount = 2;
		// MainActivity stamps the time, then saves what it fetched
		dao.updateFlashScreenInsertTime("5");
		dao.saveFlashScreen(new ArrayList<FlashScreenModel>(Collections.singletonList(f)));
		// insertTime is stamped at save time in milliseconds, not taken from the earlier "5". The
		// 60-second margin allows slow runs and still rules that value out. A later
		// updateFlashScreenInsertTime then overwrites the stored time.
		long saved = Long.parseLong(dao.queryAllFlashScreen().get(0).insertTime);
		assertTrue(System.currentTimeMillis() - saved < 60000);
		dao.updateFlashScreenInsertTime("12345");
		assertEquals("12345", dao.queryAllFlashScreen().get(0).insertTime);

		// Each call hands back the row queryShowFlashScreen chose, using up one showing: showCount
		// 2 drops to 1, and at 0 there is nothing left to show, so the query returns null.
		dao.updateFlashScreen(dao.queryShowFlashScreen());
		assertEquals(1, dao.queryShowFlashScreen().showCount);
		dao.updateFlashScreen(dao.queryShowFlashScreen());
		assertNull(dao.queryShowFlashScreen());
	}

	@Test
	public void pushEntriesAreMarkedShown() {
		dao.insertPush(4, "t", "a", "b", "{\"t\":\"0-24\"}", "{}", "0");
		assertEquals(0, dao.queryPush().get(0).getIsshow());
		dao.updateshow(4);
		assertEquals(1, dao.queryPush().get(0).getIsshow());
		assertEquals("{\"t\":\"0-24\"}", dao.queryPush().get(0).getShowModel_t());
	}

	@Test
	public void queryEWMFiltersByTypeAndCollectAndKeepsGroupsTogether() {
		SQLiteDatabase db = TorchDBHelper.getInstance(context).getWritableDatabase();
		// Each row gives etype, egroup_t and iscollect; content and creation time are the same for
		// every row.
		Object[][] rows = { { "联系人", "201501", 0 }, { "网站链接", "201502", 1 }, { "文本信息", "201501", 1 },
				{ "网站链接", "201501", 0 }, { "联系人", "201502", 1 } };
		for (Object[] r : rows) {
			db.execSQL("insert into ewm(etype,econtent,ecre_t,egroup_t,iscollect) values(?,?,?,?,?)",
					new Object[] { r[0], "c", "2015", r[1], r[2] });
		}
		// Type 0 returns all five rows, grouped and with the higher group 201502 first. Types 1
		// and 2 each return the two rows of one etype, and 3 returns the single text row. 10
		// returns the three rows with iscollect 1, and 12 returns one of them.
		List<ErWeiMaModel> all = dao.queryEWM(0);
		assertEquals(5, all.size());
		assertEquals(Arrays.asList("201502", "201502", "201501", "201501", "201501"), groups(all));
		assertEquals(2, dao.queryEWM(1).size());
		assertEquals(2, dao.queryEWM(2).size());
		assertEquals("文本信息", dao.queryEWM(3).get(0).getType());
		assertEquals(3, dao.queryEWM(10).size());
		assertEquals(1, dao.queryEWM(12).size());

		// updatecollect(0, id) clears that row's collect flag, so it drops out of type 12.
		// Deleting all.get(0) and all.get(4) by id then leaves 3 of the 5 rows.
		dao.updatecollect(0, dao.queryEWM(12).get(0).getId());
		assertTrue(dao.queryEWM(12).isEmpty());
		dao.deleteewmtoid(Arrays.asList(all.get(0).getId(), all.get(4).getId()));
		assertEquals(3, dao.queryEWM(0).size());
	}

	/**
	 * Maps rows to their egroup_t values so the list's order is checked in one assertion.
	 */
	private static List<String> groups(List<ErWeiMaModel> list) {
		List<String> groups = new ArrayList<String>();
		for (ErWeiMaModel e : list) {
			groups.add(e.getGroupt());
		}
		return groups;
	}

	@Test
	public void closeLeavesOtherDaosWorking() {
		TorchDAO other = new TorchDAO(context);
		SQLiteDatabase inUse = TorchDBHelper.getInstance(context).getWritableDatabase();
		dao.saveVersionUpdate(new com.telnono.flashlight.model.Update());
		other.close();
		other.close();
		assertTrue(inUse.isOpen());
		assertNotNull(dao.queryVersionUpdate());
		dao.saveVersionUpdate(null);
		assertNull(dao.queryVersionUpdate());
	}
}
