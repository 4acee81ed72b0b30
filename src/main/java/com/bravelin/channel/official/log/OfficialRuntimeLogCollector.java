/*
 * Keeps a per-session runtime log on disk and ships finished log files to the CLS logging service,
 * whose classes are reached only by reflection so the host app runs without them. The singleton is
 * set up by init, which starts a lowest-priority HandlerThread, creates the log directory and
 * picks the first file name. Public calls only post work to that thread, so writing, file
 * rotation, cleanup and uploading run one after another there. configureFromInitData digs the
 * upload settings out of the init map, decrypting them when they are not plain JSON, then config
 * starts CLS and queues an INIT upload.
 */
package com.bravelin.channel.official.log;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.text.TextUtils;

import com.bravelin.channel.official.OfficialSdk;
import com.bravelin.channel.official.core.OfficialRequestUtil;
import com.bravelin.channel.official.core.OfficialSession;
import com.bravelin.core.BraveLinSDK;
import com.bravelin.core.log.LogUtils;
import com.bravelin.core.service.CommonRequestFields;
import com.bravelin.core.util.AppInfoUtil;
import com.bravelin.core.util.DeviceInfoUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Official SDK runtime log collector.
 *
 * <p>Writes runtime logs to local files and uploads them through the report_cfg
 * found in the init data's log_cfg. Tencent CLS classes are only loaded via reflection.</p>
 */
public final class OfficialRuntimeLogCollector {

    private static final String TAG = "OfficialRuntimeLogCollector";
    private static final String LOG_DIR_NAME = "SFLogs";
    private static final String LOG_NAME = "STlog";
    /**
     * Rotation threshold for one log file: 400 * 1024 = 409600 bytes.
     */
    private static final int EACH_FILE_MAX_BYTES = 400 * 1024;
    /**
     * Cleanup keeps at most TOTAL_FILE_MAX_COUNT - 1 = 19 existing files.
     */
    private static final int TOTAL_FILE_MAX_COUNT = 20;
    /**
     * Files older than 259200 seconds (3 days, by the timestamp in their name) are deleted during
     * cleanup.
     */
    private static final long MAX_SAVE_SECONDS = 259200L;

    /**
     * Receives the newest log file's text, or null when nothing can be read. It is called on the
     * log thread, or directly on the caller's thread when init has not run.
     */
    public interface LastLogCallback {
        void onResult(String content);
    }

    private static final OfficialRuntimeLogCollector INSTANCE = new OfficialRuntimeLogCollector();

    public static OfficialRuntimeLogCollector get() {
        return INSTANCE;
    }

    /**
     * Guards appContext, logThread, logHandler and logParams across the caller threads and the log
     * thread.
     */
    private final Object lock = new Object();

    private Context appContext;
    private HandlerThread logThread;
    private Handler logHandler;

    /**
     * Seconds since the epoch at init or at the last non-INIT upload. Files whose name carries
     * this id are treated as the live session and are never uploaded.
     */
    private String sessionId = "";
    private File logDirectory;
    /**
     * Absolute path of the file being appended to. It is empty only when the directory is unknown,
     * and doWriteLog then drops messages.
     */
    private String currentLogFilePath = "";
    /**
     * True only after a valid config started CLS. doUploadLog checks it together with clsStarted.
     */
    private volatile boolean canReport;
    private volatile boolean clsStarted;
    /**
     * Makes the missing-CLS warning appear once per process, however often config is retried.
     */
    private volatile boolean clsMissingLogged;
    /**
     * Replaced wholesale by refreshLogParamsLocked, so readers under the lock never see a
     * half-built map.
     */
    private Map<String, String> logParams = new HashMap<>();

    private OfficialRuntimeLogCollector() {
    }

    /**
     * Idempotent: a second call returns early once both context and handler exist, so the thread
     * and session are created only once. A null context leaves the collector inert and every
     * public call becomes a no-op.
     */
    public void init(Context context) {
        if (context == null) return;
        synchronized (lock) {
            if (this.appContext != null && this.logHandler != null) {
                return;
            }
            this.appContext = context.getApplicationContext();
            this.logThread = new HandlerThread("com.bravelin.sflog", Process.THREAD_PRIORITY_LOWEST);
            this.logThread.start();
            this.logHandler = new Handler(logThread.getLooper());
            // The session id and the first file name share the same second-resolution clock, e.g.
            // "STlog_100_100.txt" for a start at second 100.
            this.sessionId = String.valueOf(System.currentTimeMillis() / 1000L);
            setupDirectoryLocked();
            refreshLogParamsLocked();
        }
        log("runtime-log init, session=" + sessionId);
    }

