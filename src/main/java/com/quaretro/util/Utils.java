/*
 * Static helpers shared across the app. They convert between on-screen labels and stored codes
 * (repeat type, reminder interval, language, gender), do pregnancy date arithmetic around a fixed
 * 280-day span between last period date and due date, read screen and device values, and write to
 * Firestore. getRepeatId/getRepeatString and getIntervalInHours/getIntervalText are inverse pairs,
 * so a label added to one side must be added to the other. getCurrentWeek and getDays share the
 * same day count and are read together as week and day. showLoader and hideLoader share one static
 * dialog field, so only the most recently shown dialog is tracked.
 */
package com.quaretro.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.LeadingMarginSpan;
import android.util.DisplayMetrics;
import android.util.Patterns;

import quaretro.com.quaretro.R;

import com.quaretro.AppConstants;
import com.quaretro.QuareTro;
import com.quaretro.models.Consultation;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class Utils implements AppConstants {

    /**
     * These are public static fields that start at defaults. dp reads density, so at the initial 1
     * a call like dp(2.5f) gives 3.
     */
    public static Point displaySize = new Point();
    public static DisplayMetrics displayMetrics = new DisplayMetrics();
    public static float density = 1;
    /**
     * Holds the one dialog that showLoader replaces and hideLoader dismisses. It is never reset to
     * null after dismissal.
     */
    private static ProgressDialog progress;
    private static int statusBarHeight = -1;

    /**
     * Any exception from the settings lookup is swallowed. When no id is available, a fresh random
     * UUID is returned, so repeated calls in that case give different values.
     */
    public static String getDeviceId(Context mContext) {
        String deviceID = null;
        try {
            deviceID = Settings.Secure.getString(mContext.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Exception e) {

        }
        if (deviceID == null) {
            deviceID = UUID.randomUUID().toString();
        }
        return deviceID;
    }

    /**
     * Parses the stored last period date as yyyy-MM-dd. It returns null when the text does not
     * parse.
     */
    public static Date getLpd() {
        String lpd = QuareTro.getInstance().getLastPeriodDate();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date date = null;
        try {
            date = dateFormat.parse(lpd);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Resolves the theme's actionBarSize attribute to pixels, or 0 if the theme does not define
     * it. The TypedArray must be recycled after the value is read.
     */
    public static int getActionBarSize(Context mContext) {
        Resources.Theme ctxThemeRes = mContext.getTheme();
        int[] attrs = new int[]{android.R.attr.actionBarSize};
        TypedArray ta = ctxThemeRes.obtainStyledAttributes(attrs);
        int abSize = (int) ta.getDimension(0, 0);
        ta.recycle();
        return abSize;
    }

    /**
     * Looks up the platform dimension by name, and getIdentifier returns 0 when it is not found.
     * The result is 0 for a null context or a missing resource.
     */
    public static int getStatusBarSize(Context mContext) {
        if (mContext != null) {
            int statusBarHeightId = mContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (statusBarHeightId > 0) {
                return mContext.getResources().getDimensionPixelSize(statusBarHeightId);
            }
        }
        return 0;
    }

    /**
     * Rounds up, so a scaled value of 1.2 px becomes 2.
     */
    public static int dp(float value) {
        return (int) Math.ceil(density * value);
    }

    public static boolean isNullOrEmpty(String str) {
        return (str == null || str.isEmpty());
    }

    /**
     * Returns null, not an empty array, when the resource array is empty. Color.parseColor throws
     * IllegalArgumentException on an entry it cannot read.
     */
    public static int[] colorChoice(Context context) {
        int[] colors = null;
        String[] colorCodes = context.getResources().getStringArray(R.array.default_color_choice_values);
        if (colorCodes != null && colorCodes.length > 0) {
            colors = new int[colorCodes.length];
            for (int i = 0; i < colorCodes.length; i++) {
                colors[i] = Color.parseColor(colorCodes[i]);
            }
        }
        return colors;
    }

    /**
     * Unknown labels fall back to 1, the same as "Weekly". A null label throws
     * NullPointerException, since Java cannot switch on a null String.
     */
    public static int getRepeatId(String text) {
        int id;
        switch (text) {
            case "Weekly":
                id = 1;
                break;

            case "Monthly":
                id = 2;
                break;

            case "3 Months":
                id = 3;
                break;

            default:
                id = 1;
                break;
        }
        return id;
    }

    /**
     * "1 week" is 7 × 24 = 168 hours. Unknown labels fall back to 6.
     */
    public static int getIntervalInHours(String text) {
        int hours;
        switch (text) {
            case "6 hr":
                hours = 6;
                break;

            case "8 hr":
                hours = 8;
                break;

            case "12 hr":
                hours = 12;
                break;

            case "24 hr":
                hours = 24;
                break;

            case "1 week":
                hours = 168;
                break;

            default:
                hours = 6;
                break;
        }

        return hours;
    }

    /**
     * There is no default branch, so input without a leading zero, such as "1", or out of range,
     * such as "13", returns null.
     */
    public static String getMonthStr(String mon) {
        String month = null;
        switch (mon) {
            case "01":
                month = "JAN";
                break;

            case "02":
                month = "FEB";
                break;

            case "03":
                month = "MAR";
                break;

            case "04":
                month = "APR";
                break;

            case "05":
                month = "MAY";
                break;

            case "06":
                month = "JUN";
                break;

            case "07":
                month = "JUL";
                break;

            case "08":
                month = "AUG";
                break;

            case "09":
                month = "SEP";
                break;

            case "10":
                month = "OCT";
                break;

            case "11":
                month = "NOV";
                break;

            case "12":
                month = "DEC";
                break;
        }

        return month;
    }

    /**
     * The check is case-sensitive. When the model already begins with the manufacturer text, only
     * the model is used, so the name is not repeated. Otherwise a manufacturer "acme" with model
     * "X1" gives "Acme X1".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }


    /**
     * Only the first character is uppercased and the rest is left as is. Null or empty input gives
     * "".
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }


    /**
     * Uses the same pattern that getDifferenceInDays(String) parses, so values from here
     * round-trip through it.
     */
    public static String getCurrentDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        Date currentDate = new Date();
        return sdf.format(currentDate);
    }

    /**
     * TimeUnit.convert truncates, so 36 hours apart gives 1 day. Future times give a negative
     * count, and unparseable text gives 0.
     */
    public static long getDifferenceInDays(String dateTime) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        Date currentDate = new Date();
        Date lastDate;
        long saveDays = 0;
        try {
            lastDate = sdf.parse(dateTime);
            long diffInDays;
            long diff = currentDate.getTime() - lastDate.getTime();
            diffInDays = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
            saveDays = diffInDays;
        } catch (ParseException e) {
            e.printStackTrace();
        }


        return saveDays;
    }

    /**
     * Approximates months as 30-day blocks and counts from 1. For example, 75 days gives 75 / 30 =
     * 2, so the result is 3, and two dates on the same day give 1.
     */
    public static int monthsBetweenDates(Date startDate, Date endDate) {

        int monthsBetween = 0;
        long dateDiff = endDate.getTime() - startDate.getTime();
        long days = (dateDiff / (1000 * 60 * 60 * 24));
        int months = (int) days;
        monthsBetween = (months / 30);
        months = monthsBetween + 1;

        return months;

    }

    /**
     * weekNo is 1-based, so weekNo - 1 whole weeks have passed and week 1 omits the week part. For
     * example, (3, 4) gives "2 weeks 4 days" and (1, 1) gives "1 day". Only dayNo > 1 takes the
     * plural.
     */
    public static String getWeekDayStringChat(int weekNo, int dayNo) {
        String label = "";
        switch (weekNo) {
            case 1:
                break;

            case 2:
                label = "1 week ";
                break;

            default:
                label = (weekNo - 1) + " weeks ";
                break;
        }

        label = label + dayNo;

        if (dayNo > 1) {
            label = label + " days";
        } else {
            label = label + " day";
        }
        return label;
    }

    /**
     * Same shape as getWeekDayStringChat, with the fixed words taken from string resources.
     */
    public static String getWeekDayString(int weekNo, int dayNo, Context context) {
        String label = "";
        switch (weekNo) {
            case 1:
                break;

            case 2:
                label = context.getString(R.string.one_week_and);
                break;

            default:
                // Evaluated left to right, so weekNo - 1 is computed as an int before string
                // concatenation. weekNo 3 starts the label with "2".
                label = weekNo - 1 + context.getString(R.string.weeks_and);
                break;
        }

        label = label + dayNo;

        if (dayNo > 1) {
            label = label + context.getString(R.string.days);
        } else {
            label = label + context.getString(R.string.day);
        }
        return label;
    }

    /**
     * Null or empty text is rejected before the platform email pattern is applied.
     */
    public static boolean isEmailAddress(String string) {
        return (!TextUtils.isEmpty(string) && Patterns.EMAIL_ADDRESS.matcher(string).matches());
    }

    /**
     * Null or empty text is rejected before the platform global-number check.
     */
    public static boolean isPhoneNumber(String string) {
        return (!isNullOrEmpty(string) && PhoneNumberUtils.isGlobalPhoneNumber(string));
    }

    /**
     * The span covers the whole text. The first line is indented by marginFirstLine pixels and
     * wrapped lines by marginNextLines.
     */
    public static SpannableString createIndentedText(String text, int marginFirstLine, int marginNextLines) {
        SpannableString result = new SpannableString(text);
        result.setSpan(new LeadingMarginSpan.Standard(marginFirstLine, marginNextLines), 0, text.length(), 0);
        return result;
    }

    /**
     * Matching ignores case. Any unlisted language maps to "en".
     */
    public static String getLanguageLocale(String language) {
        String lang;
        switch (language.toLowerCase()) {
            case "english":
                lang = "en";
                break;

            case "hindi":
                lang = "hi";
                break;

            default:
                lang = "en";
                break;
        }
        return lang;
    }

    /**
     * Reverse of getLanguageLocale. Any unlisted code maps to "English".
     */
    public static String getLanguageFromLocale(String language) {
        String lang;
        switch (language.toLowerCase()) {
            case "en":
                lang = "English";
                break;

            case "hi":
                lang = "Hindi";
                break;

            default:
                lang = "English";
                break;
        }
        return lang;
    }

    /**
     * Reformats a yyyy-MM-dd date with slashes. Null, empty or unparseable input gives "".
     */
    public static String getFormattedDate(String fullDate) {
        String formattedDate = "";
        SimpleDateFormat parseFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat displayFormat = new SimpleDateFormat("yyyy/MM/dd");
        try {
            if (!isNullOrEmpty(fullDate))
                formattedDate = displayFormat.format(parseFormat.parse(fullDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return formattedDate;
    }

    /**
     * On API 24 and above, the legacy mode flag keeps the behaviour of the older one-argument
     * call.
     */
    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(html);
        }
    }

    /**
     * Takes epoch milliseconds. Whole days are truncated the same way as in the String overload.
     */
    public static long getDifferenceInDays(long dateTime) {
        long diffInDays = 0;
        Date currentDate = new Date();
        long diff = currentDate.getTime() - dateTime;
        diffInDays = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
        return diffInDays;
    }

    /**
     * Matching ignores case. Any other title gives 0.
     */
    public static int getGenderCode(String title) {
        int genderCode = 0;
        switch (title.toLowerCase()) {
            case "mom":
                genderCode = 1;
                break;

            case "dad":
                genderCode = 2;
                break;

            default:
                genderCode = 0;
                break;
        }
        return genderCode;
    }

    /**
     * A null consultation, or any status other than the three checked, shows the generic text.
     */
    public static String getTextFromConsultation(Consultation consultation) {
        if (consultation == null)
            return "Chat with Doctor";

        if (consultation.status == Consultation.NOT_ASSIGNED) {
            return "Assigning a Doctor";
        } else if (consultation.status == Consultation.ASSIGNED) {
            return "Chat with " + consultation.doctor_name;
        } else if (consultation.status == Consultation.ONGOING) {
            return "Chatting with " + consultation.doctor_name;
        } else {
            return "Chat with Doctor";
        }
    }

    /**
     * Formatting to a date-only string and parsing it back drops the time of day. This gives
     * midnight of today in the default time zone, in epoch milliseconds.
     */
    public static long getDateTimeStamp() {
        long timeStamp = 0;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date currentDate = new Date();
        try {
            currentDate = sdf.parse(sdf.format(currentDate));
            timeStamp = currentDate.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return timeStamp;
    }


    /**
     * due_date is read as epoch milliseconds. Any exception makes the result 0.
     */
    public static int getCurrentWeek(long due_date, Context context) {
        long diffInDays = 0;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat displayFormat = new SimpleDateFormat("MMMM d, yyyy", Locale.US);
        Date currentDate;
        Calendar c = Calendar.getInstance();
        try {
            Date dueDate = new Date(due_date);
            c.setTime(dueDate);
            // 280 days before the due date is the last period date
            c.add(Calendar.DATE, -280);
            currentDate = new Date();
            diffInDays = currentDate.getTime() - c.getTime().getTime();
            // The week of pregnancy counted from 1, as getWeekDayString reads it. Example: 100
            // days after it are 14 whole weeks, so week 15.
            diffInDays = TimeUnit.DAYS.convert(diffInDays, TimeUnit.MILLISECONDS) / 7 + 1;

        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        return (int) diffInDays;
    }

    /**
     * Same midnight truncation as getDateTimeStamp, applied to the given date.
     */
    public static long getDateTimeStampFromDate(Date date) {
        long timeStamp = 0;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date dayStart = sdf.parse(sdf.format(date));
            timeStamp = dayStart.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return timeStamp;
    }

    /**
     * The "M" pattern has no leading zero, so March gives "3", not the "03" form that getMonthStr
     * expects.
     */
    public static String getMonthNumFromDate(long timeStamp) {
        Date date = new Date(timeStamp);
        SimpleDateFormat formatter = new SimpleDateFormat("M");
        return formatter.format(date);
    }

    /**
     * Uses the default locale, so the month name follows the device language.
     */
    public static String getFullDateFromDate(long timeStamp) {
        Date date = new Date(timeStamp);
        SimpleDateFormat formatter = new SimpleDateFormat("MMMM dd, yyyy");
        return formatter.format(date);
    }

    /**
     * Null and empty lists are treated alike.
     */
    public static <T> boolean isListNullOrEmpty(List<T> list) {
        return (list == null || list.size() == 0);
    }

    /**
     * The previous dialog is cancelled before a new one replaces it in the shared field. Any
     * exception from building or showing it is printed and ignored.
     */
    public static void showLoader(boolean isCancelable, Context context, String message) {
        try {
            if (progress != null) {
                progress.cancel();
            }
            progress = new ProgressDialog(context);
            progress.setCancelable(isCancelable);
            progress.setMessage(message);
            progress.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If showLoader has never run, the null field makes dismiss throw, and that exception is
     * caught and ignored.
     */
    public static void hideLoader() {
        try {
            progress.dismiss();
        } catch (Exception e) {

        }
    }

    /**
     * Merge writes only the given keys into the user's document under "patients" and leaves other
     * fields in place. Nothing listens for the write's result, and a null map does nothing.
     */
    public static void saveFirebaseUidFCMToken(HashMap<String, String> hashMap) {
        if (hashMap != null) {
            FirebaseFirestore.getInstance(QuareTro.firebaseApp)
                    .collection("patients")
                    .document(String.valueOf(QuareTro.getInstance().getUserId()))
                    .set(hashMap, SetOptions.merge());
        }
    }

    /**
     * Block n covers weeks 4n - 3 to 4n, so block 3 is weeks 9 to 12. Values outside 1 to 10 give
     * "".
     */
    public static String getWeekRangeTimeLine(int week) {
        String dateRange = "";
        switch (week) {
            case 1:
                dateRange = "(WEEK 1-4)";
                break;
            case 2:
                dateRange = "(WEEK 5-8)";
                break;
            case 3:
                dateRange = "(WEEK 9-12)";
                break;
            case 4:
                dateRange = "(WEEK 13-16)";
                break;
            case 5:
                dateRange = "(WEEK 17-20)";
                break;
            case 6:
                dateRange = "(WEEK 21-24)";
                break;
            case 7:
                dateRange = "(WEEK 25-28)";
                break;
            case 8:
                dateRange = "(WEEK 29-32)";
                break;
            case 9:
                dateRange = "(WEEK 33-36)";
                break;
            case 10:
                dateRange = "(WEEK 37-40)";
                break;
        }
        return dateRange;
    }

    /**
     * Block n starts 1 + (n - 1) × 30 days after the last period date and ends 29 days later. For
     * example, block 2 spans days 31 to 60. Unparseable stored text gives "".
     */
    public static String getDateRangeTimeline(int week) {
        String dateRange = "";
        String lmp = QuareTro.getInstance().getLastPeriodDate();
        SimpleDateFormat lpdFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat displayDateFormat = new SimpleDateFormat("MMMM dd");
        try {
            Date lpd = lpdFormat.parse(lmp);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(lpd);
            calendar.add(Calendar.DATE, (1 + ((week - 1) * 30)));
            Date firstDate = calendar.getTime();
            dateRange = dateRange + displayDateFormat.format(firstDate);
            dateRange = dateRange + " - ";
            calendar.add(Calendar.DATE, 29);
            firstDate = calendar.getTime();
            dateRange = dateRange + displayDateFormat.format(firstDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dateRange;
    }

    /**
     * When the date does not parse, the calendar keeps the current time, so the result is now
     * rather than a due date. The result is in epoch milliseconds.
     */
    public static long getDueDate(String lmp_date, int month, Context context) {
        SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        Date lmpDate;
        Calendar c = Calendar.getInstance();
        try {
            lmpDate = df1.parse(lmp_date);
            c.setTime(lmpDate);
            // due date is 280 days after the last period date
            c.add(Calendar.DATE, 280);
            df2.format(c.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return c.getTime().getTime();
    }

    public static int getDays(long due_date, Context context) {
        int days = 0;
        long diffInDays = 0;
        Date currentDate;
        Calendar c = Calendar.getInstance();
        try {
            Date dueDate = new Date(due_date);
            c.setTime(dueDate);
            // Uses the same 280-day offset as getCurrentWeek so that week and day stay in step.
            // Change both together.
            c.add(Calendar.DATE, -280);
            currentDate = new Date();
            diffInDays = currentDate.getTime() - c.getTime().getTime();
            // The remainder left over by getCurrentWeek. Example: 100 days gives 100 % 7 = 2, so
            // together they read as week 15, day 2.
            days = (int) (TimeUnit.DAYS.convert(diffInDays, TimeUnit.MILLISECONDS) % 7);

        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        return days;
    }

    /**
     * Unlike the other date helpers, which take milliseconds, this one takes seconds, so callers
     * must pass seconds. If an exception occurs, the calendar's state at that point is returned.
     */
    public static Date getLpd(long due_date, Context context) {
        Calendar c = Calendar.getInstance();
        try {
            // due_date is in seconds
            Date dueDate = new Date(due_date * 1000);

            c.setTime(dueDate);
            c.add(Calendar.DATE, -280);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return c.getTime();
    }

    /**
     * Reverse of getIntervalInHours. Hour counts not listed fall back to "6 hr".
     */
    public static String getIntervalText(int hours) {
        String interval;
        switch (hours) {
            case 6:
                interval = "6 hr";
                break;

            case 8:
                interval = "8 hr";
                break;

            case 12:
                interval = "12 hr";
                break;

            case 24:
                interval = "24 hr";
                break;

            case 168:
                interval = "1 week";
                break;

            default:
                interval = "6 hr";
                break;
        }
        return interval;
    }

    /**
     * Maps the repeat flag to its display label.
     */
    public static String getRepeatActiveInactive(boolean is_repeat) {
        return is_repeat ? "Active" : "Inactive";
    }

    /**
     * Reverse of getRepeatId. Codes not listed fall back to "Weekly".
     */
    public static String getRepeatString(int repeat_type) {
        String repeat;
        switch (repeat_type) {
            case 1:
                repeat = "Weekly";
                break;

            case 2:
                repeat = "Monthly";
                break;

            case 3:
                repeat = "3 Months";
                break;

            default:
                repeat = "Weekly";
                break;
        }

        return repeat;
    }

}
