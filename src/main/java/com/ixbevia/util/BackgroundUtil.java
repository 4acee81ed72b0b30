/*
 * Builds full-screen RGB_565 background bitmaps from a drawable resource, and reads the sizes of
 * the system bars and the notch. The two shorter makeBackgroundBitmap overloads take the default
 * display's pixel size and pass it to the six-argument one. That method scales the image to fill
 * either the screen width or the screen height, crops the overflow through a source rectangle, and
 * draws the result onto a black canvas. The size helpers read platform dimension resources or, for
 * the notch, the display cutout.
 */
package com.ixbevia.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.WindowManager;

import java.util.List;

public class BackgroundUtil {

    /**
     * With fitWidth true the width is filled; renovateOverflow is false here, so any overflow is
     * cut from the bottom only.
     */
    public static Bitmap makeBackgroundBitmap(Activity activity, int iconId, boolean fitWidth) {
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return makeBackgroundBitmap(activity, iconId, fitWidth, false, dm.widthPixels, dm.heightPixels);
    }

    public static Bitmap makeBackgroundBitmap(Activity activity, int iconId, boolean fitWidth, boolean renovateOverflow) {
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return makeBackgroundBitmap(activity, iconId, fitWidth, renovateOverflow, dm.widthPixels, dm.heightPixels);
    }


    /**
     * The image is drawn into a destination of exactly the screen size, so the source crop decides
     * the aspect, and any difference between the cropped region and the screen is stretched.
     */
    public static Bitmap makeBackgroundBitmap(Activity activity, int iconId, boolean fitWidth, boolean renovateOverflow, int screenWidth, int screenHeight) {
        H5GameLog.showLogD("makeGameMainBackgroundDrawable -> screenWidth:" + screenWidth + " screenHeight:" + screenHeight);


        // RGB_565 stores two bytes per pixel and has no alpha channel.
        Bitmap bm = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.RGB_565);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Canvas c = new Canvas(bm);
        c.drawColor(0xFF000000); // 背景色

        //获取该 Bitmap 对象
        Bitmap sourceBitmaps = BitmapFactory.decodeResource(activity.getResources(), iconId);
        int realIconWidth = sourceBitmaps.getWidth(); //图片实际宽度
        int realIconHeight = sourceBitmaps.getHeight(); //图片实际高度

        H5GameLog.showLogD("makeGameMainBackgroundDrawable -> realIconWidth:" + realIconWidth + " realIconHeight:" + realIconHeight);

