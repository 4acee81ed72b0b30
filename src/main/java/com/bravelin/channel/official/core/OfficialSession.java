/*
 * Holds one process-wide session for the official channel: init data, the signed-in account's
 * identity and profile, pay and role maps, and the device identifiers. Most fields are read and
 * written under lock, and account data is mirrored to OfficialSessionDb through persistProfile
 * after each in-memory update. init should run first with a Context, so that the db exists and the
 * saved current account and ids are loaded. clearLogin and clearAll reset memory first and then
 * remove the stored data.
 */
package com.bravelin.channel.official.core;

import android.content.Context;
import android.text.TextUtils;

import com.bravelin.core.util.HashUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The private constructor and the eager INSTANCE make get() the only entry point, so every caller
 * shares these fields.
 */
public final class OfficialSession {
    private static final OfficialSession INSTANCE = new OfficialSession();

    /**
     * This single monitor guards the account, init, pay and role fields. Methods whose names end
     * in Locked assume the caller already holds it.
     */
    private final Object lock = new Object();
    /**
     * appContext and db are assigned lazily outside the lock by init, the getOrCreate methods and
     * getDb, so only volatile makes their values visible across threads.
     */
    private volatile Context appContext;
    private volatile OfficialSessionDb db;

    /**
     * Wall-clock milliseconds of the last updateInit call. clearAll resets it to 0.
     */
    private long initTs;
    private Map<String, Object> initData = new HashMap<String, Object>();

    /**
     * The account fields below are the in-memory copy of one AccountRecord. snapshotCurrentLocked
     * copies them out and applyAccountRecordLocked copies them in, so a new field must be added to
     * both, to AccountRecord and to resetLoginStateLocked.
     */
    private String userId = "";
    private String token = "";
    private boolean realNameVerified = false;
    /**
     * Only the value 1 counts as verified. updateLoginProfile sets realNameVerified only when the
     * incoming status equals 1, and it stores any other value as given.
     */
    private int realNameStatus = 0;
    private boolean autoPassword = false;
    private String hdid = "";
    private String deviceId = "";
    private String boundPhone = "";
    private int loginIdType = 0;
    private int regType = 0;
    private String idNumber = "";
    private String realName = "";
    private String userName = "";
    private String avatar = "";
    private int gender = 0;
    private long lastLoginDateMs = 0;

    /**
     * These maps are not part of AccountRecord, so they live only in memory. Every login reset
     * clears roleData, but only clearAll clears payData.
     */
    private Map<String, Object> payData = new HashMap<String, Object>();
    private Map<String, Object> roleData = new HashMap<String, Object>();
    /**
     * This flag is kept only in memory and is not stored in AccountRecord. It starts false in each
     * process, and only resetLoginStateLocked turns it back off.
     */
    private boolean runtimeLoginSucceeded = false;

    private OfficialSession() {
    }

    public static OfficialSession get() {
        return INSTANCE;
    }

    /**
     * The empty ids make buildScope return "", so the stored scope is left as it is and this
     * overload never clears stored accounts.
     */
    public void init(Context context) {
        init(context, "", "");
    }

    /**
     * Binds the application context and the db, reconciles the stored app scope, and then loads
     * the account named by the db's current user id into memory. A null context returns at once
     * and loads nothing.
     */
    public void init(Context context, String appId, String channelId) {
        if (context == null) return;
        // Only the first non-null context is kept. The application context is stored so that the
        // singleton does not hold an Activity.
        if (appContext == null) {
            appContext = context.getApplicationContext();
        }
        if (db == null) {
            db = new OfficialSessionDb(appContext);
        }

        // Example: appId "1001" and channelId "ch" give the scope "1001#ch". A saved scope of
        // "1001#xy" differs from it, so the stored accounts are cleared before the new scope is
        // saved.
        final String targetScope = buildScope(appId, channelId);
        final String savedScope = db.getAppScope();
        if (!TextUtils.isEmpty(targetScope) && !TextUtils.equals(targetScope, savedScope)) {
            // Switching App/Channel should not reuse old online login state.
            db.clearAccounts();
            db.setAppScope(targetScope);
        } else if (TextUtils.isEmpty(savedScope) && !TextUtils.isEmpty(targetScope)) {
            db.setAppScope(targetScope);
        }

        // The db reads happen before the lock is taken. When loadAccount yields null, all login
        // fields are reset.
        String currentUserId = db.getCurrentUserId();
        AccountRecord current = db.loadAccount(currentUserId);
        synchronized (lock) {
            // hdid and deviceId are replaced by the stored values even when they are already set
            // in memory.
            hdid = db.getHdid();
            deviceId = db.getDeviceId();
            if (current != null) {
                applyAccountRecordLocked(current);
            } else {
                resetLoginStateLocked();
            }
        }
    }

