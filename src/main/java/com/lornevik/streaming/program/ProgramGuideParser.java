package com.lornevik.streaming.program;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;

import com.lornevik.streaming.parser.JsonParser;
import com.lornevik.streaming.parser.Parser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a station's weekly program guide from JSON into a Bundle; getProgramGuide returns the
 * last result handed to syncTaskData.
 */
public class ProgramGuideParser extends JsonParser
{
    Bundle mProgramGuideBundle;
    
    public ProgramGuideParser(Context context)
    {
        super(context);
    }

    @Override
    protected ParserTask createParserAsyncTask()
    {
        return new ProgramGuideParserTask(this);
    }

    @Override
    protected void syncTaskData(Bundle taskData)
    {
        // Replaces any previous guide, even when the task produced null.
        mProgramGuideBundle = taskData;
    }

    @Override
    protected long getHttpCacheMaxAge() 
    {
        // The program guide must never be cached
        return 0;
    }

    public Bundle getProgramGuide()
    {
        return mProgramGuideBundle;
    }

    /**
     * Holds per-parse state in fields, so one task instance must not parse two guides at once.
     */
    private static class ProgramGuideParserTask extends JsonParserTask
    {
        // Format used to convert the program start time to a string
        private final SimpleDateFormat HOUR_MINUTE_FORMAT = new SimpleDateFormat("HH:mm", Locale.getDefault());

        private String mClientTimeZone;
        private Calendar mCalendarTmz;
        private long mNowTimestamp;

        private ProgramGuideParserTask(Parser parser)
        {
            super(parser);
        }

        @Override
        protected Bundle doInBackgroundJsonParse(JSONObject jsonRoot) throws JSONException
        {
            // Retrieve and return the bundle representing the program guide for the station
            return parseProgramGuide(jsonRoot);
        }

        /**
         * Returns null for a null root. A missing "days" array throws JSONException and fails the
         * whole guide.
         */
        private Bundle parseProgramGuide(JSONObject jsonProgramGuide) throws JSONException
        {
            if (jsonProgramGuide == null)
                return null;

            Bundle programGuide = new Bundle();

            // First, retrieve and put the station timezone in the program guide bundle
            putStringInBundle(jsonProgramGuide, "Timezone", programGuide, ProgramGuideBundle.STR_TIMEZONE);

            // Second, put the program guide title in the program guide bundle
            putStringInBundle(jsonProgramGuide, "Title", programGuide, ProgramGuideBundle.STR_TITLE);

            // Retrieve the station timezone from the bundle
            mClientTimeZone = programGuide.getString(ProgramGuideBundle.STR_TIMEZONE);

            // Initiate calnedar for translating program day/time strings to day/time timestamp
            // The calendar timezone is set to the station timezone
            mCalendarTmz = Calendar.getInstance(TimeZone.getTimeZone(mClientTimeZone));

            // Set the current time
            mNowTimestamp = Calendar.getInstance().getTime().getTime();

            // Third, retrieve the JSon array containing the program guide week days
            // Then, parse it the convert it as a bundle list that will be added to the program guide bundle
            JSONArray jsonDaysArray = jsonProgramGuide.getJSONArray("days");
            programGuide.putParcelableArrayList(ProgramGuideBundle.ARRAYLIST_WEEKDAYBUNDLE_PROGRAMS, parseWeekDays(jsonDaysArray));

            return programGuide;
        }

        /**
         * The days array must hold at most seven entries, since each index is looked up in the
         * seven-entry delta array.
         */
        private ArrayList<Bundle> parseWeekDays(JSONArray jsonDaysArray) throws JSONException
        {
            // If there is no JSon array, return NULL
            if (jsonDaysArray == null)
                return null;

            // Create the bundle list containing the program guide week days 
            ArrayList<Bundle> weekDays = new ArrayList<Bundle>();

            // Retrieve the number of days in the JSon array 
            int jsonDaysArrayLength = jsonDaysArray.length();

            // Position i in the days array is paired with week-day index i, so the JSON days must
            // follow that same order.
            int[] daysTimeDeltaFromToday = getDaysTimeDeltaFromToday();

            // For each day in the array, parse it and add it to the list of week days
            for (int i = 0; i < jsonDaysArrayLength; i++)
                weekDays.add(parseDay(jsonDaysArray.getJSONObject(i), daysTimeDeltaFromToday[i]));

            return weekDays;
        }

