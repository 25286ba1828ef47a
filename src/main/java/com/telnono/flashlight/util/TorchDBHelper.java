/*
 * Opens the local SQLite database tuijian.db at schema version 15 through one shared
 * SQLiteOpenHelper and defines its tables. A fresh install runs onCreate, which builds all ten
 * tables; an older install runs onUpgrade, which drops the tables whose layout changed since that
 * version and then reruns the create statements. Because every create uses "if not exists",
 * surviving tables keep their rows and dropped ones come back empty.
 */
package com.telnono.flashlight.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TorchDBHelper extends SQLiteOpenHelper {

    private static final String CREATE_VERSION_UPDATE =
            "create table if not exists version_update(id INTEGER PRIMARY KEY,version varchar(20),downloadUrl text,note text)";

    /**
     * Like bannerapp, shortcut and typeapp, this table has no primary key, so rows with the same
     * id can be stored side by side.
     */
    private static final String CREATE_FLOW_TABLE_SQL =
            "create table if not exists tuijianapp(id INTEGER ,appclassuid varchar(50),appname varchar(50),appclassname varchar(50),applink varchar(100),appdown varchar(100),sort INTEGER,appcompany varchar(100),appicon varchar(100),uid varchar(20),cid varchar(20),titlet text,bicon text)";

    private static final String CREATE_BANNER_TIME =
            "create table if not exists bannerapp(id INTEGER ,appclassuid varchar(50),appname varchar(50),appclassname varchar(50),applink varchar(100),appdown varchar(100),sort INTEGER,appcompany varchar(100),appicon varchar(100),uid varchar(20),cid varchar(20),titlet text,bicon text)";

    private static final String CREATE_MAIN_FIND =
            "create table if not exists shortcut(id INTEGER ,appclassuid varchar(50),appname varchar(50),appclassname varchar(50),applink varchar(100),appdown varchar(100),sort INTEGER,appcompany varchar(100),appicon varchar(100),uid varchar(20),cid varchar(20),titlet text,bicon text,sign INTEGER,img varchar(100),net varchar(100),other varchar(10))";

    private static final String CREATE_PUSH_TABLE =
            "create table if not exists  push(id INTEGER,title text,firstTime text,lastTime text,showModel_t text,content text,jump text,isshow INTEGER)";

    private static final String CREATE_TYPEAPP =
            "create table if not exists typeapp(id INTEGER ,appclassuid varchar(50),appname varchar(50),appclassname varchar(50),applink varchar(100),appdown varchar(100),sort INTEGER,appcompany varchar(100),appicon varchar(100),uid varchar(20),cid varchar(20),titlet text,bicon text,sign INTEGER,img varchar(100),net varchar(100),other varchar(10))";
    private static final String CREATE_SKIN = "create table if not exists skin(id INTEGER PRIMARY KEY ,name varchar(50),note text,size INTEGER,pub_date INTEGER,icon text,url text,recommend INTEGER,rate INTEGER)";

    private static final String ERWEIMA =
            "create table if not exists ewm(id INTEGER PRIMARY KEY AUTOINCREMENT,etype text,econtent text,ecre_t text,egroup_t text,iscollect INTEGER)";

    private static final String CREATE_TYPE =
            "create table if not exists type(id INTEGER PRIMARY KEY,appclassname varchar(50),cid varchar(20))";
    private static final String CREATE_FLASH_SCREEN =
            "create table if not exists flashscreen(id INTEGER PRIMARY KEY,appName varchar(50),appDownload text,platform INTEGER,createTime text,insertTime text,name text,showCount INTEGER,pid INTEGER,pic text,prio INTEGER)";


    private static final String DROP_MAIN_FIND = "DROP TABLE IF EXISTS shortcut";
    private static final String DROP_FLASH_SCREEN = "DROP TABLE IF EXISTS flashscreen";
    private static final String DROP_TYPEAPP = "DROP TABLE IF EXISTS typeapp";
    private static final String DROP_PUSH = "DROP TABLE IF EXISTS push";
    private static final String CLEAR_SKIN = "delete from skin";

    private static final String CLEAR_TJ = "DROP TABLE IF EXISTS tuijianapp";
    private static final String CLEAR_BAR = "DROP TABLE IF EXISTS bannerapp";
    /**
     * Holds the same statement as DROP_MAIN_FIND; "if exists" lets both run in one upgrade without
     * failing on the second.
     */
    private static final String CLEAR_SHORT = "DROP TABLE IF EXISTS shortcut";

    private static final String dbName = "tuijian.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version as
     * oldVersion on next open, so every threshold there must be checked against the new number.
     */
    private static final int version = 15;
    private static TorchDBHelper mdbHelper;

    private TorchDBHelper(Context context) {
        super(context, dbName, null, version);
    }

    /**
     * Lazily builds one helper; the context given on the first call is the one it is built with,
     * and contexts passed later are ignored.
     */
    public static TorchDBHelper getInstance(Context context) {
        if (mdbHelper == null) {
            mdbHelper = new TorchDBHelper(context);
        }
        return mdbHelper;
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        return super.getWritableDatabase();
    }

    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {
        return super.getReadableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_FLOW_TABLE_SQL);
        db.execSQL(CREATE_SKIN);
        db.execSQL(CREATE_PUSH_TABLE);
        db.execSQL(CREATE_BANNER_TIME);
        db.execSQL(CREATE_MAIN_FIND);
        db.execSQL(ERWEIMA);
        db.execSQL(CREATE_FLASH_SCREEN);
        db.execSQL(CREATE_TYPEAPP);
        db.execSQL(CREATE_TYPE);
        db.execSQL(CREATE_VERSION_UPDATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Thresholds are cumulative: from version 13, flashscreen is dropped (13 < 15) and so are
        // typeapp and shortcut (13 < 14), but the block for versions below 9 is skipped.
        if (oldVersion < 15) {
            db.execSQL(DROP_FLASH_SCREEN);
        }
        if (oldVersion < 14) {
            db.execSQL(DROP_TYPEAPP);
            db.execSQL(DROP_MAIN_FIND);
        }
        if (oldVersion < 9) {
            db.execSQL(CLEAR_BAR);
            db.execSQL(CLEAR_SHORT);
            db.execSQL(CLEAR_TJ);
            db.execSQL(DROP_PUSH);
            // ewm is created here rather than in the shared list below, so below version 9 it is
            // added if missing, while from version 9 on this method does not touch it.
            db.execSQL(ERWEIMA);
        }
        // Recreates whatever the steps above dropped plus any table missing from older schemas;
        // existing tables are untouched because of "if not exists".
        db.execSQL(CREATE_SKIN);
        db.execSQL(CREATE_PUSH_TABLE);
        db.execSQL(CREATE_BANNER_TIME);
        db.execSQL(CREATE_MAIN_FIND);
        db.execSQL(CREATE_FLOW_TABLE_SQL);
        db.execSQL(CREATE_FLASH_SCREEN);
        db.execSQL(CREATE_TYPEAPP);
        db.execSQL(CREATE_TYPE);
        db.execSQL(CREATE_VERSION_UPDATE);

        // Runs after CREATE_SKIN so the skin table is sure to exist; below version 7 its rows are
        // deleted but the table itself is kept.
        if (oldVersion < 7) {
            db.execSQL(CLEAR_SKIN);
        }
    }
}
