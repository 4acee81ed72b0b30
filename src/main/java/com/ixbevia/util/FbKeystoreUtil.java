/*
 * Computes a Base64 SHA digest of each of the app's signing certificates and logs it, returning
 * the last one.
 */
package com.ixbevia.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.security.MessageDigest;

/**
 * 获得当前签名的密钥哈希
 */
public class FbKeystoreUtil {

    /**
     * 获得密钥的哈希
     */
    public static String getKeyHashes(Context context) {
        if (context == null) {
            return null;
        }
        String keyHashes = "";
        try {
            // Add code to print out the key hash
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            if (info == null) {
                return null;
            }
            // Each signature's digest is logged, but with several signatures only the last one is
            // returned.
            for (Signature signature : info.signatures) {
                // The name "SHA" selects SHA-1 in the standard Java providers.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // Base64.DEFAULT adds a trailing newline to the encoded text.
                keyHashes = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                H5GameLog.showLogI("KeyHashes = " + keyHashes);
            }
        } catch (Exception e) {
            // On failure the exception message is returned instead of null, so a null check does
            // not tell it apart from a hash.
            keyHashes = e.getLocalizedMessage();
            e.printStackTrace();
        }
        return keyHashes;
    }
}