    /**
     * Stores a copy, so later changes to the caller's map do not show here. A null map becomes an
     * empty map.
     */
    public void updateInit(Map<String, Object> data) {
        synchronized (lock) {
            initData = data == null
                    ? new HashMap<String, Object>()
                    : new HashMap<String, Object>(data);
            initTs = System.currentTimeMillis();
        }
    }

    /**
     * Sets the user id and token from a login callback, then persists them. Example: with current
     * user "a", a uid of " b " trims to "b", which differs, so the phone and real-name fields are
     * cleared. A null or blank uid keeps "a", and only the token changes.
     */
    public void updateLogin(String uid, String tok) {
        synchronized (lock) {
            String newUid = uid == null ? "" : uid.trim();
            if (newUid.isEmpty()) {
                // Keep current user id if login callback does not carry uid.
                newUid = userId;
            }
            // The check uses the trimmed uid. On a switch, userName, avatar, gender and the other
            // profile fields are kept; only the phone and real-name data are cleared.
            boolean accountSwitched = !TextUtils.isEmpty(newUid) && !TextUtils.equals(newUid, userId);
            userId = newUid;
            // The token is stored untrimmed, and null becomes "". It replaces the old token even
            // when the uid is kept.
            token = tok == null ? "" : tok;
            if (accountSwitched) {
                // New account must not inherit previous account's real-name/phone identity.
                boundPhone = "";
                realNameVerified = false;
                realNameStatus = 0;
                idNumber = "";
                realName = "";
            }
        }
        // Runs outside the lock. persistProfile takes its own snapshot and writes nothing while
        // userId is empty.
        persistProfile();
    }

    /**
     * Only resetLoginStateLocked clears this flag, which happens through clearLogin, clearAll, or
     * an init that finds no stored account.
     */
    public void markRuntimeLoginSucceeded() {
        synchronized (lock) {
            runtimeLoginSucceeded = true;
        }
    }

    public boolean isRuntimeLoginSucceeded() {
        synchronized (lock) {
            return runtimeLoginSucceeded;
        }
    }

