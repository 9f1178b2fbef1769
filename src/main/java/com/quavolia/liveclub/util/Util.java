package com.quavolia.liveclub.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.quavolia.liveclub.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Device, text and image helpers shared by the screens.
 */
public class Util {

    /** Upper bound for the size-limited upload copy of a picture. */
    private static final int MAX_UPLOAD_BYTES = 500 * 1024;

    /** The device's language code, e.g. "ko", "ja", "en". */
    public static String getThisLanguage(Context p_context) {
        return p_context.getResources().getConfiguration().locale.getLanguage();
    }

    /**
     * "<target>#<original>": the code the translator translates into and the code it reports as
     * the detected source for text already in the user's language. Chinese carries its script.
     */
    public static String getLanguage(Context p_context) {
        Locale w_locale = p_context.getResources().getConfiguration().locale;
        String w_code = w_locale.getLanguage();
        // Taiwan, Hong Kong and Macau map to zh-TW and every other Chinese locale maps to zh-CN.
        // For example, zh_HK gives "zh-TW#zh-TW" and en_US gives "en#en".
        if ("zh".equals(w_code)) {
            String w_country = w_locale.getCountry();
            w_code = ("TW".equals(w_country) || "HK".equals(w_country) || "MO".equals(w_country)) ? "zh-TW" : "zh-CN";
        }
        return w_code + "#" + w_code;
    }