        private Bundle parseDay(JSONObject jsonDay, int dayTimeDeltaFromNow) throws JSONException 
        {
            // If there is no JSon day, return NULL
            if (jsonDay == null)
                return null;

            // Create the bundle that will contain the day data 
            Bundle day = new Bundle();

            // First, retrieve and put the day name in the day bundle
            putStringInBundle(jsonDay, "day", day, ProgramGuideBundle.WeekDayBundle.STR_WEEKDAY);

            // Retrieve the week day from the bundle
            String weekDayName = day.getString(ProgramGuideBundle.WeekDayBundle.STR_WEEKDAY);

            // Second, retrieve the JSon array containing the day program shows
            // Then, parse it the convert it as a bundle list that will be added to the day bundle
            JSONArray jsonShowsArray = jsonDay.getJSONArray("shows");
            day.putParcelableArrayList(ProgramGuideBundle.WeekDayBundle.ARRAYLIST_PROGRAMBUNDLE_PROGRAMS, parseDayShows(jsonShowsArray, dayTimeDeltaFromNow, weekDayName));

            return day;
        }

        /**
         * Null shows are skipped, so list positions may not match indices in the JSON array.
         */
        private ArrayList<Bundle> parseDayShows(JSONArray jsonShowsArray, int dayTimeDeltaFromNow, String weekDayName) throws JSONException
        {
            // If there is no JSon array, return NULL
            if (jsonShowsArray == null)
                return null;

            // Create the bundle list containing the current day program shows 
            ArrayList<Bundle> shows = new ArrayList<Bundle>();

            // Retrieve the number of shows in the JSon array 
            int jsonShowsArrayLength = jsonShowsArray.length();

            // For each show in the array, parse it and add it to the bundle list
            for (int i = 0; i < jsonShowsArrayLength; i++)
            {
                Bundle show = parseShow(jsonShowsArray.getJSONObject(i), dayTimeDeltaFromNow, weekDayName);

                if (show != null)
                    shows.add(show);
            }

            return shows;
        }

        /**
         * Reuses the shared station-zone calendar, so it must be reset from the day delta before
         * any timestamp is computed.
         */
        private Bundle parseShow(JSONObject jsonShow, int dayTimeDeltaFromNow, String weekDayName) throws JSONException
        {
            // If there is no JSon show, return NULL
            if (jsonShow == null)
                return null;

            // Create the bundle that will contain the program show data 
            Bundle show = new Bundle();

            // First, put the week day name in the show bundle
            show.putString(ProgramBundle.STR_WEEKDAY, weekDayName);

            // Second, retrieve and put the show program title in the show bundle
            putStringInBundle(jsonShow, "Title", show, ProgramBundle.STR_TITLE);

            // Third, retrieve and put the show name in the show bundle
            putStringInBundle(jsonShow, "Presentator", show, ProgramBundle.STR_PRESENTATOR);

            // Fourth, retrieve and put the show start time in the show bundle
            putStringInBundle(jsonShow, "Start", show, ProgramBundle.STR_START_TIME);

            // Fifth, retrieve and put the show end time in the show bundle
            putStringInBundle(jsonShow, "End", show, ProgramBundle.STR_END_TIME);

            // Sixth, retrieve and put the show thumbnail url in the show bundle
            putStringInBundle(jsonShow, "ThumbnailUrl", show, ProgramBundle.STR_THUMBNAIL_URL);

            // Retrieve the show start time from the show bundle
            String strStartTime = show.getString(ProgramBundle.STR_START_TIME);

            // Retrieve the show end time from the show bundle
            String strEndTime = show.getString(ProgramBundle.STR_END_TIME);

            // Compute the show duration
            int duration = programDuration(strStartTime, strEndTime);

            // Initialize the program day for parsing date/time
            // The time is set to the current time plus the day delta of the show
            setTimeFromDayDelta(mCalendarTmz, dayTimeDeltaFromNow);

            // Compute the show start time timestamp from the program day and the show start time 
            long startTimestamp = getTimestamp(mCalendarTmz, strStartTime);

            // Compute the show end time timestamp from the start and the duration (the end may be the next day)
            long endTimestamp = startTimestamp + duration * DateUtils.MINUTE_IN_MILLIS;

            // Convert the show start timestamp in a local start time string (depending on the locale and on the timezone)
            mCalendarTmz.setTimeInMillis(startTimestamp);
            // Formats the start instant in the device zone. For example, a 20:00 start in a
            // station zone one hour ahead of the device gives "19:00".
            String localStartTime = HOUR_MINUTE_FORMAT.format(mCalendarTmz.getTime()); 

            // Put the client start time, the local start time, the start/end timestamp and the program duration in the program show bundle
            show.putString(ProgramBundle.STR_CLIENT_START_TIME, strStartTime);
            show.putString(ProgramBundle.STR_LOCAL_START_TIME, localStartTime);
            show.putLong(ProgramBundle.LONG_START_TIMESTAMP, startTimestamp);
            show.putLong(ProgramBundle.LONG_END_TIMESTAMP, endTimestamp);
            show.putInt(ProgramBundle.INT_DURATION, duration);

            // Set the program show image bundle, deduced from the thumbnail URL
            ProgramBundle.setProgramImageBundle(show);

            // Normalise the program show bundle
            ProgramBundle.normalise(show);

            return show;
        }

