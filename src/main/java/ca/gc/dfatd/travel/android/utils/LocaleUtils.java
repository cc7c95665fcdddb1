/*
 * Collects static helpers for choosing the language, parsing and formatting dates, checking
 * whether the stored destination update time is stale, and stripping accented letters from
 * strings. Stored and HTTP date texts use a fixed English locale and GMT, so they do not vary with
 * the device, while formatDate follows the app language. AccentRemover works on the UTF-8 bytes of
 * a string: HexEncoder turns each byte into two-digit hex text, which is matched against a table
 * of byte pairs. The only shared state is the pair and replacement tables, built once when
 * AccentRemover is loaded.
 */
package ca.gc.dfatd.travel.android.utils;

import android.content.Context;
import android.content.res.Configuration;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 *
 * Class responsible for date time format utils
 *
 */
public class LocaleUtils {
    /**
     * Also treats the literal text "null" as blank after trimming, so " null " returns true,
     * whereas hasText would accept it.
     */
    public static boolean isBlankOrNull( String S ) {
        return S ==null || S.trim().equals( "" ) || S.trim().equals( "null" );
    }
    private static boolean hasText( String S ) { return S != null && !S.trim().equals( "" ); }

    // get the user's selected locale
    public static Locale getAppLocale( Context context ) {
        // get application's configuration
        Configuration config = context.getResources().getConfiguration();

        // get the locale for the application
        Locale locale = config.locale;

        // get the language
        String lang = locale.getLanguage();

        // a language holding both "en" and "fr" falls back to English
        if( lang.contains( "en" ) && lang.contains( "fr" ) ) {
            locale = new Locale( "en" );
        }
        return locale;
    }

    /**
     * Goes through getAppLocale, so a language value holding both "en" and "fr" counts as English.
     */
    public static boolean isEnglish( Context context ) {
        Locale locale = getAppLocale( context );
        String lang = locale.getLanguage();
        return lang.contains( "en" );
    }

    /**
     * Unlike getAppLocale, this reads the JVM default locale rather than the app's resource
     * configuration.
     */
    public static String getLanguageCode() {
        Locale locale = Locale.getDefault();
        String lang = locale.getLanguage();
        // anything but French falls back to English
        return lang.equals( "fr" )? "fr" : "en";
    }

    // the current date and time
    public static Date now() {
        return new Date();
    }

    /**
     * Shifts the instant by the default time zone's offset at that moment; e.g. with an offset of
     * -5 hours it subtracts 18,000,000 ms. Null input gives null.
     */
    public static Date toLocalTime( Date date ) {
        Date result = null;
        if( date != null ) {
            long mTimeZoneOffset = TimeZone.getDefault().getOffset( date.getTime() );
            result = new Date( date.getTime() + mTimeZoneOffset );
        }
        return result;
    }

    public static String formatDateTime( Date date ) {
        String result = null;
        if( date != null ) {
            // Formats in the default time zone and appends the zone name; the English locale keeps
            // the text the same whatever the device language.
            result = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss z", new Locale("en") ).format( date.getTime() );
        }
        return result;
    }

    /**
     * Uses the same pattern and zone as parseDateTime, so the result parses back to the same
     * second.
     */
    public static String nowGmtString() {
        Date curDate = new Date();
        DateFormat formatDate = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss", new Locale("en") );
        formatDate.setTimeZone( TimeZone.getTimeZone( "GMT" ) );
        return formatDate.format( curDate.getTime() );
    }

    /**
     * Reads the text as GMT. Returns null for null, blank or unparsable input, and logs only parse
     * failures.
     */
    public static Date parseDateTime( String dateStr ) {
        DateFormat formatDate = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss", new Locale("en") );
        formatDate.setTimeZone( TimeZone.getTimeZone( "GMT" ) );
        Date convertedDate = null;
        if( hasText( dateStr ) ) {
            try {
                convertedDate = formatDate.parse( dateStr );
            } catch( ParseException e ) {
                e.printStackTrace();
            }
        }
        return convertedDate;
    }

