package com.telnono.flashlight.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telnono.flashlight.erweima.model.ErWeiMaModel;
import com.telnono.flashlight.model.FlashScreenModel;
import com.telnono.flashlight.model.PushSModel;
import com.telnono.flashlight.model.Recommend;
import com.telnono.flashlight.model.Skin;
import com.telnono.flashlight.model.Type;
import com.telnono.flashlight.model.Update;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The app's store, on the tables of TorchDBHelper. Every DAO shares the helper's one connection;
 * close() lets go of this DAO only, and the connection is closed when the last open DAO closes.
 */
public class TorchDAO {

	private static final String[] EWM_TYPES = { null, "联系人", "网站链接", "文本信息" };

	private static int openCount;

	private final TorchDBHelper dbHelper;
	private boolean closed;

	public TorchDAO(Context context) {
		dbHelper = TorchDBHelper.getInstance(context.getApplicationContext());
		synchronized (TorchDAO.class) {
			openCount++;
		}
	}

	private SQLiteDatabase db() {
		return dbHelper.getWritableDatabase();
	}

	// ---------------------------------------------------------------- skin

	public List<Skin> querySKin() {
		List<Skin> skins = new ArrayList<Skin>();
		Cursor c = db().rawQuery("select * from skin order by id", null);
		try {
			while (c.moveToNext()) {
				skins.add(readSkin(c));
			}
		} finally {
			c.close();
		}
		return skins;
	}

	public Skin querySKinFindById(Integer id) {
		Cursor c = db().rawQuery("select * from skin where id=?", new String[] { String.valueOf(id) });
		try {
			return c.moveToFirst() ? readSkin(c) : null;
		} finally {
			c.close();
		}
	}

