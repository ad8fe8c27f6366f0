/*
 * Static helpers shared across the app: screen and system metrics, keyboard and dialog control,
 * text formatting, and conversions between stored values and display strings. Many helpers read
 * app-wide state through TestApp.getInstance(), and so does the static initializer that sets
 * density, so the application instance must exist before this class is first touched. The
 * pregnancy helpers turn the stored last-period date and current week into a trimester, a due date
 * and 28-day timeline ranges. Some pairs are inverses and must be edited together:
 * getRepeatId/getRepeatString, getIntervalInHours/getIntervalText and
 * getLanguageLocale/getLanguageFromLocale. Shared mutable state is limited to the display fields,
 * the cached status bar height and the single loader dialog.
 */
package com.fenvedex.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.LeadingMarginSpan;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;

import com.fenvedex.app.model.Consultation;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Utility class
 */
public class Utils implements AppConstants {

    /**
     * Scale factor used by dp(); the default of 1 is replaced by the device density in the static
     * block below.
     */
    public static float density = 1;
    /**
     * Holds zeros until checkDisplaySize() fills it, and is refreshed only when that method is
     * called again.
     */
    public static Point displaySize = new Point();
    public static DisplayMetrics displayMetrics = new DisplayMetrics();
    /**
     * Cache for getStatusBarHeight(); -1 means the value has not been looked up yet or the lookup
     * found no resource.
     */
    private static int statusBarHeight = -1;

    static {
        // Runs on the first use of the class, so TestApp.getInstance() must already return the
        // running application at that point.
        density = TestApp.getInstance().getApplicationContext().getResources().getDisplayMetrics().density;
    }

    /**
     * At most one loader is tracked; showLoader replaces it and hideLoader clears it.
     */
    private static ProgressDialog progress;

    // Device Info

    public static String getDeviceId(Context context) {
        String androidId = null;
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch(Exception ex) {
            // Eat
        }
        // When the secure id is null or the lookup throws, a fresh random UUID is returned, so two
        // calls in that case give different ids.
        return androidId == null ? UUID.randomUUID().toString() : androidId;

    }

