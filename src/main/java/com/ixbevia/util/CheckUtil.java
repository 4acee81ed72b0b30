/*
 * Static checks on user input and links: prefix tests for http and https URLs, helpers that append
 * a route or a query parameter to such a link, and regular-expression tests for passwords, emails,
 * numeric IDs, phone numbers and invite codes. The link helpers return null when the base is empty
 * or fails the prefix test, except that an empty parameter returns the base unchanged.
 */
package com.ixbevia.util;

import android.text.TextUtils;

public class CheckUtil {

    /**
     * @param str 链接不为空且以http开头或者https开头
     * @return 是否符合要求
     */
    public static boolean checkLink(final String str) {
        if (TextUtils.isEmpty(str)) return false;
        return (str.indexOf("https://") == 0 || str.indexOf("http://") == 0);
    }

    public static String checkLinkAndSpliceRouteMethod(final String str, final String moduleMethod) {
        if (TextUtils.isEmpty(str) || TextUtils.isEmpty(moduleMethod)) {
            return null;
        }
        if (str.indexOf("https://") == 0 || str.indexOf("http://") == 0) {
            String newReq = str + moduleMethod;

            int index = newReq.indexOf("://") + 3;

            // 协议之后的重复斜杠合并为一个
            return newReq.substring(0, index) + newReq.substring(index).replaceAll("//", "/");
        }
        return null;
    }

    public static String checkLinkAndSpliceParameter(final String str, final String parameter) {
        if (TextUtils.isEmpty(str)) return null;
        if (TextUtils.isEmpty(parameter)) return str;
        String tempStr = parameter;
        // One leading & is dropped so the separator chosen below is not doubled.
        if (tempStr.startsWith("&")) {
            tempStr = tempStr.substring(1);
        }
        if (!checkLink(str)) {
            return null;
        }
        int quesMarkIndex = str.lastIndexOf("?");
        // Examples with parameter a=1: x? gives x?a=1, x gives x?a=1, and x?b=2 gives x?b=2&a=1.
        if (quesMarkIndex == (str.length() - 1)) {
            return str + tempStr;
        } else if (quesMarkIndex == -1) {
            return str + "?" + tempStr;
        } else {
            return str + "&" + tempStr;
        }
    }


    /**
     * Only the length is checked, from 6 to 16 characters inclusive.
     */
    public static boolean checkLoginPwd(String str) {
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        else if (str.length() >= 6 && str.length() <= 16) {
            return true;
        } else {
            return false;
        }
    }


    //验证邮箱的正则表达式
    public static boolean checkEmail(String inputStr) {
        // The argument must be non-null, because matches is called on it directly; the last label
        // after the final separator must be 2 to 5 letters or digits.
        return inputStr.matches("^[A-Za-z0-9]+([-_.][A-Za-z0-9]+)*@([A-Za-z0-9]+[-_.])+[A-Za-z0-9]{2,5}$");
    }

    public static boolean checkUID(String uid) {
        // A positive decimal number of any length with no leading zero, so "0" fails.
        return uid.matches("[1-9][0-9]*");
    }

    //验证手机号的正则表达式
    public static boolean checkPhone(String inputStr) {
        // Exactly 11 digits, the first of which is not 0.
        return inputStr.matches("[1-9][0-9]{10}");
    }


    //验证海外手机号的正则表达式
    public static boolean checkGlobalPhone(String inputStr) {
        // Five or more digits only, so a plus sign or spaces fail.
        return inputStr.matches("^[0-9]{5,}$");
    }


    //邀请码校验
    public static boolean checkInviteCode(String inputStr) {
        if (TextUtils.isEmpty(inputStr)) {
            return false;
        }
        // At least 8 ASCII letters or digits.
        return inputStr.matches("[A-Za-z0-9]{8,}");
    }
}