    /** versionName from the manifest, "" when there is none. */
    public static String getAppVersion(Context p_context) {
        try {
            // versionName may be null when the manifest sets none.
            String w_version = p_context.getPackageManager().getPackageInfo(p_context.getPackageName(), 0).versionName;
            return w_version == null ? "" : w_version;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** ANDROID_ID, or a random id kept in preferences when the device has none. */
    public static String getDeviceId(Context p_context) {
        String w_id = Settings.Secure.getString(p_context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // ANDROID_ID can be null or empty. The fallback id is kept under "Device"/"DeviceId", so
        // later calls return the same value until the app's data is cleared.
        if (w_id != null && !w_id.isEmpty())
            return w_id;
        SharedPreferences w_sp = p_context.getSharedPreferences("Device", Context.MODE_PRIVATE);
        w_id = w_sp.getString("DeviceId", null);
        if (w_id == null) {
            // 32 hex characters with no dashes.
            w_id = UUID.randomUUID().toString().replace("-", "");
            // commit() writes synchronously, so a call made right after this one reads the stored
            // id and doesn't make a second one.
            w_sp.edit().putString("DeviceId", w_id).commit();
        }
        return w_id;
    }

    /** The SIM's line number, "none" when there is none or it may not be read. */
    public static String getPhoneNumber(Context p_context) {
        String w_number = null;
        try {
            // getLine1Number throws SecurityException when the phone permission is missing. That
            // case is caught and treated as no number.
            TelephonyManager w_tm = (TelephonyManager) p_context.getSystemService(Context.TELEPHONY_SERVICE);
            if (w_tm != null)
                w_number = w_tm.getLine1Number();
        } catch (SecurityException e) {
            w_number = null;
        }
        // Never returns empty or blank, so the value can sit between separators in a request.
        if (w_number == null || w_number.trim().isEmpty())
            return "none";
        return w_number;
    }

    /** Model and OS version; sent raw inside a '/'-separated request, so '/' is replaced. */
    public static String getPhoneInfo() {
        // For example, a model "X/1" on release 9 gives "X_1 Android 9".
        return (Build.MODEL + " Android " + Build.VERSION.RELEASE).replace("/", "_");
    }

    /** The first Google account's e-mail, "" when there is none. */
    public static String getMail(Context p_context) {
        Account[] w_accounts = AccountManager.get(p_context).getAccountsByType("com.google");
        // When there is more than one Google account, only the first one is used.
        if (w_accounts.length > 0)
            return w_accounts[0].name;
        return "";
    }

    /** Lower-case country code from the SIM, the network or the locale; "zz" when unknown. */
    public static String getFlagCode(Context p_context) {
        String w_code = null;
        TelephonyManager w_tm = (TelephonyManager) p_context.getSystemService(Context.TELEPHONY_SERVICE);
        if (w_tm != null) {
            // SIM first, then the network, then the locale. Each step runs only when the one
            // before gave nothing.
            w_code = w_tm.getSimCountryIso();
            if (w_code == null || w_code.isEmpty())
                w_code = w_tm.getNetworkCountryIso();
        }
        if (w_code == null || w_code.isEmpty())
            w_code = Locale.getDefault().getCountry();
        if (w_code == null || w_code.isEmpty())
            return "zz";
        // Locale.US keeps the lowering independent of the device language. Under a Turkish locale,
        // "IT" would otherwise not become "it".
        return w_code.toLowerCase(Locale.US);
    }

    /** True while the app still has a task, i.e. its screens are alive in the back stack. */
    public static boolean isApplicationRunningBackground(Context p_context) {
        ActivityManager w_am = (ActivityManager) p_context.getSystemService(Context.ACTIVITY_SERVICE);
        // getAppTasks lists only this app's own tasks.
        return w_am != null && !w_am.getAppTasks().isEmpty();
    }

    public static boolean getCheckInstallPackage(Context p_context, String p_package) {
        try {
            // Only whether the package is found matters; the package info itself is thrown away.
            p_context.getPackageManager().getPackageInfo(p_package, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** A time in milliseconds as "just now", minutes, hours or days ago, or as a date. */
    public static String getTimeExpression(Context p_context, long p_time) {
        // A time in the future gives negative seconds and so shows "just now".
        long w_sec = (System.currentTimeMillis() - p_time) / 1000;
        // Integer division truncates. For example, 119 s shows as 1 minute and 86399 s shows as 23
        // hours. From 7 days on, the date is shown instead.
        if (w_sec < 60)
            return p_context.getString(R.string.time_just_now);
        if (w_sec < 3600)
            return p_context.getString(R.string.time_minutes_ago, (int) (w_sec / 60));
        if (w_sec < 86400)
            return p_context.getString(R.string.time_hours_ago, (int) (w_sec / 3600));
        if (w_sec < 7 * 86400)
            return p_context.getString(R.string.time_days_ago, (int) (w_sec / 86400));
        // Locale.US keeps Western digits whatever the device language.
        return new SimpleDateFormat("yyyy.MM.dd", Locale.US).format(new Date(p_time));
    }

    /**
     * Cleans typed text: control characters and characters outside the basic plane (emoji) are
     * dropped. Mode 0 (nickname) also drops all white space; mode 1 (motto) turns line breaks into
     * spaces and trims.
     */
    public static String getStringCheck(String p_text, int p_mode) {
        // Null in gives null out. Text made only of dropped characters gives "".
        if (p_text == null)
            return null;
        StringBuilder w_sb = new StringBuilder();
        for (int i = 0; i < p_text.length(); i++) {
            char w_c = p_text.charAt(i);
            // Line breaks are tested before isISOControl, which also matches '\n' and '\r'. In the
            // other order, mode 1 could never turn them into spaces. In modes other than 1, line
            // breaks are dropped.
            if (w_c == '\n' || w_c == '\r') {
                if (p_mode == 1)
                    w_sb.append(' ');
            } else if (Character.isISOControl(w_c) || Character.isSurrogate(w_c)) {
                // Both halves of a surrogate pair are dropped, so a whole emoji goes. For example,
                // "a😀b" becomes "ab".
                continue;
            } else if (p_mode == 0 && Character.isWhitespace(w_c)) {
                // Mode 0 drops inner spaces too, so "Ann Lee" becomes "AnnLee". Other modes keep
                // inner spaces.
                continue;
            } else {
                w_sb.append(w_c);
            }
        }
        // The trim runs after the loop, so spaces made from line breaks at either end are removed.
        return w_sb.toString().trim();
    }

    /**
     * Decodes a picture no larger than needed, turns it upright by its EXIF orientation and
     * scales it to fit within p_maxWidth x p_maxHeight. Null when the file can't be decoded.
     */
    public static Bitmap loadOrientationAdjustedBitmap(String p_path, int p_maxWidth, int p_maxHeight) {
        if (p_path == null)
            return null;
        BitmapFactory.Options w_opt = new BitmapFactory.Options();
        // Reads only the size, so no pixel memory is allocated.
        w_opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(p_path, w_opt);
        // A missing or non-image file leaves the size at zero or below.
        if (w_opt.outWidth <= 0 || w_opt.outHeight <= 0)
            return null;

        int w_degrees = 0;
        try {
            // Only the three plain rotations are handled. Mirrored orientations, and any failure
            // to read EXIF, leave the picture unrotated.
            switch (new ExifInterface(p_path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90: w_degrees = 90; break;
                case ExifInterface.ORIENTATION_ROTATE_180: w_degrees = 180; break;
                case ExifInterface.ORIENTATION_ROTATE_270: w_degrees = 270; break;
            }
        } catch (Exception e) {
            w_degrees = 0;
        }
        // For 90 and 270 degrees the upright width is the stored height. The limits are therefore
        // compared with the picture as it will be shown.
        boolean w_swap = w_degrees == 90 || w_degrees == 270;
        int w_w = w_swap ? w_opt.outHeight : w_opt.outWidth;
        int w_h = w_swap ? w_opt.outWidth : w_opt.outHeight;

        int w_sample = 1;
        // Doubles while halving again would still keep a side at or above its limit. The limits
        // are expected to be above zero. Example: 4000x3000 with a 1024x1024 limit stops at sample
        // 2, because 4000/4 = 1000 and 3000/4 = 750.
        while (w_w / (w_sample * 2) >= p_maxWidth || w_h / (w_sample * 2) >= p_maxHeight)
            w_sample *= 2;
        // Fresh options clear inJustDecodeBounds so this pass decodes pixels.
        w_opt = new BitmapFactory.Options();
        w_opt.inSampleSize = w_sample;
        Bitmap w_bmp = BitmapFactory.decodeFile(p_path, w_opt);
        if (w_bmp == null)
            return null;

        // Measured again from the decoded bitmap, since the decoder may round the sampled size.
        w_w = w_swap ? w_bmp.getHeight() : w_bmp.getWidth();
        w_h = w_swap ? w_bmp.getWidth() : w_bmp.getHeight();
        // Capped at 1, so pictures are only ever shrunk, never enlarged. Continuing the example,
        // 2000x1500 gets min(1024/2000, 1024/1500) = 0.512, giving 1024x768.
        float w_scale = Math.min(1f, Math.min((float) p_maxWidth / w_w, (float) p_maxHeight / w_h));
        // The decoded bitmap is returned as it is, with no copy.
        if (w_degrees == 0 && w_scale == 1f)
            return w_bmp;
        Matrix w_matrix = new Matrix();
        w_matrix.postRotate(w_degrees);
        w_matrix.postScale(w_scale, w_scale);
        // createBitmap applies the rotation and scale in one pass. Filtering is on, which smooths
        // the downscaled result.
        Bitmap w_result = Bitmap.createBitmap(w_bmp, 0, 0, w_bmp.getWidth(), w_bmp.getHeight(), w_matrix, true);
        // createBitmap can return its source, so only a distinct source is recycled.
        if (w_result != w_bmp)
            w_bmp.recycle();
        return w_result;
    }

    /** Writes the picture as a JPEG of at most MAX_UPLOAD_BYTES to the temp folder; null on failure. */
    public static String getSizeLimitedImageFilePath(Bitmap p_bmp) {
        // 500 * 1024 = 512,000 bytes.
        return writeJpeg(p_bmp, "limited_", MAX_UPLOAD_BYTES);
    }

    /** Writes the picture as a JPEG to the temp folder; null on failure. */
    public static String getImageFilePath(Bitmap p_bmp) {
        return writeJpeg(p_bmp, "image_", 0);
    }

    /** The app's folder for pictures on their way to upload, ending with '/'. */
    public static String getTempFolderPath() {
        File w_dir = new File(Environment.getExternalStorageDirectory(), "LiveClub/temp");
        // The mkdirs result is not checked. A folder that already exists is fine.
        w_dir.mkdirs();
        return w_dir.getAbsolutePath() + "/";
    }

    /**
     * A file path for a picked picture: a file Uri's path, the media store's DATA column, or else
     * a copy of the content in the temp folder. Null when none of these works.
     */
    public static String getPath(Context p_context, Uri p_uri) {
        if (p_uri == null)
            return null;
        // A file Uri's path is returned without checking that it can be read.
        if ("file".equalsIgnoreCase(p_uri.getScheme()))
            return p_uri.getPath();
        if (!"content".equalsIgnoreCase(p_uri.getScheme()))
            return null;

        Cursor w_cursor = null;
        try {
            // Some providers have no DATA column and throw or return nothing. Either way the
            // content is copied below.
            w_cursor = p_context.getContentResolver().query(p_uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (w_cursor != null && w_cursor.moveToFirst()) {
                int w_index = w_cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                String w_path = w_index >= 0 ? w_cursor.getString(w_index) : null;
                // A DATA path that can't be read is passed over in favour of a copy.
                if (w_path != null && new File(w_path).canRead())
                    return w_path;
            }
        } catch (Exception e) {
            // no DATA column for this provider: copy the content below
        } finally {
            if (w_cursor != null)
                w_cursor.close();
        }

        // The copy is named .jpg whatever the content type is. The millisecond stamp keeps
        // successive copies apart.
        File w_file = new File(getTempFolderPath() + "picked_" + System.currentTimeMillis() + ".jpg");
        try (InputStream w_in = p_context.getContentResolver().openInputStream(p_uri);
             OutputStream w_out = new FileOutputStream(w_file)) {
            if (w_in == null)
                return null;
            byte[] w_buf = new byte[8192];
            int w_n;
            while ((w_n = w_in.read(w_buf)) > 0)
                w_out.write(w_buf, 0, w_n);
            return w_file.getAbsolutePath();
        } catch (Exception e) {
            // Removes a partly written copy.
            w_file.delete();
            return null;
        }
    }

    /** p_maxBytes 0 means no limit; otherwise the quality is lowered until the JPEG fits. */
    private static String writeJpeg(Bitmap p_bmp, String p_prefix, int p_maxBytes) {
        if (p_bmp == null)
            return null;
        ByteArrayOutputStream w_bytes = new ByteArrayOutputStream();
        // Quality steps down 90, 80, 70, 60, 50, 40, 30, so there are at most seven compressions.
        int w_quality = 90;
        p_bmp.compress(Bitmap.CompressFormat.JPEG, w_quality, w_bytes);
        // Stops once quality reaches 30 even if the JPEG is still too big. The check below then
        // gives null.
        while (p_maxBytes > 0 && w_bytes.size() > p_maxBytes && w_quality > 30) {
            w_quality -= 10;
            w_bytes.reset();
            p_bmp.compress(Bitmap.CompressFormat.JPEG, w_quality, w_bytes);
        }
        // An empty result, or one still over the limit at quality 30, gives null. In either case
        // nothing is written.
        if (w_bytes.size() == 0 || (p_maxBytes > 0 && w_bytes.size() > p_maxBytes))
            return null;
        // The file is written only once the final bytes are known, so no oversized file is left
        // behind.
        File w_file = new File(getTempFolderPath() + p_prefix + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream w_out = new FileOutputStream(w_file)) {
            w_bytes.writeTo(w_out);
            return w_file.getAbsolutePath();
        } catch (Exception e) {
            w_file.delete();
            return null;
        }
    }
}