    public static int getStatusBarHeight() {
        // A lookup that finds no resource leaves the cache at -1, so the lookup is repeated on
        // each call and -1 is returned.
        if (statusBarHeight <= 0) {
            int resourceId = TestApp.getInstance().getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = TestApp.getInstance().getResources().getDimensionPixelSize(resourceId);
            }
        }
        return statusBarHeight;
    }

    public static void checkDisplaySize() {
        try {
            TestApp.getInstance().getApplicationContext().getResources().getConfiguration();
            WindowManager manager = (WindowManager) TestApp.getInstance().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            if (manager != null) {
                Display display = manager.getDefaultDisplay();
                if (display != null) {
                    // Writes into the shared displayMetrics object in place rather than replacing
                    // it, so callers holding the reference see the new values.
                    display.getMetrics(displayMetrics);

                    // Older API levels lack Display.getSize, so width and height are read
                    // separately there; every exception is swallowed and leaves the previous
                    // values.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
                        displaySize.set(display.getWidth(), display.getHeight());
                    } else {
                        display.getSize(displaySize);
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    public static int getActionBarSize(Context context) {
        TypedArray actionbarSizeTypedArray = context.getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        // Uses 0 when the theme does not define actionBarSize; the float height is truncated to
        // whole pixels.
        int actionBarHeight = (int) actionbarSizeTypedArray.getDimension(0, 0F);
        // The TypedArray must be recycled after reading because the framework reuses these arrays.
        actionbarSizeTypedArray.recycle();

        return actionBarHeight;
    }

    public static int getStatusBarSize(Context context) {
        Resources res = null;
        // Unlike getStatusBarHeight this reads fresh each time from the given context and returns
        // 0, not -1, for a null context or a missing resource.
        if (context != null) {
            res = context.getResources();
            int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                return res.getDimensionPixelSize(resourceId);
            } else {
                return 0;
            }
        }

        return 0;
    }

    public static int dp(float value) {
        // Rounds up so small sizes never shrink; for example, density 1.5 and value 3 give
        // ceil(4.5) = 5 pixels.
        return (int) Math.ceil(density * value);
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static int[] colorChoice(Context context) {
        String[] colorCodeStrings = context.getResources().getStringArray(R.array.default_color_choice_values);
        int[] colorCodes = null;
        // Returns null, not an empty array, when the resource array is empty; Color.parseColor
        // throws IllegalArgumentException on a malformed entry.
        if (colorCodeStrings != null && colorCodeStrings.length > 0) {
            colorCodes = new int[colorCodeStrings.length];
            for (int i = 0; i < colorCodeStrings.length; i++) {
                colorCodes[i] = Color.parseColor(colorCodeStrings[i]);
            }
        }

        return colorCodes;
    }

    public static int getRepeatId(String repeat) {
        int repeatId = 1;
        // Switching on a null String throws NullPointerException; any unknown label falls back to
        // 1, the same id as "Weekly".
        switch (repeat) {
            case "Weekly":
                repeatId = 1;
                break;
            case "Monthly":
                repeatId = 2;
                break;
            case "3 Months":
                repeatId = 3;
                break;

            default:
                repeatId = 1;
                break;
        }

        return repeatId;
    }

    /**
     * Medicine Interval
     */
    public static int getIntervalInHours(String interval) {
        //{"6 hr", "8 hr", "12 hr", "24 hr", "1 week"}
        int intervalInHrs = 6;
        switch (interval) {
            case "6 hr":
                intervalInHrs = 6;
                break;
            case "8 hr":
                intervalInHrs = 8;
                break;
            case "12 hr":
                intervalInHrs = 12;
                break;
            case "24 hr":
                intervalInHrs = 24;
                break;
            case "1 week":
                // One week is 7 × 24 = 168 hours, the value getIntervalText maps back to "1 week".
                intervalInHrs = 168;
                break;

            default:
                intervalInHrs = 6;
                break;
        }

        return intervalInHrs;
    }

    public static String getMonthStr(String month) {
        String monthStr = null;
        // Expects a zero-padded two-digit month such as "03"; "3" or any other value gives null.
        switch (month) {
            case "01":
                monthStr = "JAN";
                break;
            case "02":
                monthStr = "FEB";
                break;
            case "03":
                monthStr = "MAR";
                break;
            case "04":
                monthStr = "APR";
                break;
            case "05":
                monthStr = "MAY";
                break;
            case "06":
                monthStr = "JUN";
                break;
            case "07":
                monthStr = "JUL";
                break;
            case "08":
                monthStr = "AUG";
                break;
            case "09":
                monthStr = "SEP";
                break;
            case "10":
                monthStr = "OCT";
                break;
            case "11":
                monthStr = "NOV";
                break;
            case "12":
                monthStr = "DEC";
                break;

            default:
                monthStr = null;
                break;
        }

        return monthStr;
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // When the model already begins with the manufacturer name, only the model is used so the
        // name is not repeated.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        // Only the first character changes; a string that already starts uppercase is returned
        // unchanged.
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    public static String getEmailFooter(Context context) {
        StringBuilder strBuilder = new StringBuilder();
        // Two leading newlines leave blank space above the device details for the user's own text.
        strBuilder.append("\n");
        strBuilder.append("\n");

        PackageManager manager = context.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String versionName = info.versionName;

        strBuilder.append("Registered Email Address: " + TestApp.getInstance().getEmail() + "\n");
        strBuilder.append("Current pregnancy week: " + TestApp.getInstance().getCurrentWeek() + "\n");
        strBuilder.append("App Version: " + versionName + "\n");
        strBuilder.append("OS version: " + Build.VERSION.RELEASE + "\n");
        strBuilder.append("Device model: " + getDeviceName());

        return strBuilder.toString();
    }

    public static String getCurrentDate() {
        // This pattern must match the one getDifferenceInDays parses, since strings from here are
        // meant to be fed back to it.
        String dateFormatter = "dd/MM/yyyy HH:mm:ss";
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormatter);
        Date date = new Date(System.currentTimeMillis());
        return formatter.format(date);
    }

    public static long getDifferenceInDays(String dateStr) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        Date currentDate = new Date(System.currentTimeMillis());
        long difference = 0;
        try {
            Date date = sdf.parse(dateStr);
            difference = currentDate.getTime() - date.getTime();

            // DAYS.convert truncates, so 36 hours gives 1 day; a future date gives a negative
            // count and a parse failure gives 0.
            difference = TimeUnit.DAYS.convert(difference, TimeUnit.MILLISECONDS);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return difference;
    }

    public static void showDialog(String message, final String title, Context context) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        alertDialogBuilder.setTitle(title);

        // The single "Yes" button only dismisses the dialog; setCancelable also lets back or an
        // outside tap close it.
        alertDialogBuilder.setMessage(message).setPositiveButton("Yes", (dialog, id) -> dialog.dismiss());
        alertDialogBuilder.setCancelable(true);

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }

    public static String getDueDate(final String dateStr, int weekNum, Context context) {
        if (dateStr == null || dateStr.isEmpty()) {
            // With no start date, the week description is returned instead of a date.
            return getWeekText(weekNum);
        }

        String dueDate = "";
        DateFormat originalFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
        DateFormat targetFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);

        Calendar calendar = Calendar.getInstance();
        try {
            Date date = originalFormat.parse(dateStr);

            calendar.setTime(date);
            // Adds 280 days (40 weeks) to the parsed date and formats it in the same yyyy/MM/dd
            // pattern; a parse failure returns an empty string.
            calendar.add(Calendar.DATE, 280);
            date = calendar.getTime();

            dueDate = targetFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return dueDate;
    }

    public static String getWeekText(int currentPregnancy) {
        Context context = TestApp.getInstance().getApplicationContext();

        String currentWeek = "";

        switch (currentPregnancy) {
            case 1:
                currentWeek = context.getString(R.string.first_week_of_pregnancy);
                break;

            case 2:
                currentWeek = context.getString(R.string.one_week_pregnant);
                break;

            default:
                // Week numbers are shifted down by one, so currentPregnancy 5 gives "4" followed
                // by the weeks_pregnant string; cases 1 and 2 use their own strings.
                currentWeek = (currentPregnancy - 1) + context.getString(R.string.weeks_pregnant);
                break;
        }

        return currentWeek;
    }

    public static String getDateRangeTimeline(int weekNumber) {
        String dates = "";
        String startDate = TestApp.getInstance().getLastPeriodDate();
        SimpleDateFormat fromUser = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat myFormat = new SimpleDateFormat("MMMM dd");

        try {
            Calendar calendarStart = Calendar.getInstance();
            calendarStart.setTime(fromUser.parse(startDate));
            // Each timeline block spans four weeks: weekNumber 2 gives 28 days, and adding one
            // more places the start 29 days after the last period date.
            int daysToAdd = (weekNumber - 1) * 4 * 7;
            calendarStart.add(Calendar.DATE, (daysToAdd + 1));
            dates += (myFormat.format(calendarStart.getTime()));
            dates += (" - ");
            // Adding 27 more days makes the range 28 days inclusive, so block 2 ends 56 days after
            // the last period date; a parse failure returns what was built so far.
            calendarStart.add(Calendar.DATE, 27);
            dates += (myFormat.format(calendarStart.getTime()));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return dates;
    }

    public static int monthsBetweenDates(Date startDate, Date endDate) {
        long diff = endDate.getTime() - startDate.getTime();
        diff = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
        // Counts 28-day months by truncating division and starts at 1; for example, 60 days gives
        // 60 / 28 = 2, returned as 3.
        diff /= 28;

        return (int) (diff + 1);
    }

    public static String getWeekDayString(int week, int day, Context context) {
        String weekStr = "";
        // Week 1 drops the week part, and later weeks are shifted down by one, so week 3 with day
        // 2 gives "2" + weeks_and + "2" + days.
        switch (week) {
            case 1:
                weekStr = "";
                break;
            case 2:
                weekStr = context.getString(R.string.one_week_and);
                break;
            default:
                weekStr = (week - 1) + context.getString(R.string.weeks_and);
                break;
        }

        // Only a day count above 1 takes the plural string, so 0 and 1 both use the singular.
        String dayStr = day > 1 ? context.getString(R.string.days) : context.getString(R.string.day);

        String data = weekStr + day + dayStr;

        // For Hindi display the Hindi suffix is appended after the day text.
        if (TestApp.getInstance().getDisplayLanguage().equalsIgnoreCase("hi")) {
            data = data + " का है";
        }

        return data;
    }

    public static String getWeekDayStringChat(int week, int day) {
        String weekStr = "";
        switch (week) {
            case 1:
                weekStr = "";
                break;
            case 2:
                weekStr =  "1 week ";
                break;
            default:
                weekStr = (week - 1) + " weeks ";
                break;
        }

        // Same shift as getWeekDayString but with fixed English text; week 3, day 1 gives "2 weeks
        // 1 day".
        String dayStr = day > 1 ? " days" : " day";

        return weekStr + day + dayStr;
    }

    public static boolean isEmailAddress(String target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    public static boolean isPhoneNumber(String value) {
        // Checks only that the value is non-empty and exactly 10 characters long; the characters
        // themselves are not examined.
        return !isNullOrEmpty(value) && value.length() == 10;
    }

    public static SpannableString createIndentedText(String text, int marginFirstLine, int marginNextLines) {
        SpannableString result = new SpannableString(text);
        // The span covers the whole text; the first line is indented by marginFirstLine pixels and
        // every following line by marginNextLines.
        result.setSpan(new LeadingMarginSpan.Standard(marginFirstLine, marginNextLines), 0, text.length(), 0);
        return result;
    }

    public static String getSystemLanguage() {
        Context context = TestApp.getInstance().getApplicationContext();

        String language = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From API 24 the first entry of the locale list is used; the language name is given
            // in the default locale's own language.
            language = context.getResources().getConfiguration().getLocales().get(0).getDisplayLanguage();
        } else {
            language = context.getResources().getConfiguration().locale.getDisplayLanguage();
        }

        return language;
    }

    public static Date getLpd() {
        String lpd = TestApp.getInstance().getLastPeriodDate();

        Date date = null;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

        try {
            date = formatter.parse(lpd);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }

    public static String getPBSystemLanguage() {
        String language = getSystemLanguage();
        String pbLanguage = "en";

        // Matches the names returned by getSystemLanguage, such as "English" or the Hindi name in
        // Devanagari; any other language gives "en".
        switch (language) {
            case "English":
                pbLanguage = "en";
                break;
            case "हिन्दी":
                pbLanguage = "hi";
                break;
        }

        return pbLanguage;
    }

    public static String getLanguageLocale(String language) {
        // The match ignores case because the input is lowercased first; unknown names give "en".
        String lowerLan = language.toLowerCase();

        String locale = "en"; //default

        switch (lowerLan) {
            case "english":
                locale = "en";
                break;

            case "hindi":
                locale = "hi";
                break;
        }

        return locale;
    }

    public static String getLanguageFromLocale(String locale) {
        String lowerLan = locale.toLowerCase();

        String language = "English"; //default

        // Unknown codes give "English"; note that "hi" maps to the English word "Hindi", not the
        // Devanagari name getPBSystemLanguage matches.
        switch (lowerLan) {
            case "en":
                language = "English";
                break;

            case "hi":
                language = "Hindi";
                break;
        }

        return language;
    }

    public static int getTrimester() {
        int week = TestApp.getInstance().getCurrentWeek();

        int trimester;
        // Week 13 and below is trimester 1, 14 to 26 is trimester 2, and everything later is
        // trimester 3. getFormattedTrimester uses the same bounds.
        if (week <= 13) {
            trimester = 1;
        } else if (week <= 26) {
            trimester = 2;
        } else {
            trimester = 3;
        }

        return trimester;
    }

    public static String getFormattedTrimester() {
        int week = TestApp.getInstance().getCurrentWeek();

        String trimester;
        if (week <= 13) {
            trimester = "1st";
        } else if (week <= 26) {
            trimester = "2nd";
        } else {
            trimester = "3rd";
        }

        return trimester;
    }

    public static String getFormattedDate(String apiDate) {
        String date = "";
        SimpleDateFormat apiFormatter = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat uiFormatter = new SimpleDateFormat("yyyy/MM/dd");

        try {
            // Converts an API date in yyyy-MM-dd form to the UI form yyyy/MM/dd; null, empty or
            // unparseable input gives an empty string.
            if (!isNullOrEmpty(apiDate)) {
                Date dt = apiFormatter.parse(apiDate);
                date = uiFormatter.format(dt);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }

    public static Spanned fromHtml(String html) {
        Spanned result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // FROM_HTML_MODE_LEGACY keeps the same layout that the single-argument call gives on
            // older API levels.
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(html);
        }

        return result;
    }

    public static boolean isDateSimilar(String  date1, String date2) {
        String formattedDate1 = getFormattedDate(date1);

        // date1 is in API form and date2 must already be in UI form and non-null; an unparseable
        // date1 only matches an empty date2.
        return date2.equals(formattedDate1);
    }

    public static int getGenderCode(String genderStr) {
        int gender = 0;
        // Case-insensitive; anything other than "mom" or "dad" gives 0.
        switch (genderStr.toLowerCase()) {
            case "mom":
                gender = 1;
                break;
            case "dad":
                gender = 2;
                break;
        }

        return gender;
    }

    public static String getTextFromConsultation(Consultation consultation) {
        String text = "Chat with Doctor";

        if (consultation == null) {
            text = "Chat with Doctor";
        } else if (consultation.status == Consultation.NOT_ASSIGNED) {
            text = "Assigning a Doctor";
        } else if (consultation.status == Consultation.ASSIGNED) {
            text = "Chat with " + consultation.doctor_name;
        } else if (consultation.status == Consultation.ONGOING) {
            text = "Chatting with " + consultation.doctor_name;
        }

        return text;
    }

    public static long getDateTimeStamp() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

        String dateStr = format.format(new Date());

        long timeInMilis = 0;
        try {
            // Formatting to a date-only pattern and parsing back drops the time of day, giving
            // local midnight of today in milliseconds.
            Date date = format.parse(dateStr);
            timeInMilis = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return timeInMilis;
    }

    public static long getDateTimeStampFromDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

        // Same round trip as getDateTimeStamp, applied to the given date to get its local
        // midnight.
        String dateStr = format.format(date);

        long timeInMilis = 0;
        try {
            Date date1 = format.parse(dateStr);
            timeInMilis = date1.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return timeInMilis;
    }

    public static String getMonthNumFromDate(long timeInMillis) {
        Date date = new Date(timeInMillis);
        // Pattern "M" gives 1 to 12 with no leading zero, so its output is not valid input for
        // getMonthStr.
        SimpleDateFormat simpleDateformat = new SimpleDateFormat("M");

        return simpleDateformat.format(date);
    }

    public static String getFullDateFromDate(long timeInMillis) {
        Date date = new Date(timeInMillis);
        // Month names follow the device's default locale.
        SimpleDateFormat simpleDateformat = new SimpleDateFormat("MMMM dd, yyyy");

        return simpleDateformat.format(date);
    }

    public static <T>  boolean isListNullOrEmpty(List<T> list) {
        return list == null || list.size() == 0;
    }

    public static void showLoader(boolean isCancelable, Context cxt, String msg) {
        try {
            // Any earlier loader is cancelled first so that only one stays on screen; any failure
            // while showing is printed and the static field may still point at the new dialog.
            if (progress != null) {
                progress.cancel();
            }

            progress = new ProgressDialog(cxt);
            progress.setCancelable(isCancelable);
            progress.setMessage(msg);
            progress.show();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public static void hideLoader() {
        try {
            // Failures are swallowed, including the case where no loader is kept. The dismissed
            // loader is let go, so it does not hold its activity.
            progress.dismiss();
            progress = null;
        } catch(Exception e) {
            // Eat
        }
    }

    public static void hideKeyboard(Context ctx, IBinder windowToken) {
        InputMethodManager mgr = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard for the window that owns the given token; flag 0 requests no special
        // hide behaviour.
        mgr.hideSoftInputFromWindow(windowToken, 0);
    }

    public static void showKeyboard(Context ctx, View view) {
        InputMethodManager mgr = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT marks the request as not explicitly made by the user, so the system may
        // decline or later hide it.
        mgr.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static String getIntervalText(int intervalInHRS) {
        String intervalText = "6 hr";

        // Inverse of getIntervalInHours; any value not listed gives "6 hr".
        switch (intervalInHRS) {
            case 6:
                intervalText = "6 hr";
                break;
            case 8:
                intervalText = "8 hr";
                break;
            case 12:
                intervalText = "12 hr";
                break;
            case 24:
                intervalText = "24 hr";
                break;
            case 168:
                intervalText = "1 week";
                break;
        }

        return intervalText;
    }

    public static String getRepeatActiveInactive(boolean isActive) {
        return isActive ? "Active" : "Inactive";
    }

    public static String getRepeatString(int repeatId) {
        String repeat = "Weekly";
        // Inverse of getRepeatId; any id other than 1 to 3 gives "Weekly".
        switch (repeatId) {
            case 1:
                repeat = "Weekly";
                break;
            case 2:
                repeat = "Monthly";
                break;
            case 3:
                repeat = "3 Months";
                break;
        }

        return repeat;
    }

    public static String getWeekRangeTimeLine(int week) {
        String weekRange = "";
        // Labels the ten four-week blocks used by the timeline, block n covering weeks 4n-3 to 4n;
        // numbers outside 1 to 10 give an empty string.
        switch (week) {
            case 1:
                weekRange = "(WEEK 1-4)";
                break;
            case 2:
                weekRange = "(WEEK 5-8)";
                break;
            case 3:
                weekRange = "(WEEK 9-12)";
                break;
            case 4:
                weekRange = "(WEEK 13-16)";
                break;
            case 5:
                weekRange = "(WEEK 17-20)";
                break;
            case 6:
                weekRange = "(WEEK 21-24)";
                break;
            case 7:
                weekRange = "(WEEK 25-28)";
                break;
            case 8:
                weekRange = "(WEEK 29-32)";
                break;
            case 9:
                weekRange = "(WEEK 33-36)";
                break;
            case 10:
                weekRange = "(WEEK 37-40)";
                break;
        }

        return weekRange;
    }
}