    public static String formatDate( Context context, Date date ) {
        String formatted = null;
        if( date != null ) {
            SimpleDateFormat sdf;
            if( isEnglish( context ) ) {
                // No locale is given, so month abbreviations follow the device default locale,
                // while the day-month order follows the app language.
                sdf = new SimpleDateFormat( "MMM dd yyyy" );
            } else {
                sdf = new SimpleDateFormat( "dd MMM yyyy" );
            }
            formatted = sdf.format( date.getTime() );
        }
        return formatted;
    }

    public static boolean isUpdateStale() {

        // The stored value is milliseconds since the epoch, as saved by CountryDataLoader after a
        // network load.
        Date lastCountryUpdate = new Date( PreferenceHelper.getLastDestinationUpdate( AppUtils.getTravelApplication() ) );
        Date now = new Date();

        // 180000 ms is three minutes; e.g. an update stored 4 minutes ago falls before updateDue
        // and is stale, while one stored 2 minutes ago is not.
        Long minusThreeMins = now.getTime() - 180000L;
        Date updateDue = new Date( minusThreeMins );

        if( lastCountryUpdate == null || lastCountryUpdate.before( updateDue ) ) {
            return true;
        }
        return false;
    }

    /**
     * Null or blank input returns null rather than an empty string.
     */
    public static String removeAccentsOrNull( String S ) {
        return hasText( S )? AccentRemover.removeAccents( S ) : null;
    }

    static final class HexEncoder {
        public static String toHex( byte b ) {
            char hexDigit[] = {
                    '0', '1', '2', '3', '4', '5', '6', '7',
                    '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
            };
            // Masking with 0x0f after the shift drops the sign extension of negative bytes; e.g.
            // byte -1 gives "ff" and 10 gives "0a".
            char[] array = { hexDigit[(b >> 4) & 0x0f], hexDigit[b & 0x0f] };
            return new String( array );
        }
    }

    /**
     * Replaces accented Latin letters, given as UTF-8 byte pairs, with plain letters.
     * Other characters that are not ASCII letters are dropped.
     */
    public static final class AccentRemover {
        /**
         * Each entry is a two-byte sequence written in the "0x"-prefixed lowercase hex form that
         * toHex produces. Its index selects the replacement at the same index in
         * accentReplacements.
         */
        private static final List<String[]> accentPairs = new ArrayList<String[]>();
        private static final List<Character> accentReplacements = Arrays.asList(
                'A', 'a',
                'E', 'e',
                'U', 'u',
                'E', 'e',
                'A', 'a',
                'E', 'e',
                'I', 'i',
                'O', 'o',
                'U', 'u',
                'E', 'e',
                'I', 'i',
                'O', 'o',
                'U', 'u',
                'Y', 'y',
                'C', 'c',
                'a', 'o',
                'n',
                'A', 'O',
                'N'
        );

        static {
            accentPairs.add( new String[]{"0xc3", "0x80"} );
            accentPairs.add( new String[]{"0xc3", "0xa0"} );
            accentPairs.add( new String[]{"0xc3", "0x88"} );
            accentPairs.add( new String[]{"0xc3", "0xa8"} );
            accentPairs.add( new String[]{"0xc3", "0x99"} );
            accentPairs.add( new String[]{"0xc3", "0xb9"} );
            accentPairs.add( new String[]{"0xc3", "0x89"} );
            accentPairs.add( new String[]{"0xc3", "0xa9"} );
            accentPairs.add( new String[]{"0xc3", "0x82"} );
            accentPairs.add( new String[]{"0xc3", "0xa2"} );
            accentPairs.add( new String[]{"0xc3", "0x8a"} );
            accentPairs.add( new String[]{"0xc3", "0xaa"} );
            accentPairs.add( new String[]{"0xc3", "0x8e"} );
            accentPairs.add( new String[]{"0xc3", "0xae"} );
            accentPairs.add( new String[]{"0xc3", "0x94"} );
            accentPairs.add( new String[]{"0xc3", "0xb4"} );
            accentPairs.add( new String[]{"0xc3", "0x9b"} );
            accentPairs.add( new String[]{"0xc3", "0xbb"} );
            accentPairs.add( new String[]{"0xc3", "0x8b"} );
            accentPairs.add( new String[]{"0xc3", "0xab"} );
            accentPairs.add( new String[]{"0xc3", "0x8f"} );
            accentPairs.add( new String[]{"0xc3", "0xaf"} );
            accentPairs.add( new String[]{"0xc3", "0x96"} );
            accentPairs.add( new String[]{"0xc3", "0xb6"} );
            accentPairs.add( new String[]{"0xc3", "0x9c"} );
            accentPairs.add( new String[]{"0xc3", "0xbc"} );
            accentPairs.add( new String[]{"0xc5", "0xb8"} );
            accentPairs.add( new String[]{"0xc3", "0xbf"} );
            accentPairs.add( new String[]{"0xc3", "0x87"} );
            accentPairs.add( new String[]{"0xc3", "0xa7"} );
            accentPairs.add( new String[]{"0xc3", "0xa3"} );
            accentPairs.add( new String[]{"0xc3", "0xb5"} );
            accentPairs.add( new String[]{"0xc3", "0xb1"} );
            accentPairs.add( new String[]{"0xc3", "0x83"} );
            accentPairs.add( new String[]{"0xc3", "0x95"} );
            accentPairs.add( new String[]{"0xc3", "0x91"} );
            assert(accentReplacements.size() == accentPairs.size());
        }