    /**
     * Runs init first so the "skipped" message below can still be written to the local log when no
     * usable log_cfg is found.
     */
    public void configureFromInitData(Context context, Map<String, Object> initData) {
        init(context);
        OfficialRuntimeLogUploadConfig cfg = parseUploadConfig(initData);
        if (cfg == null) {
            log("runtime-log config skipped: log_cfg/report_cfg empty");
            return;
        }
        config(context, cfg);
    }

    /**
     * Order matters: CLS must be started before canReport is set, because doUploadLog skips unless
     * both canReport and clsStarted are true. An invalid or unstartable config clears canReport,
     * so uploads stop even if an earlier config had enabled them.
     */
    public void config(Context context, OfficialRuntimeLogUploadConfig cfg) {
        init(context);
        if (cfg == null) return;

        LogUtils.i(TAG + " config received: " + cfg.masked());
        log("runtime-log config received: " + cfg.masked());
        if (!cfg.isValid()) {
            this.canReport = false;
            LogUtils.w(TAG + " config invalid: " + cfg.masked());
            log("runtime-log config invalid");
            return;
        }

        // startCls also sets clsStarted, so a failure here disables uploads until a later
        // successful config.
        boolean started = startCls(context, cfg);
        if (!started) {
            this.canReport = false;
            log("runtime-log cls start failed or cls sdk missing");
            return;
        }

        this.canReport = true;
        log("runtime-log cls ready");
        // Queued behind any pending writes. INIT keeps the current session id, so only files from
        // earlier sessions are sent.
        uploadLog(OfficialRuntimeLogSendType.INIT);
    }

    /**
     * The timestamp is added inside the posted task, so it records when the line is written, not
     * when log was called.
     */
    public void log(String message) {
        if (TextUtils.isEmpty(message)) return;
        final Handler handler;
        synchronized (lock) {
            if (logHandler == null) return;
            handler = logHandler;
        }
        handler.post(() -> doWriteLog(formatMessage(message)));
    }

    public void uploadLog(OfficialRuntimeLogSendType type) {
        final Handler handler;
        synchronized (lock) {
            if (logHandler == null) return;
            handler = logHandler;
        }
        handler.post(() -> doUploadLog(type));
    }

    /**
     * Reading is queued on the log thread, so lines posted before this call are already on disk
     * when the newest file is read.
     */
    public void getLastLog(LastLogCallback callback) {
        if (callback == null) return;
        final Handler handler;
        synchronized (lock) {
            if (logHandler == null) {
                callback.onResult(null);
                return;
            }
            handler = logHandler;
        }
        handler.post(() -> callback.onResult(readLatestLog()));
    }

    /**
     * Called with lock held from init. Cleanup runs here before any write, so files left over from
     * earlier launches are pruned at startup.
     */
    private void setupDirectoryLocked() {
        if (appContext == null) return;
        logDirectory = new File(appContext.getFilesDir(), LOG_DIR_NAME);
        if (!logDirectory.exists() && !logDirectory.mkdirs()) {
            LogUtils.w(TAG + " create log dir failed: " + logDirectory.getAbsolutePath());
        }
        currentLogFilePath = generateCurrentLogFilePath();
        removeExpiredAndExcessiveLogs();
    }

    /**
     * The name is LOG_NAME_session_seconds.txt with exactly two underscores, the format
     * OfficialRuntimeLogFile.create parses back. A session id containing "_" would make its files
     * invalid and get them deleted.
     */
    private String generateCurrentLogFilePath() {
        File dir = logDirectory;
        if (dir == null) return "";
        long timestamp = System.currentTimeMillis() / 1000L;
        File log = new File(dir, LOG_NAME + "_" + sessionId + "_" + timestamp + ".txt");
        return log.getAbsolutePath();
    }

