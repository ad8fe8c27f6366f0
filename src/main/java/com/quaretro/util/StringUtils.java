/*
 * Provides small string and date helpers for display text, plus a one-line summary of a patient's
 * medical condition. getConditionInformation matches the patient's condition id against the stored
 * condition types. It then appends the pregnancy week and day, a child's age or the fertile-window
 * status, depending on that id. The fertile-window path can move the patient's period date forward
 * one cycle at a time, saving each step to Firestore and recomputing until the result is current.
 * Several helpers read user and pregnancy state from the QuareTro instance.
 */
package com.quaretro.util;

import android.content.Context;
import android.util.Log;

import com.quaretro.QuareTro;
import com.quaretro.models.ConditionType;
import com.quaretro.models.GeneralTimelineItem;
import com.quaretro.models.Patient;
import com.quaretro.timeline.TimelineRecyclerAdapter;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class StringUtils {
    public static boolean isNullOrEmpty(String value) {
        // Strings that contain only whitespace are not treated as empty.
        if (value == null || value.isEmpty()) {
            return true;
        }
        return false;
    }

    public static String getInitial(String stringToProcess) {
        if (StringUtils.isNullOrEmpty(stringToProcess))
            return "";

        // charAt returns one UTF-16 unit, so a string that starts with a character outside the
        // Basic Multilingual Plane yields half of a surrogate pair.
        return String.valueOf(stringToProcess.charAt(0));
    }

    public static String ordinal(int i) {
        // Examples: 1 gives "1st", 22 gives "22nd" and 103 gives "103rd", while 11, 12, 13 and 111
        // take "th" because their last two digits fall in 11–13. Valid for i ≥ 0, since a negative
        // i % 10 cannot index the array.
        int remain = i % 100;

        // Handles 11,12,13 => th
        if (remain < 11 || remain > 13) {
            final String[] suffixes = new String[]{"th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th"};
            return i + suffixes[i % 10];
        }

        return i + "th";
    }


    /**
     * Every number goes through the default branch, e.g. 2 gives "2nd Pregnancy".
     */
    public static String getStringFromNumPregnancy(int pregnancyNum) {
        switch (pregnancyNum) {
            default: return ordinal(pregnancyNum) + " Pregnancy";
        }
    }

    public static long getDateTimeStamp() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        //Below method used to get current date and time
        Calendar cal = Calendar.getInstance();
        // Formatting to "yyyy-MM-dd" and parsing back strips the time, giving midnight today in
        // the default time zone; a parse failure returns 0.
        String currentDate = sdf.format(cal.getTime());
        //Here,you will get string value from currentDate
        // Create SimpleDateFormat object with source string date format
        SimpleDateFormat sdfSource = new SimpleDateFormat("yyyy-MM-dd");
        try {
            // Parse the string into Date object
            return sdfSource.parse(currentDate).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static String getEventType(GeneralTimelineItem content) {
        // Capitalised labels for display, unlike the lower-case ones in DateUtils; TYPE_TEST reads
        // "Lab Test" and unknown types give an empty string.
        switch (content.event_type) {
            case TimelineRecyclerAdapter.TYPE_ACTIVITY:
                return "Activity";
            case TimelineRecyclerAdapter.TYPE_APPOINTMENT:
                return "Appointment";
            case TimelineRecyclerAdapter.TYPE_TEST:
                return "Lab Test";
            default:
                return "";
        }
    }

    public static String getNameOrAlias() {
        // An alias that is null or empty falls back to the user name.
        if(isNullOrEmpty(QuareTro.getInstance().getUserAliasName())){
            return QuareTro.getInstance().getUserName();
        }else{
            return QuareTro.getInstance().getUserAliasName();
        }
    }

    public static String getConditionInformation(Patient patient, Context context){
        ArrayList<ConditionType> conditionTypeList = QuareTro.getInstance().readConditionTypeList(context, "conditions");
        // A missing or empty condition list makes the whole summary empty, whatever the patient's
        // condition is.
        if(!Utils.isListNullOrEmpty(conditionTypeList)){
            ConditionType conditionType = null;
            // The loop does not stop at a match, so if ids repeat, the last matching entry wins.
            for(ConditionType candidate: conditionTypeList){
                if(candidate.condition_id == patient.medical_condition.condition_id){
                    conditionType = candidate;
                }
            }
            // Each branch prefers the stored type's name and falls back to a fixed label when no
            // entry matched; ids other than 1, 2 and 3 produce an empty string.
            if(patient.medical_condition.condition_id == 1){
                String pregnantWeeks = Utils.getWeekDayString(QuareTro.getInstance().getCurrentWeek(), QuareTro.getInstance().getCurrentDay(), context);
                if(conditionType!=null){
                    return conditionType.name+" | "+pregnantWeeks;
                }else{
                    return "Pregnancy | "+pregnantWeeks;
                }
            }else if(patient.medical_condition.condition_id == 2){
                if(conditionType!=null){
                    // The child's age is measured from last_period_date.
                    return conditionType.name+" | "+"Child's age "+getAge(patient.medical_condition.last_period_date);
                }else{
                    return "Pediatrics | "+"Child's age "+getAge(patient.medical_condition.last_period_date);
                }
            }else if(patient.medical_condition.condition_id == 3){
                if(conditionType!=null){
                    return conditionType.name+" | "+getFertileWindow(patient);
                }else{
                    return "Fertility | "+getFertileWindow(patient);
                }
            }
        }
        return "";
    }

    /**
     * The base date is updated_period_date when set, otherwise last_period_date. The next period
     * is that date plus cycle_length; the window runs from 19 to 14 days before it.
     */
    private static String getFertileWindow(Patient patient) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Calendar today = Calendar.getInstance();
        try {
            Date lastPeriodDate = null;
            if(Utils.isNullOrEmpty(patient.medical_condition.updated_period_date)){
                lastPeriodDate = sdf.parse(patient.medical_condition.last_period_date);
            }else{
                lastPeriodDate = sdf.parse(patient.medical_condition.updated_period_date);
            }
            Calendar currentFertileWindowStart = Calendar.getInstance();
            currentFertileWindowStart.setTime(lastPeriodDate);

            Calendar nextPeriodDate = Calendar.getInstance();
            nextPeriodDate.setTime(lastPeriodDate);
            // With a cycle_length of 28 and a base date D, the next period falls on D+28 and the
            // window runs from D+9 to D+14, both bounds at midnight.
            nextPeriodDate.add(Calendar.DATE, patient.medical_condition.cycle_length);

            Calendar fertileWindowStart = Calendar.getInstance();
            Calendar fertileWindowEnd = Calendar.getInstance();

            fertileWindowStart.setTime(nextPeriodDate.getTime());
            fertileWindowStart.add(Calendar.DATE, -19);
            fertileWindowEnd.setTime(nextPeriodDate.getTime());
            fertileWindowEnd.add(Calendar.DATE, -14);

            // today carries the current time while the bounds sit at midnight, so the window
            // covers the start day through the day before the end day; on D+14 today is already
            // after the end.
            if(today.getTime().after(fertileWindowStart.getTime()) && today.getTime().before(fertileWindowEnd.getTime())){
                return "Fertile Window";
            }else if(today.getTime().before(fertileWindowStart.getTime())){
                long difference = today.getTime().getTime()-fertileWindowStart.getTime().getTime();
                // The difference is negative in this branch, so it is made positive; the
                // conversion truncates, so 2 days and 20 hours reads "2 days to fertile window".
                long daysBetween = Math.abs( TimeUnit.DAYS.convert(difference, TimeUnit.MILLISECONDS) );
                return daysBetween+" days to fertile window";
            }else if(today.getTime().after(fertileWindowEnd.getTime())){
                // Once the window has passed, the next period date becomes the new base. It is set
                // on the patient object and merged into the patient's Firestore document under
                // medical_condition, and merge leaves the document's other fields in place.
                patient.medical_condition.updated_period_date = sdf.format(nextPeriodDate.getTime());
                Map<String, Object> medicalData = new HashMap<>();
                medicalData.put("condition_id", patient.medical_condition.condition_id);
                medicalData.put("cycle_length", patient.medical_condition.cycle_length);
                medicalData.put("last_period_date", patient.medical_condition.last_period_date);
                medicalData.put("updated_period_date", patient.medical_condition.updated_period_date);

                Map<String, Object> record = new HashMap<>();
                record.put("medical_condition", medicalData);

                /* Code to upload the health record to firestore */
                FirebaseFirestore db = FirebaseFirestore.getInstance(QuareTro.firebaseApp);
                db.collection("patients").document(String.valueOf(patient.user_id))
                        .set(record, SetOptions.merge());
                // Each recursive call advances one cycle, until today is no longer after the
                // window end, and issues one write per step. This relies on cycle_length being
                // positive, so that each step moves the window forward.
                return getFertileWindow(patient);
            }
        } catch (ParseException e) {
            // A period date that fails to parse gives an empty status.
            e.printStackTrace();
        }
        return "";
    }

    private static String getAge(String last_period_date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Calendar selectedCal = Calendar.getInstance();
            selectedCal.setTime(sdf.parse(last_period_date));

            Calendar todayCal = Calendar.getInstance();
            // setDate rebuilds today's date and clears HOUR, MINUTE and SECOND before the
            // difference below is taken.
            Calendar cal = setDate(todayCal.get(Calendar.DAY_OF_MONTH), todayCal.get(Calendar.MONTH), todayCal.get(Calendar.YEAR));
            long difference = Utils.getDifferenceInDays(selectedCal.getTime().getTime());

            long diff = cal.getTime().getTime()-selectedCal.getTime().getTime();
            // Counts whole 30-day blocks of the elapsed time, e.g. 75 days gives 2.
            int month = (int) (diff / (1000 * 60 * 60 * 24) / 30);

            Log.e("TIME","Months->>>"+month+"Days->>>"+difference);
            if(month>0){
                String returnValue = month+" Months";
                // If getDifferenceInDays gives 75, the 15 leftover days add ", 2 Weeks" to "2
                // Months"; fewer than 7 leftover days add nothing.
                if(difference%30>0 && difference%30/7>0){
                    returnValue+= ", "+difference%30/7+" Weeks";
                }
                return returnValue;
            }
            // Under one month the result is given in whole weeks, e.g. 20 days gives "2 Weeks", or
            // in plain days below a week.
            if(difference/7>0){
                return difference/7+" Weeks";
            }
            return difference+" Days";
        }catch(ParseException e){
            e.printStackTrace();
            return "";
        }
    }

    private static Calendar setDate(int date, int month, int year) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, date);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.HOUR, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        Log.d("TIME",cal.getTime().toString());
        return cal;
    }

    public static String getPrefixForRole(long role){
        // The long role is narrowed to an int; values 1 and 2 get the "Dr. " prefix with its
        // trailing space, and every other value gets an empty string.
        switch ((int)role){
            case 1:
            case 2:
                return "Dr. ";
            default:
                return "";
        }
    }
}
