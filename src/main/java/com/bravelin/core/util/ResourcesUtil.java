/*
 * Looks up Android resource ids by type and name without compiling against a fixed R class. Each
 * typed getter forwards to getId. getId first reads a static field from <pkg>.R$<type> for each
 * candidate package from collectCandidatePackages. It then falls back to Resources.getIdentifier
 * over the same list. Loaded R classes and resulting ids, including 0 for a miss, live in two
 * static concurrent maps shared by all callers, so repeated lookups skip the search.
 */
package com.bravelin.core.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 资源工具（避免直接依赖宿主包名的 R 常量）。
 * - 快速按 defType/name 获取资源 id
 * - 找不到返回 0
 * - 支持 Activity / Service / 普通 Context
 * - 反射 R 查找 + Resources.getIdentifier 兜底（多包名候选）
 * - 结果缓存（线程安全）
 */
public final class ResourcesUtil {

    /**
     * Holds only R classes that loaded, keyed by the full class name such as com.x.R$layout;
     * failed loads are not stored and are retried on the next call.
     */
    private static final ConcurrentHashMap<String, Class<?>> R_CLASS_CACHE = new ConcurrentHashMap<>();
    /**
     * Ids keyed by runtimePkg:type/name, or android:id/name for framework ids; a stored 0 records
     * an earlier miss and is returned without searching again.
     */
    private static final ConcurrentHashMap<String, Integer> ID_CACHE = new ConcurrentHashMap<>();

    private ResourcesUtil() {
    }

    public static int getIdId(Context ctx, String name) {
        return getId(ctx, "id", name);
    }

    public static int getLayoutId(Context ctx, String name) {
        return getId(ctx, "layout", name);
    }

    public static int getDrawableId(Context ctx, String name) {
        return getId(ctx, "drawable", name);
    }

    public static int getMipmapId(Context ctx, String name) {
        return getId(ctx, "mipmap", name);
    }

    public static int getStringId(Context ctx, String name) {
        return getId(ctx, "string", name);
    }

    public static int getColorId(Context ctx, String name) {
        return getId(ctx, "color", name);
    }

    public static int getDimenId(Context ctx, String name) {
        return getId(ctx, "dimen", name);
    }

    public static int getAnimId(Context ctx, String name) {
        return getId(ctx, "anim", name);
    }

    public static int getAnimatorId(Context ctx, String name) {
        return getId(ctx, "animator", name);
    }

    public static int getStyleId(Context ctx, String name) {
        return getId(ctx, "style", name);
    }

    public static int getArrayId(Context ctx, String name) {
        return getId(ctx, "array", name);
    }

    public static int getRawId(Context ctx, String name) {
        return getId(ctx, "raw", name);
    }

    public static int getXmlId(Context ctx, String name) {
        return getId(ctx, "xml", name);
    }

    /**
     * Reads only the framework android.R.id class, whatever kind of resource the name denotes; any
     * reflection failure, such as an unknown field, yields 0, which is cached like a hit.
     */
    public static int getAndroidResId(String name) {
        if (TextUtils.isEmpty(name)) return 0;

        final String cacheKey = "android:id/" + name;
        Integer cached = ID_CACHE.get(cacheKey);
        if (cached != null) return cached;

        int id = 0;
        try {
            Class<?> cls = Class.forName("android.R$id");
            Field f = cls.getField(name);
            id = f.getInt(null);
        } catch (Throwable ignore) {
            id = 0;
        }

        ID_CACHE.put(cacheKey, id);
        return id;
    }

