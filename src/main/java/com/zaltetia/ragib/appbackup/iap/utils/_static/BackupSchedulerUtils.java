/*
 * Turns each user's backup preferences into wall-clock alarm times and registers or cancels exact
 * AlarmManager alarms for three backup kinds, keyed by the strings "apk", "full-data" and
 * "ext-data". getNextScheduleTime reads the stored interval id and picks the daily, weekly or
 * monthly calculator. That calculator reads the stored "hour:minute" time and returns the next
 * future moment for it. scheduleBackup then arms a broadcast to the receiver for that kind at that
 * moment. stopBackupSchedule rebuilds the same PendingIntent so AlarmManager can find and cancel
 * it. Both must use the same receiver class and request code for each kind.
 */
package com.zaltetia.ragib.appbackup.iap.utils._static;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.format.DateUtils;

import com.zaltetia.ragib.appbackup.iap.preferences.PreferenceHandler;
import com.zaltetia.ragib.appbackup.iap.receivers.CompleteDataBackupCallReceiver;
import com.zaltetia.ragib.appbackup.iap.receivers.ExternalDataBackupCallReceiver;
import com.zaltetia.ragib.appbackup.iap.receivers.ScheduledAPKBackupCallReceiver;

import java.util.Calendar;

/**
 * Stateless helper with static methods only; every method switches on the same three type strings,
 * and an unrecognised type falls through each switch without matching.
 */
public final class BackupSchedulerUtils {

    /**
     * Returns the repeat period in milliseconds for a backup type, using the day count stored
     * under that type's interval preference.
     */
    public static long getInterval(PreferenceHandler preferenceHandler, String type)
    {
        // Kept when the type string matches none of the cases, so an unknown type yields one day.
        int days = 1;

        switch (type)
        {

            case "apk":
                days = preferenceHandler.getInt("apk_auto_backup_interval_id", 1, false);
                break;
            case "full-data":
                days = preferenceHandler.getInt("full_data_auto_backup_interval_id", 7, false);
                break;
            case "ext-data":
                days = preferenceHandler.getInt("ext_data_auto_backup_interval_id", 7, false);
                break;

        }

        // Days times milliseconds per day, computed in long; for example, 7 days gives 7 *
        // 86,400,000 = 604,800,000 ms.
        return (1000L * 60 * 60 * 24 * (days));
    }

    /**
     * Chooses the next trigger time by interval id: 1 uses the daily calculator, 7 the weekly one
     * and 30 the monthly one. For an unknown type the method returns 0.
     */
    public static long getNextScheduleTime(PreferenceHandler preferenceHandler, String type)
    {
        long time = 0;

        switch (type)
        {
            case "apk":

                int dayApk = preferenceHandler.getInt("apk_auto_backup_interval_id", 1, false);
                switch (dayApk)
                {
                    case 1:
                        time = getScheduleFromMidnight(preferenceHandler, "apk");
                        break;

                    case 7:
                        time = getScheduleFromWeekMidnight(preferenceHandler, "apk");
                        break;

                    case 30:
                        time = getScheduleFromMonthMidnight(preferenceHandler, "apk");
                        break;

                    // For APK backups an unrecognised stored interval falls back to daily; the two
                    // data types below fall back to weekly instead.
                    default:
                        time = getScheduleFromMidnight(preferenceHandler, "apk");
                        break;
                }
                break;

            case "full-data":

                int dayFullData = preferenceHandler.getInt("full_data_auto_backup_interval_id", 1, false);
                switch (dayFullData)
                {
                    case 1:
                        time = getScheduleFromMidnight(preferenceHandler, "full-data");
                        break;

                    case 7:
                        time = BackupSchedulerUtils.getScheduleFromWeekMidnight(preferenceHandler, "full-data");
                        break;

                    case 30:
                        time = BackupSchedulerUtils.getScheduleFromMonthMidnight(preferenceHandler, "full-data");
                        break;

                    default:
                        time = BackupSchedulerUtils.getScheduleFromWeekMidnight(preferenceHandler, "full-data");
                        break;
                }
                break;

            case "ext-data":

                int dayExtData = preferenceHandler.getInt("ext_data_auto_backup_interval_id", 7, false);
                switch (dayExtData)
                {
                    case 1:
                        time = getScheduleFromMidnight(preferenceHandler, "ext-data");
                        break;

                    case 7:
                        time = getScheduleFromWeekMidnight(preferenceHandler, "ext-data");
                        break;

                    case 30:
                        time = getScheduleFromMonthMidnight(preferenceHandler, "ext-data");
                        break;

                    default:
                        time = getScheduleFromWeekMidnight(preferenceHandler, "ext-data");
                        break;
                }
                break;
        }

        return time;
    }

    /**
     * Arms a single exact, device-waking alarm at scheduledTime (epoch milliseconds) that
     * broadcasts to the receiver matching the type. An unknown type, or a missing AlarmManager,
     * does nothing.
     */
    public static void scheduleBackup(Context context, String type, long scheduledTime)
    {
        // Below Android 12 exact alarms need no special permission, so the check counts as passed;
        // from Android 12 on, it asks AlarmManager whether the app may schedule exact alarms.
        boolean isPermitted = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).canScheduleExactAlarms();

