/*
 * Mutable init response holder whose data map starts as an immutable empty map.
 */
package com.bravelin.api.init;

import java.util.Collections;
import java.util.Map;

public class InitResult {
    public int code;
    public String message;
    public String raw;
    public Map<String, Object> data = Collections.emptyMap();
}