	public void insertSkin(Skin skin) {
		ContentValues v = new ContentValues();
		v.put("id", skin.id);
		v.put("name", skin.name);
		v.put("note", skin.note);
		v.put("size", skin.size);
		v.put("pub_date", skin.pubDate);
		v.put("icon", skin.icon);
		v.put("url", skin.url);
		v.put("recommend", skin.recommend);
		v.put("rate", skin.rate);
		db().insertWithOnConflict("skin", null, v, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void deleteSkins() {
		db().delete("skin", null, null);
	}

	public void deleteSkin(Integer id) {
		db().delete("skin", "id=?", new String[] { String.valueOf(id) });
	}

	private Skin readSkin(Cursor c) {
		Skin skin = new Skin();
		skin.id = c.getInt(c.getColumnIndex("id"));
		skin.name = c.getString(c.getColumnIndex("name"));
		skin.note = c.getString(c.getColumnIndex("note"));
		skin.size = c.getString(c.getColumnIndex("size"));
		skin.pubDate = c.getInt(c.getColumnIndex("pub_date"));
		skin.icon = c.getString(c.getColumnIndex("icon"));
		skin.url = c.getString(c.getColumnIndex("url"));
		skin.recommend = c.getInt(c.getColumnIndex("recommend"));
		skin.rate = c.getInt(c.getColumnIndex("rate"));
		return skin;
	}

	// ---------------------------------------------------------------- version_update

	/** Keeps only the given update; null clears it. */
	public void saveVersionUpdate(Update update) {
		db().delete("version_update", null, null);
		if (update != null) {
			ContentValues v = new ContentValues();
			v.put("id", update.id);
			v.put("version", update.version);
			v.put("downloadUrl", update.downloadUrl);
			v.put("note", update.note);
			db().insert("version_update", null, v);
		}
	}

	public Update queryVersionUpdate() {
		Cursor c = db().rawQuery("select * from version_update", null);
		try {
			if (!c.moveToFirst()) {
				return null;
			}
			Update update = new Update();
			update.id = c.getInt(c.getColumnIndex("id"));
			update.version = c.getString(c.getColumnIndex("version"));
			update.downloadUrl = c.getString(c.getColumnIndex("downloadUrl"));
			update.note = c.getString(c.getColumnIndex("note"));
			return update;
		} finally {
			c.close();
		}
	}

	// ---------------------------------------------------------------- type

	public List<Type> queryAllType() {
		List<Type> types = new ArrayList<Type>();
		Cursor c = db().rawQuery("select * from type order by id", null);
		try {
			while (c.moveToNext()) {
				types.add(readType(c));
			}
		} finally {
			c.close();
		}
		return types;
	}

	/** Replaces all categories. */
	public void saveType(List<Type> types) {
		SQLiteDatabase db = db();
		db.beginTransaction();
		try {
			db.delete("type", null, null);
			for (Type t : types) {
				insertType(db, t.cid, t.appclassname);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** Sets the name of a category, adding it if missing; a null name leaves it as it is. */
	public void updateType(int cid, String name) {
		if (name == null) {
			return;
		}
		ContentValues v = new ContentValues();
		v.put("appclassname", name);
		if (db().update("type", v, "cid=?", new String[] { String.valueOf(cid) }) == 0) {
			insertType(db(), cid, name);
		}
	}

	/** Never null: a category not stored yet comes back with its cid and an empty name. */
	public Type queryTypeByCid(int cid) {
		Cursor c = db().rawQuery("select * from type where cid=?", new String[] { String.valueOf(cid) });
		try {
			if (c.moveToFirst()) {
				return readType(c);
			}
		} finally {
			c.close();
		}
		Type type = new Type();
		type.cid = cid;
		type.appclassname = "";
		return type;
	}

	private void insertType(SQLiteDatabase db, int cid, String name) {
		ContentValues v = new ContentValues();
		v.put("cid", String.valueOf(cid));
		v.put("appclassname", name);
		db.insert("type", null, v);
	}

	private Type readType(Cursor c) {
		Type type = new Type();
		type.cid = c.getInt(c.getColumnIndex("cid"));
		type.appclassname = c.getString(c.getColumnIndex("appclassname"));
		return type;
	}

	// ---------------------------------------------------------------- typeapp, tuijianapp

	/** Replaces all category apps. */
	public void saveTypeApp(List<Recommend> apps) {
		replaceRecommends("typeapp", null, apps);
	}

	public List<Recommend> queryAllTypeApp() {
		return queryRecommends("select * from typeapp order by sort", null);
	}

	public List<Recommend> queryAppByCid(int cid) {
		return queryRecommends("select * from typeapp where cid=? order by sort", new String[] { String.valueOf(cid) });
	}

	/**
	 * True when the fetched apps of a category hold an app that the previous fetch of that
	 * category did not (false on the first fetch, which has nothing to compare with). The fetched
	 * list is then kept in tuijianapp as the previous fetch for the next call.
	 */
	public boolean checkUpdate(List<Recommend> apps, int cid) {
		String[] args = { String.valueOf(cid) };
		Set<String> previous = new HashSet<String>();
		for (Recommend r : queryRecommends("select * from tuijianapp where cid=?", args)) {
			previous.add(r.id);
		}
		boolean update = false;
		if (!previous.isEmpty()) {
			for (Recommend r : apps) {
				if (!previous.contains(r.id)) {
					update = true;
				}
			}
		}
		replaceRecommends("tuijianapp", String.valueOf(cid), apps);
		return update;
	}

	// ---------------------------------------------------------------- shortcut

	/** Replaces all main-screen shortcuts. */
	public void saveMainshortcut(List<Recommend> shortcuts) {
		replaceRecommends("shortcut", null, shortcuts);
	}

	public List<Recommend> queryAllshortcut() {
		return queryRecommends("select * from shortcut order by sort", null);
	}

	public List<Recommend> queryShortcutByOther(String other) {
		return queryRecommends("select * from shortcut where other=? order by sort", new String[] { other });
	}

	/** Deletes the rows of the table (of one cid when cid is not null) and inserts the list. */
	private void replaceRecommends(String table, String cid, List<Recommend> list) {
		SQLiteDatabase db = db();
		db.beginTransaction();
		try {
			if (cid == null) {
				db.delete(table, null, null);
			} else {
				db.delete(table, "cid=?", new String[] { cid });
			}
			boolean extra = !"tuijianapp".equals(table);
			for (Recommend r : list) {
				ContentValues v = new ContentValues();
				v.put("id", r.id);
				v.put("appclassuid", r.appclassuid);
				v.put("appname", r.appname);
				v.put("appclassname", r.appclassname);
				v.put("applink", r.applink);
				v.put("appdown", r.appdown);
				v.put("sort", r.sort);
				v.put("appcompany", r.appcompany);
				v.put("appicon", r.appicon);
				v.put("uid", r.uid);
				v.put("cid", r.cid);
				v.put("titlet", r.bt);
				v.put("bicon", r.icon);
				if (extra) {
					v.put("sign", r.sign);
					v.put("img", r.img);
					v.put("net", r.net);
					v.put("other", r.other);
				}
				db.insert(table, null, v);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private List<Recommend> queryRecommends(String sql, String[] args) {
		List<Recommend> list = new ArrayList<Recommend>();
		Cursor c = db().rawQuery(sql, args);
		try {
			boolean extra = c.getColumnIndex("other") >= 0;
			while (c.moveToNext()) {
				Recommend r = new Recommend();
				r.id = c.getString(c.getColumnIndex("id"));
				r.appclassuid = c.getString(c.getColumnIndex("appclassuid"));
				r.appname = c.getString(c.getColumnIndex("appname"));
				r.appclassname = c.getString(c.getColumnIndex("appclassname"));
				r.applink = c.getString(c.getColumnIndex("applink"));
				r.appdown = c.getString(c.getColumnIndex("appdown"));
				r.sort = c.getString(c.getColumnIndex("sort"));
				r.appcompany = c.getString(c.getColumnIndex("appcompany"));
				r.appicon = c.getString(c.getColumnIndex("appicon"));
				r.uid = c.getString(c.getColumnIndex("uid"));
				r.cid = c.getString(c.getColumnIndex("cid"));
				r.bt = c.getString(c.getColumnIndex("titlet"));
				r.icon = c.getString(c.getColumnIndex("bicon"));
				if (extra) {
					r.sign = c.getInt(c.getColumnIndex("sign"));
					r.img = c.getString(c.getColumnIndex("img"));
					r.net = c.getString(c.getColumnIndex("net"));
					r.other = c.getString(c.getColumnIndex("other"));
				}
				list.add(r);
			}
		} finally {
			c.close();
		}
		return list;
	}

	// ---------------------------------------------------------------- flashscreen

	public List<FlashScreenModel> queryAllFlashScreen() {
		return queryFlashScreens("select * from flashscreen order by id", null);
	}

	/**
	 * Replaces all flash screens. A model without insertTime is stamped with the time of the
	 * save, so the next launch always finds a time.
	 */
	public void saveFlashScreen(List<FlashScreenModel> flashScreens) {
		String now = String.valueOf(System.currentTimeMillis());
		SQLiteDatabase db = db();
		db.beginTransaction();
		try {
			db.delete("flashscreen", null, null);
			for (FlashScreenModel f : flashScreens) {
				ContentValues v = new ContentValues();
				v.put("id", f.id);
				v.put("appName", f.appName);
				v.put("appDownload", f.appDownload);
				v.put("platform", f.platform);
				v.put("createTime", f.createTime);
				v.put("insertTime", f.insertTime != null ? f.insertTime : now);
				v.put("name", f.name);
				v.put("showCount", f.showCount);
				v.put("pid", f.pid);
				v.put("pic", f.pic);
				v.put("prio", f.prio);
				db.insertWithOnConflict("flashscreen", null, v, SQLiteDatabase.CONFLICT_REPLACE);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void updateFlashScreenInsertTime(String insertTime) {
		ContentValues v = new ContentValues();
		v.put("insertTime", insertTime);
		db().update("flashscreen", v, null, null);
	}

	/** The flash screen of highest prio that has showings left, or null. */
	public FlashScreenModel queryShowFlashScreen() {
		List<FlashScreenModel> list = queryFlashScreens(
				"select * from flashscreen where showCount>0 order by prio desc, id limit 1", null);
		return list.isEmpty() ? null : list.get(0);
	}

	/** Uses one showing of the flash screen. */
	public void updateFlashScreen(FlashScreenModel flashScreen) {
		db().execSQL("update flashscreen set showCount=showCount-1 where id=? and showCount>0",
				new Object[] { flashScreen.id });
	}

	private List<FlashScreenModel> queryFlashScreens(String sql, String[] args) {
		List<FlashScreenModel> list = new ArrayList<FlashScreenModel>();
		Cursor c = db().rawQuery(sql, args);
		try {
			while (c.moveToNext()) {
				FlashScreenModel f = new FlashScreenModel();
				f.id = c.getInt(c.getColumnIndex("id"));
				f.appName = c.getString(c.getColumnIndex("appName"));
				f.appDownload = c.getString(c.getColumnIndex("appDownload"));
				f.platform = c.getInt(c.getColumnIndex("platform"));
				f.createTime = c.getString(c.getColumnIndex("createTime"));
				f.insertTime = c.getString(c.getColumnIndex("insertTime"));
				f.name = c.getString(c.getColumnIndex("name"));
				f.showCount = c.getInt(c.getColumnIndex("showCount"));
				f.pid = c.getInt(c.getColumnIndex("pid"));
				f.pic = c.getString(c.getColumnIndex("pic"));
				f.prio = c.getInt(c.getColumnIndex("prio"));
				list.add(f);
			}
		} finally {
			c.close();
		}
		return list;
	}

	// ---------------------------------------------------------------- push

	/** The stored push entries, or null when there are none. */
	public List<PushSModel> queryPush() {
		List<PushSModel> list = new ArrayList<PushSModel>();
		Cursor c = db().rawQuery("select * from push order by id", null);
		try {
			while (c.moveToNext()) {
				PushSModel p = new PushSModel();
				p.setId(c.getInt(c.getColumnIndex("id")));
				p.setTitle(c.getString(c.getColumnIndex("title")));
				p.setFirstTime(c.getString(c.getColumnIndex("firstTime")));
				p.setLastTime(c.getString(c.getColumnIndex("lastTime")));
				p.setShowModel_t(c.getString(c.getColumnIndex("showModel_t")));
				p.setContent(c.getString(c.getColumnIndex("content")));
				p.setIsshow(c.getInt(c.getColumnIndex("isshow")));
				list.add(p);
			}
		} finally {
			c.close();
		}
		return list.isEmpty() ? null : list;
	}

	public void insertPush(int id, String title, String firstTime, String lastTime, String showModel,
			String content, String isshow) {
		ContentValues v = new ContentValues();
		v.put("id", id);
		v.put("title", title);
		v.put("firstTime", firstTime);
		v.put("lastTime", lastTime);
		v.put("showModel_t", showModel);
		v.put("content", content);
		v.put("isshow", Integer.parseInt(isshow));
		db().insert("push", null, v);
	}

	/** Marks the entry as shown. */
	public void updateshow(int id) {
		ContentValues v = new ContentValues();
		v.put("isshow", 1);
		db().update("push", v, "id=?", new String[] { String.valueOf(id) });
	}

	// ---------------------------------------------------------------- ewm

	/**
	 * QR records of a type: 0 all, 1 contacts, 2 links, 3 texts; type + 10 only the collected
	 * ones. Newest group first, so the records of one group are adjacent.
	 */
	public List<ErWeiMaModel> queryEWM(int type) {
		StringBuilder where = new StringBuilder(" where 1=1");
		List<String> args = new ArrayList<String>();
		if (type >= 10) {
			where.append(" and iscollect=1");
		}
		if (type % 10 > 0 && type % 10 < EWM_TYPES.length) {
			where.append(" and etype=?");
			args.add(EWM_TYPES[type % 10]);
		}
		List<ErWeiMaModel> list = new ArrayList<ErWeiMaModel>();
		Cursor c = db().rawQuery("select * from ewm" + where + " order by egroup_t desc, id desc",
				args.toArray(new String[args.size()]));
		try {
			while (c.moveToNext()) {
				ErWeiMaModel e = new ErWeiMaModel();
				e.setId(c.getInt(c.getColumnIndex("id")));
				e.setType(c.getString(c.getColumnIndex("etype")));
				e.setContent(c.getString(c.getColumnIndex("econtent")));
				e.setCret(c.getString(c.getColumnIndex("ecre_t")));
				e.setGroupt(c.getString(c.getColumnIndex("egroup_t")));
				e.setIscollect(c.getInt(c.getColumnIndex("iscollect")));
				list.add(e);
			}
		} finally {
			c.close();
		}
		return list;
	}

	/** Stores a scanned code of a type (1 contact, 2 link, 3 text) in this month's group, not collected. */
	public void insertEWM(int type, String content, String cret) {
		ContentValues v = new ContentValues();
		v.put("etype", EWM_TYPES[type]);
		v.put("econtent", content);
		v.put("ecre_t", cret);
		v.put("egroup_t", new SimpleDateFormat("yyyyMM", Locale.US).format(new Date()));
		v.put("iscollect", 0);
		db().insert("ewm", null, v);
	}

	public void updatecollect(int iscollect, int id) {
		ContentValues v = new ContentValues();
		v.put("iscollect", iscollect);
		db().update("ewm", v, "id=?", new String[] { String.valueOf(id) });
	}

	public void deleteewmtoid(List<Integer> ids) {
		SQLiteDatabase db = db();
		db.beginTransaction();
		try {
			for (Integer id : ids) {
				db.delete("ewm", "id=?", new String[] { String.valueOf(id) });
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** Lets go of this DAO; the shared connection closes only with the last open DAO. */
	public void close() {
		synchronized (TorchDAO.class) {
			if (closed) {
				return;
			}
			closed = true;
			if (--openCount == 0) {
				dbHelper.close();
			}
		}
	}
}
