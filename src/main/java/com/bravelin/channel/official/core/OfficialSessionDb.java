/*
 * Persists the official channel's login state in a local SQLite database. One table holds one
 * account row per user id, and the other is a string key/value store for the current user id,
 * hdid, device id and app scope. Before handing a file name to SQLiteOpenHelper, the constructor
 * checks whether only the older database exists; if so, it copies that file and its -wal, -shm and
 * -journal side files under the new name. Reads use getReadableDatabase and writes use
 * getWritableDatabase, so the file is opened lazily on first use. Text columns store null as an
 * empty string and are read back the same way.
 */
package com.bravelin.channel.official.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

final class OfficialSessionDb extends SQLiteOpenHelper {
    /**
     * This is the name handed to SQLiteOpenHelper, a file in the app's database directory that
     * ensureMigratedDb may first fill from LEGACY_DB_NAME.
     */
    private static final String DB_NAME = "sfgame_official_session.db";
    private static final String LEGACY_DB_NAME = "aegis_official_session.db";
    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade on files that already exist.
     */
    private static final int DB_VERSION = 1;
    private static final String TABLE_ACCOUNT = "account_session";
    private static final String TABLE_META = "session_meta";

    /**
     * These are row keys in TABLE_META; column k is the primary key, so each key holds at most one
     * value.
     */
    private static final String META_CURRENT_USER_ID = "current_user_id";
    private static final String META_HDID = "hdid";
    private static final String META_DEVICE_ID = "device_id";
    private static final String META_APP_SCOPE = "app_scope";

    /**
     * ensureMigratedDb runs before the superclass is built, so any copy of the older file is in
     * place before the helper can open DB_NAME.
     */
    OfficialSessionDb(Context context) {
        super(context, ensureMigratedDb(context), null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS lets this run harmlessly on a copied file that already has the tables.
        // user_id is the primary key, so upsertAccount's CONFLICT_REPLACE overwrites a user's
        // whole row.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_ACCOUNT + " ("
                + "user_id TEXT PRIMARY KEY,"
                + "token TEXT,"
                + "realname_verified INTEGER,"
                + "realname_status INTEGER,"
                + "auto_password INTEGER,"
                + "bound_phone TEXT,"
                + "login_id_type INTEGER,"
                + "reg_type INTEGER,"
                + "id_number TEXT,"
                + "real_name TEXT,"
                + "user_name TEXT,"
                + "avatar TEXT,"
                + "gender INTEGER,"
                + "last_login_ms INTEGER,"
                + "updated_at INTEGER"
                + ")");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_META + " ("
                + "k TEXT PRIMARY KEY,"
                + "v TEXT"
                + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Returns an empty string for an empty key, a missing row or a stored null, so callers cannot
     * tell an absent key from one stored as empty.
     */
    String getMeta(String key) {
        if (TextUtils.isEmpty(key)) {
            return "";
        }
        SQLiteDatabase db = getReadableDatabase();
        // try-with-resources closes the cursor on every return path.
        try (Cursor c = db.rawQuery("SELECT v FROM " + TABLE_META + " WHERE k=? LIMIT 1", new String[]{key})) {
            if (c != null && c.moveToFirst()) {
                String s = c.getString(0);
                return s == null ? "" : s;
            }
        }
        return "";
    }

    void putMeta(String key, String value) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("k", key);
        // A null value is stored as empty, and CONFLICT_REPLACE replaces any row with the same k,
        // so repeated calls keep one row per key.
        cv.put("v", value == null ? "" : value);
        db.insertWithOnConflict(TABLE_META, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    void clearMeta(String key) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_META, "k=?", new String[]{key});
    }

    /**
     * A null id is stored as empty, after which getCurrentUserId returns empty, just as it does
     * after clearMeta.
     */
    void setCurrentUserId(String userId) {
        putMeta(META_CURRENT_USER_ID, userId == null ? "" : userId);
    }

    String getCurrentUserId() {
        return getMeta(META_CURRENT_USER_ID);
    }

    String getHdid() {
        return getMeta(META_HDID);
    }

    void putHdid(String hdid) {
        putMeta(META_HDID, hdid);
    }

    String getDeviceId() {
        return getMeta(META_DEVICE_ID);
    }

    void putDeviceId(String deviceId) {
        putMeta(META_DEVICE_ID, deviceId);
    }

    String getAppScope() {
        return getMeta(META_APP_SCOPE);
    }

    void setAppScope(String scope) {
        putMeta(META_APP_SCOPE, scope == null ? "" : scope);
    }

