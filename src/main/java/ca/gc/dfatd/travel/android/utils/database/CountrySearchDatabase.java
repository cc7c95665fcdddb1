package ca.gc.dfatd.travel.android.utils.database;

import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import ca.gc.dfatd.travel.android.utils.LocaleUtils;

import java.util.HashMap;

/**
 * Runs country searches over COUNTRY left-joined to ASSISTANCE_OFFICE. Column aliases use the
 * search framework's suggestion column names, so the id appears as suggest_text_1 and the display
 * name as suggest_text_2.
 */
public class CountrySearchDatabase {
    private static final String TAG = CountrySearchDatabase.class.getSimpleName();
    public final static String KEY_LANG_CODE = "langCode";
    public final static String KEY_ID = "suggest_text_1";
    public final static String KEY_COUNTRY_NAME = "suggest_text_2";

    private final TravelDatabaseHelper mDatabaseOpenHelper;
    private Context context;

    /**
     * Country search initializer
     */
    public CountrySearchDatabase(final Context context) {
        mDatabaseOpenHelper = new TravelDatabaseHelper(context);
        this.context = context;
        Log.v(TAG, "search context " + this.context);
    }

    /**
     * Builds a map for all columns that may be requested, which will be given to
     * the SQLiteQueryBuilder. This is a good way to set up a projection map.
     */
    private HashMap<String, String> buildColumnMap() {

        // SQLiteQueryBuilder rejects any requested column that is not a key in this map, so every
        // column a caller asks for must be added here.
        String displayFieldName = getDisplayFieldName();

        HashMap<String, String> map = new HashMap<String, String>();
        map.put(KEY_ID, "COUNTRY_ID AS " + KEY_ID);
        map.put(KEY_COUNTRY_NAME, displayFieldName + " AS " + KEY_COUNTRY_NAME);
        map.put(KEY_LANG_CODE, getLangCodeName() + " AS " + KEY_LANG_CODE);

        map.put(BaseColumns._ID, BaseColumns._ID);

        map.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, "COUNTRY_ID AS " +
        		SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);
        map.put(SearchManager.SUGGEST_COLUMN_SHORTCUT_ID, "COUNTRY_ID AS " +
        		SearchManager.SUGGEST_COLUMN_SHORTCUT_ID);
        return map;
    }

    /**
     * Returns a Cursor positioned at the word specified by rowId
     *
     * @param rowId id of word to retrieve
     * @param columns The columns to include, if null then all are included
     * @return Cursor positioned to matching word, or null if not found.
     */
    public Cursor getWord(String rowId, String[] columns) {
    	Log.v(TAG,"getWord " + rowId + " " +  (columns == null ? null : TextUtils.join(",", columns)) );
        String selection = "COUNTRY_ID = ?";
        String[] selectionArgs = new String[] {rowId};

        return query(selection, selectionArgs, columns);
    }

    /**
     * Returns a Cursor over all words that match the given query
     *
     * @param query The string to search for
     * @param columns The columns to include, if null then all are included
     * @return Cursor over all words that match, or null if none found.
     */
    public Cursor getWordMatches(String query, String[] columns) {
    	// Rows are kept only when their language code equals the UI language. Rows with no joined
    	// office get the UI language from getLangCodeName, so they always pass this filter.
    	String langCode = "en";
    	if(context !=null && !LocaleUtils.isEnglish(context)) {
            langCode = "fr";
        }
    	
        // The WHERE clause uses the result aliases KEY_COUNTRY_NAME and KEY_LANG_CODE, which
        // SQLite accepts. The display name and COUNTRY_EN match anywhere, but COUNTRY_ASCII
        // matches only at the start.
        String selection = "(" + KEY_COUNTRY_NAME + " LIKE ? OR " +
        		"ASSISTANCE_OFFICE.COUNTRY_ASCII" + " LIKE ? OR " +
        		"COUNTRY.COUNTRY_EN" + " LIKE ?)" 
        				+ " AND " + KEY_LANG_CODE + " = ?";
        // Argument order must follow the four placeholders. For query "can", the patterns are
        // "%can%", "can%", "%can%" and the language code.
        String[] selectionArgs = new String[] {"%"+query+"%", query+"%", "%"+query+"%", langCode};

        return query(selection, selectionArgs, columns);
    }

    /**
     * Performs a database query.
     * @param selection The selection clause
     * @param selectionArgs Selection arguments for "?" components in the selection
     * @param columns The columns to return
     * @return A Cursor over all rows matching the query
     */
    private Cursor query(String selection, String[] selectionArgs, String[] columns) {
    	Log.v(TAG,"Do search with query " + selection + " " + this.context);
        /* The SQLiteBuilder provides a map for all possible columns requested to
         * actual columns in the database, creating a simple column alias mechanism
         * by which the ContentProvider does not need to know the real column names
         */
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        // An office joins on its COUNTRY_NAME, compared with the country name in the UI language.
        if(LocaleUtils.isEnglish(this.context)) {
        	builder.setTables("COUNTRY LEFT JOIN ASSISTANCE_OFFICE ON " +
                    "ASSISTANCE_OFFICE.COUNTRY_NAME = COUNTRY.COUNTRY_EN");    
        } else {
        	builder.setTables("COUNTRY LEFT JOIN ASSISTANCE_OFFICE ON " +
                    "ASSISTANCE_OFFICE.COUNTRY_NAME = COUNTRY.COUNTRY_FR");
        }
        
        builder.setProjectionMap(buildColumnMap());

         // The left join gives one row per office, and DISTINCT collapses rows that are identical
         // in the requested columns.
         builder.setDistinct(true);

        Cursor cursor = builder.query(mDatabaseOpenHelper.getReadableDatabase(),
                columns, selection, selectionArgs, null, null, KEY_COUNTRY_NAME + " ASC");

        // An empty result closes the cursor and returns null, so callers must handle null. A
        // non-null cursor is already on its first row.
        if (cursor == null) {
            return null;
        } else if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        return cursor;
    }
    
    /**
     * A null context falls back to English.
     */
    private String getDisplayFieldName() {
    	Log.v(TAG,"search context2 " + this.context);
    	if(this.context !=null) {
     	   if(LocaleUtils.isEnglish(this.context)) {
   	    		// Shows "City - Country" when an office joined, else the country name alone.
   	    		// SQLite reads " - " as a string literal because no column has that name.
   	    		return "CASE WHEN ASSISTANCE_OFFICE.CITY_NAME IS NULL THEN COUNTRY.COUNTRY_EN ELSE ASSISTANCE_OFFICE.CITY_NAME" +  " || \" - \" || COUNTRY.COUNTRY_EN END";
     	     	 
     	    } else {
		    	return "CASE WHEN ASSISTANCE_OFFICE.CITY_NAME IS NULL THEN COUNTRY.COUNTRY_FR ELSE ASSISTANCE_OFFICE.CITY_NAME" +  " || \" - \" || COUNTRY.COUNTRY_FR END";
     	    } 
    	} else {
    		 return "CASE WHEN ASSISTANCE_OFFICE.CITY_NAME IS NULL THEN COUNTRY.COUNTRY_EN ELSE ASSISTANCE_OFFICE.CITY_NAME" +  " || \" - \" || COUNTRY.COUNTRY_EN END";
    	}
        
   }
    
    /**
     * The office's LANGUAGE_CODE is used when present, otherwise the UI language, or 'en' without
     * a context.
     */
    private String getLangCodeName() {
       	Log.v(TAG,"lang code " + this.context);
       	if(this.context != null) {
       		if(LocaleUtils.isEnglish(this.context)) {
       			return "CASE WHEN ASSISTANCE_OFFICE.LANGUAGE_CODE IS NULL THEN 'en' ELSE ASSISTANCE_OFFICE.LANGUAGE_CODE END";	
       		} else {
       			return "CASE WHEN ASSISTANCE_OFFICE.LANGUAGE_CODE IS NULL THEN 'fr' ELSE ASSISTANCE_OFFICE.LANGUAGE_CODE END";
       		}
       		
       	} else {
       		return "CASE WHEN ASSISTANCE_OFFICE.LANGUAGE_CODE IS NULL THEN 'en' ELSE ASSISTANCE_OFFICE.LANGUAGE_CODE END";
       	}
   }
    
}