    /**
     * Runs only on the log thread, which is why currentLogFilePath can change here without the
     * lock. Each message opens the file in append mode and closes it again.
     */
    private void doWriteLog(String message) {
        try {
            if (logDirectory == null || !logDirectory.exists() || TextUtils.isEmpty(currentLogFilePath)) return;
            File currentFile = new File(currentLogFilePath);
            // Rotation is checked before writing, so a file can grow past 409600 bytes by the size
            // of the single line that crossed the limit.
            if (currentFile.exists() && currentFile.length() >= EACH_FILE_MAX_BYTES) {
                currentLogFilePath = generateCurrentLogFilePath();
                removeExpiredAndExcessiveLogs();
                // Only queued, not run: the upload executes after this write and after any tasks
                // already waiting on the log thread.
                uploadLog(OfficialRuntimeLogSendType.REACH_MAX);
            }
            try (BufferedWriter bw = new BufferedWriter(new FileWriter(currentLogFilePath, true))) {
                bw.write(message);
                bw.newLine();
            }
        } catch (IOException e) {
            LogUtils.w(TAG + " write failed: " + e);
        }
    }

    /**
     * Uploads every file whose session differs from the current one, oldest first, and deletes
     * each after a successful handoff. Failed files stay on disk for the next trigger. Unparsable
     * and empty files are deleted without uploading.
     */
    private void doUploadLog(OfficialRuntimeLogSendType type) {
        if (!canReport || !clsStarted || logDirectory == null || !logDirectory.exists()) {
            LogUtils.w(TAG + " upload skipped: canReport=" + canReport + ", clsStarted=" + clsStarted);
            return;
        }

        try {
            // For any type other than INIT, a fresh session id and file are started first. That
            // makes the file that was live until now eligible in the loop below, e.g. session
            // "100" becomes "250" and STlog_100_*.txt gets uploaded.
            if (type != OfficialRuntimeLogSendType.INIT) {
                sessionId = String.valueOf(System.currentTimeMillis() / 1000L);
                currentLogFilePath = generateCurrentLogFilePath();
            }

            // The same name filter is used by cleanup and readLatestLog, so files that do not
            // match are never touched by this class.
            File[] files = logDirectory.listFiles((dir, name) -> name.startsWith(LOG_NAME) && name.endsWith(".txt"));
            if (files == null || files.length == 0) return;

            List<OfficialRuntimeLogFile> logFiles = new ArrayList<>();
            for (File file : files) {
                OfficialRuntimeLogFile model = OfficialRuntimeLogFile.create(logDirectory, file.getName());
                if (model.invalid) {
                    deleteFile(model.path);
                    continue;
                }
                if (!model.sessionId.equals(sessionId)) {
                    logFiles.add(model);
                }
            }

            // Ascending by the timestamp in the file name, so older logs are sent first.
            Collections.sort(logFiles, new Comparator<OfficialRuntimeLogFile>() {
                @Override
                public int compare(OfficialRuntimeLogFile o1, OfficialRuntimeLogFile o2) {
                    return Long.compare(o1.createTime, o2.createTime);
                }
            });

            for (OfficialRuntimeLogFile file : logFiles) {
                String content = readFile(file.path);
                if (TextUtils.isEmpty(content)) {
                    deleteFile(file.path);
                    continue;
                }
                boolean success = uploadLogToCloud(content, file.name, type);
                if (success) {
                    deleteFile(file.path);
                    LogUtils.i(TAG + " upload success: " + file.name);
                    // Pauses 500 ms after each successful file, which blocks the log thread, so
                    // pending writes wait behind a long upload.
                    try {
                        Thread.sleep(500L);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                } else {
                    LogUtils.w(TAG + " upload failed: " + file.name);
                }
            }
        } catch (Throwable tr) {
            LogUtils.w(TAG + " upload exception: " + tr);
        }
    }

    /**
     * Builds one CLS log item holding the whole file text plus the file name, platform and the
     * current common fields, then hands it to trackLog. Returning true means only that the
     * reflective calls did not throw, not that the service received the item.
     */
    private boolean uploadLogToCloud(String content, String filename, OfficialRuntimeLogSendType type) {
        try {
            Class<?> logItemClass = Class.forName("com.tencentcloudapi.cls.android.producer.common.LogItem");
            Object logItem = logItemClass.getConstructor().newInstance();
            setLogItemTime(logItem);

            // The send type's prefix is put in front of the content so the trigger (init, size
            // limit and so on) can be told apart on the server.
            String typePrefix = OfficialRuntimeLogSendType.getUploadPrefix(type);
            pushBack(logItem, "content", typePrefix + content);
            pushBack(logItem, "file_name", filename);
            pushBack(logItem, "platform", "Android");

            // The fields are recomputed on every upload, so a user id set after init still reaches
            // later files.
            Map<String, String> params = currentLogParams();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                pushBack(logItem, entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
            }

            Class<?> apiClass = Class.forName("com.tencentcloudapi.cls.android.ClsDataAPI");
            // Uses appContext, which init has already set because uploads only run on the handler
            // that init creates.
            Object api = apiClass.getMethod("sharedInstance", Context.class).invoke(null, appContext);
            apiClass.getMethod("trackLog", logItemClass).invoke(api, logItem);
            return true;
        } catch (Throwable tr) {
            LogUtils.w(TAG + " cls trackLog failed: " + tr);
            return false;
        }
    }

    /**
     * Each run builds a credential and options from cfg and starts CLS again. Any reflection
     * failure leaves clsStarted false and returns false, so config disables reporting.
     */
    private boolean startCls(Context context, OfficialRuntimeLogUploadConfig cfg) {
        if (!isClsRuntimeCompatible()) {
            clsStarted = false;
            LogUtils.w(TAG + " cls disabled: runtime compatibility check failed");
            return false;
        }

        try {
            Class<?> credentialClass = Class.forName("com.tencentcloudapi.cls.android.Credential");
            Class<?> optionsClass = Class.forName("com.tencentcloudapi.cls.android.ClsConfigOptions");
            Class<?> apiClass = Class.forName("com.tencentcloudapi.cls.android.ClsDataAPI");

            Constructor<?> credentialCtor = credentialClass.getConstructor(String.class, String.class);
            Object credential = credentialCtor.newInstance(cfg.accessKeyId, cfg.accessKeySecret);

            Constructor<?> optionsCtor = optionsClass.getConstructor(String.class, String.class, credentialClass);
            Object options = optionsCtor.newInstance(cfg.endpoint, cfg.topicId, credential);
            // Turning on the library's own logging is optional; a missing enableLog method does
            // not stop the start.
            try {
                optionsClass.getMethod("enableLog", boolean.class).invoke(options, true);
            } catch (Throwable ignored) {
            }

            // Falls back to appContext when the caller passes a null context.
            apiClass.getMethod("startWithConfigOptions", Context.class, optionsClass)
                    .invoke(null, context == null ? appContext : context.getApplicationContext(), options);
            clsStarted = true;
            return true;
        } catch (ClassNotFoundException e) {
            if (!clsMissingLogged) {
                clsMissingLogged = true;
                LogUtils.w(TAG + " cls sdk missing, put Tencent CLS aar/jar into final package: " + e);
            }
            clsStarted = false;
            return false;
        } catch (Throwable tr) {
            clsStarted = false;
            LogUtils.w(TAG + " cls start failed: " + tr);
            return false;
        }
    }

    /**
     * Returns true only when the named class can be loaded. When it cannot, CLS is never started.
     */
    private boolean isClsRuntimeCompatible() {
        try {
            Class.forName("com.bravelin.core.util.SystemUtil$$ExternalSyntheticApiModelOutline0");
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Null keys and values become empty strings before being passed to the item's PushBack(String,
     * String).
     */
    private void pushBack(Object logItem, String key, String value) throws Exception {
        logItem.getClass()
                .getMethod("PushBack", String.class, String.class)
                .invoke(logItem, key == null ? "" : key, value == null ? "" : value);
    }

    /**
     * Tries SetTime(long) with milliseconds first, then SetTime(int) with seconds. If neither
     * exists the item keeps whatever time the library assigns.
     */
    private void setLogItemTime(Object logItem) {
        try {
            logItem.getClass().getMethod("SetTime", long.class).invoke(logItem, System.currentTimeMillis());
        } catch (Throwable ignored) {
            try {
                logItem.getClass().getMethod("SetTime", int.class).invoke(logItem, (int) (System.currentTimeMillis() / 1000L));
            } catch (Throwable ignored2) {
            }
        }
    }

    /**
     * Caller must hold lock. Builds the common fields sent with every upload. An empty cpkg id
     * becomes "d", and sdk_ver falls back to "1.1.1" when OfficialSdk has no config.
     */
    private void refreshLogParamsLocked() {
        Map<String, String> params = new HashMap<>();
        params.put("app_id", safe(BraveLinSDK.getAppId()));
        params.put("channel_id", safe(BraveLinSDK.getChannelId()));
        params.put("cpkg_id", TextUtils.isEmpty(BraveLinSDK.getCpkgId()) ? "d" : BraveLinSDK.getCpkgId());
        params.put("package_id", appContext == null ? "" : safe(appContext.getPackageName()));
        params.put("game_ver", appContext == null ? "" : safe(AppInfoUtil.getVersionName(appContext)));
        params.put("sdk_ver", OfficialSdk.getConfig() == null ? "1.1.1" : safe(OfficialSdk.getConfig().sdkVer));
        params.put("trace_id", CommonRequestFields.getOrCreateLaunchTraceId());
        // Reads sdk_ver from the map built so far, so it must be put before this line.
        params.put("device_id", appContext == null ? ""
                : safe(OfficialRequestUtil.buildCommonParams(appContext, params.get("sdk_ver"))
                .get("device_id")));
        params.put("android_id", appContext == null ? "" : safe(DeviceInfoUtil.getAndroidId(appContext)));
        params.put("user_id", safe(OfficialSession.get().getUserId()));
        logParams = params;
    }

    /**
     * Returns a copy so the upload loop can iterate while other threads refresh logParams.
     */
    private Map<String, String> currentLogParams() {
        synchronized (lock) {
            refreshLogParamsLocked();
            return new HashMap<>(logParams);
        }
    }

    /**
     * Returns null when the init data holds no log_cfg map or the report settings are empty.
     * Otherwise it returns a config whose fields may still be empty strings, which config then
     * rejects through isValid.
     */
    private OfficialRuntimeLogUploadConfig parseUploadConfig(Map<String, Object> initData) {
        if (initData == null || initData.isEmpty()) return null;

        // log_cfg is searched at sdk_cfg.log_cfg, then content_obj.sdk_cfg.log_cfg, then at the
        // top level; the first one present wins even if it is not a map.
        Object sdkCfg = firstNonNull(
                readNested(initData, "sdk_cfg", "log_cfg"),
                readNested(initData, "content_obj", "sdk_cfg", "log_cfg"),
                initData.get("log_cfg")
        );
        if (!(sdkCfg instanceof Map)) {
            LogUtils.i(TAG + " parse skipped: log_cfg missing");
            return null;
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> logCfg = (Map<String, Object>) sdkCfg;
        // allow_report wins over the other spellings by order. A present value that parses to
        // false is not overridden by a later key.
        boolean allowReport = parseBoolean(firstNonNull(
                logCfg.get("allow_report"),
                logCfg.get("can_report"),
                logCfg.get("canReport")
        ));

        Object reportObj = firstNonNull(
                logCfg.get("report_cfg"),
                logCfg.get("reportCfg"),
                logCfg.get("cls_cfg"),
                logCfg.get("clsCfg")
        );
        // report_cfg may be a map, a JSON string or an encrypted string, and parseReportMap turns
        // all three into a map.
        Map<String, Object> reportCfg = parseReportMap(reportObj);
        if (reportCfg.isEmpty()) {
            LogUtils.w(TAG + " parse report_cfg empty, allowReport=" + allowReport);
            log("runtime-log report_cfg empty, allowReport=" + allowReport);
            return null;
        }

        OfficialRuntimeLogUploadConfig cfg = new OfficialRuntimeLogUploadConfig();
        // Reporting is allowed if either log_cfg or report_cfg says so.
        cfg.canReport = allowReport || parseBoolean(firstNonNull(
                reportCfg.get("allow_report"),
                reportCfg.get("can_report"),
                reportCfg.get("canReport")
        ));
        // Each field takes the first alias with a non-empty value, trimmed. Missing aliases give
        // "", never null.
        cfg.accessKeyId = firstString(reportCfg,
                "accessKeyID", "accessKeyId", "access_key_id", "access_key", "secretId", "secret_id");
        cfg.accessKeySecret = firstString(reportCfg,
                "accessKeySecret", "access_key_secret", "secretKey", "secret_key", "accessKey");
        cfg.endpoint = firstString(reportCfg, "endpoint", "endPoint", "host", "domain");
        cfg.topicId = firstString(reportCfg, "topicID", "topicId", "topic_id", "topic");
        LogUtils.i(TAG + " parsed report_cfg: " + cfg.masked() + ", rawKeys=" + reportCfg.keySet());
        log("runtime-log parsed report_cfg: " + cfg.masked() + ", rawKeys=" + reportCfg.keySet());
        return cfg;
    }

    /**
     * A map is copied as is. Text that is not {…} is first decrypted with the session sign key,
     * and the result is used only if it is non-empty. Unparsable or empty input yields an empty
     * map, never null.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> parseReportMap(Object reportObj) {
        if (reportObj instanceof Map) {
            return new HashMap<>((Map<String, Object>) reportObj);
        }
        if (reportObj == null) {
            return new HashMap<>();
        }

        String text = String.valueOf(reportObj).trim();
        if (TextUtils.isEmpty(text)) {
            return new HashMap<>();
        }

        String json = text;
        // Plain JSON skips decryption, e.g. "{\"topic\":\"t\"}" goes straight to parseJson.
        if (!looksLikeJson(json)) {
            String sessionDecrypted = OfficialRequestUtil.aesDecryptWithSignKey(text, OfficialRequestUtil.getSessionSignKey());
            if (!TextUtils.isEmpty(sessionDecrypted)) {
                json = sessionDecrypted;
            }
        }

        Map<String, Object> map = parseJson(json);
        if (!map.isEmpty()) return map;

        // Second chance for text that looked like JSON but did not parse. Skipped when decryption
        // gives the same string that already failed.
        String fallback = OfficialRequestUtil.aesDecryptWithSignKey(text, OfficialRequestUtil.getSessionSignKey());
        if (!TextUtils.isEmpty(fallback) && !fallback.equals(json)) {
            return parseJson(fallback);
        }
        return new HashMap<>();
    }

    private Map<String, Object> parseJson(String text) {
        if (TextUtils.isEmpty(text)) return new HashMap<>();
        try {
            return jsonToMap(new JSONObject(text));
        } catch (Throwable ignored) {
            return new HashMap<>();
        }
    }

    /**
     * Nested objects become nested maps, but JSONArray values are kept as they are. Missing values
     * come back from opt as null.
     */
    private Map<String, Object> jsonToMap(JSONObject obj) {
        Map<String, Object> map = new HashMap<>();
        if (obj == null) return map;
        Iterator<String> it = obj.keys();
        while (it.hasNext()) {
            String key = it.next();
            Object value = obj.opt(key);
            if (value instanceof JSONObject) {
                map.put(key, jsonToMap((JSONObject) value));
            } else {
                map.put(key, value);
            }
        }
        return map;
    }

    /**
     * Walks the keys in order and returns null as soon as a step is missing or is not a map. For
     * example ("sdk_cfg","log_cfg") on {sdk_cfg:{log_cfg:{…}}} returns the inner map.
     */
    @SuppressWarnings("unchecked")
    private Object readNested(Map<String, Object> root, String... path) {
        if (root == null || path == null) return null;
        Object current = root;
        for (String key : path) {
            if (!(current instanceof Map)) return null;
            current = ((Map<String, Object>) current).get(key);
            if (current == null) return null;
        }
        return current;
    }

    private Object firstNonNull(Object... values) {
        if (values == null) return null;
        for (Object value : values) {
            if (value != null) return value;
        }
        return null;
    }

    /**
     * A value counts only if its string form is non-empty. An all-blank string still passes this
     * check and is returned trimmed as "".
     */
    private String firstString(Map<String, Object> map, String... keys) {
        if (map == null || keys == null) return "";
        for (String key : keys) {
            Object value = map.get(key);
            if (value != null && !TextUtils.isEmpty(String.valueOf(value))) {
                return String.valueOf(value).trim();
            }
        }
        return "";
    }

    /**
     * Accepts Boolean, any non-zero number (its int value), or the text "1", "true" or "yes" in
     * any case. Everything else, null included, is false.
     */
    private boolean parseBoolean(Object value) {
        if (value == null) return false;
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof Number) return ((Number) value).intValue() != 0;
        String text = String.valueOf(value).trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text) || "yes".equalsIgnoreCase(text);
    }

    /**
     * Only checks the outer braces; parseJson decides whether the text really is JSON.
     */
    private boolean looksLikeJson(String value) {
        if (TextUtils.isEmpty(value)) return false;
        String text = value.trim();
        return text.startsWith("{") && text.endsWith("}");
    }

    /**
     * Runs on init and on each rotation. Deletes unparsable names, then files older than three
     * days, then the oldest of the rest until at most 19 remain.
     */
    private void removeExpiredAndExcessiveLogs() {
        if (logDirectory == null || !logDirectory.exists()) return;
        try {
            File[] files = logDirectory.listFiles((dir, name) -> name.startsWith(LOG_NAME) && name.endsWith(".txt"));
            if (files == null || files.length == 0) return;

            List<OfficialRuntimeLogFile> logFiles = new ArrayList<>();
            for (File file : files) {
                OfficialRuntimeLogFile model = OfficialRuntimeLogFile.create(logDirectory, file.getName());
                if (model.invalid) {
                    deleteFile(model.path);
                } else {
                    logFiles.add(model);
                }
            }

            // Compares second-based timestamps from file names against now minus 259200 s.
            long expireTime = (System.currentTimeMillis() / 1000L) - MAX_SAVE_SECONDS;
            List<OfficialRuntimeLogFile> remain = new ArrayList<>();
            for (OfficialRuntimeLogFile file : logFiles) {
                if (file.createTime < expireTime) {
                    deleteFile(file.path);
                } else {
                    remain.add(file);
                }
            }

            // Nothing more to delete when 19 or fewer files remain.
            if (remain.size() <= TOTAL_FILE_MAX_COUNT - 1) return;
            Collections.sort(remain, new Comparator<OfficialRuntimeLogFile>() {
                @Override
                public int compare(OfficialRuntimeLogFile o1, OfficialRuntimeLogFile o2) {
                    return Long.compare(o1.createTime, o2.createTime);
                }
            });
            // For example 25 remaining files give 25 - 19 = 6 deletions, taken from the oldest end
            // after the sort.
            int deleteCount = remain.size() - (TOTAL_FILE_MAX_COUNT - 1);
            for (int i = 0; i < deleteCount; i++) {
                deleteFile(remain.get(i).path);
            }
        } catch (Throwable tr) {
            LogUtils.w(TAG + " clean failed: " + tr);
        }
    }

    /**
     * Picks the file with the largest name timestamp, normally the one being written. Unlike the
     * other scans it leaves invalid names alone.
     */
    private String readLatestLog() {
        if (logDirectory == null || !logDirectory.exists()) return null;
        File[] files = logDirectory.listFiles((dir, name) -> name.startsWith(LOG_NAME) && name.endsWith(".txt"));
        if (files == null || files.length == 0) return null;

        List<OfficialRuntimeLogFile> logFiles = new ArrayList<>();
        for (File file : files) {
            OfficialRuntimeLogFile model = OfficialRuntimeLogFile.create(logDirectory, file.getName());
            if (!model.invalid) logFiles.add(model);
        }
        if (logFiles.isEmpty()) return null;
        Collections.sort(logFiles, new Comparator<OfficialRuntimeLogFile>() {
            @Override
            public int compare(OfficialRuntimeLogFile o1, OfficialRuntimeLogFile o2) {
                return Long.compare(o1.createTime, o2.createTime);
            }
        });
        return readFile(logFiles.get(logFiles.size() - 1).path);
    }

    /**
     * Returns null for a missing path or a read error, and "" when nothing could be read. Reads
     * into a buffer sized from the file length and decodes the bytes as UTF-8.
     */
    private String readFile(String path) {
        if (TextUtils.isEmpty(path)) return null;
        File file = new File(path);
        if (!file.exists() || !file.isFile()) return null;
        try (FileInputStream fis = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int read = fis.read(data);
            if (read <= 0) return "";
            return new String(data, 0, read, StandardCharsets.UTF_8);
        } catch (IOException e) {
            LogUtils.w(TAG + " read failed: " + e);
            return null;
        }
    }

    /**
     * Returns true only if a regular file existed and was removed; callers ignore the result.
     */
    private boolean deleteFile(String path) {
        if (TextUtils.isEmpty(path)) return false;
        File file = new File(path);
        return file.exists() && file.isFile() && file.delete();
    }

    /**
     * Each line starts with epoch milliseconds and a space, e.g. "1234 runtime-log cls ready".
     */
    private String formatMessage(String msg) {
        return System.currentTimeMillis() + " " + safe(msg);
    }

    private String safe(String value) {
        return value == null ? "" : value;
    }
}
