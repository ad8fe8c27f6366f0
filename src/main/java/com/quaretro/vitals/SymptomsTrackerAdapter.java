package com.quaretro.vitals;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.quaretro.models.Symptoms;
import com.quaretro.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * One page per day. Each page is found by counting back from today by the offset in tabTitles at
 * that position.
 */
public class SymptomsTrackerAdapter extends FragmentStatePagerAdapter {

    private List<Symptoms> mData;
    ArrayList<Integer> tabTitles;
    private Calendar cal;

    public SymptomsTrackerAdapter(FragmentManager supportFragmentManager, List<Symptoms> data, ArrayList<Integer> tabTitles) {

        super(supportFragmentManager);
        mData = data;
        this.tabTitles = tabTitles;
    }

    @Override
    public CharSequence getPageTitle(int position) {

        // The title is only the day of the month. For example, offset 3 on the 5th gives "2", and
        // the count carries back across month ends.
        int daysBeforeToDisplay =  tabTitles.get(position);
        cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, -daysBeforeToDisplay);
        SimpleDateFormat formatter = new SimpleDateFormat("d");
        return formatter.format(cal.getTime());
    }

    @Override
    public Fragment getItem(int position) {

        int daysBeforeToDisplay = tabTitles.get(position);
        cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, -daysBeforeToDisplay);
        // The day is passed as epoch milliseconds at the current time of day, not at midnight.
        return SymptomsTrackerFragment.newInstance(mData, cal.getTime().getTime());
    }

    @Override
    public int getCount() {
        Date today = new Date();
        // Today has its page even within the first day, as the screen gives it a title.
        return Math.max(getDayFromDate(today), 1);
    }


    /**
     * The page count is the number of whole days since Utils.getLpd(), truncated, and at least 1.
     * A gap of 2.9 days gives 2 pages. tabTitles needs at least this many entries, because pages
     * index into it.
     */
    private int getDayFromDate(Date today) {
        Date startDate = Utils.getLpd();
        long diff = today.getTime() - startDate.getTime();
        return (int) TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
    }
}
