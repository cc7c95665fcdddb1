/*
 * Exposes country search results as a read-only ContentProvider, for the Android search framework
 * and for in-app queries. query sorts each Uri into one of four kinds. Suggestion and country
 * searches take the typed text from selectionArgs[0] and run CountrySearchDatabase.getWordMatches,
 * while single-country lookups and shortcut refreshes take the country id from the last path
 * segment and run getWord. Each path asks for its own column list, which the database maps to
 * aliased SQL columns; insert, update and delete are refused.
 */
package ca.gc.dfatd.travel.android.utils.database;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.Locale;

public class CountrySearchProvider extends ContentProvider {
    String TAG = "CountrySearchProvider";

    // The authority for the provider
    public static String AUTHORITY = "ca.gc.dfatd.travel.android.utils.CountrySearchProvider";

    // UriMatcher stuff
    private static final int SEARCH_WORDS = 0;
    private static final int GET_WORD = 1;
    private static final int SEARCH_SUGGEST = 2;
    private static final int REFRESH_SHORTCUT = 3;
    /**
     * Built once when the class loads, so query and getType share the same Uri-to-code table.
     */
    private static final UriMatcher sURIMatcher = buildUriMatcher();

    /**
     * The content:// style URL for this table
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/country");

    /**
     * The MIME type of {@link #CONTENT_URI} providing a directory of countries.
     */
    public static final String COUNTRIES_MIME_TYPE = "vnd.android.cursor.dir/vnd.ca.gc.dfatd.travel.android";

    /**
     * The MIME type of a {@link #CONTENT_URI} sub-directory of a single country.
     */
    public static final String COUNTRY_MIME_TYPE = "vnd.android.cursor.item/vnd.ca.gc.dfatd.travel.android";

    private CountrySearchDatabase countryDatabase;

    /**
     * Builds up a UriMatcher for search suggestion and shortcut refresh queries.
     */
    private static UriMatcher buildUriMatcher() {
        // NO_MATCH as the root code makes any Uri not added below fall into the default branches,
        // which throw IllegalArgumentException.
        UriMatcher matcher =  new UriMatcher(UriMatcher.NO_MATCH);
        
        // to get definitions...
        matcher.addURI(AUTHORITY, "country", SEARCH_WORDS);
        matcher.addURI(AUTHORITY, "country/#", GET_WORD);
        // to get suggestions...
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
        // Suggestion Uris may or may not carry the typed text as an extra segment. Both forms map
        // to SEARCH_SUGGEST, and the text is always read from selectionArgs, never from the path.
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);
        // to refresh shortcuts...
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT, REFRESH_SHORTCUT);
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/*", REFRESH_SHORTCUT);
        return matcher;
    }

    @Override
    public boolean onCreate() {
    	Log.v(TAG,"onCreate searchProvider " + getContext());
        // Created here rather than at construction because the framework calls onCreate before any
        // query; the wrapper keeps the provider context to pick English or French columns.
        countryDatabase = new CountrySearchDatabase(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {

        // Use the UriMatcher to see what kind of query we have and format the db query accordingly
        Cursor cursor;
        // Any branch may return null, because CountrySearchDatabase.query closes an empty cursor
        // and returns null when no row matches.
        switch (sURIMatcher.match(uri)) {
            case SEARCH_SUGGEST:
                // Both search branches require a non-null selectionArgs whose first element is the
                // query text.
                if (selectionArgs == null) {
                  throw new IllegalArgumentException(
                      "selectionArgs must be provided for the Uri: " + uri);
                }
                cursor = getSuggestions(selectionArgs[0]);
                break;
            case SEARCH_WORDS:
                if (selectionArgs == null) {
                  throw new IllegalArgumentException(
                      "selectionArgs must be provided for the Uri: " + uri);
                }
                cursor = search(selectionArgs[0]);
                break;
            case GET_WORD:
                cursor = getWord(uri);
                break;
            case REFRESH_SHORTCUT:
                cursor = refreshShortcut(uri);
                break;
            default:
                throw new IllegalArgumentException("Unknown Uri: " + uri);
        }
        return cursor;
    }

    /*
     * Returns the search suggestions matching the given query text.
     */
    private Cursor getSuggestions(String query) {
        // Lower-casing with Locale.ROOT keeps the result the same whatever the device language;
        // for example "Fra" becomes "fra", which getWordMatches wraps as "%fra%" for the names and
        // "fra%" for the ASCII office name.
        query = query.toLowerCase(Locale.ROOT);
        // KEY_COUNTRY_NAME is the displayed suggestion text and SUGGEST_COLUMN_INTENT_DATA_ID
        // carries COUNTRY_ID back when a suggestion is picked. KEY_LANG_CODE is also the column
        // getWordMatches filters on.
        String[] columns = new String[] {
                BaseColumns._ID,
                CountrySearchDatabase.KEY_COUNTRY_NAME,
                SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID,
                CountrySearchDatabase.KEY_LANG_CODE
                };
        
        return countryDatabase.getWordMatches(query, columns);
        
    }

    /*
     * Returns the countries matching the given query text.
     */
    private Cursor search(String query) {
        query = query.toLowerCase(Locale.ROOT);
        String[] columns = new String[] {
                BaseColumns._ID,
                CountrySearchDatabase.KEY_ID,
                CountrySearchDatabase.KEY_COUNTRY_NAME
                };
        return countryDatabase.getWordMatches(query, columns);
    }

    private Cursor getWord(Uri uri) {
    	Log.v(TAG,"Call getWord " + uri);
        String rowId = uri.getLastPathSegment();
        String[] columns = new String[] {
                CountrySearchDatabase.KEY_ID,
                CountrySearchDatabase.KEY_COUNTRY_NAME
         };
        return countryDatabase.getWord(rowId, columns);
    }

    private Cursor refreshShortcut(Uri uri) {
        
    	/* Refresh query for a shortcutted suggestion: looks up the country
         * by the id in the last path segment. */
    	
        String rowId = uri.getLastPathSegment();
        // SUGGEST_COLUMN_SHORTCUT_ID is mapped to COUNTRY_ID by the projection map, so a refreshed
        // shortcut keeps the same id as its intent data.
        String[] columns = new String[] {
                BaseColumns._ID,
                CountrySearchDatabase.KEY_ID,
                CountrySearchDatabase.KEY_COUNTRY_NAME,
                SearchManager.SUGGEST_COLUMN_SHORTCUT_ID,
                SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID
                };
        return countryDatabase.getWord(rowId, columns);
    }

    @Override
    public String getType(Uri uri) {
        // Directory and single-item Uris get the provider's own MIME types, while suggestion and
        // shortcut Uris get the types SearchManager defines.
        switch (sURIMatcher.match(uri)) {
            case SEARCH_WORDS:
                return COUNTRIES_MIME_TYPE;
            case GET_WORD:
                return COUNTRY_MIME_TYPE;
            case SEARCH_SUGGEST:
                return SearchManager.SUGGEST_MIME_TYPE;
            case REFRESH_SHORTCUT:
                return SearchManager.SHORTCUT_MIME_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
    }

    /**
     * Not permitted
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    /**
     * Not permitted
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    /**
     * Not permitted
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