        /**
         * Expects "HH:mm": hours at characters 0-1 and minutes at 3-4. Example: 23:30 to 01:15
         * makes the end hour 25, so (25-23)*60 + (15-30) = 105 minutes.
         */
        private static int programDuration(String startTime, String endTime)
        {
            // Retrieve the program start time hours
            int startHour = Integer.parseInt(startTime.substring(0, 2));
            // And the program start time minutes
            int startMinute = Integer.parseInt(startTime.substring(3, 5));

            // Retrieve the program end time hours, adding 24 hours if the end time hours is inferior to the start time hours
            // (this happens when the program end is the next day)
            int endHour = Integer.parseInt(endTime.substring(0, 2));
            // The wrap is applied only when the end hour is smaller; equal hours are kept as the
            // same day.
            endHour = (endHour < startHour) ? endHour + 24 : endHour;

            // And the program end time minutes
            int endMinute = Integer.parseInt(endTime.substring(3, 5));

            // Return the computed duration between the program start/en times
            return (((endHour - startHour) * 60) + (endMinute - startMinute));
        }

        /**
         * Sets only hour and minute; the seconds and milliseconds carried over from the reference
         * instant stay in the result.
         */
        private static long getTimestamp(Calendar calendar, String hourMinuteTime)
        {
            // Translate the time hours in an integer
            int hour = Integer.parseInt(hourMinuteTime.substring(0, 2));
            // And the minutes
            int minute = Integer.parseInt(hourMinuteTime.substring(3, 5));

            // Put the parsed time to the calendar
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);

            // Using the Timestammp system format (milliseconds from 01/01/1970) converts the time in ms
            return calendar.getTime().getTime();
        }

        /**
         * The result depends only on mNowTimestamp and the delta, not on the calendar's previous
         * time. Example: a delta of -2 gives the same time of day two calendar days before now,
         * also across a daylight-saving change.
         */
        private void setTimeFromDayDelta(Calendar calendar, int dayTimeDeltaFromNow)
        {
            // Set the current time to the calendar
            calendar.setTimeInMillis(mNowTimestamp);

            // And apply the day delta specified, in calendar days
            calendar.add(Calendar.DATE, dayTimeDeltaFromNow);
        }

        /**
         * Builds deltas relative to today's index. Example: today at index 2 gives {-2, -1, 0, 1,
         * 2, 3, 4}, so earlier days fall in the current week rather than the next. The day after
         * today is always +1: on a Sunday (index 6) Monday is tomorrow, not six days ago.
         */
        private int[] getDaysTimeDeltaFromToday()
        {
            int[] daysTimeDeltaFromToday = new int[7]; 

            int now = Integer.MIN_VALUE;

            // First, look for the day index of today
            for (int i = 0; i < 7; i++)
            {
                if (ProgramGuideBundle.isCurrentDay(i))
                {
                    now = i; 
                    break;
                }
            }

            // Second, compute for each day in the week the day time delta from today
            for (int i = 0; i < 7; i++)
                daysTimeDeltaFromToday[i] = (i == (now + 1) % 7) ? 1 : (i - now);

            return daysTimeDeltaFromToday;
        }
    }
}