    /**
     * Merges a loosely keyed server profile map into the session. Each field comes from the first
     * alias that yields a usable value, and fields absent from the map keep their current values.
     * A null or empty map changes nothing and skips persisting.
     */
    public void updateLoginProfile(Map<String, Object> data) {
        if (data == null || data.isEmpty()) return;
        synchronized (lock) {
            String incomingUid = firstString(data, "open_id", "user_id", "uid");
            // open_id is preferred over user_id and uid. Unlike updateLogin, the token is kept; the
            // phone is cleared and may be set again by the phone logic further down.
            if (!incomingUid.isEmpty() && !incomingUid.equals(userId)) {
                // Different user should never inherit old user's real-name/phone identity.
                boundPhone = "";
                realNameVerified = false;
                realNameStatus = 0;
                idNumber = "";
                realName = "";
                userId = incomingUid;
            }
            // The key-presence check matters here. A status that is present but 0 overwrites a
            // verified state and clears realNameVerified, while an absent key leaves both alone.
            // Example: {"auth_status": "2"} sets the status to 2 and verified to false.
            if (hasAnyKey(data, "real_name_status", "realNameStatus", "realname_status", "id_auth_status", "auth_status")) {
                int incomingStatus = firstInt(data, "real_name_status", "realNameStatus", "realname_status", "id_auth_status", "auth_status");
                realNameStatus = incomingStatus;
                realNameVerified = incomingStatus == 1;
            }
            // firstBool returns null when no alias holds a recognised value, such as "yes". Only
            // then does reg_type 2 imply an auto password; any other reg_type leaves autoPassword
            // unchanged.
            Boolean autoPwd = firstBool(data, "is_auto_password", "isAutoPassword", "auto_password", "autoPassword", "is_auto_pwd");
            if (autoPwd != null) {
                autoPassword = autoPwd;
            } else {
                int regTypeHint = firstInt(data, "reg_type", "regType");
                if (regTypeHint == 2) {
                    autoPassword = true;
                }
            }
            // A value of 0 (absent or unparsable) or a negative value leaves the stored type
            // unchanged.
            int incomingLoginIdType = firstInt(data, "loginid_type", "login_id_type");
            if (incomingLoginIdType > 0) {
                loginIdType = incomingLoginIdType;
            }
            // A phone that is found replaces the stored one. Example: {"bind_info": {}} with
            // loginid_type 1 finds no phone but has a phone signal, so the phone is cleared; the
            // same map with loginid_type 2 keeps it.
            String incomingPhone = extractBoundPhone(data);
            if (!incomingPhone.isEmpty()) {
                boundPhone = incomingPhone;
            } else if (incomingLoginIdType != 2 && hasPhoneSignal(data)) {
                boundPhone = "";
            }
            // Uses the same aliases as the auto-password hint above. Only positive values are
            // kept.
            int incomingRegType = firstInt(data, "reg_type", "regType");
            if (incomingRegType > 0) {
                regType = incomingRegType;
            }
            // The generic alias "name" is used only when user_name and userName are absent or
            // blank.
            String incomingUserName = firstString(data, "user_name", "userName", "name");
            if (!incomingUserName.isEmpty()) {
                userName = incomingUserName;
            }
            String incomingAvatar = firstString(data, "avatar", "head_icon");
            if (!incomingAvatar.isEmpty()) {
                avatar = incomingAvatar;
            }
            // Only positive values are stored, so this map can never reset gender to 0.
            int incomingGender = firstInt(data, "gender", "sex");
            if (incomingGender > 0) {
                gender = incomingGender;
            }
            // Read as a long, so millisecond timestamps keep their full range. Zero and negative
            // values are ignored.
            long incomingLastLogin = firstLong(data, "last_login_date_ms", "last_login_ms", "lastLoginDateMs");
            if (incomingLastLogin > 0) {
                lastLoginDateMs = incomingLastLogin;
            }
            // Identity data can come from a top-level id_info or from one nested in userdata_obj.
            // A top-level id_info is never replaced by the nested one.
            Object idInfoRaw = data.get("id_info");
            // A birthday at the top level skips the whole userdata_obj lookup, so in that case an
            // id_info nested there is not read.
            String incomingBirthdayFromUserdata = firstString(data, "id_birthday", "idBirthday");
            if (incomingBirthdayFromUserdata.isEmpty()) {
                Object userdataObj = data.get("userdata_obj");
                if (userdataObj instanceof Map) {
                    Map<?, ?> userdata = (Map<?, ?>) userdataObj;
                    incomingBirthdayFromUserdata = firstString(userdata, "id_birthday", "idBirthday");
                    if (idInfoRaw == null) {
                        Object idInfoFromUserdata = userdata.get("id_info");
                        if (idInfoFromUserdata instanceof Map) {
                            idInfoRaw = idInfoFromUserdata;
                        } else if (idInfoFromUserdata instanceof String) {
                            try {
                                JSONObject obj = new JSONObject((String) idInfoFromUserdata);
                                HashMap<String, Object> parsed = new HashMap<String, Object>();
                                if (obj.has("id_number")) {
                                    parsed.put("id_number", obj.optString("id_number", ""));
                                }
                                if (obj.has("real_name")) {
                                    parsed.put("real_name", obj.optString("real_name", ""));
                                }
                                if (!parsed.isEmpty()) {
                                    idInfoRaw = parsed;
                                }
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                }
            }
            // Any non-empty birthday counts as verification. A status above 0 is kept; otherwise
            // it becomes 1. Example: status 0 with id_birthday ends as verified with status 1,
            // while status 2 stays 2 with verified set to true.
            if (!TextUtils.isEmpty(incomingBirthdayFromUserdata)) {
                realNameVerified = true;
                if (realNameStatus <= 0) {
                    realNameStatus = 1;
                }
            }
            // A non-Map id_info, such as a top-level string, is ignored here.
            if (idInfoRaw instanceof Map) {
                Map<?, ?> idInfo = (Map<?, ?>) idInfoRaw;
                String incomingIdNumber = firstString(idInfo, "id_number", "idNumber");
                String incomingRealName = firstString(idInfo, "real_name", "realName");
                if (!incomingIdNumber.isEmpty()) {
                    idNumber = incomingIdNumber;
                }
                if (!incomingRealName.isEmpty()) {
                    realName = incomingRealName;
                }
                // Either identity field counts as verification, with the same status floor as the
                // birthday rule.
                if (!incomingIdNumber.isEmpty() || !incomingRealName.isEmpty()) {
                    realNameVerified = true;
                    if (realNameStatus <= 0) {
                        realNameStatus = 1;
                    }
                }
            }
        }
        // Persists outside the lock. If no user id was known before and none was supplied here,
        // nothing is written.
        persistProfile();
    }

    public boolean isRealNameVerified() {
        synchronized (lock) {
            return realNameVerified;
        }
    }

    /**
     * Passing false clears only the flag, and the stored status is kept as it is.
     */
    public void updateRealNameVerified(boolean verified) {
        synchronized (lock) {
            realNameVerified = verified;
            realNameStatus = verified ? 1 : realNameStatus;
        }
        persistProfile();
    }

    /**
     * Returns 1 when the session is verified but the stored status is 0 or negative; otherwise
     * returns the stored value. Example: verified with status 0 gives 1, and not verified with
     * status 3 gives 3.
     */
    public int getRealNameStatus() {
        synchronized (lock) {
            return (realNameVerified && realNameStatus <= 0) ? 1 : realNameStatus;
        }
    }

    public boolean isAutoPassword() {
        synchronized (lock) {
            return autoPassword;
        }
    }

    /**
     * Replaces the map with a copy, and null becomes an empty map. Nothing is persisted.
     */
    public void updatePay(Map<String, Object> data) {
        synchronized (lock) {
            payData = data == null ? new HashMap<String, Object>() : new HashMap<String, Object>(data);
        }
    }

    /**
     * Same copy rule as updatePay. This map is also cleared on every login reset.
     */
    public void updateRoleData(Map<String, Object> data) {
        synchronized (lock) {
            roleData = data == null ? new HashMap<String, Object>() : new HashMap<String, Object>(data);
        }
    }

    /**
     * Returns a read-only shallow copy, so callers cannot change the session through it and do not
     * see later updates. The values inside are shared, not copied.
     */
    public Map<String, Object> getInitData() {
        synchronized (lock) {
            return Collections.unmodifiableMap(new HashMap<String, Object>(initData));
        }
    }

    public long getInitTs() {
        synchronized (lock) {
            return initTs;
        }
    }

    public String getUserId() {
        synchronized (lock) {
            return userId;
        }
    }

    public String getToken() {
        synchronized (lock) {
            return token;
        }
    }

    public Map<String, Object> getPayData() {
        synchronized (lock) {
            return Collections.unmodifiableMap(new HashMap<String, Object>(payData));
        }
    }

    public Map<String, Object> getRoleData() {
        synchronized (lock) {
            return Collections.unmodifiableMap(new HashMap<String, Object>(roleData));
        }
    }

    public String getBoundPhone() {
        synchronized (lock) {
            return safe(boundPhone);
        }
    }

    public int getLoginIdType() {
        synchronized (lock) {
            return loginIdType;
        }
    }

    public int getRegType() {
        synchronized (lock) {
            return regType;
        }
    }

    public String getIdNumber() {
        synchronized (lock) {
            return safe(idNumber);
        }
    }

    public String getRealName() {
        synchronized (lock) {
            return safe(realName);
        }
    }

    public String getUserName() {
        synchronized (lock) {
            return safe(userName);
        }
    }

    public String getAvatar() {
        synchronized (lock) {
            return safe(avatar);
        }
    }

    public int getGender() {
        synchronized (lock) {
            return gender;
        }
    }

    public long getLastLoginDateMs() {
        synchronized (lock) {
            return lastLoginDateMs;
        }
    }

    /**
     * Trims the value, and null or blank clears the phone. The change is persisted only while a
     * user id is set.
     */
    public void updateBoundPhone(String phone) {
        synchronized (lock) {
            boundPhone = phone == null ? "" : phone.trim();
        }
        persistProfile();
    }

    /**
     * Captures the uid under the lock before resetting, so the db row that is deleted belongs to
     * the account that was in memory. Device ids, init data and pay data are kept.
     */
    public void clearLogin() {
        String deletedUid;
        synchronized (lock) {
            deletedUid = userId;
            resetLoginStateLocked();
        }
        clearPersistedLogin(deletedUid);
    }

    /**
     * Also clears hdid and deviceId in memory before the db is wiped. The shared preference
     * device_id is left alone, so getOrCreateDeviceId will pick it up again.
     */
    public void clearAll() {
        synchronized (lock) {
            initData.clear();
            payData.clear();
            roleData.clear();
            initTs = 0;
            hdid = "";
            deviceId = "";
            resetLoginStateLocked();
        }
        clearPersistedAll();
    }

    /**
     * Returns the in-memory hdid, or creates one by hashing a random UUID with HashUtil.md5 and
     * lowercasing the result. A null md5 leaves hdid empty, so the next call tries again. This
     * method does not read the db, so a stored hdid is used only if init loaded it first.
     */
    public String getOrCreateHdid(Context context) {
        if (context != null && appContext == null) {
            appContext = context.getApplicationContext();
        }
        if (db == null && appContext != null) {
            db = new OfficialSessionDb(appContext);
        }

        synchronized (lock) {
            if (hdid != null && !hdid.isEmpty()) return hdid;
            String uuid = UUID.randomUUID().toString();
            String md5 = HashUtil.md5(uuid);
            hdid = md5 == null ? "" : md5.toLowerCase();
        }
        persistHdid();
        return hdid;
    }

    /**
     * Resolves the device id in priority order: memory, then the shared preference device_id, then
     * a new id built from the Android id and hdid. A newly built id is written to the db and to
     * the shared preference so that the next lookup finds it.
     */
    public String getOrCreateDeviceId(Context context, String androidId) {
        if (context != null && appContext == null) {
            appContext = context.getApplicationContext();
        }
        if (db == null && appContext != null) {
            db = new OfficialSessionDb(appContext);
        }

        synchronized (lock) {
            if (deviceId != null && !deviceId.isEmpty()) return deviceId;
            // A shared id found here is copied into memory and the db but is not written back,
            // because it already lives in the preference.
            String shared = readSharedCommonDeviceId(context);
            if (!TextUtils.isEmpty(shared)) {
                deviceId = shared;
                persistDeviceId();
                return deviceId;
            }
            // This call runs while lock is still held. Java monitors are reentrant, so the nested
            // synchronized block inside getOrCreateHdid does not block.
            String stableHdid = getOrCreateHdid(context);
            // The Android id is used only once the privacy flag in "bravelin_splash" is set. Before
            // that the id is built from an empty Android id plus hdid.
            String safeAndroidId = isPrivacyAgreed(context) ? androidId : "";
            deviceId = OfficialRequestUtil.buildDeviceId(safeAndroidId, stableHdid);
            // A null result is stored as "". writeSharedCommonDeviceId then skips the empty value,
            // and the next call builds the id again.
            if (deviceId == null) deviceId = "";
        }
        persistDeviceId();
        writeSharedCommonDeviceId(context, deviceId);
        return deviceId;
    }

    /**
     * A read-only lookup: memory first, then the db's stored device id, and otherwise "". It never
     * builds a new id or touches shared preferences.
     */
    public String getCachedDeviceId(Context context) {
        if (context != null && appContext == null) {
            appContext = context.getApplicationContext();
        }
        if (db == null && appContext != null) {
            db = new OfficialSessionDb(appContext);
        }

        synchronized (lock) {
            if (!TextUtils.isEmpty(deviceId)) return deviceId;
            if (db != null) {
                String cached = db.getDeviceId();
                if (!TextUtils.isEmpty(cached)) {
                    deviceId = cached;
                    return deviceId;
                }
            }
            return "";
        }
    }

    /**
     * Any failure while reading the preferences counts as not agreed, so the Android id is left
     * out.
     */
    private boolean isPrivacyAgreed(Context context) {
        if (context == null) {
            return false;
        }
        try {
            Context app = context.getApplicationContext();
            Context target = app == null ? context : app;
            return target
                    .getSharedPreferences("bravelin_splash", Context.MODE_PRIVATE)
                    .getBoolean("privacy_agreed", false);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns the trimmed value. A null value, a missing key or a thrown exception all give "".
     */
    private String readSharedCommonDeviceId(Context context) {
        if (context == null) {
            return "";
        }
        try {
            Context app = context.getApplicationContext();
            Context target = app == null ? context : app;
            String value = target
                    .getSharedPreferences("sfgame_common_channel", Context.MODE_PRIVATE)
                    .getString("device_id", "");
            return value == null ? "" : value.trim();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Uses apply, so the write is asynchronous. Empty values are skipped, and any exception is
     * swallowed.
     */
    private void writeSharedCommonDeviceId(Context context, String value) {
        if (context == null || TextUtils.isEmpty(value)) {
            return;
        }
        try {
            Context app = context.getApplicationContext();
            Context target = app == null ? context : app;
            target.getSharedPreferences("sfgame_common_channel", Context.MODE_PRIVATE)
                    .edit()
                    .putString("device_id", value)
                    .apply();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Copies the account fields under the lock, then writes outside it: upserts the record and
     * marks it as the current user that the next init will load. Exceptions are swallowed, so a
     * failed write leaves memory updated but the db behind.
     */
    private void persistProfile() {
        OfficialSessionDb localDb = getDb();
        if (localDb == null) return;
        try {
            AccountRecord snapshot;
            synchronized (lock) {
                snapshot = snapshotCurrentLocked();
            }
            if (snapshot == null || snapshot.userId.isEmpty()) return;
            localDb.upsertAccount(snapshot);
            localDb.setCurrentUserId(snapshot.userId);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Deletes the account row only for a non-blank uid, then clears the current user id so that
     * init loads no account.
     */
    private void clearPersistedLogin(String deletedUid) {
        OfficialSessionDb localDb = getDb();
        if (localDb == null) return;
        try {
            if (deletedUid != null && !deletedUid.trim().isEmpty()) {
                localDb.deleteAccount(deletedUid.trim());
            }
            localDb.setCurrentUserId("");
        } catch (Throwable ignored) {
        }
    }

    private void clearPersistedAll() {
        OfficialSessionDb localDb = getDb();
        if (localDb == null) return;
        try {
            localDb.clearAll();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Reads hdid without the lock. It is called right after hdid is set.
     */
    private void persistHdid() {
        OfficialSessionDb localDb = getDb();
        if (localDb == null) return;
        try {
            localDb.putHdid(hdid);
        } catch (Throwable ignored) {
        }
    }

    private void persistDeviceId() {
        OfficialSessionDb localDb = getDb();
        if (localDb == null) return;
        try {
            localDb.putDeviceId(deviceId);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Lazily creates the db for the persist helpers. It returns null until some Context has been
     * seen, and the helpers then do nothing.
     */
    private OfficialSessionDb getDb() {
        OfficialSessionDb localDb = db;
        if (localDb == null && appContext != null) {
            localDb = new OfficialSessionDb(appContext);
            db = localDb;
        }
        return localDb;
    }

    /**
     * Copies a stored record into the fields; the caller must hold lock. runtimeLoginSucceeded and
     * roleData are left untouched.
     */
    private void applyAccountRecordLocked(AccountRecord record) {
        if (record == null) {
            resetLoginStateLocked();
            return;
        }
        userId = safe(record.userId);
        token = safe(record.token);
        realNameVerified = record.realNameVerified;
        realNameStatus = record.realNameStatus;
        autoPassword = record.autoPassword;
        boundPhone = safe(record.boundPhone);
        loginIdType = record.loginIdType;
        regType = record.regType;
        idNumber = safe(record.idNumber);
        realName = safe(record.realName);
        userName = safe(record.userName);
        avatar = safe(record.avatar);
        gender = record.gender;
        lastLoginDateMs = record.lastLoginDateMs;
    }

    /**
     * Returns null for a blank user id, which persistProfile treats as nothing to save. The user
     * id is trimmed in the record but not in memory.
     */
    private AccountRecord snapshotCurrentLocked() {
        if (userId == null || userId.trim().isEmpty()) {
            return null;
        }
        AccountRecord record = new AccountRecord();
        record.userId = userId.trim();
        record.token = token;
        record.realNameVerified = realNameVerified;
        record.realNameStatus = realNameStatus;
        record.autoPassword = autoPassword;
        record.boundPhone = boundPhone;
        record.loginIdType = loginIdType;
        record.regType = regType;
        record.idNumber = idNumber;
        record.realName = realName;
        record.userName = userName;
        record.avatar = avatar;
        record.gender = gender;
        record.lastLoginDateMs = lastLoginDateMs;
        return record;
    }

    /**
     * Clears every field that AccountRecord carries, plus runtimeLoginSucceeded and roleData.
     * hdid, deviceId, initData and payData survive. The caller must hold lock.
     */
    private void resetLoginStateLocked() {
        userId = "";
        token = "";
        runtimeLoginSucceeded = false;
        realNameVerified = false;
        realNameStatus = 0;
        autoPassword = false;
        boundPhone = "";
        loginIdType = 0;
        regType = 0;
        idNumber = "";
        realName = "";
        userName = "";
        avatar = "";
        gender = 0;
        lastLoginDateMs = 0;
        roleData.clear();
    }

    /**
     * Returns the value of the first alias that is non-null and converts. A Number is truncated by
     * intValue, and text that fails to parse moves on to the next alias. Example: {"a": "x", "b":
     * "7"} with keys a and b gives 7. Nothing usable gives 0, which callers treat as absent.
     */
    private int firstInt(Map<?, ?> map, String... keys) {
        if (map == null || keys == null) return 0;
        for (String key : keys) {
            Object value = map.get(key);
            if (value == null) continue;
            try {
                if (value instanceof Number) return ((Number) value).intValue();
                String text = String.valueOf(value).trim();
                if (!text.isEmpty()) return Integer.parseInt(text);
            } catch (Throwable ignored) {
            }
        }
        return 0;
    }

    /**
     * A Number means true only when intValue is 1, so 2 is false. Text accepts 1, 0, true and
     * false, ignoring case, and skips anything else. Returns null when no alias decides.
     */
    private Boolean firstBool(Map<?, ?> map, String... keys) {
        if (map == null || keys == null) return null;
        for (String key : keys) {
            Object value = map.get(key);
            if (value == null) continue;
            if (value instanceof Boolean) return (Boolean) value;
            if (value instanceof Number) return ((Number) value).intValue() == 1;
            String text = String.valueOf(value).trim();
            if ("1".equals(text) || "true".equalsIgnoreCase(text)) return true;
            if ("0".equals(text) || "false".equalsIgnoreCase(text)) return false;
        }
        return null;
    }

    /**
     * Non-String values go through String.valueOf, so a nested map would come back as its text
     * form. Blank values fall through to the next alias.
     */
    private String firstString(Map<?, ?> map, String... keys) {
        if (map == null || keys == null) return "";
        for (String key : keys) {
            Object value = map.get(key);
            if (value == null) continue;
            String text = String.valueOf(value).trim();
            if (!text.isEmpty()) return text;
        }
        return "";
    }

    /**
     * Follows the same rules as firstInt, but uses long so that timestamps beyond the int range
     * survive.
     */
    private long firstLong(Map<?, ?> map, String... keys) {
        if (map == null || keys == null) return 0L;
        for (String key : keys) {
            Object value = map.get(key);
            if (value == null) continue;
            try {
                if (value instanceof Number) return ((Number) value).longValue();
                String text = String.valueOf(value).trim();
                if (!text.isEmpty()) return Long.parseLong(text);
            } catch (Throwable ignored) {
            }
        }
        return 0L;
    }

    /**
     * Tests presence only, so a key mapped to null still counts.
     */
    private boolean hasAnyKey(Map<?, ?> map, String... keys) {
        if (map == null || keys == null) return false;
        for (String key : keys) {
            if (key != null && map.containsKey(key)) return true;
        }
        return false;
    }

    /**
     * Searches in a fixed order: the top-level keys, phone_bind_obj, bind_info_obj.phone,
     * bind_info.phone, then userdata_obj.bind_info.phone. It returns the first non-blank value,
     * and every nested map is searched with the aliases v, phone and phone_number.
     */
    private String extractBoundPhone(Map<?, ?> data) {
        if (data == null || data.isEmpty()) return "";
        String direct = firstString(data, "mobile", "phone_number", "phone", "bind_phone", "bindPhone");
        if (!direct.isEmpty()) return direct;

        Object phoneBindObj = data.get("phone_bind_obj");
        if (phoneBindObj instanceof Map) {
            String fromPhoneBind = firstString((Map<?, ?>) phoneBindObj, "v", "phone", "phone_number");
            if (!fromPhoneBind.isEmpty()) return fromPhoneBind;
        }

        Object bindInfoObj = data.get("bind_info_obj");
        if (bindInfoObj instanceof Map) {
            Object phoneObj = ((Map<?, ?>) bindInfoObj).get("phone");
            if (phoneObj instanceof Map) {
                String fromBindInfo = firstString((Map<?, ?>) phoneObj, "v", "phone", "phone_number");
                if (!fromBindInfo.isEmpty()) return fromBindInfo;
            }
        }

        Object bindInfo = data.get("bind_info");
        if (bindInfo instanceof Map) {
            Object phoneObj = ((Map<?, ?>) bindInfo).get("phone");
            if (phoneObj instanceof Map) {
                String fromBindInfo = firstString((Map<?, ?>) phoneObj, "v", "phone", "phone_number");
                if (!fromBindInfo.isEmpty()) return fromBindInfo;
            }
        }

        Object userdataObj = data.get("userdata_obj");
        if (userdataObj instanceof Map) {
            Object bindInfoNested = ((Map<?, ?>) userdataObj).get("bind_info");
            if (bindInfoNested instanceof Map) {
                Object phoneObj = ((Map<?, ?>) bindInfoNested).get("phone");
                if (phoneObj instanceof Map) {
                    String nested = firstString((Map<?, ?>) phoneObj, "v", "phone", "phone_number");
                    if (!nested.isEmpty()) return nested;
                }
            }
        }
        return "";
    }

    private String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Reports whether the map mentions phone binding at all, even with empty values, so
     * updateLoginProfile can tell an unbound phone from a missing field. A nested
     * userdata_obj.bind_info counts only when it is non-null.
     */
    private boolean hasPhoneSignal(Map<?, ?> data) {
        if (data == null || data.isEmpty()) return false;
        if (hasAnyKey(data, "mobile", "phone_number", "phone", "bind_phone", "bindPhone",
                "phone_bind_obj", "bind_info_obj", "bind_info")) {
            return true;
        }
        Object userdataObj = data.get("userdata_obj");
        if (!(userdataObj instanceof Map)) {
            return false;
        }
        return ((Map<?, ?>) userdataObj).get("bind_info") != null;
    }

    /**
     * Joins the trimmed ids with #. One empty side still yields a scope: "" and "ch" give "#ch".
     * Both empty give "", which init reads as no scope.
     */
    private String buildScope(String appId, String channelId) {
        String app = appId == null ? "" : appId.trim();
        String channel = channelId == null ? "" : channelId.trim();
        if (app.isEmpty() && channel.isEmpty()) return "";
        return app + "#" + channel;
    }

    /**
     * A plain holder that mirrors the session's account fields, used to move them to and from
     * OfficialSessionDb. String fields default to "" and numbers to 0.
     */
    static final class AccountRecord {
        String userId = "";
        String token = "";
        boolean realNameVerified;
        int realNameStatus;
        boolean autoPassword;
        String boundPhone = "";
        int loginIdType;
        int regType;
        String idNumber = "";
        String realName = "";
        String userName = "";
        String avatar = "";
        int gender;
        long lastLoginDateMs;
    }
}