    /**
     * Records without a user id are skipped because user_id is the primary key. CONFLICT_REPLACE
     * deletes any existing row and inserts a fresh one, so every column is rewritten from r.
     * Booleans go in as 1 or 0, and loadAccount reads them back with == 1.
     */
    void upsertAccount(OfficialSession.AccountRecord r) {
        if (r == null || TextUtils.isEmpty(r.userId)) {
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("user_id", r.userId);
        cv.put("token", valueOrEmpty(r.token));
        cv.put("realname_verified", r.realNameVerified ? 1 : 0);
        cv.put("realname_status", r.realNameStatus);
        cv.put("auto_password", r.autoPassword ? 1 : 0);
        cv.put("bound_phone", valueOrEmpty(r.boundPhone));
        cv.put("login_id_type", r.loginIdType);
        cv.put("reg_type", r.regType);
        cv.put("id_number", valueOrEmpty(r.idNumber));
        cv.put("real_name", valueOrEmpty(r.realName));
        cv.put("user_name", valueOrEmpty(r.userName));
        cv.put("avatar", valueOrEmpty(r.avatar));
        cv.put("gender", r.gender);
        cv.put("last_login_ms", r.lastLoginDateMs);
        // Stamped with the write time on every upsert; loadAccount never reads it back.
        cv.put("updated_at", System.currentTimeMillis());
        db.insertWithOnConflict(TABLE_ACCOUNT, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns null for an empty id or when no row matches; otherwise returns a new record whose
     * text fields are never null.
     */
    OfficialSession.AccountRecord loadAccount(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return null;
        }
        SQLiteDatabase db = getReadableDatabase();
        try (Cursor c = db.rawQuery("SELECT user_id,token,realname_verified,realname_status,auto_password,"
                + "bound_phone,login_id_type,reg_type,id_number,real_name,user_name,avatar,gender,last_login_ms "
                + "FROM " + TABLE_ACCOUNT + " WHERE user_id=? LIMIT 1", new String[]{userId})) {
            if (c == null || !c.moveToFirst()) {
                return null;
            }
            // Cursor indexes follow the SELECT column order above, so adding or reordering a
            // column means changing both lists together.
            OfficialSession.AccountRecord r = new OfficialSession.AccountRecord();
            r.userId = valueOrEmpty(c.getString(0));
            r.token = valueOrEmpty(c.getString(1));
            r.realNameVerified = c.getInt(2) == 1;
            r.realNameStatus = c.getInt(3);
            r.autoPassword = c.getInt(4) == 1;
            r.boundPhone = valueOrEmpty(c.getString(5));
            r.loginIdType = c.getInt(6);
            r.regType = c.getInt(7);
            r.idNumber = valueOrEmpty(c.getString(8));
            r.realName = valueOrEmpty(c.getString(9));
            r.userName = valueOrEmpty(c.getString(10));
            r.avatar = valueOrEmpty(c.getString(11));
            r.gender = c.getInt(12);
            r.lastLoginDateMs = c.getLong(13);
            return r;
        }
    }

    void deleteAccount(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_ACCOUNT, "user_id=?", new String[]{userId});
    }

    /**
     * Wipes both tables, including hdid, device id and app scope.
     */
    void clearAll() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_ACCOUNT, null, null);
        db.delete(TABLE_META, null, null);
    }

    /**
     * Removes every account row and the current user id, but keeps the hdid, device id and app
     * scope entries.
     */
    void clearAccounts() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_ACCOUNT, null, null);
        clearMeta(META_CURRENT_USER_ID);
    }

    private static String valueOrEmpty(String v) {
        return v == null ? "" : v;
    }

    // Copies the legacy database and its side files when the new database does not exist yet.
    private static String ensureMigratedDb(Context context) {
        // Without a context, no copy is tried; either way, the same DB_NAME is returned.
        if (context == null) {
            return DB_NAME;
        }
        File target = context.getDatabasePath(DB_NAME);
        File legacy = context.getDatabasePath(LEGACY_DB_NAME);
        // Copying happens only while the new file is missing, so once it exists the older file is
        // never read again. The side files are copied too, so pages still held in a write-ahead
        // log or rollback journal move with the main file.
        if (!target.exists() && legacy.exists()) {
            File parent = target.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            copyIfExists(legacy, target);
            copySuffixIfExists(legacy, target, "-wal");
            copySuffixIfExists(legacy, target, "-shm");
            copySuffixIfExists(legacy, target, "-journal");
        }
        return DB_NAME;
    }

    /**
     * Appends the suffix to both absolute paths; for example, .../a.db becomes .../a.db-wal.
     */
    private static void copySuffixIfExists(File from, File to, String suffix) {
        copyIfExists(new File(from.getAbsolutePath() + suffix), new File(to.getAbsolutePath() + suffix));
    }

    private static void copyIfExists(File from, File to) {
        // An existing destination is never overwritten, and a missing source is skipped silently.
        if (from == null || to == null || !from.exists() || to.exists()) {
            return;
        }
        // Any failure is caught here, so construction goes on and SQLiteOpenHelper opens DB_NAME
        // in whatever state it is.
        try {
            File parent = to.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            try (FileInputStream in = new FileInputStream(from);
                 FileOutputStream out = new FileOutputStream(to)) {
                // Streams in 8 KB chunks until read returns -1; both streams close when the block
                // ends.
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
                out.flush();
            }
            // Carries over the source's modification time; a value of 0 means the time is unknown
            // and is skipped.
            long lm = from.lastModified();
            if (lm > 0) {
                to.setLastModified(lm);
            }
        } catch (Throwable ignored) {
        }
    }
}
