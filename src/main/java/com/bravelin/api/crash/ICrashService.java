/*
 * Contract for a service given an application context and token, a user id, and a destroy call.
 */
package com.bravelin.api.crash;

import android.content.Context;

public interface ICrashService {
    void config(Context appContext, String token);
    void onDestroy();
    void setUserId(String userId);
}
