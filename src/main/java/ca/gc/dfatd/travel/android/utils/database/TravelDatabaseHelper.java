/*
 * Keeps countries, advisory destinations and bilingual texts, assistance offices, border
 * crossings, saved advisories, country images and HTML pages in a local SQLite database. Each
 * public accessor that touches it borrows the connection from
 * DatabaseManager.getInstance().openDatabase() and hands it back with closeDatabase() after
 * closing any cursor it opened. Dates are stored as whole Unix seconds through toUnixSeconds and
 * fromUnixSeconds. The country, advisory, text and office replace methods delete a table and
 * re-insert it in one transaction, committed only when their success flag holds. Saved advisories
 * pair a SOURCE row, keyed by country id and source type, with a SOURCE_MESSAGE row holding JSON
 * content and dates. As an SQLiteOpenHelper, the instance builds its schema from asset scripts.
 */
package ca.gc.dfatd.travel.android.utils.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ca.gc.dfatd.travel.android.assistance.AssistanceOffice;
import ca.gc.dfatd.travel.android.destinations.Advisory;
import ca.gc.dfatd.travel.android.destinations.FullAdvisory;
import ca.gc.dfatd.travel.android.utils.CollectionUtils;
import ca.gc.dfatd.travel.android.utils.LocaleUtils;
import ca.gc.dfatd.travel.android.utils.advisory.AdvisoryHelper;
import ca.gc.dfatd.travel.android.utils.advisory.Country;
import ca.gc.dfatd.travel.android.utils.advisory.CountryImageInfo;
import ca.gc.dfatd.travel.android.utils.border.BorderCrossing;
import ca.gc.dfatd.travel.android.utils.models.CityCountrySearch;
import ca.gc.dfatd.travel.android.utils.models.CountryInfo;
import ca.gc.dfatd.travel.android.utils.models.Destination;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TravelDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Schema version handed to SQLiteOpenHelper; a database file stored at a lower version makes
     * it call onUpgrade, whose only scripted step goes from 2 to this value of 3.
     */
    private static int DB_VERSION = 3;
    /**
     * File name handed to SQLiteOpenHelper, which keeps the database in the app's private database
     * directory.
     */
    public static String DB_NAME = "travel.db";
    /**
     * Asset file that runCreateScript opens and executes statement by statement.
     */
    public static String CREATE_SCRIPT = "create.sql";
    public static String DELETE_SCRIPT = "delete.sql";

    /**
     * The table names below are concatenated straight into SQL strings, so each must match the
     * name of the table the schema scripts create.
     */
    public static String COUNTRY_TABLE = "COUNTRY";
    public static String ASSISTANCE_DESTINATION_TABLE = "ASSISTANCE_DESTINATION";
    public static String ASSISTANCE_TEXT_TABLE = "ASSISTANCE_TEXT";

    public static String ASSISTANCE_OFFICE_TABLE = "ASSISTANCE_OFFICE";
    public static String BWT_TABLE = "BWT";

    private static String TAG = TravelDatabaseHelper.class.getSimpleName();
    /**
     * Kept from the constructor so the script runners can reach AssetManager; the static accessors
     * never use it and reach the database through DatabaseManager instead.
     */
    public Context context;

    // Source and source type for advisories and facebook notices etc
    public static String SOURCE_TABLE = "SOURCE";
    public static String SOURCE_MESSAGE_TABLE = "SOURCE_MESSAGE";

    // Country images and stored HTML content
    public static String COUNTRY_IMAGE_TABLE = "COUNTRY_IMAGE";
    public static String HTML_CONTENT_TABLE = "HTML_CONTENT";

    /**
     * Image kinds stored per country in COUNTRY_IMAGE: id is written to IMAGE_TYPE_ID, and label
     * is the text carried by CountryImageInfo.type, matched by saveCountryImage and copied into
     * results by getCountryImage.
     */
    public enum ImageType {
        CAPITAL(1, "capital"),
        GENERAL(2, "general"),
        LANDMARK(3, "landmark"),
        FLAG(4, "flag");

        private final Integer id;
        public final String label;

        private ImageType(Integer id, String label) {
            this.id = id;
            this.label = label;
        }
    }

    /**
     * Kinds of stored HTML contact pages: id becomes HTML_CONTENT_TYPE_ID, which together with the
     * language picks the row in saveHtmlContent and getHtmlContent, and label is the text looked
     * up by fromLabel.
     */
    public enum ContactCategory {
        EMERGENCIES_ABROAD(1, "emergencies_abroad"),
        EMERGENCIES_24_7(2, "emergencies_24_7"),
        ROCA(3, "roca"),
        GENERAL_INQUIRES(4, "general_enquiries"),
        TRAVEL_INSURANCE(5, "travel_insurance"),
        APP_FEEDBACK(6, "app_feedback"),
        HELP_FAQ(7, "help_faq");

        final Integer id;
        public final String label;

        private ContactCategory(Integer id, String label) {
            this.id = id;
            this.label = label;
        }

        /**
         * Returns the result based on its string label (not its ordinal)
         * @param label The string label
         * @return The enum entry.  Null, if not found.
         */
        public static ContactCategory fromLabel(String label) {
            // Walks every entry without stopping early; the seven labels are distinct, so at most
            // one matches. The comparison is exact and case-sensitive: "roca" returns ROCA, while
            // "ROCA" or null returns null.
            ContactCategory result = null;
            ContactCategory[] values = values();
            for (ContactCategory value : values) {
                if (value.label.equals(label)) {
                    result = value;
                }
            }

            return result;
        }
    }

    /**
     * Kinds of message sources; id is written to SOURCE.SOURCE_TYPE_ID. Only TRAVEL_ADVISORY's id
     * is read by the methods in this class, to tag and find saved advisories.
     */
    public enum SourceType {
        TRAVEL_ADVISORY (1, "Travel Advisory"),
        TWITTER (2, "Twitter"),
        FACEBOOK (3, "Facebook"),
        NOTIFICATION (4, "Notification");

        private final Integer id;
        private final String label;

        private SourceType(Integer id, String label) {
            this.id = id;
            this.label = label;
        }
    }

    public TravelDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        // Assigned right after super, before any connection request makes SQLiteOpenHelper call
        // onCreate or onUpgrade, both of which need it to open the asset scripts.
        this.context = context;
    }

    public static long toUnixSeconds(Date date) {
        // Long.MIN_VALUE is returned for a null date and is what the tables hold for an absent
        // date. Integer division drops the milliseconds toward zero: 1999 ms gives 1 and -1500 ms
        // gives -1.
        long result = Long.MIN_VALUE;
        if (date != null) {
            long time = date.getTime();
            result = time / 1000;
        }

        return result;
    }

    public static Date fromUnixSeconds(long seconds) {
        // Inverse of toUnixSeconds up to the lost milliseconds: 90 seconds becomes a Date at 90000
        // ms, and a date saved at 1999 ms comes back at 1000 ms.
        return new Date(seconds * 1000);
    }

    /**
     * Sets a country's selection (subscription) flag
     * @param countryId The country's id to set the flag on
     * @param add Whether to subscribe (true) or unsubscribe (false)
     * @return True if the operation was successful
     */
    public static boolean setCountrySelected(int countryId, boolean add) {
        ContentValues values = new ContentValues();
        // Stored as the integer 1 or 0; the readers treat only 1 as selected, and the count and
        // list queries match the flag against "1".
        values.put("IS_SELECTED", add ? 1 : 0);

        String[] where = { Integer.toString(countryId) };
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        // Only IS_SELECTED changes; the rest of the country row is kept.
        int affected = database.update(COUNTRY_TABLE, values, "COUNTRY_ID=?", where);
        DatabaseManager.getInstance().closeDatabase();

        // False when no row has that COUNTRY_ID, since update then reports zero affected rows.
        return affected > 0;
    }

    /**
     * Writes a new LAST_UPDATE_DATE for one country in whole seconds, a null date becoming
     * Long.MIN_VALUE; returns false when no row has that id.
     */
    public static boolean setCountryUpdateDate(int countryId, Date lastUpdateDate) {
        ContentValues values = new ContentValues();
        long seconds = toUnixSeconds(lastUpdateDate);
        values.put("LAST_UPDATE_DATE", seconds);

        String[] where = { Integer.toString(countryId) };
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        int affected = database.update(COUNTRY_TABLE, values, "COUNTRY_ID=?", where);
        DatabaseManager.getInstance().closeDatabase();

        return affected > 0;
    }

    /**
     * Returns the country for the given id
     * @param countryId The country's id to get
     * @return The country information
     */
    public static Country getCountryById(int countryId) {
        Country result = null;
        // Returns null when no row has the id; if several rows matched, only the first read would
        // be used.
        String selectAllCountriesSql = "SELECT COUNTRY_ID, COUNTRY_CODE, COUNTRY_EN, COUNTRY_FR, IS_SELECTED, LATEST_ADVISORY_EN, LATEST_ADVISORY_FR, LAST_UPDATE_DATE FROM " + COUNTRY_TABLE + " WHERE COUNTRY_ID=?";
        String[] where = { Integer.toString(countryId) };
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = database.rawQuery(selectAllCountriesSql, where);
        if (cursor != null) {
            if ((cursor.getCount() > 0) && cursor.moveToFirst()) {
                result = new Country(
                        cursor.getInt(cursor.getColumnIndexOrThrow("COUNTRY_ID")),
                        cursor.getString(cursor.getColumnIndexOrThrow("COUNTRY_CODE")),
                        cursor.getString(cursor.getColumnIndexOrThrow("COUNTRY_EN")),
                        cursor.getString(cursor.getColumnIndexOrThrow("COUNTRY_FR")),
                        fromUnixSeconds(cursor.getLong(cursor.getColumnIndexOrThrow("LAST_UPDATE_DATE"))),
                        cursor.getString(cursor.getColumnIndexOrThrow("LATEST_ADVISORY_EN")),
                        cursor.getString(cursor.getColumnIndexOrThrow("LATEST_ADVISORY_FR")));
                // The Country constructor takes no selection flag, so it is set afterwards; any
                // stored value other than 1 reads as false.
                result.isSelected = cursor.getInt(cursor.getColumnIndexOrThrow("IS_SELECTED")) == 1;
            }

            // The cursor is closed before the connection is handed back with closeDatabase.
            cursor.close();
        }

        DatabaseManager.getInstance().closeDatabase();

        return result;
    }

    /**
     * Returns the country for the given country code
     * @param code The country's code to get
     * @return The country information
     */
    public static Country getCountryByCode(String code) {
        Country result = null;
        // Same columns and mapping as getCountryById, but the code is bound as a parameter; an
        // unknown code yields null.
        String selectAllCountriesSql = "SELECT COUNTRY_ID, COUNTRY_CODE, COUNTRY_EN, COUNTRY_FR, IS_SELECTED, LATEST_ADVISORY_EN, LATEST_ADVISORY_FR, LAST_UPDATE_DATE FROM " + COUNTRY_TABLE + " WHERE COUNTRY_CODE=?";
        String[] where = { code };
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = database.rawQuery(selectAllCountriesSql, where);
        if (cursor != null) {
            if ((cursor.getCount() > 0) && cursor.moveToFirst()) {
                result = new Country(cursor.getInt(cursor.getColumnIndexOrThrow("COUNTRY_ID")), cursor.getString(cursor.getColumnIndexOrThrow("COUNTRY_CODE")), cursor.getString(cursor.getColumnIndexOrThrow("COUNTRY_EN")), cursor.getString(cursor.getColumnIndexOrThrow("COUNTRY_FR")), fromUnixSeconds(cursor.getLong(cursor.getColumnIndexOrThrow("LAST_UPDATE_DATE"))), cursor.getString(cursor.getColumnIndexOrThrow("LATEST_ADVISORY_EN")), cursor.getString(cursor.getColumnIndexOrThrow("LATEST_ADVISORY_FR")));
                result.isSelected = cursor.getInt(cursor.getColumnIndexOrThrow("IS_SELECTED")) == 1;
            }

            cursor.close();
        }

        DatabaseManager.getInstance().closeDatabase();

        return result;
    }

    /**
     * Returns the number of countries in the database
     *
     * @return The number of countries in the database
     */
    public static long countCountries() {
        long result = 0;
        // COUNT(1) yields one row even for an empty table, so an empty table gives 0; the getCount
        // check only guards an empty cursor.
        String selectAllCountriesSql = "SELECT COUNT(1) FROM " + COUNTRY_TABLE;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = database.rawQuery(selectAllCountriesSql, new String[0]);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Read as an int and widened to the long return type.
                result = cursor.getInt(0);
            }

            cursor.close();
        }

        DatabaseManager.getInstance().closeDatabase();

        return result;
    }

    /**
     * Returns the number of subscribed countries in the database
     * @return The number of subscribed countries in the database
     */
    public static long countSelectedCountries() {
        long result = 0;
        // Counts rows whose flag equals the bound "1", the value setCountrySelected and
        // replaceCountries write for a selected country.
        String selectAllCountriesSql = "SELECT COUNT(1) FROM " + COUNTRY_TABLE + " WHERE IS_SELECTED=?";
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = database.rawQuery(selectAllCountriesSql, new String[] { "1" });
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = cursor.getInt(0);
            }

            cursor.close();
        }

        DatabaseManager.getInstance().closeDatabase();

        return result;
    }

    /**
     * Checks whether a country is subscribed
     * @param countryCode The country code to check
     * @return True if the country is in the list of subscribed countries
     */
    public static boolean isCountrySelected(String countryCode) {
        boolean result = false;
        String selectAllCountriesSql = "SELECT COUNT(1) FROM " + COUNTRY_TABLE + " WHERE IS_SELECTED=? AND COUNTRY_CODE=?";
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = database.rawQuery(selectAllCountriesSql, new String[] {"1", countryCode} );
        // A count of 0, an unknown code or a missing cursor all leave this at 0 and give false;
        // any count above zero, even from duplicate codes, gives true.
        long count = 0;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                count = cursor.getInt(0);
            }

            cursor.close();
        }

        DatabaseManager.getInstance().closeDatabase();

        if (count > 0) {
            result = true;
        }

        return result;
    }

    /**
     * Returns a list of the database countries
     *
     * @return All countries in the database
     */
    public static List<Country> getAllCountries() {
        ArrayList<Country> result = new ArrayList<Country>();
        // No ORDER BY, so the list follows whatever order SQLite returns rows in; an empty table
        // gives an empty list, never null.
        String selectAllCountriesSql = "SELECT COUNTRY_ID, COUNTRY_CODE, COUNTRY_EN, COUNTRY_FR, IS_SELECTED, LATEST_ADVISORY_EN, LATEST_ADVISORY_FR, LAST_UPDATE_DATE FROM " + COUNTRY_TABLE;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = database.rawQuery(selectAllCountriesSql, new String[0]);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // moveToFirst is reached only after getCount() > 0, so the do-while body always
                // starts on a valid row and moveToNext ends the loop after the last one.
                do {
                    Country country = new Country(cursor.getInt(cursor.getColumnIndexOrThrow("COUNTRY_ID")), cursor.getString(cursor.getColumnIndexOrThrow("COUNTRY_CODE")), cursor.getString(cursor.getColumnIndexOrThrow("COUNTRY_EN")), cursor.getString(cursor.getColumnIndexOrThrow("COUNTRY_FR")), fromUnixSeconds(cursor.getLong(cursor.getColumnIndexOrThrow("LAST_UPDATE_DATE"))), cursor.getString(cursor.getColumnIndexOrThrow("LATEST_ADVISORY_EN")), cursor.getString(cursor.getColumnIndexOrThrow("LATEST_ADVISORY_FR")));
                    country.isSelected = cursor.getInt(cursor.getColumnIndexOrThrow("IS_SELECTED")) == 1;
                    result.add(country);
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        DatabaseManager.getInstance().closeDatabase();

        return result;
    }

    /**
     * Returns the list of subscribed countries from the database
     * @return The list of subscribed countries from the database
     */
    public static List<Country> getSelectedCountries() {
        ArrayList<Country> result = new ArrayList<Country>();
        // Same mapping as getAllCountries restricted to rows flagged "1", so isSelected is true on
        // every returned country.
        String selectAllCountriesSql = "SELECT COUNTRY_ID, COUNTRY_CODE, COUNTRY_EN, COUNTRY_FR, IS_SELECTED, LATEST_ADVISORY_EN, LATEST_ADVISORY_FR, LAST_UPDATE_DATE FROM " + COUNTRY_TABLE + " WHERE IS_SELECTED=?";
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = database.rawQuery(selectAllCountriesSql, new String[] {"1"});
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    Country country = new Country(cursor.getInt(cursor.getColumnIndexOrThrow("COUNTRY_ID")), cursor.getString(cursor.getColumnIndexOrThrow("COUNTRY_CODE")), cursor.getString(cursor.getColumnIndexOrThrow("COUNTRY_EN")), cursor.getString(cursor.getColumnIndexOrThrow("COUNTRY_FR")), fromUnixSeconds(cursor.getLong(cursor.getColumnIndexOrThrow("LAST_UPDATE_DATE"))), cursor.getString(cursor.getColumnIndexOrThrow("LATEST_ADVISORY_EN")), cursor.getString(cursor.getColumnIndexOrThrow("LATEST_ADVISORY_FR")));
                    country.isSelected = cursor.getInt(cursor.getColumnIndexOrThrow("IS_SELECTED")) == 1;
                    result.add(country);
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        DatabaseManager.getInstance().closeDatabase();

        return result;
    }

    /**
     * Returns the list of subscribed country ids from the database
     * @return The list of subscribed country ids from the database
     */
    public static List<Integer> getSelectedCountryIds() {
        ArrayList<Integer> result = new ArrayList<>();
        // Reads only the id column, so no Country objects are built when the caller needs just the
        // subscription set.
        String selectAllCountriesSql = "SELECT COUNTRY_ID FROM " + COUNTRY_TABLE + " WHERE IS_SELECTED=?";
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = database.rawQuery(selectAllCountriesSql, new String[] {"1"});
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    int countryId = cursor.getInt(cursor.getColumnIndexOrThrow("COUNTRY_ID"));
                    result.add(countryId);
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        DatabaseManager.getInstance().closeDatabase();

        return result;
    }

    /**
     * Replaces all countries in the database with the specified list
     * @param countries The countries that will replace the ones in the database if
     *                  the operation is successful
     * @return True if the operation was successful
     */
    public static boolean replaceCountries(List<Country> countries) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        // result starts false and turns true once any insert succeeds, so the delete is committed
        // only if at least one new row went in; an empty list leaves the old rows and returns
        // false. With three countries whose inserts return 5, -1 and 7, result is true and the
        // table keeps the two rows that went in.
        boolean result = false;
        database.beginTransaction();
        try {
            // The delete is part of the transaction, so it is undone together with the inserts
            // when nothing is committed.
            database.delete(COUNTRY_TABLE, null, null);

            ContentValues cv = new ContentValues();
            for (int i = 0; i < countries.size(); i++) {
                Country country = countries.get(i);

                // The single ContentValues is reused, so it is cleared each pass to keep one
                // country's values out of the next insert.
                cv.clear();

                cv.put("COUNTRY_ID", country.countryId);
                cv.put("COUNTRY_CODE", country.twoDigitCode);
                cv.put("COUNTRY_EN", country.enName);
                cv.put("COUNTRY_FR", country.frName);
                cv.put("IS_SELECTED", country.isSelected ? 1 : 0);
                cv.put("LATEST_ADVISORY_EN", country.latestAdvisoryEn);
                cv.put("LATEST_ADVISORY_FR", country.latestAdvisoryFr);
                // A null lastUpdatedTime is stored as Long.MIN_VALUE.
                long seconds = toUnixSeconds(country.lastUpdatedTime);
                cv.put("LAST_UPDATE_DATE", seconds);
                long rowId = database.insert(COUNTRY_TABLE, null, cv);
                result |= rowId != -1;
            }

            if (result) {
                database.setTransactionSuccessful();
            }
        } finally {
            // endTransaction in finally rolls back whenever setTransactionSuccessful was not
            // called, including when an exception leaves the loop.
            database.endTransaction();
        }

        DatabaseManager.getInstance().closeDatabase();

        return result;
    }

    /**
     * Replaces all advisory objects in the database
     * @param countries The advisory countries and messages
     * @return True if the operation was successful
     */
    public static boolean replaceAdvisories(List<CountryInfo> countries) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        // Same delete, insert and commit-if-any-insert rule as replaceCountries, applied to
        // ASSISTANCE_DESTINATION; an empty list rolls back and keeps the previous rows.
        boolean result = false;
        database.beginTransaction();

        try {
            // Delete the existing records
            database.delete(ASSISTANCE_DESTINATION_TABLE, null, null);

            ContentValues cv = new ContentValues();

            // Insert new records
            for (int i = 0; i < countries.size(); i++) {
                CountryInfo country = countries.get(i);

                cv.clear();

                // Advisory record
                cv.put("COUNTRY_ID", country.countryId);
                cv.put("COUNTRY_CODE", country.twoDigitCode);
                // The update time goes through toUnixSeconds like every other stored date, null
                // becoming Long.MIN_VALUE.
                cv.put("LAST_UPDATE_DATE",
                        TravelDatabaseHelper.toUnixSeconds(country.lastUpdatedTime));
                cv.put("LAST_UPDATE_TYPE", country.lastUpdateType);
                cv.put("ADVISORY_STATE", country.advisoryState);
                cv.put("HAS_WARNING", country.hasWarning);
                cv.put("HAS_ADVISORY", country.hasAdvisory);
                cv.put("HAS_CONTENT", country.hasContent);

                long rowId = database.insert(ASSISTANCE_DESTINATION_TABLE, null, cv);
                result |= rowId != -1;
            }

            if (result) {
                database.setTransactionSuccessful();
            }
        } finally {
            database.endTransaction();
        }

        DatabaseManager.getInstance().closeDatabase();

        return result;
    }

    /**
     * Writes two ASSISTANCE_TEXT rows per country, one with LANGUAGE_CODE "en" and one with "fr",
     * so two countries produce four rows; the batch commits if any single insert succeeded, and an
     * empty list rolls back the delete.
     */
    public static boolean replaceAdvisoryTexts(List<CountryInfo> countries) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        boolean result = false;
        database.beginTransaction();

        try {
            // Delete the existing records
            database.delete(ASSISTANCE_TEXT_TABLE, null, null);

            ContentValues cv = new ContentValues();

            // Insert new records
            for (int i = 0; i < countries.size(); i++) {
                CountryInfo country = countries.get(i);
                String code = country.twoDigitCode;

                cv.clear();

                // Text record (English)
                cv.put("LANGUAGE_CODE", "en");
                cv.put("COUNTRY_CODE", code);
                cv.put("COUNTRY_NAME", country.enName);
                // COUNTRY_ASCII holds the name after AccentRemover and is the sort key of
                // getAdvisorySummaries.
                String countryAscii = LocaleUtils.AccentRemover.removeAccents(country.enName);
                cv.put("COUNTRY_ASCII", countryAscii);
                cv.put("LATEST_ADVISORY", country.latestAdvisoryEn);
                cv.put("OPENING_TEXT", country.openingTextEn);
                cv.put("CLOSING_TEXT", country.closingTextEn);
                cv.put("EMERGENCY_NUMBERS", country.emergencyNumbersEn);
                long rowId = database.insert(ASSISTANCE_TEXT_TABLE, null, cv);
                result |= rowId != -1;

                // Cleared again so no English value reaches the French row.
                cv.clear();

                // Text record (French)
                cv.put("LANGUAGE_CODE", "fr");
                cv.put("COUNTRY_CODE", code);
                cv.put("COUNTRY_NAME", country.frName);
                countryAscii = LocaleUtils.AccentRemover.removeAccents(country.frName);
                cv.put("COUNTRY_ASCII", countryAscii);
                cv.put("LATEST_ADVISORY", country.latestAdvisoryFr);
                cv.put("OPENING_TEXT", country.openingTextFr);
                cv.put("CLOSING_TEXT", country.closingTextFr);
                cv.put("EMERGENCY_NUMBERS", country.emergencyNumbersFr);
                rowId = database.insert(ASSISTANCE_TEXT_TABLE, null, cv);
                result |= rowId != -1;
            }

            if (result) {
                database.setTransactionSuccessful();
            }
        } finally {
            database.endTransaction();
        }

        DatabaseManager.getInstance().closeDatabase();

        return result;
    }

    /**
     * Returns the column suffix to use for the current language to handle
     * database columns
     * @return The column suffix
     */
    private static String getLanguageColumnSuffix() {

        // For example "en" gives "EN", while "fr", "es" or "de" each give "FR"; the suffix selects
        // the COUNTRY_EN or COUNTRY_FR column in searchCountries.
        String languageSuffix = "FR";
        String currentLanguage = LocaleUtils.getLanguageCode();

        // French columns are used for any language other than English
        if (currentLanguage.equals("en")) {
            languageSuffix = "EN";
        }

        return languageSuffix;
    }

    /**
     * Searches for a mixed list of cities and countries
     * @param languageCode The language to use for the country and city names
     * @param query What to search
     * @return The list of city and country attributes
     */
    public static List<CityCountrySearch> searchCountries(String languageCode, String query) {
        // Returns an empty list, never null, when nothing matches.
        List<CityCountrySearch> result = new ArrayList<>();

        // plainQuery is used only for the COUNTRY_ASCII prefix test; the other two patterns use
        // the query as typed.
        String plainQuery = LocaleUtils.AccentRemover.removeAccents(query);

        String currentLanguage = getLanguageColumnSuffix();
        // The lowercase suffix, "en" or "fr", is the fallback language code for a country that has
        // no joined office.
        String currentLanguageLower = currentLanguage.toLowerCase();

        // These aliases match the column names Android's SearchManager uses for suggestion text
        // and intent data, and are read back by name when building the results.
        String suggestText = "suggest_text_2";
        String suggestIntentDataId = "suggest_intent_data_id";
        String lang = "langCode";

        // Matches city names from the assistance offices, or the country name when a country has no office
        String suggestTextTemp = "SELECT DISTINCT "
            + "_id,"
            + "CASE WHEN ASSISTANCE_OFFICE.CITY_NAME IS NULL THEN COUNTRY.COUNTRY_" + currentLanguage
            + " ELSE ASSISTANCE_OFFICE.CITY_NAME || \" - \" || COUNTRY.COUNTRY_" + currentLanguage
            + " END AS " + suggestText + ", "
            + "COUNTRY.COUNTRY_CODE AS " + suggestIntentDataId + ","
            + "CASE WHEN ASSISTANCE_OFFICE.LANGUAGE_CODE IS NULL THEN '" + currentLanguageLower + "' ELSE ASSISTANCE_OFFICE.LANGUAGE_CODE END AS " + lang + " "
            + "FROM COUNTRY LEFT JOIN ASSISTANCE_OFFICE ON ASSISTANCE_OFFICE.COUNTRY_NAME = COUNTRY.COUNTRY_" + currentLanguage
            + " WHERE ("
            + "(" + suggestText + " LIKE ?"
            + " OR ASSISTANCE_OFFICE.COUNTRY_ASCII LIKE ?"
            + " OR COUNTRY.COUNTRY_EN LIKE ?"
            + ") AND " + lang + " = ?) "
            + "ORDER BY " + suggestText + " ASC";

        // The query left-joins every country to offices whose COUNTRY_NAME equals the country name
        // in the current column language, so a country without such an office still yields one row
        // showing only its name; with an office the text holds the city name, a separator and the
        // country name. A row is kept when that text contains the query, the office's
        // COUNTRY_ASCII starts with plainQuery, or COUNTRY_EN contains the query, and its language
        // code equals languageCode. An office-less country therefore appears only when
        // languageCode equals the lowercase suffix.
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        // The four arguments fill the placeholders in order: display-text pattern, ASCII prefix
        // pattern, English-name pattern and language code. With query "can" the patterns are
        // "%can%", "can%" and "%can%".
        Cursor cursor = database.rawQuery(
            suggestTextTemp,
            new String[]
            {
                "%" + query + "%",
                plainQuery + "%",
                "%" + query + "%",
                languageCode
            }
        );

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    // Each row becomes a pair of country code and display text, in the query's
                    // sorted order.
                    CityCountrySearch data = new CityCountrySearch(
                        cursor.getString(cursor.getColumnIndexOrThrow(suggestIntentDataId)),
                        cursor.getString(cursor.getColumnIndexOrThrow(suggestText))
                    );

                    result.add(data);
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        DatabaseManager.getInstance().closeDatabase();

        return result;
    }

    /**
     * Returns a list of advisory summary information for a given language
     * @param language The language to use to find the advisory country names
     * @return The list of advisory information for each country
     */
    public static List<Destination> getAdvisorySummaries(String language) {
        ArrayList<Destination> result = new ArrayList<Destination>();
        // Inner join, so a destination with no text row in the requested language is left out;
        // replaceAdvisoryTexts writes only "en" and "fr" rows. Rows come sorted by the
        // accent-stripped name.
        String selectAllCountriesSql = "SELECT ad.COUNTRY_ID, ad.COUNTRY_CODE, ad.LAST_UPDATE_DATE, at.COUNTRY_NAME, at.LATEST_ADVISORY, at.EMERGENCY_NUMBERS, at.OPENING_TEXT, at.CLOSING_TEXT FROM " + ASSISTANCE_DESTINATION_TABLE + " ad JOIN " + ASSISTANCE_TEXT_TABLE + " at ON ad.COUNTRY_CODE = at.COUNTRY_CODE WHERE at.LANGUAGE_CODE = ? ORDER BY at. COUNTRY_ASCII";
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = database.rawQuery(selectAllCountriesSql, new String[] { language });

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    // The id and update time come from the destination row; the name and the four
                    // texts come from the joined text row.
                    Destination country = new Destination(
                            cursor.getInt(cursor.getColumnIndexOrThrow("COUNTRY_ID")),
                            cursor.getString(cursor.getColumnIndexOrThrow("COUNTRY_CODE")),
                            cursor.getString(cursor.getColumnIndexOrThrow("COUNTRY_NAME")),
                            fromUnixSeconds(cursor.getLong(cursor.getColumnIndexOrThrow("LAST_UPDATE_DATE"))),
                            cursor.getString(cursor.getColumnIndexOrThrow("LATEST_ADVISORY")),
                            cursor.getString(cursor.getColumnIndexOrThrow("EMERGENCY_NUMBERS")),
                            cursor.getString(cursor.getColumnIndexOrThrow("OPENING_TEXT")),
                            cursor.getString(cursor.getColumnIndexOrThrow("CLOSING_TEXT")));

                    result.add(country);
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        DatabaseManager.getInstance().closeDatabase();

        return result;
    }

    /**
     * Returns a list of advisory summary information for a given language
     * @param language The language to use to find the advisory country names
     * @return The list of advisory information for each country
     */
    public static List<Destination> getAdvisorySummariesByCountry(String asciiCountryCode, String language) {
        ArrayList<Destination> result = new ArrayList<Destination>();
        // Same join and mapping as getAdvisorySummaries, further limited to one country code;
        // every matching row is returned, and an unknown code gives an empty list.
        String selectAllCountriesSql = "SELECT ad.COUNTRY_ID, ad.COUNTRY_CODE, ad.LAST_UPDATE_DATE, at.COUNTRY_NAME, at.LATEST_ADVISORY, at.EMERGENCY_NUMBERS, at.OPENING_TEXT, at.CLOSING_TEXT FROM " + ASSISTANCE_DESTINATION_TABLE + " ad JOIN " + ASSISTANCE_TEXT_TABLE + " at ON ad.COUNTRY_CODE = at.COUNTRY_CODE WHERE at.LANGUAGE_CODE = ? AND ad.COUNTRY_CODE = ? ORDER BY at. COUNTRY_ASCII";
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = database.rawQuery(selectAllCountriesSql,
                new String[] { language, asciiCountryCode });

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    Destination country = new Destination(cursor.getInt(cursor.getColumnIndexOrThrow("COUNTRY_ID")), cursor.getString(cursor.getColumnIndexOrThrow("COUNTRY_CODE")), cursor.getString(cursor.getColumnIndexOrThrow("COUNTRY_NAME")), fromUnixSeconds(cursor.getLong(cursor.getColumnIndexOrThrow("LAST_UPDATE_DATE"))), cursor.getString(cursor.getColumnIndexOrThrow("LATEST_ADVISORY")), cursor.getString(cursor.getColumnIndexOrThrow("EMERGENCY_NUMBERS")), cursor.getString(cursor.getColumnIndexOrThrow("OPENING_TEXT")), cursor.getString(cursor.getColumnIndexOrThrow("CLOSING_TEXT")));
                    result.add(country);
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        DatabaseManager.getInstance().closeDatabase();

        return result;
    }

    /**
     * Returns the number of destinations in the database
     *
     * @return The number of destinations in the database
     */
    public static long countDestinations() {
        long result = 0;
        // An empty table gives 0.
        String selectAllCountriesSql = "SELECT COUNT(1) FROM " + ASSISTANCE_DESTINATION_TABLE;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        Cursor cursor = database.rawQuery(selectAllCountriesSql, new String[0]);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = cursor.getInt(0);
            }

            cursor.close();
        }

        DatabaseManager.getInstance().closeDatabase();

        return result;
    }

    public static List<AssistanceOffice> getAssistanceOffices(String language) {
        ArrayList<AssistanceOffice> result = new ArrayList<>();
        // GROUP BY collapses offices sharing both COUNTRY_CODE and CITY_NAME into one row, and the
        // query does not say which row of a group supplies the other columns. Only rows stored
        // with the requested language, "en" or "fr" as written by replaceAssistanceOffices, are
        // returned.
        String selectAllCountriesSql =
            "SELECT ao.* FROM " + ASSISTANCE_OFFICE_TABLE + " ao "
            + "WHERE ao.LANGUAGE_CODE = ? "
            + "GROUP BY ao.COUNTRY_CODE, ao.CITY_NAME";
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = database.rawQuery(selectAllCountriesSql, new String[] { language });

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    // Columns are read by name from ao.*; IS_HONORARY and PASSPORT become true for
                    // any value above zero.
                    AssistanceOffice office = new AssistanceOffice(
                        cursor.getString(cursor.getColumnIndexOrThrow("ASSISTANCE_COUNTRY_CODE")),
                        cursor.getString(cursor.getColumnIndexOrThrow("COUNTRY_CODE")),
                        cursor.getString(cursor.getColumnIndexOrThrow("COUNTRY_NAME")),
                        cursor.getString(cursor.getColumnIndexOrThrow("CITY_NAME")),
                        cursor.getString(cursor.getColumnIndexOrThrow("ADDRESS")),
                        cursor.getString(cursor.getColumnIndexOrThrow("POSTAL_CODE")),
                        cursor.getDouble(cursor.getColumnIndexOrThrow("LAT")),
                        cursor.getDouble(cursor.getColumnIndexOrThrow("LON")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("IS_HONORARY")) > 0,
                        cursor.getInt(cursor.getColumnIndexOrThrow("PASSPORT")) > 0,
                        cursor.getString(cursor.getColumnIndexOrThrow("TYPE")),
                        cursor.getString(cursor.getColumnIndexOrThrow("PHONE")),
                        cursor.getString(cursor.getColumnIndexOrThrow("EMERGENCY_PHONE")),
                        cursor.getString(cursor.getColumnIndexOrThrow("FAX")),
                        cursor.getString(cursor.getColumnIndexOrThrow("EMAIL_1")),
                        cursor.getString(cursor.getColumnIndexOrThrow("EMAIL_2")),
                        cursor.getString(cursor.getColumnIndexOrThrow("EMAIL_3")),
                        cursor.getString(cursor.getColumnIndexOrThrow("URL")),
                        cursor.getString(cursor.getColumnIndexOrThrow("FACEBOOK")),
                        cursor.getString(cursor.getColumnIndexOrThrow("FACEBOOK_LABEL")),
                        cursor.getString(cursor.getColumnIndexOrThrow("TWITTER")),
                        cursor.getString(cursor.getColumnIndexOrThrow("TWITTER_LABEL")),
                        cursor.getString(cursor.getColumnIndexOrThrow("CONSULAR_DISTRICT")),
                        cursor.getString(cursor.getColumnIndexOrThrow("NOTE_1_TITLE")),
                        cursor.getString(cursor.getColumnIndexOrThrow("NOTE_1_TEXT")),
                        cursor.getString(cursor.getColumnIndexOrThrow("NOTE_2_TITLE")),
                        cursor.getString(cursor.getColumnIndexOrThrow("NOTE_2_TEXT")),
                        cursor.getString(cursor.getColumnIndexOrThrow("NOTE_3_TITLE")),
                        cursor.getString(cursor.getColumnIndexOrThrow("NOTE_3_TEXT"))
                    );

                    result.add(office);
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        DatabaseManager.getInstance().closeDatabase();

        return result;
    }

    public static List<AssistanceOffice> getSelectedAssistanceOffices(String language) {
        ArrayList<AssistanceOffice> result = new ArrayList<>();
        // Offices are joined to COUNTRY on ASSISTANCE_COUNTRY_CODE, not COUNTRY_CODE, so an office
        // is kept when the country it is filed under is subscribed; the same grouping as
        // getAssistanceOffices then applies.
        String selectAllCountriesSql =
            "SELECT ao.* "
            + "FROM " + ASSISTANCE_OFFICE_TABLE + " ao "
            + "JOIN " + COUNTRY_TABLE + " c ON c.COUNTRY_CODE = ao.ASSISTANCE_COUNTRY_CODE "
            + "WHERE c.IS_SELECTED = 1 AND ao.LANGUAGE_CODE = ? "
            + "GROUP BY ao.COUNTRY_CODE, ao.CITY_NAME";
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = database.rawQuery(selectAllCountriesSql, new String[] { language });

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    AssistanceOffice office = new AssistanceOffice(
                            cursor.getString(cursor.getColumnIndexOrThrow("ASSISTANCE_COUNTRY_CODE")),
                            cursor.getString(cursor.getColumnIndexOrThrow("COUNTRY_CODE")),
                            cursor.getString(cursor.getColumnIndexOrThrow("COUNTRY_NAME")),
                            cursor.getString(cursor.getColumnIndexOrThrow("CITY_NAME")),
                            cursor.getString(cursor.getColumnIndexOrThrow("ADDRESS")),
                            cursor.getString(cursor.getColumnIndexOrThrow("POSTAL_CODE")),
                            cursor.getDouble(cursor.getColumnIndexOrThrow("LAT")),
                            cursor.getDouble(cursor.getColumnIndexOrThrow("LON")),
                            cursor.getInt(cursor.getColumnIndexOrThrow("IS_HONORARY")) > 0,
                            cursor.getInt(cursor.getColumnIndexOrThrow("PASSPORT")) > 0,
                            cursor.getString(cursor.getColumnIndexOrThrow("TYPE")),
                            cursor.getString(cursor.getColumnIndexOrThrow("PHONE")),
                            cursor.getString(cursor.getColumnIndexOrThrow("EMERGENCY_PHONE")),
                            cursor.getString(cursor.getColumnIndexOrThrow("FAX")),
                            cursor.getString(cursor.getColumnIndexOrThrow("EMAIL_1")),
                            cursor.getString(cursor.getColumnIndexOrThrow("EMAIL_2")),
                            cursor.getString(cursor.getColumnIndexOrThrow("EMAIL_3")),
                            cursor.getString(cursor.getColumnIndexOrThrow("URL")),
                            cursor.getString(cursor.getColumnIndexOrThrow("FACEBOOK")),
                            cursor.getString(cursor.getColumnIndexOrThrow("FACEBOOK_LABEL")),
                            cursor.getString(cursor.getColumnIndexOrThrow("TWITTER")),
                            cursor.getString(cursor.getColumnIndexOrThrow("TWITTER_LABEL")),
                            cursor.getString(cursor.getColumnIndexOrThrow("CONSULAR_DISTRICT")),
                            cursor.getString(cursor.getColumnIndexOrThrow("NOTE_1_TITLE")),
                            cursor.getString(cursor.getColumnIndexOrThrow("NOTE_1_TEXT")),
                            cursor.getString(cursor.getColumnIndexOrThrow("NOTE_2_TITLE")),
                            cursor.getString(cursor.getColumnIndexOrThrow("NOTE_2_TEXT")),
                            cursor.getString(cursor.getColumnIndexOrThrow("NOTE_3_TITLE")),
                            cursor.getString(cursor.getColumnIndexOrThrow("NOTE_3_TEXT"))
                    );

                    result.add(office);
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        DatabaseManager.getInstance().closeDatabase();

        return result;
    }

    public static List<AssistanceOffice> getAssistanceOfficesByCountry(String language, String asciiCountryCode) {
        ArrayList<AssistanceOffice> result = new ArrayList<>();
        // Filters on ASSISTANCE_COUNTRY_CODE, the column getSelectedAssistanceOffices joins on,
        // and groups like getAssistanceOffices.
        String selectAllCountriesSql =
            "SELECT ao.* FROM " + ASSISTANCE_OFFICE_TABLE + " ao "
            + "WHERE ao.LANGUAGE_CODE = ? AND ao.ASSISTANCE_COUNTRY_CODE = ? "
            + "GROUP BY ao.COUNTRY_CODE, ao.CITY_NAME";
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = database.rawQuery(selectAllCountriesSql,
                new String[] { language, asciiCountryCode });

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    AssistanceOffice office = new AssistanceOffice(
                        cursor.getString(cursor.getColumnIndexOrThrow("ASSISTANCE_COUNTRY_CODE")),
                        cursor.getString(cursor.getColumnIndexOrThrow("COUNTRY_CODE")),
                        cursor.getString(cursor.getColumnIndexOrThrow("COUNTRY_NAME")),
                        cursor.getString(cursor.getColumnIndexOrThrow("CITY_NAME")),
                        cursor.getString(cursor.getColumnIndexOrThrow("ADDRESS")),
                        cursor.getString(cursor.getColumnIndexOrThrow("POSTAL_CODE")),
                        cursor.getDouble(cursor.getColumnIndexOrThrow("LAT")),
                        cursor.getDouble(cursor.getColumnIndexOrThrow("LON")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("IS_HONORARY")) > 0,
                        cursor.getInt(cursor.getColumnIndexOrThrow("PASSPORT")) > 0,
                        cursor.getString(cursor.getColumnIndexOrThrow("TYPE")),
                        cursor.getString(cursor.getColumnIndexOrThrow("PHONE")),
                        cursor.getString(cursor.getColumnIndexOrThrow("EMERGENCY_PHONE")),
                        cursor.getString(cursor.getColumnIndexOrThrow("FAX")),
                        cursor.getString(cursor.getColumnIndexOrThrow("EMAIL_1")),
                        cursor.getString(cursor.getColumnIndexOrThrow("EMAIL_2")),
                        cursor.getString(cursor.getColumnIndexOrThrow("EMAIL_3")),
                        cursor.getString(cursor.getColumnIndexOrThrow("URL")),
                        cursor.getString(cursor.getColumnIndexOrThrow("FACEBOOK")),
                        cursor.getString(cursor.getColumnIndexOrThrow("FACEBOOK_LABEL")),
                        cursor.getString(cursor.getColumnIndexOrThrow("TWITTER")),
                        cursor.getString(cursor.getColumnIndexOrThrow("TWITTER_LABEL")),
                        cursor.getString(cursor.getColumnIndexOrThrow("CONSULAR_DISTRICT")),
                        cursor.getString(cursor.getColumnIndexOrThrow("NOTE_1_TITLE")),
                        cursor.getString(cursor.getColumnIndexOrThrow("NOTE_1_TEXT")),
                        cursor.getString(cursor.getColumnIndexOrThrow("NOTE_2_TITLE")),
                        cursor.getString(cursor.getColumnIndexOrThrow("NOTE_2_TEXT")),
                        cursor.getString(cursor.getColumnIndexOrThrow("NOTE_3_TITLE")),
                        cursor.getString(cursor.getColumnIndexOrThrow("NOTE_3_TEXT"))
                    );

                    result.add(office);
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        DatabaseManager.getInstance().closeDatabase();

        return result;
    }

    /**
     * Replaces a list of assistance offices in the database
     * @param countries The countries and their assistance offices to store in the database
     * @return True if the operation was successful
     */
    public static boolean replaceAssistanceOffices(List<CountryInfo> countries) {
        // result starts true and is AND-ed with every insert call, so one false call rolls
        // everything back and keeps the old offices. When sizeOfList reports zero, nothing is
        // inserted, result stays true and the delete is committed, leaving the table empty, unlike
        // replaceCountries, which keeps old rows on an empty list.
        boolean result = true;
        int count = CollectionUtils.sizeOfList(countries);

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        database.beginTransaction();
        try {
            // Delete the existing records
            database.delete(ASSISTANCE_OFFICE_TABLE, null, null);

            // The loop reads countries.size() directly, and is entered only after sizeOfList
            // reported a non-zero count.
            if (count > 0) {
                for (int i = 0; i < countries.size(); i++) {
                    // English rows come from offices and French rows from officesFr. Both
                    // calls must succeed for the batch to commit.
                    result &= insertAssistanceOffices(database, "en", countries.get(i).offices);
                    result &= insertAssistanceOffices(database, "fr", countries.get(i).officesFr);
                }

            }

            if (result) {
                database.setTransactionSuccessful();
            }
        } finally {
            database.endTransaction();
        }

        DatabaseManager.getInstance().closeDatabase();

        return result;
    }

    private static boolean insertAssistanceOffices(SQLiteDatabase database, String locale, List<AssistanceOffice> offices) {
        // Runs inside the caller's open transaction and neither commits nor closes the database.
        // An empty list returns true since nothing needed inserting; otherwise result is reset to
        // false and turns true once any insert succeeds. Inserts returning -1, 12 and -1 give
        // true; all -1 gives false and makes replaceAssistanceOffices roll back.
        boolean result = true;
        int count = CollectionUtils.sizeOfList(offices);

        if (count > 0) {
            ContentValues cv = new ContentValues();
            result = false;
            for (int i = 0; i < count; i++) {
                AssistanceOffice office = offices.get(i);

                cv.clear();

                // locale tags each row with the "en" or "fr" passed by replaceAssistanceOffices,
                // which the office getters filter on.
                cv.put("LANGUAGE_CODE", locale);
                cv.put("ASSISTANCE_COUNTRY_CODE", office.assistanceCountryCode);
                cv.put("COUNTRY_CODE", office.countryCode);
                cv.put("COUNTRY_NAME", office.countryName);
                // COUNTRY_ASCII is the column searchCountries tests with its accent-free prefix
                // pattern.
                cv.put("COUNTRY_ASCII", LocaleUtils.AccentRemover.removeAccents(office.countryName));
                cv.put("CITY_NAME", office.cityName);
                cv.put("ADDRESS", office.address);
                cv.put("POSTAL_CODE", office.postalCode);
                cv.put("LAT", office.latitude);
                cv.put("LON", office.longitude);
                // These two are read back with getInt(...) > 0 by the office getters.
                cv.put("IS_HONORARY", office.isHonorary);
                cv.put("PASSPORT", office.passportServices);
                cv.put("TYPE", office.officeType);
                cv.put("PHONE", office.phone);
                cv.put("EMERGENCY_PHONE", office.emergencyPhone);
                cv.put("FAX", office.fax);
                cv.put("EMAIL_1", office.email1);
                cv.put("EMAIL_2", office.email2);
                cv.put("EMAIL_3", office.email3);
                cv.put("URL", office.url);
                cv.put("FACEBOOK", office.facebook);
                cv.put("FACEBOOK_LABEL", office.facebookLabel);
                cv.put("TWITTER", office.twitter);
                cv.put("TWITTER_LABEL", office.twitterLabel);
                cv.put("CONSULAR_DISTRICT", office.consularDistrict);
                cv.put("NOTE_1_TITLE", office.note1Title);
                cv.put("NOTE_1_TEXT", office.note1Text);
                cv.put("NOTE_2_TITLE", office.note2Title);
                cv.put("NOTE_2_TEXT", office.note2Text);
                cv.put("NOTE_3_TITLE", office.note3Title);
                cv.put("NOTE_3_TEXT", office.note3Text);

                long rowId = database.insert(ASSISTANCE_OFFICE_TABLE, null, cv);
                result |= rowId != -1;
            }
        }

        return result;
    }

    public static boolean replaceCustomsOffices(List<BorderCrossing> offices) {
        // Deletes then inserts with no explicit transaction, so the delete and each insert take
        // effect one by one. Returns true if any insert succeeded; an empty list empties the table
        // and returns false.
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        database.delete(BWT_TABLE, null, null);

        ContentValues cv = new ContentValues();
        boolean result = false;
        for (int i = 0; i < offices.size(); i++) {
            BorderCrossing office = offices.get(i);

            // Cleared each pass so names or coordinates from the previous crossing do not carry
            // over.
            cv.clear();

            cv.put("CUSTOM_OFFICE", office.customOffice);
            cv.put("CND_CITY", office.cndCity);

            // A crossing without a Canadian location is stored with 0 for both coordinates rather
            // than null; the US location below follows the same rule.
            if (office.cbsaLocation != null) {
                cv.put("CND_CITY_LAT", office.cbsaLocation.latitude);
                cv.put("CND_CITY_LON", office.cbsaLocation.longitude);
            } else {
                cv.put("CND_CITY_LAT", 0);
                cv.put("CND_CITY_LON", 0);
            }

            cv.put("PROVINCE", office.province);
            cv.put("PROVINCE_CODE", office.provinceCode);

            cv.put("US_CITY", office.usCity);
            if (office.usLocation != null) {
                cv.put("US_CITY_LAT", office.usLocation.latitude);
                cv.put("US_CITY_LON", office.usLocation.longitude);
            } else {
                cv.put("US_CITY_LAT", 0);
                cv.put("US_CITY_LON", 0);
            }

            cv.put("STATE", office.state);
            cv.put("STATE_CODE", office.stateCode);

            cv.put("COMMERCIAL_FLOW_CND_BOUND", office.commercialFlowCndBound);
            cv.put("TRAVELER_FLOW_CND_BOUND", office.travelerFlowCndBound);
            cv.put("COMMERCIAL_FLOW_US_BOUND", office.commercialFlowUsBound);
            cv.put("TRAVELER_FLOW_US_BOUND", office.travelerFlowUsBound);

            cv.put("DISTANCE_CND", office.cbsaDistanceMeters);
            cv.put("DISTANCE_CND_TEXT", office.cbsaDistanceText);
            cv.put("DISTANCE_US", office.usDistanceMeters);
            cv.put("DISTANCE_US_TEXT", office.usDistanceText);

            // lastUpdated is stored as given, not passed through toUnixSeconds like the dates in
            // the other tables.
            cv.put("LAST_UPDATE_DATE", office.lastUpdated);
            // sortIndex is kept as SEQ_NUMBER.
            cv.put("SEQ_NUMBER", office.sortIndex);

            // BorderCrossing record
            long rowId = database.insert(BWT_TABLE, null, cv);

            result |= rowId != -1;
        }

        DatabaseManager.getInstance().closeDatabase();

        return result;
    }

    /**
     * Returns the list of review advisory messages that have been saved.
     * @return The list of saved advisory messages.
     */
    public static List<Advisory> getAdvisoryMessages() {
        // Passes false, so each message is parsed in full.
        return getAdvisoryMessages(false);
    }

    /**
     * Returns the list of review advisory messages that have been saved.
     * @param headerOnly Passed on to the advisory parser, which then reads only the header.
     * @return The list of saved advisory messages.
     */
    public static List<Advisory> getAdvisoryMessages(boolean headerOnly) {
        final Integer travelAdvisoryType = SourceType.TRAVEL_ADVISORY.id;
        // The JOIN's condition sits in WHERE, which gives the same rows as an inner join: each
        // message paired with its SOURCE row of the travel-advisory type. USER_ID is selected so
        // each row's stored country id can be compared with the parsed one.
        final String selectMessagesByCountrySql =
            "SELECT msg.*, src.USER_ID FROM " + SOURCE_MESSAGE_TABLE + " msg JOIN " + SOURCE_TABLE + " src WHERE msg.SOURCE_ID=src._ID AND src.SOURCE_TYPE_ID=" + travelAdvisoryType;

        return queryAdvisoryMessages(selectMessagesByCountrySql, headerOnly);
    }

    /**
     * Runs a message query and turns each row into an Advisory; rows whose JSON fails to parse are
     * skipped, so the list can be shorter than the row count, and it is empty, never null, when
     * nothing matches.
     */
    private static List<Advisory> queryAdvisoryMessages(String sql, boolean headerOnly) {
        List<Advisory> result = new ArrayList<>();
        // The SQL carries no placeholders, so an empty argument array is passed.
        final String[] where = {};
        final SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        final Cursor cursor = database.rawQuery(sql, where);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                do {
                    try {
                        // USER_ID was written as the country id by saveAdvisoryMessage and is read
                        // back as text and parsed to an Integer.
                        final Integer savedCountryId = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("USER_ID")));
                        final String content = cursor.getString(cursor.getColumnIndexOrThrow("CONTENT"));
                        // CONTENT holds the advisory JSON text; a JSONException from it or from
                        // parseAdvisory drops only this row, and the loop moves on to the next.
                        final Advisory advisory = AdvisoryHelper.parseAdvisory(new JSONObject(content), headerOnly);
                        final Integer parsedCountryId = advisory.countryId;
                        // Checked only when Java assertions are enabled, where a mismatch between
                        // stored and parsed country id throws AssertionError.
                        assert (savedCountryId.equals(parsedCountryId));
                        // The three stored seconds values are turned back into Dates and set on
                        // the parsed object.
                        advisory.setOriginalDate(fromUnixSeconds(cursor.getLong(cursor.getColumnIndexOrThrow("ORIGINAL_DT"))));
                        advisory.setRetrievalDate(fromUnixSeconds(cursor.getLong(cursor.getColumnIndexOrThrow("RETRIEVAL_DT"))));
                        advisory.setReadDate(fromUnixSeconds(cursor.getLong(cursor.getColumnIndexOrThrow("READ_DT"))));
                        result.add(advisory);
                    } catch (final JSONException e) {
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        DatabaseManager.getInstance().closeDatabase();

        return result;
    }

    /**
     * Returns a saved a review advisory message.
     * @param countryId The ID of the country to get.
     * @return The saved advisory message.  May be null if not found.
     */
    public static FullAdvisory getAdvisoryMessage(final Integer countryId) {
        // A null result passes through the cast; a non-null one must be a FullAdvisory or the cast
        // throws ClassCastException.
        return (FullAdvisory)queryAdvisoryMessage(countryId);
    }

    private static Advisory queryAdvisoryMessage(final Integer countryId) {
        final Integer travelAdvisoryType = SourceType.TRAVEL_ADVISORY.id;
        // Selects the message of the travel-advisory source whose USER_ID equals the country id;
        // only the first row read is used.
        final String selectMessagesByCountrySql =
            "SELECT msg.* FROM " + SOURCE_MESSAGE_TABLE + " msg JOIN " + SOURCE_TABLE + " src WHERE msg.SOURCE_ID=src._ID AND src.SOURCE_TYPE_ID=" + travelAdvisoryType + " AND src.USER_ID=?";

        Advisory result = null;
        final String[] where = { Integer.toString(countryId) };
        final SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        final Cursor cursor = database.rawQuery(selectMessagesByCountrySql, where);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                try {
                    final String content = cursor.getString(cursor.getColumnIndexOrThrow("CONTENT"));
                    // Parsed with headerOnly false. A JSONException here leaves result null, since
                    // the assignment never completes, so callers see the same null as for a
                    // missing message.
                    result = AdvisoryHelper.parseAdvisory(new JSONObject(content), false);
                    final Integer parsedCountryId = result.countryId;
                    assert(countryId.equals(parsedCountryId));
                    result.setOriginalDate(fromUnixSeconds(cursor.getLong(cursor.getColumnIndexOrThrow("ORIGINAL_DT"))));
                    result.setRetrievalDate(fromUnixSeconds(cursor.getLong(cursor.getColumnIndexOrThrow("RETRIEVAL_DT"))));
                    result.setReadDate(fromUnixSeconds(cursor.getLong(cursor.getColumnIndexOrThrow("READ_DT"))));
                } catch (final JSONException e) {
                    e.printStackTrace();
                }
            }

            cursor.close();
        }

        DatabaseManager.getInstance().closeDatabase();

        return result;
    }

    public static boolean saveAdvisoryMessage(FullAdvisory advisory) {
        // Inserts a new saved advisory when none exists for the country, otherwise refreshes the
        // existing one. Returns true only when the message row was inserted, or when exactly one
        // message row was updated.
        boolean result;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        // The stored message decides between insert and update; this inner call borrows and
        // returns the connection itself.
        FullAdvisory oldAdvisory = (FullAdvisory) queryAdvisoryMessage(advisory.countryId);
        if (oldAdvisory == null) {
            ContentValues cv = new ContentValues();
            cv.put("SOURCE_TYPE_ID", SourceType.TRAVEL_ADVISORY.id);
            // USER_ID links the source row to the country; the getters, the delete and the date
            // updaters all find it by this id together with SOURCE_TYPE_ID.
            cv.put("USER_ID", advisory.countryId);

            // Source record
            long sourceId = database.insert(SOURCE_TABLE, null, cv);

            // The row id returned for the SOURCE row becomes the message's SOURCE_ID, which is how
            // the two tables are joined.
            cv.clear();
            cv.put("ORIGINAL_DT", toUnixSeconds(advisory.lastUpdated));
            cv.put("RETRIEVAL_DT", toUnixSeconds(LocaleUtils.now()));
            // A null readDate is stored as Long.MIN_VALUE.
            cv.put("READ_DT", toUnixSeconds(advisory.readDate));
            cv.put("SOURCE_ID", sourceId);
            cv.put("CONTENT", advisory.fullText);

            // Message record
            long messageId = database.insert(SOURCE_MESSAGE_TABLE, null, cv);
            result = messageId != -1;
            if (result) {
                // Reads back the seconds just stored, so the object's retrieval date matches the
                // database value to the second.
                final long retrievalDate = cv.getAsLong("RETRIEVAL_DT");
                advisory.setRetrievalDate(fromUnixSeconds(retrievalDate));
            }
        } else {

            // Check for an existing message
            final Cursor cursor = database.query(SOURCE_TABLE, new String[] { "_ID" }, "USER_ID=? AND SOURCE_TYPE_ID=?",
                    new String[]{String.valueOf(advisory.countryId), String.valueOf(SourceType.TRAVEL_ADVISORY.id)}, null, null, null);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    final Integer sourceId = cursor.getInt(0);

                    final ContentValues cv = new ContentValues();
                    // RETRIEVAL_DT is refreshed on every save of an existing message.
                    cv.put("RETRIEVAL_DT", toUnixSeconds(LocaleUtils.now()));
                    // lastUpdated is compared with the date parsed from the stored content,
                    // Date.equals comparing milliseconds. When they match, only the retrieval date
                    // changes and the stored content and read date are kept.
                    if (!advisory.lastUpdated.equals(oldAdvisory.lastUpdated)) {
                        // Updated content
                        cv.put("ORIGINAL_DT", toUnixSeconds(advisory.lastUpdated));
                        // Long.MIN_VALUE is what toUnixSeconds gives for a null date, so new
                        // content is stored as not yet read.
                        cv.put("READ_DT", Long.MIN_VALUE);
                        cv.put("CONTENT", advisory.fullText);
                    }

                    // Success requires exactly one message row for the source id.
                    result = database.update(SOURCE_MESSAGE_TABLE, cv, "SOURCE_ID=?", new String[]{String.valueOf(sourceId)}) == 1;
                } else {
                    result = false;
                }

                cursor.close();
            } else {
                result = false;
            }
        }

        DatabaseManager.getInstance().closeDatabase();

        return result;
    }

    public static boolean deleteAdvisoryMessage(Advisory advisory) {
        boolean result = false;
        final SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        // Proceeds only when a parsable stored message exists for the country; otherwise returns
        // false without touching either table.
        if (getAdvisoryMessage(advisory.countryId) != null) {

            // Check for an existing message
            final Cursor cursor = database.query(SOURCE_TABLE, new String[] { "_ID" }, "USER_ID=? AND SOURCE_TYPE_ID=?",
                    new String[] { String.valueOf(advisory.countryId), String.valueOf(SourceType.TRAVEL_ADVISORY.id) }, null, null, null);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    final Integer sourceId = cursor.getInt(0);

                    // Messages are removed before their SOURCE row, so no message is left pointing
                    // at a deleted source id.
                    final long deletedMessages = database.delete(SOURCE_MESSAGE_TABLE, "SOURCE_ID=?", new String[] { String.valueOf(sourceId) });
                    // Checked only when Java assertions are enabled.
                    assert deletedMessages == 1;
                    final long deletedSources = database.delete(SOURCE_TABLE, "_ID=?", new String[] { String.valueOf(sourceId) });

                    // The result reflects only the SOURCE row delete.
                    result = deletedSources == 1;
                }

                cursor.close();
            }
        }

        DatabaseManager.getInstance().closeDatabase();
        return result;
    }

    /**
     * Updates the retrieval date of the database entry to now.
     * Also updates the value stored in the parameter.
     * @param advisory The advisory to update.
     * @return True if successful.
     */
    public static boolean updateRetrievalDate(Advisory advisory) {
        boolean result = false;
        final SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        // Same existence check and source lookup as deleteAdvisoryMessage.
        if (getAdvisoryMessage(advisory.countryId) != null) {

            // Check for an existing message
            final Cursor cursor = database.query(SOURCE_TABLE, new String[] { "_ID" }, "USER_ID=? AND SOURCE_TYPE_ID=?",
                    new String[] { String.valueOf(advisory.countryId), String.valueOf(SourceType.TRAVEL_ADVISORY.id) }, null, null, null);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    final Integer sourceId = cursor.getInt(0);

                    // The full Date, with milliseconds, is copied into the advisory on success,
                    // while the row stores only its whole seconds.
                    final Date newRetrievalDate = LocaleUtils.now();

                    final ContentValues cv = new ContentValues();
                    cv.put("RETRIEVAL_DT", toUnixSeconds(newRetrievalDate));

                    // sourceId is an Integer read from the table and concatenated as a number into
                    // the where clause, so no argument array is passed.
                    final String updateSql = "SOURCE_ID=" + sourceId;
                    final int updatedItems = database.update(SOURCE_MESSAGE_TABLE, cv, updateSql, null);

                    // Exactly one message row must change.
                    result = updatedItems == 1;
                    if (result) {
                        advisory.setRetrievalDate(newRetrievalDate);
                    }
                }

                cursor.close();
            }
        }

        DatabaseManager.getInstance().closeDatabase();
        return result;
    }

    /**
     * Updates the read date of the message to now.
     * Also updates the value stored in the parameter.
     * @param advisory The advisory to update.
     * @return True if successful.
     */
    public static boolean updateReadDate(Advisory advisory) {
        boolean result = false;
        final SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        if (getAdvisoryMessage(advisory.countryId) != null) {

            // Check for an existing message
            final Cursor cursor = database.query(SOURCE_TABLE, new String[] { "_ID" }, "USER_ID=? AND SOURCE_TYPE_ID=?",
                    new String[] { String.valueOf(advisory.countryId), String.valueOf(SourceType.TRAVEL_ADVISORY.id) }, null, null, null);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    final Integer sourceId = cursor.getInt(0);

                    // As in updateRetrievalDate, the advisory receives this Date with milliseconds
                    // and the row its whole seconds.
                    final Date newReadDate = LocaleUtils.now();

                    final ContentValues cv = new ContentValues();
                    cv.put("READ_DT", toUnixSeconds(newReadDate));

                    final String updateSql = "SOURCE_ID=" + sourceId;
                    final int updatedItems = database.update(SOURCE_MESSAGE_TABLE, cv, updateSql, null);

                    result = updatedItems == 1;
                    if (result) {
                        advisory.setReadDate(newReadDate);
                    }
                }

                cursor.close();
            }
        }

        DatabaseManager.getInstance().closeDatabase();
        return result;
    }

    /**
     * Returns the country image data saved in the database
     * @param countryId The country's id
     * @param type The image type
     * @return The country image
     */
    public static CountryImageInfo getCountryImage(Integer countryId, ImageType type) {
        CountryImageInfo result = null;
        Integer imageTypeId = type.id;
        String imageType = type.label;
        // IMAGE_TYPE_ID is concatenated from the enum's id and the country id is bound; only the
        // first matching row is read, and null is returned when the country has no image of that
        // type.
        String query = "SELECT img.* FROM " + COUNTRY_IMAGE_TABLE + " img WHERE img.IMAGE_TYPE_ID=" + imageTypeId + " AND img.COUNTRY_ID=?";
        final SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        final Cursor cursor = database.rawQuery(query, new String[] {Integer.toString(countryId)});
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                byte[] image = cursor.getBlob(cursor.getColumnIndexOrThrow("IMAGE"));
                Date date = fromUnixSeconds(cursor.getLong(cursor.getColumnIndexOrThrow("LAST_UPDATE_DATE")));
                // The returned type is the enum's label, the text saveCountryImage maps back to an
                // ImageType.
                result = new CountryImageInfo(countryId, date, imageType, image);
            }

            cursor.close();
        }

        DatabaseManager.getInstance().closeDatabase();

        return result;
    }

    /**
     * Saves the country image data in the database
     * @param info The country image information
     * @return True if the data was saved
     */
    public static boolean saveCountryImage(CountryImageInfo info) {
        boolean result = false;
        final SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        // Any label other than capital, general or landmark, for example "banner", is stored as
        // FLAG.
        ImageType type = null;
        String imageType = info.type;
        if (imageType.equals(ImageType.CAPITAL.label)) {
            type = ImageType.CAPITAL;
        } else if (imageType.equals(ImageType.GENERAL.label)) {
            type = ImageType.GENERAL;
        } else if (imageType.equals(ImageType.LANDMARK.label)) {
            type = ImageType.LANDMARK;
        } else {
            type = ImageType.FLAG;
        }

        // The existing image decides between insert and update; this call borrows and returns the
        // connection itself.
        CountryImageInfo oldImage = getCountryImage(info.countryId, type);
        // A new image is inserted with its date in seconds; true when the insert succeeds.
        if (oldImage == null) {
            ContentValues cv = new ContentValues();
            cv.put("IMAGE_TYPE_ID", type.id);
            cv.put("COUNTRY_ID", info.countryId);
            cv.put("IMAGE", info.image);
            cv.put("LAST_UPDATE_DATE", toUnixSeconds(info.date));
            long imageId = database.insert(COUNTRY_IMAGE_TABLE, null, cv);
            result = imageId != -1;
        } else {
            // Check for an existing image
            final Cursor cursor = database.query(
                COUNTRY_IMAGE_TABLE,
                new String[] { "_ID" },
                "COUNTRY_ID=? AND IMAGE_TYPE_ID=?",
                new String[] { String.valueOf(info.countryId), String.valueOf(type.id) },
                null, null, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    // Found an existing image entry
                    cursor.moveToFirst();

                    // Rewrites only when the date differs from the stored one; an unchanged date
                    // returns false, so false here does not mean the image is absent.
                    if (!info.date.equals(oldImage.date)) {
                        final ContentValues cv = new ContentValues();
                        cv.put("LAST_UPDATE_DATE", toUnixSeconds(info.date));
                        cv.put("IMAGE", info.image);
                        int affected = database.update(
                            COUNTRY_IMAGE_TABLE,
                            cv,
                            "COUNTRY_ID=? AND IMAGE_TYPE_ID=?",
                            new String[] { String.valueOf(info.countryId), String.valueOf(type.id) });
                        // True when at least one row for this country and type was rewritten.
                        result = affected > 0;
                    }
                }

                cursor.close();
            }
        }

        DatabaseManager.getInstance().closeDatabase();

        return result;
    }

    /**
     * Dump the HTML content in the database
     * @param htmlContent The HTML content to dump
     * @param language  The language to use to distinguish the content
     * @param type The content type of the content
     * @return True if the data was successfully saved
     */
    public static boolean saveHtmlContent(String htmlContent, String language, ContactCategory type) {

        boolean result = true;
        // Keyed by category id and language: inserts when getHtmlContent finds nothing, otherwise
        // overwrites HTML on every row matching both keys.
        final SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        // Check if the content already exists or not
        String oldContent = getHtmlContent(language, type);
        // A stored empty string is not null, so it counts as existing and takes the update path.
        if (oldContent == null) {
            // No content exists, create a new record.
            ContentValues cv = new ContentValues();
            cv.put("HTML_CONTENT_TYPE_ID", type.id);
            cv.put("HTML", htmlContent);
            cv.put("LANG", language);

            long id = database.insert(HTML_CONTENT_TABLE, null, cv);
            result = id != -1;
        } else {
            // Check for an existing entry
            final Cursor cursor = database.query(
                HTML_CONTENT_TABLE,
                new String[] { "_ID" },
                "HTML_CONTENT_TYPE_ID=? AND LANG=?",
                new String[] { String.valueOf(type.id), language },
                null, null, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    // Found an existing HTML entry
                    cursor.moveToFirst();

                    final ContentValues cv = new ContentValues();
                    cv.put("HTML", htmlContent);
                    int affected = database.update(
                        HTML_CONTENT_TABLE,
                        cv,
                        "HTML_CONTENT_TYPE_ID=? AND LANG=?",
                        new String[] { String.valueOf(type.id), language });
                    // True when at least one row was overwritten.
                    result = affected > 0;
                } else {
                    // No entry exists for some reason, though one was expected.
                    result = false;
                }

                cursor.close();
            } else {
                // No cursor available
                result = false;
            }
        }

        DatabaseManager.getInstance().closeDatabase();

        return result;
    }

    /**
     * Gets the HTML content entry with the given type and language
     * @param language The language for the HTML content
     * @param type The HTML content type
     * @return The HTML content, or null.
     */
    public static String getHtmlContent(String language, ContactCategory type) {
        String result = null;
        final SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        // The category id is concatenated and the language bound; when several rows match, the
        // first read is returned, and null when none do.
        String query = "SELECT HTML_CONTENT.HTML FROM " + HTML_CONTENT_TABLE + " WHERE HTML_CONTENT_TYPE_ID=" + type.id + " AND LANG =?";
        final Cursor cursor = database.rawQuery(query, new String[] { language });
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = cursor.getString(cursor.getColumnIndexOrThrow("HTML"));
            }

            cursor.close();
        }

        DatabaseManager.getInstance().closeDatabase();

        return result;
    }

    /**
     * Deletes the images for a given country
     * @param countryId The country's id whose images to delete
     * @return True, if successful.
     */
    public static boolean deleteCountryImages(int countryId) {

        String[] where = { Integer.toString(countryId) };
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        // Removes images of every type for the country; false when it had none.
        int count = database.delete(COUNTRY_IMAGE_TABLE, "COUNTRY_ID=?", where);
        DatabaseManager.getInstance().closeDatabase();

        return count > 0;
    }

    /**
     * Returns the boolean value of a flag from the database
     * @param value The character value of the flag
     * @return TRUE if the flag was defined as TRUE, or FALSE
     */
    public static boolean parseFlag(String value) {
        // Only the exact text "1" is true: "0", "true", "01" and null all give false.
        return (value != null) && value.equals("1");
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // SQLiteOpenHelper calls onCreate the first time a connection is requested and no database
        // file exists; the runner's success flag is not checked.
        runCreateScript(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Only the step from 2 to 3 runs a script, v3.sql. A database at version 0 or 1 reruns the
        // create script instead, so an upgrade from 1 to 3 relies on create.sql alone; any other
        // pair of versions leaves the schema as it is.
        if ((oldVersion == 2) && (newVersion == 3)) {
            runUpgradeScript(database, newVersion);
        } else if (oldVersion <= 1) {
            // run the create script again
            onCreate(database);
        }
    }

    private boolean runUpgradeScript(SQLiteDatabase database, int version) {
        // Reads the whole asset into memory in 1024-byte chunks, splits it on every semicolon,
        // trims each piece and executes the non-empty ones with the semicolon put back. The script
        // must therefore use semicolons only as statement terminators, never inside a string
        // literal or a trigger body. Returns true only if the file was read and every statement
        // ran.
        boolean createdTables = false;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] data = new byte[1024];

        // read SQL commands from the assets/v<version>.sql text file
        AssetManager manager = context.getAssets();
        InputStream input = null;
        try {
            // For version 3 the asset is v3.sql.
            String filename = "v" + version + ".sql";
            input = manager.open(filename);
            int count = 0;
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }
            // The bytes are decoded with the platform default charset.
            String sqlCommand = output.toString();
            // For "CREATE TABLE A(x);\n\nDROP TABLE B;" split gives "CREATE TABLE A(x)" and
            // "\n\nDROP TABLE B", since String.split drops trailing empty pieces; blank pieces,
            // such as the gap in ";;", trim to nothing and are skipped.
            String[] commands = sqlCommand.split(";");
            for (String command : commands) {
                command = command.trim();
                if (command.length() > 0) {
                    // execSQL throws SQLException at the first failing statement, ending the run;
                    // statements already executed are not undone here.
                    database.execSQL(command + ";");
                }
            }

            // Everything's A-OK at this point
            createdTables = true;
        }
        catch (IOException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            // SQL errors are ignored; the script is reported as failed
        } finally {
            // Both streams are closed in finally whether or not the script ran; closing the
            // ByteArrayOutputStream has no effect.
            if (input != null) {
                try {
                    input.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            try {
                output.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return createdTables;
    }

    private boolean runCreateScript(SQLiteDatabase database) {
        // Same reading, splitting and execution as runUpgradeScript, but from the fixed
        // CREATE_SCRIPT asset; returns true only when every statement ran.
        boolean createdTables = false;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] data = new byte[1024];

        // read SQL commands from the assets/create.sql text file
        AssetManager manager = context.getAssets();
        InputStream input = null;
        try {
            input = manager.open(CREATE_SCRIPT);
            int count = 0;
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }
            String sqlCommand = output.toString();
            String[] commands = sqlCommand.split(";");
            for (String command : commands) {
                command = command.trim();
                if (command.length() > 0) {
                    // As in the upgrade runner, a failing statement ends the run and leaves the
                    // earlier ones applied.
                    database.execSQL(command + ";");
                }
            }

            // Everything's A-OK at this point
            createdTables = true;
        }
        catch (IOException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            // SQL errors are ignored; the script is reported as failed
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            try {
                output.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return createdTables;
    }
}
