package com.bravelin.core.event;

/**
 * 事件索引加载器：用于加载或注入事件索引。
 *
 * <p>默认索引类名为 {@code com.sfgame.generated.AegisEventIndex}，
 * 可调用 {@link #install(EventIndex)} 注入。</p>
 */
public final class EventIndexLoader {
    private static final String DEFAULT_INDEX_CLASS = "com.sfgame.generated.AegisEventIndex";
    /**
     * Volatile so the unsynchronized check in load sees a fully published index.
     */
    private static volatile EventIndex index;

    private EventIndexLoader() {
        // 禁止实例化：工具类应保持静态方法
    }

    /**
     * Installs a prebuilt event index instance.
     *
     * <p>
     * 注入预构建的事件索引实例。
     * </p>
     *
     * @param eventIndex Prebuilt event index.
     */
    public static void install(EventIndex eventIndex) {
        // Replaces any loaded index; installing null makes the next load try reflection again.
        index = eventIndex;
    }

    /**
     * Loads the event index, using reflection fallback if needed.
     *
     * <p>
     * 加载事件索引，如无注入则反射加载。
     * </p>
     *
     * @return Event index instance or {@code null} if not available.
     */
    public static EventIndex load() {
        if (index != null) {
            return index;
        }
        synchronized (EventIndexLoader.class) {
            if (index != null) {
                return index;
            }
            try {
                // 反射加载生成的索引类，类不存在时返回 null。
                Class<?> clz = Class.forName(DEFAULT_INDEX_CLASS);
                // Needs a public no-arg constructor. On any failure index stays null and is not
                // cached, so each later load retries.
                Object obj = clz.newInstance();
                if (obj instanceof EventIndex) {
                    index = (EventIndex) obj;
                }
            } catch (Throwable ignore) {
            }
            return index;
        }
    }
}
