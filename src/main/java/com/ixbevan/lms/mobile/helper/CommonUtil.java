package com.ixbevan.lms.mobile.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixbevan.lms.mobile.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers shared by the screens: field splitting, dates, card numbers, input checks and
 * bitmaps.
 */
public final class CommonUtil {

    /** The date-time form the member service uses, e.g. "2024-03-05 14:05:09". */
    private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    /** Forms a date from the service may come in; the first that parses wins. */
    private static final String[] SOURCE_FORMATS = {TIMESTAMP_FORMAT, "yyyy-MM-dd'T'HH:mm:ss",
            "dd/MM/yyyy hh:mm:ss a", "MM/dd/yyyy hh:mm:ss a", "dd/MM/yyyy HH:mm:ss", DATE_FORMAT, "dd/MM/yyyy"};
    /** Marks the ends of a Base64 QR payload, so scanners tell it from a plain card number. */
    private static final String QR_PREFIX = "{", QR_SUFFIX = "}";

    private CommonUtil() {
    }

    /**
     * Splits s at each match of sep, a regular expression as String.split takes it (callers pass
     * "`", "%", "\\^" or "\\|"). Empty fields, trailing ones included, are kept: "a``" gives
     * ["a", "", ""]. A null s gives an empty list.
     */
    public static ArrayList<String> tokenize(String s, String sep) {
        if (s == null) return new ArrayList<>();
        return new ArrayList<>(Arrays.asList(s.split(sep, -1)));
    }

    /** Parses s with pattern, or returns null when s is null or does not match. */
    public static Date parseDate(String s, String pattern) {
        if (s == null) return null;
        try {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
            format.setLenient(false);
            return format.parse(s.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /** Parses a date in any of the service's forms, or returns null. */
    public static Date parseDate(String s) {
        for (String pattern : SOURCE_FORMATS) {
            Date date = parseDate(s, pattern);
            if (date != null) return date;
        }
        return null;
    }

    /** Re-formats a service date into outPattern; text that is no date comes back as it was. */
    public static String formatDate(String s, String outPattern) {
        Date date = parseDate(s);
        return date == null ? (s == null ? "" : s) : new SimpleDateFormat(outPattern, Locale.ENGLISH).format(date);
    }

    public static String formatDate(String s, String inPattern, String outPattern) {
        Date date = parseDate(s, inPattern);
        return date == null ? (s == null ? "" : s) : new SimpleDateFormat(outPattern, Locale.ENGLISH).format(date);
    }

    public static Calendar toCalendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        if (date != null) calendar.setTime(date);
        return calendar;
    }

    public static String getCurrentDateTimestamp() {
        return new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.ENGLISH).format(new Date());
    }

    public static String getTodayDate() {
        return dateFromToday(0);
    }

    public static String getThreeMonthAgoDate() {
        return dateFromToday(-3);
    }

    public static String getThreeMonthAfterDate() {
        return dateFromToday(3);
    }

    private static String dateFromToday(int months) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, months);
        return new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH).format(calendar.getTime());
    }

    /**
     * 1 January 1900, the earliest birth date accepted. A stored birth date not after it counts as
     * not given.
     */
    public static Date date1900YearsBefore() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(1900, Calendar.JANUARY, 1);
        return calendar.getTime();
    }

    /** "1234567890123456" gives "1234 5678 9012 3456". */
    public static String getFormattedCardNo(String cardNo) {
        if (cardNo == null) return "";
        String digits = cardNo.replaceAll("[\\s-]", "");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            if (i > 0 && i % 4 == 0) sb.append(' ');
            sb.append(digits.charAt(i));
        }
        return sb.toString();
    }

    /**
     * An amount with two decimals and no grouping, e.g. "1,234.5" gives "1234.50", so the result
     * can go back into new BigDecimal. Text that is no number comes back trimmed as it was.
     */
    public static String formatBigDecimalDisplay(String value) {
        if (value == null) return "";
        try {
            Number number = NumberFormat.getNumberInstance(Locale.US).parse(value.trim());
            return new BigDecimal(number.toString()).setScale(2, RoundingMode.HALF_UP).toPlainString();
        } catch (ParseException | NumberFormatException e) {
            return value.trim();
        }
    }

    public static boolean validateEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    /** Shows message as the field's error, in the app's error colour. */
    public static void setErrorWithCustomStyle(TextView field, String message) {
        SpannableString text = new SpannableString(message);
        text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(field.getContext(), R.color.colorHCRed)),
                0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        field.setError(text);
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /** Wraps an encrypted Base64 QR payload in the markers that isBase64ManualOutput looks for. */
    public static String addManualBase64Format(String base64) {
        return QR_PREFIX + base64 + QR_SUFFIX;
    }

    public static boolean isBase64ManualOutput(String qr) {
        return qr != null && qr.length() > 2 && qr.startsWith(QR_PREFIX) && qr.endsWith(QR_SUFFIX);
    }

    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int radius) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /** The image with a fading mirror of its lower third below it. */
    public static Bitmap createReflectedImage(Bitmap original) {
        final int gap = 4;
        int width = original.getWidth(), height = original.getHeight();
        Matrix flip = new Matrix();
        flip.preScale(1, -1);
        Bitmap reflection = Bitmap.createBitmap(original, 0, height * 2 / 3, width, height / 3, flip, false);
        Bitmap result = Bitmap.createBitmap(width, height + gap + reflection.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(original, 0, 0, null);
        canvas.drawBitmap(reflection, 0, height + gap, null);
        Paint fade = new Paint();
        fade.setShader(new LinearGradient(0, height, 0, result.getHeight(), 0x70ffffff, 0x00ffffff, Shader.TileMode.CLAMP));
        fade.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawRect(0, height, width, result.getHeight(), fade);
        return result;
    }
}