        // getting AlarmManager
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (alarmManager != null)
        {
            switch (type)
            {
                case "apk": {

                    // creating pending intent with BroadcastReceiver to receive callback from alarm manager at the scheduled time
                    Intent intent = new Intent(context, ScheduledAPKBackupCallReceiver.class);

                    PendingIntent pendingIntent;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    {
                        // On Android 6 and later, if exact alarms are not permitted, no alarm is
                        // set and the method returns without any signal to the caller.
                        if (isPermitted)
                        {
                            // Each type has its own fixed request code, so the three kinds never
                            // replace each other's alarms. FLAG_UPDATE_CURRENT reuses an existing
                            // PendingIntent for the same type, so calling this again moves that
                            // type's one alarm instead of adding a second.
                            pendingIntent = PendingIntent.getBroadcast(context, 231231, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                            // setExactAndAllowWhileIdle lets the alarm fire even while the device
                            // is in Doze idle mode.
                            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, scheduledTime, pendingIntent);
                        }
                    }
                    else
                    {
                        // Before Android 6, FLAG_IMMUTABLE and the idle-allowing call do not
                        // exist, so the plain exact alarm is used.
                        pendingIntent = PendingIntent.getBroadcast(context, 231231, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, scheduledTime, pendingIntent);
                    }
                    break;
                }

                case "full-data": {

                    // creating pending intent with BroadcastReceiver to receive callback from alarm manager at the scheduled time
                    Intent intent = new Intent(context, CompleteDataBackupCallReceiver.class);

                    PendingIntent pendingIntent;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    {
                        if (isPermitted)
                        {
                            pendingIntent = PendingIntent.getBroadcast(context, 1294, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, scheduledTime, pendingIntent);
                        }
                    }
                    else
                    {
                        pendingIntent = PendingIntent.getBroadcast(context, 1294, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, scheduledTime, pendingIntent);
                    }
                    break;
                }

                case "ext-data": {

                    // creating pending intent with BroadcastReceiver to receive callback from alarm manager at the scheduled time
                    Intent intent = new Intent(context, ExternalDataBackupCallReceiver.class);

                    PendingIntent pendingIntent;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    {
                        if (isPermitted)
                        {
                            pendingIntent = PendingIntent.getBroadcast(context, 4921, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, scheduledTime, pendingIntent);
                        }
                    }
                    else
                    {
                        pendingIntent = PendingIntent.getBroadcast(context, 4921, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, scheduledTime, pendingIntent);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Cancels the pending alarm for a type by rebuilding an equivalent PendingIntent. It uses the
     * same receiver class and request code as scheduleBackup, because AlarmManager matches on
     * those.
     */
    public static void stopBackupSchedule(Context mContex, String type)
    {
        // getting AlarmManager
        AlarmManager alarmManager = (AlarmManager) mContex.getApplicationContext().getSystemService(Context.ALARM_SERVICE);

        if (alarmManager != null)
        {
            switch (type)
            {
                case "apk":

                    // creating pending intent with BroadcastReceiver to receive callback from alarm manager at the scheduled time
                    Intent apkIntent = new Intent(mContex, ScheduledAPKBackupCallReceiver.class);
                    // The flags follow the same version split as scheduleBackup, so the rebuilt
                    // PendingIntent lines up with the one that was registered.
                    PendingIntent apkPendingIntent = PendingIntent.getBroadcast(mContex, 231231, apkIntent, Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    alarmManager.cancel(apkPendingIntent);
                    break;

                case "full-data":

                    // creating pending intent with BroadcastReceiver to receive callback from alarm manager at the scheduled time
                    Intent intent = new Intent(mContex, CompleteDataBackupCallReceiver.class);
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(mContex, 1294, intent, Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    alarmManager.cancel(pendingIntent);
                    break;

                case "ext-data":

                    // creating pending intent with BroadcastReceiver to receive callback from alarm manager at the scheduled time
                    Intent intent1 = new Intent(mContex, ExternalDataBackupCallReceiver.class);
                    PendingIntent pendingIntent1 = PendingIntent.getBroadcast(mContex, 4921, intent1, Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    alarmManager.cancel(pendingIntent1);
                    break;
            }
        }
    }

    /**
     * Returns the next daily trigger: today at the stored time if that is still ahead, otherwise
     * tomorrow at that time.
     */
    public static long getScheduleFromMidnight(PreferenceHandler preferenceHandler, String type)
    {
        // starting cal from beginning of the day
        Calendar calendar = Calendar.getInstance();
        // Clears the time of day so the calendar marks today's local midnight, the base the stored
        // hour and minute are added to.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        String scheduledTime;
        switch (type)
        {
            case "apk":
                scheduledTime = preferenceHandler.getString("apk_backup_schedule_time", "0:0", false);
                break;
            case "full-data":
                scheduledTime = preferenceHandler.getString("full_data_backup_schedule_time", "0:0", false);
                break;
            case "ext-data":
                scheduledTime = preferenceHandler.getString("ext_data_backup_schedule_time", "0:0", false);
                break;

            default:
                scheduledTime = "0:0";
                break;

        }

        // Guards against the preference handler returning null, so the split below always has a
        // string to work on.
        if (scheduledTime == null)
            scheduledTime = "0:0";

        int hour = 0, minute = 0;

        try
        {
            // The hour is parsed first but assigned only after the minute parses. A malformed
            // value such as "7", with no colon, throws before either is set, leaving both at 0,
            // which means midnight.
            int parsedHour = Integer.parseInt(scheduledTime.split(":")[0]);
            minute = Integer.parseInt(scheduledTime.split(":")[1]);
            hour = parsedHour;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // If now is at or past today's target, one day is added to the midnight base. Example:
        // stored "14:30" and the current time 15:00 gives tomorrow's midnight + 14 h 30 min; at
        // 09:00 it gives today at 14:30.
        return (System.currentTimeMillis() >= (calendar.getTimeInMillis() + (hour * 60 * 60 * 1000L) + (minute * 60 * 1000L)) ? calendar.getTimeInMillis() + DateUtils.DAY_IN_MILLIS : calendar.getTimeInMillis()) + (hour * 60 * 60 * 1000L) + (minute * 60 * 1000L);
    }

    /**
     * Returns the next weekly trigger: the stored time on the first day of the current week if
     * still ahead, otherwise the same time seven days later.
     */
    public static long getScheduleFromWeekMidnight(PreferenceHandler preferenceHandler, String type)
    {
        // starting cal from beginning of a week
        Calendar calendar = Calendar.getInstance();
        // Moves to the locale's first day of the week, for example Sunday or Monday, within the
        // current week. That day may already lie in the past.
        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);


        String scheduledTime;
        switch (type)
        {
            case "apk":
                scheduledTime = preferenceHandler.getString("apk_backup_schedule_time", "0:0", false);
                break;
            case "full-data":
                scheduledTime = preferenceHandler.getString("full_data_backup_schedule_time", "0:0", false);
                break;
            case "ext-data":
                scheduledTime = preferenceHandler.getString("ext_data_backup_schedule_time", "0:0", false);
                break;

            default:
                scheduledTime = "0:0";
                break;

        }

        if (scheduledTime == null)
            scheduledTime = "0:0";

        int hour = 0, minute = 0;

        try
        {
            int parsedHour = Integer.parseInt(scheduledTime.split(":")[0]);
            minute = Integer.parseInt(scheduledTime.split(":")[1]);
            hour = parsedHour;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Example: if the week starts Monday, it is Wednesday, and the stored time is "2:0",
        // Monday 02:00 has passed, so the result is next Monday at 02:00.
        return (System.currentTimeMillis() >= (calendar.getTimeInMillis() + (hour * 60 * 60 * 1000L) + (minute * 60 * 1000L)) ? calendar.getTimeInMillis() + (7 * DateUtils.DAY_IN_MILLIS) : calendar.getTimeInMillis()) + (hour * 60 * 60 * 1000L) + (minute * 60 * 1000L);
    }


    /**
     * Returns the next monthly trigger: the stored time on day 1 of the current month if still
     * ahead, otherwise day 1 of the following month.
     */
    public static long getScheduleFromMonthMidnight(PreferenceHandler preferenceHandler, String type)
    {
        // starting cal from beginning of a month
        Calendar calendar = Calendar.getInstance();
        // Day 1 at midnight is the base. The length of the current month, read below, is what
        // steps it forward to the next month's first day.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        String scheduledTime;
        switch (type)
        {
            case "apk":
                scheduledTime = preferenceHandler.getString("apk_backup_schedule_time", "0:0", false);
                break;
            case "full-data":
                scheduledTime = preferenceHandler.getString("full_data_backup_schedule_time", "0:0", false);
                break;
            case "ext-data":
                scheduledTime = preferenceHandler.getString("ext_data_backup_schedule_time", "0:0", false);
                break;

            default:
                scheduledTime = "0:0";
                break;

        }

        if (scheduledTime == null)
            scheduledTime = "0:0";

        int hour = 0, minute = 0;

        try
        {
            int parsedHour = Integer.parseInt(scheduledTime.split(":")[0]);
            minute = Integer.parseInt(scheduledTime.split(":")[1]);
            hour = parsedHour;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Adding the current month's actual day count to its first midnight lands on the next
        // month's first midnight. For example, in a 30-day month, 1st 00:00 + 30 days = next
        // month's 1st 00:00, plus the stored hour and minute.
        return System.currentTimeMillis() >= (calendar.getTimeInMillis() + (hour * 60 * 60 * 1000L) + (minute * 60 * 1000L)) ? calendar.getTimeInMillis() + (calendar.getActualMaximum(Calendar.DAY_OF_MONTH) * DateUtils.DAY_IN_MILLIS) + (hour * 60 * 60 * 1000L) + (minute * 60 * 1000L) : calendar.getTimeInMillis() + (hour * 60 * 60 * 1000L) + (minute * 60 * 1000L);
    }
}
