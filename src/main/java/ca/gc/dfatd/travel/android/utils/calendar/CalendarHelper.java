package ca.gc.dfatd.travel.android.utils.calendar;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.text.format.Time;

import java.util.Date;

/**
 * Creates passport-renewal calendar events, either through the calendar app's insert screen or
 * directly through the provider.
 */
public class CalendarHelper {

  private static final String TAG = CalendarHelper.class.getSimpleName();

  /**
   * Only opens a prefilled insert screen; nothing is saved unless the user confirms it there.
   * Dates are passed as epoch milliseconds. The event is all-day, and the calendar keeps all-day
   * events in UTC.
   */
  public static void launchCalendarInsert(final Activity activity, final Date startDate, final Date endDate) {

    activity.startActivity(new Intent(Intent.ACTION_INSERT)
        .setData(Events.CONTENT_URI)
        .putExtra(Events.ACCOUNT_TYPE, "LOCAL")
        .putExtra(Events.CALENDAR_ACCESS_LEVEL, Events.CAL_ACCESS_OWNER)
        .putExtra(Events.OWNER_ACCOUNT, true)
        .putExtra(Events.VISIBLE, 1)
        .putExtra(Events.DTSTART, startDate.getTime())
        .putExtra(Events.DTEND, endDate.getTime())
        .putExtra(Events.ALL_DAY, true)
        .putExtra(Events.EVENT_TIMEZONE, Time.TIMEZONE_UTC)
        .putExtra(Events.TITLE, "Renew Passport")
        .putExtra(Events.DESCRIPTION, "Passport expires in 1 month")
        .putExtra(Events.EVENT_LOCATION, "Canada")
        .putExtra(Events.AVAILABILITY, Events.AVAILABILITY_FREE)
        .putExtra(Events.HAS_ALARM, 1));
  }

  /**
   * Writes the event directly to the calendar with _ID 1, then attaches a 30-day reminder to it.
   * A rejected event gets no reminder.
   */
  public static void insertCalendarEvent(final Activity activity, final Date startDate, final Date endDate) {

    final ContentResolver contentResolver = activity.getContentResolver();

    final ContentValues values = new ContentValues();

    values.put(Events.CALENDAR_ID, 1);
    values.put(Events.TITLE, "Renew Passport");
    values.put(Events.DESCRIPTION, "Passport expires in 1 month");
    values.put(Events.DTSTART, startDate.getTime());
    values.put(Events.DTEND, endDate.getTime());
    values.put(Events.HAS_ALARM, 1);
    values.put(Events.EVENT_TIMEZONE, Time.TIMEZONE_UTC);
    values.put(Events.ALL_DAY, true);
    values.put(Events.EVENT_TIMEZONE, Time.TIMEZONE_UTC);
    values.put(Events.EVENT_LOCATION, "Canada");
    values.put(Events.AVAILABILITY, Events.AVAILABILITY_FREE);

    // The reminder needs this event's ID, so the reminder insert must come after this one.
    final Uri uri = contentResolver.insert(Events.CONTENT_URI, values);
    // A rejected insert returns null and gets no reminder.
    if (uri == null) {
      return;
    }

    // get the event ID that is the last element in the Uri
    final long eventID = Long.parseLong(uri.getLastPathSegment());

    addReminder(contentResolver, eventID);
  }

  /**
   * Returns the reminder Uri, or null if the insert does not happen. Every exception is printed
   * and swallowed.
   */
  private static Uri addReminder(final ContentResolver cr, final long id) {

    Cursor cursor = null;
    Uri uri = null;

    try {

      final ContentValues values = new ContentValues();

      // 60 * 24 * 30 = 43200 minutes, i.e. an alert 30 days before the event start.
      values.put(Reminders.MINUTES, 60 * 24 * 30);  // 30 days before.
      values.put(Reminders.EVENT_ID, id);
      values.put(Reminders.METHOD, Reminders.METHOD_ALERT);

      uri = cr.insert(Reminders.CONTENT_URI, values);

      cursor = Reminders.query(cr, id, new String[] { Reminders.MINUTES });

      if (cursor.moveToFirst()) {

        final int minutes = cursor.getInt(cursor.getColumnIndex(Reminders.MINUTES));
      }

      cursor.close();

    } catch (Exception e) {

      e.printStackTrace();
    }
    return uri;
  }
}