    /**
     * 获取资源 id：
     * - 优先从候选包名的 R 类反射取，包名不一致也能解析到
     * - 再用 Resources.getIdentifier 做兜底（多候选包名）
     *
     * @param context 调用方 context（Activity/Service/Application 均可）
     * @param defType R 子类型（id/layout/drawable...）
     * @param name    资源名
     * @return 0 表示失败
     */
    private static int getId(Context context, String defType, String name) {
        if (context == null) return 0;
        if (TextUtils.isEmpty(defType) || TextUtils.isEmpty(name)) return 0;

        // The runtime package is part of the key, so the same name asked for from contexts of
        // different packages is resolved and cached separately.
        String runtimePkg = context.getPackageName();
        String cacheKey = runtimePkg + ":" + defType + "/" + name;
        Integer cached = ID_CACHE.get(cacheKey);
        if (cached != null) return cached;

        int id = 0;

        List<String> candidates = collectCandidatePackages(context, runtimePkg);

        // 1) 反射 R$defType 获取
        for (String pkg : candidates) {
            try {
                Class<?> cls = getRClass(pkg, defType);
                if (cls != null) {
                    // getField throws for a name the class lacks; the catch swallows it and the
                    // loop moves on to the next candidate package.
                    Field f = cls.getField(name);
                    id = f.getInt(null);
                    // A field holding 0 does not end the search, so later candidates still get a
                    // chance.
                    if (id != 0) break;
                }
            } catch (Throwable ignore) {
                // ignore
            }
        }

        // 2) 兜底：Resources.getIdentifier 多候选包名尝试
        if (id == 0) {
            for (String pkg : candidates) {
                try {
                    // getIdentifier returns 0 when the package has no such resource, so the loop
                    // stops at the first package that has it.
                    id = context.getResources().getIdentifier(name, defType, pkg);
                    if (id != 0) break;
                } catch (Throwable ignore) {
                    // ignore
                }
            }
        }

        // The result is stored even when 0, so a resource missing at first lookup stays 0 for the
        // life of the process.
        ID_CACHE.put(cacheKey, id);
        return id;
    }

    /**
     * 收集候选包名，按优先级：
     * 1) context.getPackageName()
     * 2) application.getPackageName()
     * 3) ApplicationInfo.packageName
     * 4) ApplicationInfo.className 所在包
     * 5) context 类名推导的包前缀（多级包名逐级尝试）
     */
    private static List<String> collectCandidatePackages(Context context, String runtimePkg) {
        // LinkedHashSet drops repeats but keeps priority order: with package com.x and an Activity
        // class com.a.b.Main the list is com.x, the Application class package if declared, then
        // com.a.b, com.a, com.
        LinkedHashSet<String> out = new LinkedHashSet<>();

        if (!TextUtils.isEmpty(runtimePkg)) {
            out.add(runtimePkg);
        }

        try {
            Context app = context.getApplicationContext();
            if (app != null) {
                String p = app.getPackageName();
                if (!TextUtils.isEmpty(p)) out.add(p);
            }
        } catch (Throwable ignore) {
        }

        try {
            ApplicationInfo appInfo = context.getApplicationInfo();
            if (appInfo != null) {
                if (!TextUtils.isEmpty(appInfo.packageName)) out.add(appInfo.packageName);
                if (!TextUtils.isEmpty(appInfo.className)) {
                    // className 可能是 Application 类名
                    String cn = appInfo.className;
                    int dot = cn.lastIndexOf('.');
                    if (dot > 0) out.add(cn.substring(0, dot));
                }
            }
        } catch (Throwable ignore) {
        }

        // 从当前类名推导包路径（适配“包名与R类所在包不一致”）
        addPackageHierarchy(out, context.getClass().getName());

        return new ArrayList<>(out);
    }

    /**
     * 将 com.a.b.C 的包名逐级拆成：
     * com.a.b
     * com.a
     * com
     */
    private static void addPackageHierarchy(LinkedHashSet<String> out, String fullClassName) {
        if (TextUtils.isEmpty(fullClassName)) return;
        int dot = fullClassName.lastIndexOf('.');
        if (dot <= 0) return;

        String pkg = fullClassName.substring(0, dot);
        // Trace for com.a.b.C: com.a.b is added, cut at its last dot to com.a, added, cut to com,
        // added, and com has no dot so the loop ends.
        while (!TextUtils.isEmpty(pkg)) {
            out.add(pkg);
            int idx = pkg.lastIndexOf('.');
            if (idx <= 0) break;
            pkg = pkg.substring(0, idx);
        }
    }

    /**
     * Returns null when the class cannot be loaded, which getId treats as a missing class and
     * skips.
     */
    private static Class<?> getRClass(String pkg, String defType) {
        String key = pkg + ".R$" + defType;
        Class<?> cached = R_CLASS_CACHE.get(key);
        if (cached != null) return cached;

        try {
            Class<?> cls = Class.forName(key);
            R_CLASS_CACHE.put(key, cls);
            return cls;
        } catch (Throwable ignore) {
            return null;
        }
    }
}