        public static String removeAccents( String S ) {

            if( S != null ) {
                try {
                    StringBuilder sb = new StringBuilder();
                    // Working on UTF-8 bytes means each ASCII letter is one byte and is copied,
                    // while spaces, digits and punctuation go to the table lookup and, matching no
                    // pair, are dropped; e.g. "New York 2" becomes "NewYork".
                    byte[] bytes = S.getBytes( "UTF8" );
                    for( int i = 0; i < bytes.length; i++ ) {
                        boolean isAsciiUppercase = bytes[i] >= 65 && bytes[i] <= 90;
                        boolean isAsciiLowecase = bytes[i] >= 97 && bytes[i] <= 122;
                        if ( isAsciiUppercase || isAsciiLowecase ) {
                            // Bytes 65-90 and 97-122 are the ASCII letters, so this cast copies
                            // them unchanged.
                            sb.append( (char) (int) bytes[i] );
                        }
                        else {
                            String hexString = "0x" + HexEncoder.toHex( bytes[i] );
                            int foundPair = -1;
                            for( int j = 0; j < accentPairs.size(); j++ ) {
                                String[] pair = accentPairs.get( j );
                                // The next byte is encoded and compared only when the first byte
                                // matches, and the search stops at the first pair whose two bytes
                                // both match.
                                if( hexString.equals( pair[0] ) ) {
                                    String secondHex = "0x" + HexEncoder.toHex( bytes[i + 1] );
                                    if( secondHex.equals( pair[1] ) ) {
                                        foundPair = j;
                                        break;
                                    }
                                }
                            }
                            if( foundPair >= 0 ) {
                                sb.append( accentReplacements.get( foundPair ) );
                                i++; // skip the second byte
                            }
                        }
                    }
                    S = sb.toString();
                } catch ( UnsupportedEncodingException e ) {
                    // If the "UTF8" charset name is rejected, the error is logged and the input
                    // string is returned unchanged.
                    System.err.println( "####cannot decode " + S );
                    e.printStackTrace();
                }
            }
            return S;
        }
    }

    public static String formatHttpDate( Date date ) {
        // The English locale and GMT zone give English day and month names and a GMT zone label,
        // whatever the device settings.
        SimpleDateFormat df = new SimpleDateFormat( "EEE, dd MMM yyyy HH:mm:ss zzz", new Locale("en") );
        df.setTimeZone( TimeZone.getTimeZone( "GMT" ) );
        return df.format( date );
    }

    public static Date parseHttpDate( String str ) {
        SimpleDateFormat format = new SimpleDateFormat( "EEE, dd MMM yyyy HH:mm:ss zzz", new Locale("en") );
        format.setTimeZone( TimeZone.getTimeZone( "GMT" ) );
        Date date = null;
        try {
            // Text that does not match the pattern yields null, with nothing logged.
            date = format.parse( str );
        } catch( ParseException e ) {
        }
        return date;
    }

}
