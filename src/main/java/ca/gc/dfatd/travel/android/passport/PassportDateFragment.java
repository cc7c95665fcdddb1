/*
 * Dialog fragment with three date fields (when, entry, exit), each opening a date picker and
 * showing the picked date in a long locale format. Two buttons add a calendar event built from the
 * "when" date. The first hands the range to CalendarHelper's insert screen; the second writes
 * through CalendarHelper directly once the write-calendar permission is held. Entry and exit picks
 * only change their own text fields. whenCalendar is reset to the current date each time the view
 * is created.
 */
package ca.gc.dfatd.travel.android.passport;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;

import ca.gc.dfatd.travel.android.R;
import ca.gc.dfatd.travel.android.utils.calendar.CalendarHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class PassportDateFragment extends DialogFragment {

    private static final String TAG = PassportDateFragment.class.getSimpleName();
    /**
     * The request is made through the activity, so its result arrives at the activity's permission
     * callback, not at this fragment.
     */
    private static final int CALENDAR_PERMISSION_REQUEST = 456;

    private Calendar exitCalendar ;
    private Calendar entryCalendar;
    private Calendar whenCalendar;
    private int pendingIndex = -1;

    private EditText whenInput;
    private EditText entryInput;
    private EditText exitInput;
    private DatePickerDialog.OnDateSetListener whenListener;
    private DatePickerDialog.OnDateSetListener entryListener;
    private DatePickerDialog.OnDateSetListener exitListener;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // All three fields point to one Calendar instance, so every picker opens on the same date;
        // the "when" listener alone replaces whenCalendar with the picked date.
        whenCalendar = entryCalendar = exitCalendar = Calendar.getInstance();

        View view = inflater.inflate(R.layout.fragment_passport, container, false);

        whenInput = (EditText) view.findViewById(R.id.txtWhen);
        entryInput = (EditText) view.findViewById(R.id.txtEntry);
        exitInput = (EditText) view.findViewById(R.id.txtExit);
        /**
         * each input, on click, shows a dialog with year month & day picker
         */

        whenListener = createDateListener(whenInput);
        entryListener = createDateListener(entryInput);
        exitListener = createDateListener(exitInput);
        whenInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(getContext(), whenListener,
                        whenCalendar.get(Calendar.YEAR), whenCalendar.get(Calendar.MONTH),
                        whenCalendar.get(Calendar.DAY_OF_MONTH)).show();

            }

        });
        entryInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(getContext(), entryListener,
                        entryCalendar.get(Calendar.YEAR), entryCalendar.get(Calendar.MONTH),
                        entryCalendar.get(Calendar.DAY_OF_MONTH)).show();

            }

        });
        exitInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(getContext(), exitListener,
                        exitCalendar.get(Calendar.YEAR), exitCalendar.get(Calendar.MONTH),
                        exitCalendar.get(Calendar.DAY_OF_MONTH)).show();

            }

        });

        Button createButtonIntent = (Button) view.findViewById(R.id.createButtonIntent);
        createButtonIntent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The range comes from whenCalendar, which holds the current date until a date is
                // picked in the when field.
                int year = whenCalendar.get(Calendar.YEAR);
                int month = whenCalendar.get(Calendar.MONTH);
                int day = whenCalendar.get(Calendar.DAY_OF_MONTH);

                Activity context = getActivity();

                Log.i(TAG, "updateCalendarIntent(" +
                        String.format("%d,%d,%d)", year, month, day));

                Calendar beginTime = Calendar.getInstance();
                // The event runs from one month before the picked date to the picked date, with
                // the time of day left from getInstance. For month index 2, the begin month is 1.
                // For January (index 0), month -1 rolls back to December of the previous year
                // because Calendar is lenient.
                beginTime.set(year, month-1, day);

                Calendar endTime = Calendar.getInstance();
                endTime.set(year, month, day);

                // Create an intent to trigger the calendar
                java.util.Date startAt = beginTime.getTime();
                java.util.Date endAt = endTime.getTime();
                CalendarHelper.launchCalendarInsert(context, startAt, endAt);
            }
        });
        Button createButtonContentResolver = (Button) view.findViewById(R.id.createButtonContentResolver);
        createButtonContentResolver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int year = whenCalendar.get(Calendar.YEAR);
                int month = whenCalendar.get(Calendar.MONTH);
                int day = whenCalendar.get(Calendar.DAY_OF_MONTH);

                Activity context = getActivity();
                // Without the calendar permission the tap only asks for it; the next tap writes.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.WRITE_CALENDAR}, CALENDAR_PERMISSION_REQUEST);
                    return;
                }

                Log.i(TAG, "updateCalendarContentResolver(" +
                        String.format("%d,%d,%d)", year, month, day));

                Calendar beginTime = Calendar.getInstance();
                // Same one-month range as the intent button, written only after the permission
                // check above has passed.
                beginTime.set(year, month-1, day);

                Calendar endTime = Calendar.getInstance();
                endTime.set(year, month, day);

                // Create a date object from the date that has been selected.
                java.util.Date startAt = beginTime.getTime();
                java.util.Date endAt = endTime.getTime();

                // ContentResolver
                CalendarHelper.insertCalendarEvent(context, startAt, endAt);
            }
        });
        return view;
    }
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {

        super.onDetach();

    }

    @Override public void onActivityCreated(final Bundle bundle) {
        super.onActivityCreated(bundle);

    }

    /**
     * Left-pads with a zero below ten: 7 gives "07", 12 gives "12".
     */
    private static String formatTwoDigits(int dateElem) {
        return  (dateElem >= 10? "": "0") + String.valueOf(dateElem);
    }

    /**
     * Builds a listener that writes the picked date into the given field. Identity with whenInput
     * decides whether the date is also stored for the buttons.
     */
    private DatePickerDialog.OnDateSetListener createDateListener(final EditText input) {

        return new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // GregorianCalendar takes a zero-based month, matching what DatePicker passes, so
                // monthOfYear 0 is January; the time is midnight.
                Calendar cal = new GregorianCalendar(year, monthOfYear, dayOfMonth);
                java.util.Date date = cal.getTime();
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                String dayOfWeek = formatTwoDigits( calendar.get(Calendar.DAY_OF_WEEK));
                String month = formatTwoDigits(calendar.get(Calendar.MONTH)+1);
                String day = dayOfWeek + "/" + month + "/" + year;
                Locale locale = getResources().getConfiguration().locale;
                // The configuration's locale sets the day and month names, so the text follows the
                // app language, giving a short weekday, short month, two-digit day and four-digit
                // year.
                SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, MMM dd, yyyy", locale);
                String dateFormatted = dateFormat.format(date);
                input.setText(dateFormatted);
                // Replacing whenCalendar breaks its link to the instance shared in onCreateView,
                // so the entry and exit pickers keep opening on the date set there.
                if (input == whenInput) whenCalendar = cal;
            }
        };
    }

}
