package com.bravelin.core.api;

/** 安全状态。 */
public enum BraveLinStatus {
    /**
     * Ordinals follow declaration order, so reordering changes stored ordinals.
     */
    UNKNOWN,     //未完成校验
    OK,          // 校验通过，安全
    TAMPERED,    // 校验未通过
}
