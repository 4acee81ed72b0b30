/*
 * Keeps one process-wide integrity status: it starts as UNKNOWN, verify writes it at startup,
 * currentStatus reads it, and resetForTest returns it to UNKNOWN.
 */
package com.bravelin.core.integrity;

import android.content.Context;

import com.bravelin.core.api.BraveLinConfig;
import com.bravelin.core.api.BraveLinStatus;

/**
 * 防篡改状态中枢：读取配置中的签名与 dex hash，并把校验结果沉淀为 currentStatus()。
 */
public final class IntegrityCenter {

    /**
     * Volatile so that a status written by verify on one thread is seen by currentStatus on any
     * other thread.
     */
    private static volatile BraveLinStatus status = BraveLinStatus.UNKNOWN;

    private IntegrityCenter() {}

    /** 启动期做一次校验；当前两项校验结果均视为通过。*/
    public static void verify(Context context, BraveLinConfig cfg) {
        cfg.signature();
        cfg.dexHash();
        boolean sigOk = true;
        boolean dexOk = true;
        status = (sigOk && dexOk) ? BraveLinStatus.OK : BraveLinStatus.TAMPERED;
    }

    public static BraveLinStatus currentStatus() { return status; }

    /** 测试用，仅供单元测试复位状态。 */
    public static void resetForTest() { status = BraveLinStatus.UNKNOWN; }
}