        // Starts as the whole image; the branches below narrow this source rectangle.
        int srcLeft = 0, srcTop = 0, srcRight = realIconWidth, srcBottom = realIconHeight;
        int expectedDisplayWidth; //图片期望应该显示的宽度
        int expectedDisplayHeight;//图片期望应该显示的高度
        if (fitWidth) { //高拉伸 图片宽度永远填充满屏幕
            expectedDisplayWidth = screenWidth;
            // Example: a 1080x1920 screen and a 720x1600 image give bili 1.5, so the scaled height
            // is 2400.
            float bili = (float) screenWidth / (float) realIconWidth; //缩放比例
            expectedDisplayHeight = (int) (realIconHeight * bili);
            H5GameLog.showLogD("makeGameMainBackgroundDrawable -> bili:" + bili);
            H5GameLog.showLogD("makeGameMainBackgroundDrawable -> expectedDisplayWidth:" + expectedDisplayWidth);
            H5GameLog.showLogD("makeGameMainBackgroundDrawable -> expectedDisplayHeight:" + expectedDisplayHeight);
            if (expectedDisplayHeight > screenHeight) {
                // Continuing the example, the overflow is 480 screen pixels; divided by bili and
                // halved, that is 160 image pixels.
                int chaochuBuFen = expectedDisplayHeight - screenHeight;
                H5GameLog.showLogD("makeGameMainBackgroundDrawable -> chaochubufen:" + chaochuBuFen);
                int srcOffset = (int) ((float) chaochuBuFen / bili / 2.0f);
                H5GameLog.showLogD("makeGameMainBackgroundDrawable -> srcOffset:" + srcOffset);
                if (renovateOverflow) {
                    //图片向上偏移
                    srcTop = srcOffset;
                    // Cuts 160 rows from both top and bottom, keeping the middle 1280 image rows;
                    // 1280 x 1.5 = 1920 fills the screen.
                    srcBottom = realIconHeight - srcTop;
                } else {
                    // Keeps the top of the image and drops twice the offset, 320 rows, from the
                    // bottom, which leaves the same 1280 rows.
                    srcTop = 0;
                    srcBottom = realIconHeight - srcOffset * 2;
                }
            }
        } else { //宽拉伸 图片高度永远填充满屏幕
            expectedDisplayHeight = screenHeight;
            // Multiplying before dividing keeps integer precision; for example, a 1080x1920 screen
            // and a 1000x1000 image give a width of 1920.
            expectedDisplayWidth = realIconWidth * expectedDisplayHeight / realIconHeight;
            int ww = expectedDisplayWidth - screenWidth;
            // Turns the overflow in screen pixels back into image pixels and halves it, so equal
            // amounts are cut from left and right: 840 / 1.92 / 2 truncates to 218.
            ww = (int) ((float) ww / ((float) expectedDisplayHeight / (float) realIconHeight) / 2.0f);
            srcLeft = ww;
            srcRight = realIconWidth - ww;
        }
        H5GameLog.showLogD("makeGameMainBackgroundDrawable -> expectedDisplayWidth:" + expectedDisplayWidth + " expectedDisplayHeight:" + expectedDisplayHeight);
        Rect srcRect = new Rect(srcLeft, srcTop, srcRight, srcBottom);
        Rect dstRect = new Rect(0, 0, screenWidth, screenHeight);

        c.drawBitmap(sourceBitmaps, srcRect, dstRect, paint);
        return bm;
    }


    //获取状态栏高度
    public static int getStatusBarHeight(Context context) {
        // 获得状态栏高度
        int result = 0;
        // getIdentifier returns 0 when no such dimension exists, and the result then stays 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        H5GameLog.showLogD("getStatusBarHeight >> statusBarHeight:" + result);
        return result;
    }

    //获取虚拟按键的高度
    public static int getNavigationBarHeight(Context context) {
        // 获得虚拟栏高度
        int result = 0;
        // Same lookup as getStatusBarHeight, done for the navigation bar dimension, with 0 as the
        // default.
        int resourceId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }


    /**
     * Chooses by platform level: above P it returns the tallest cutout rectangle, at P the top
     * safe inset, and below P it returns 0; any exception also gives 0.
     */
    public static int getNotchHeight(Activity activity) {

        try {
            WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                //获得刘海区域
                DisplayCutout displayCutout = display.getCutout();
                if (displayCutout == null) {
                    return 0;
                }
                // Bounding rects can lie on any edge; only each rect's height is compared, not
                // where it sits.
                List<Rect> displayCutoutRect = displayCutout.getBoundingRects();
                if (displayCutoutRect.isEmpty()) {
                    return 0;
                }
                int mTopMax = 0;
                for (Rect rect : displayCutoutRect) {
                    H5GameLog.showLogI("gainCutoutRect >> left:" + rect.left + " top:" + rect.top + " right:" + rect.right + " bottom:" + rect.bottom);
                    mTopMax = Math.max(mTopMax, rect.bottom - rect.top);
                }
                return mTopMax;

            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
                //这里判断是否为刘海屏

                DisplayCutout displayCutout = activity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
                // getRootWindowInsets is null before the decor view is attached, which throws on
                // the previous line and leads to the catch, so the method returns 0.
                if (displayCutout != null) {
                    int safeInsetTop = displayCutout.getSafeInsetTop();
                    H5GameLog.showLogE("gainCutoutRect >> safeInsetTop:" + safeInsetTop);
                    return safeInsetTop;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }
}
