/*
 * Turns country travel-advisory JSON into Advisory and FullAdvisory objects and renders their
 * sections as HTML pages. getSections fixes the ordered map of localized titles to section keys.
 * getSectionIndex and getSectionTitle search that map, and the HTML builders use it for headings.
 * parseAdvisory reads the data object, with parseOfficeSection and parseOffice building the
 * help-abroad group and its offices. getSectionContent then picks the English or French field by
 * locale and rewrites in-page links before the builders wrap it in a page with inline CSS. The
 * other static helpers read stored advisories through the application's advisoryRepository for
 * state, read status, tab index and update text, or lay out per-office rows and count days between
 * dates.
 */
package ca.gc.dfatd.travel.android.utils.advisory;

import android.app.Activity;
import android.content.Context;

import ca.gc.dfatd.travel.android.R;
import ca.gc.dfatd.travel.android.destinations.Advisory;
import ca.gc.dfatd.travel.android.destinations.AdvisoryGroup;
import ca.gc.dfatd.travel.android.destinations.AdvisoryOffice;
import ca.gc.dfatd.travel.android.destinations.FullAdvisory;
import ca.gc.dfatd.travel.android.json.JsonFields;
import ca.gc.dfatd.travel.android.utils.AppUtils;
import ca.gc.dfatd.travel.android.utils.LocaleUtils;
import ca.gc.dfatd.travel.android.utils.RawResourceReader;
import ca.gc.dfatd.travel.android.utils.ServerRequest;
import ca.gc.dfatd.travel.android.utils.UiUtils;
import ca.gc.dfatd.travel.android.utils.database.TravelDatabaseHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and no mutable state, apart from the constant TAG; each section helper
 * rebuilds the title map from resources on every call.
 */
public class AdvisoryHelper {
    public static final String TAG = AdvisoryHelper.class.getSimpleName();
    
    /**
     * Maps each localized display title to its fixed section key, in the display order kept by
     * LinkedHashMap; these positions are the indexes returned by getSectionIndex. Titles are the
     * map keys, so two resource strings with the same text would collapse into one entry that
     * keeps the first position and the later key.
     */
    public static Map<String, String> getSections(Context context) {
        Map<String, String> sections = new LinkedHashMap<String, String>();
        sections.put(context.getResources().getString(R.string.traveler_info_advisory_display),
                                                      "advisories");
        sections.put(context.getResources().getString(R.string.traveler_info_security_display),
                                                      "security");
        sections.put(context.getResources().getString(R.string.traveler_info_entry_exit_display),
                                                      "entry-exit");
        sections.put(context.getResources().getString(R.string.traveler_info_health_display),
                                                      "health");
        sections.put(context.getResources().getString(R.string.traveler_info_law_culture_display),
                                                      "laws-culture");
        sections.put(context.getResources().getString(R.string.traveler_info_disaster_climate_display),
                                                      "disasters-climate");
        sections.put(context.getResources().getString(R.string.traveler_info_help_abroad_display),
                                                      "offices-help-abroad");
        sections.put(context.getResources().getString(R.string.traveler_info_help_emergency_numbers),
                                                      "emergency-numbers");
        return sections;
    }

    /**
     * Finds a key's position by scanning the values in insertion order, for example "health" gives
     * 3 and "emergency-numbers" gives 7. An unknown or null section falls back to 0, the same
     * index as "advisories".
     */
    public static int getSectionIndex(Context context, String section) {
        Object[] sectionKeys = getSections(context).values().toArray();
        for (int i = 0; i < sectionKeys.length; i++) {
            if (((String)sectionKeys[i]).equals(section))
                return i;
        }
        return 0;
    }
    
    /**
     * Reverse lookup from a section key to its localized title; returns null when no title maps to
     * the key.
     */
    private static String getSectionTitle(String section, Context context) {
        Map<String, String> sections = getSections(context);
        for (Map.Entry<String, String> entry : sections.entrySet()) {
            String key = entry.getKey();
            if (sections.get(key).equals(section)) {
                return key;
            }
        }
         
        return null;
    }
    
    /**
     * Returns a String for every section except "offices-help-abroad", which yields the
     * AdvisoryGroup field, so callers must cast according to the section. A null advisory skips
     * the switch and ends with the no-info string. A non-null advisory with any other key,
     * "emergency-numbers" included, throws IllegalArgumentException.
     */
    private static Object getSectionContent(FullAdvisory advisory, String section,
                                            Context context) {
        Object content = null;
        if (advisory != null) {
            // The language is chosen once from the context locale; any locale that is not English
            // reads the French fields.
            if (LocaleUtils.isEnglish(context)) {
                switch (section) {
                    case "advisories":
                        content = advisory.advisoryInfoEn;
                        break;
                    case "security":
                        content = advisory.securityEn;
                        break;
                    case "entry-exit":
                        content = advisory.entryExitReqEn;
                        break;
                    case "health":
                        content = advisory.healthEn;
                        break;
                    case "laws-culture":
                        content = advisory.lawCultureEn;
                        break;
                    case "disasters-climate":
                        content = advisory.disasterClimateEn;
                        break;
                    case "offices-help-abroad":
                        content = advisory.helpAbroadEn;
                        break;
                    default:
                        throw new IllegalArgumentException("Invalid advisory type: " + section);
                }
            } else {
                switch (section) {
                    case "advisories":
                        content = advisory.advisoryInfoFr;
                        break;
                    case "security":
                        content = advisory.securityFr;
                        break;
                    case "entry-exit":
                        content = advisory.entryExitReqFr;
                        break;
                    case "health":
                        content = advisory.healthFr;
                        break;
                    case "laws-culture":
                        content = advisory.lawCultureFr;
                        break;
                    case "disasters-climate":
                        content = advisory.disasterClimateFr;
                        break;
                    case "offices-help-abroad":
                        content = advisory.helpAbroadFr;
                        break;
                    default:
                        throw new IllegalArgumentException("Invalid advisory type: " + section);
                }
            }
        }
        
        // Only String content is rewritten, and an AdvisoryGroup passes through untouched. Content
        // is non-null here, which means advisory is non-null too, so reading countryId is sound.
        if (content instanceof String) {
            String contentString = (String)content;
            // If it's a String section, rewrite in-page section links and
            // registration links to their in-app targets
            content = contentString;
            int countryId = advisory.countryId;
            if (contentString != null) {
                content = contentString.replace("href=\"#securite\"", 
                                                "href=\"file:///data/sectionData?section=security&countryId=" + countryId + "&reload=true\"");
                content = ((String)content).replace("href=\"#security\"", 
                                                    "href=\"file:///data/sectionData?section=security&countryId=" + countryId + "&reload=true\"");
                content = ((String)content).replace("href=\"#sante\"", 
                                                    "href=\"file:///data/sectionData?section=health&countryId=" + countryId + "&reload=true\"");
                content = ((String)content).replace("href=\"#health\"", 
                                                    "href=\"file:///data/sectionData?section=health&countryId=" + countryId + "&reload=true\"");
                content = ((String)content).replace("href=\"#entreesortie\"", 
                                                    "href=\"file:///data/sectionData?section=entry-exit&countryId=" + countryId + "&reload=true\"");
                content = ((String)content).replace("href=\"#entryexit\"",
                                                    "href=\"file:///data/sectionData?section=entry-exit&countryId=" + countryId + "&reload=true\"");
                // The two registration replacements match only the link's opening up to the page
                // name, so any query string or closing quote after it stays on the new target.
                content = ((String)content).replace("href=\"https://www.legacy-portal.example/Registration_inscription/Register_Inscrire/Login_ouvrir-une-session-fra.aspx", 
                                                    "href=\"http://portal-fr.example/voyager/inscription");
                content = ((String)content).replace("href=\"https://www.legacy-portal.example/Registration_inscription/Register_Inscrire/Login_ouvrir-une-session-eng.aspx", 
                                                    "href=\"http://portal-en.example/travelling/registration");
                
            }
        }
        // A missing field, or a null advisory, becomes the localized no-info message, so the
        // result is never null.
        if (content == null)
            content = context.getResources().getString(R.string.error_no_info);
        return content;
    }
    
    /**
     * Builds a full HTML page: inline CSS from the raw style.css resource, the section title as a
     * centered h1, then the section text. The section must be one whose content is a String; the
     * offices section yields an AdvisoryGroup and would fail the cast with ClassCastException.
     */
    public static String buildSectionHtml(FullAdvisory advisory, String section,
                                           Context context) {
        StringBuilder html = new StringBuilder();
        // The stylesheet is read from resources on every call and embedded in the page, so the
        // page needs no external file.
        String style = "<style type=\"text/css\">" + RawResourceReader.readRawResourceByName(context, "style.css") + "</style>";
        html.append("<html><head>" + style + "</head>");
        StringBuilder header = new StringBuilder();
        header.append("<h1 class=\"textcenter\">");
        header.append(getSectionTitle(section, context));
        header.append("</h1>");
        html.append("<body>");
        html.append(header);
        html.append((String)getSectionContent(advisory, section, context));
        html.append("</body></html>");
        return html.toString();
    }
    
    /**
     * Requests only the first URL, with a GET; extra arguments are ignored and a call with no
     * arguments throws ArrayIndexOutOfBoundsException.
     */
    public static String fetchUrl(String... urls) {
        String response = null;
        try {
            response = ServerRequest.postRequestWithMethod(urls[0], null, "GET");
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return response;
    }
    
    /**
     * Full parse of one country. The cast holds because headerOnly false only ever creates a
     * FullAdvisory, and a null result passes through the cast unchanged.
     */
    public static FullAdvisory parseCountry(JSONObject json) {
        return (FullAdvisory) parseAdvisory(json, false);
    }
    
    /**
     * Returns null when the payload has no "data" object or a JSONException is raised while
     * reading it. With headerOnly true, only the id, state, tab code and publish date are read,
     * and the bilingual content is skipped.
     */
    public static Advisory parseAdvisory(JSONObject json, boolean headerOnly) {
        Advisory advisory = null;
        try {
            JSONObject data = (JSONObject) JsonFields.getValue(json, "data", JSONObject.class);
            if (data != null) {
                int countryId = (int)JsonFields.getValue(data, "country-id", Integer.class);
                int advisoryState = (int)JsonFields.getValue(data, "advisory-state", Integer.class);
                // The tab code and timestamp live in nested objects, advisory-tab-change.code and
                // date-published.timestamp.
                JSONObject tabChange = (JSONObject) JsonFields.getValue(data, "advisory-tab-change", JSONObject.class);
                int tabCode = (int)JsonFields.getValue(tabChange, "code", Integer.class);
                JSONObject publishedInfo = (JSONObject) JsonFields.getValue(data, "date-published", JSONObject.class);
                long timestamp = (long)JsonFields.getValue(publishedInfo, "timestamp", Long.class);
                Date lastUpdated = TravelDatabaseHelper.fromUnixSeconds(timestamp);
                if (!headerOnly) {
                    // The eng and fra objects are read with the same keys in the same order. Each
                    // language's offices list comes from that language object.
                    JSONObject eng = (JSONObject) JsonFields.getValue(data, "eng", JSONObject.class);
                    String advisoryInfoEn = (String) JsonFields.getValue(eng, "advisories", String.class);
                    String disasterClimateEn = (String) JsonFields.getValue(eng, "disasters-climate", String.class);
                    String entryExitReqEn = (String) JsonFields.getValue(eng, "entry-exit", String.class);
                    String healthEn = (String) JsonFields.getValue(eng, "health", String.class);
                    JSONObject office = (JSONObject) JsonFields.getValue(eng, "offices-help-abroad", JSONObject.class);
                    AdvisoryGroup helpAbroadEn = parseOfficeSection(office, eng);
                    String lawCultureEn = (String) JsonFields.getValue(eng, "laws-culture", String.class);
                    String securityEn = (String) JsonFields.getValue(eng, "security", String.class);
                    JSONObject fra = (JSONObject) JsonFields.getValue(data, "fra", JSONObject.class);
                    String advisoryInfoFr = (String) JsonFields.getValue(fra, "advisories", String.class);
                    String disasterClimateFr = (String) JsonFields.getValue(fra, "disasters-climate", String.class);
                    String entryExitReqFr = (String) JsonFields.getValue(fra, "entry-exit", String.class);
                    String healthFr = (String) JsonFields.getValue(fra, "health", String.class);
                    office = (JSONObject) JsonFields.getValue(fra, "offices-help-abroad", JSONObject.class);
                    AdvisoryGroup helpAbroadFr = parseOfficeSection(office, fra);
                    String lawCultureFr = (String) JsonFields.getValue(fra, "laws-culture", String.class);
                    String securityFr = (String) JsonFields.getValue(fra, "security", String.class);
                    advisory = new FullAdvisory(countryId, advisoryInfoEn, securityEn, entryExitReqEn,
                                                healthEn, lawCultureEn, disasterClimateEn, helpAbroadEn,
                                                advisoryInfoFr, securityFr, entryExitReqFr, healthFr,
                                                lawCultureFr, disasterClimateFr, helpAbroadFr);
                    ((FullAdvisory)advisory).fullText = json.toString();
                } else {
                    advisory = new Advisory(countryId);
                }
                // These common fields are set after construction, for both the header-only and the
                // full form.
                advisory.setLastUpdated(lastUpdated);
                advisory.advisoryState = advisoryState;
                advisory.tabChangeIndex = tabCode;
            }
        } catch (JSONException e) {
            // A JSONException can only arise before an advisory is constructed, so the method then
            // returns null.
            e.printStackTrace();
        }
        
        return advisory;
    }
    
    /**
     * Builds the help-abroad group. The closing text and emergency numbers come from the office
     * object, while the list of offices is read from the "offices" array of the language object
     * passed second.
     */
    private static AdvisoryGroup parseOfficeSection(JSONObject office, JSONObject advisoryObject)
            throws JSONException {
        AdvisoryGroup helpAbroadGroup = new AdvisoryGroup();
        String closingText = (String)JsonFields.getValue(office, "closing-text", String.class);
        String emergencyNumbers = (String)JsonFields.getValue(office, "emergency-numbers", String.class);
        helpAbroadGroup.closingText = closingText;
        helpAbroadGroup.emergencyNumbers = emergencyNumbers;
        // The catch sits outside the loop, so an office that fails to parse stops the loop and
        // keeps only the offices added before it.
        try {
            JSONArray helpAbroadArray = (JSONArray) JsonFields.getValue(advisoryObject, "offices",
                                                                        JSONArray.class, false);
            if (helpAbroadArray != null && helpAbroadArray.length() > 0) {
                for (int i = 0; i < helpAbroadArray.length(); i++) {
                    JSONObject advisoryJson = helpAbroadArray.getJSONObject(i);
                    AdvisoryOffice helpAbroadAdvisory = parseOffice(advisoryJson);
                    // The list stays null when there are no offices, so callers must allow a null
                    // offices list.
                    if (helpAbroadGroup.offices == null)
                        helpAbroadGroup.offices = new ArrayList<AdvisoryOffice>();
                    helpAbroadGroup.offices.add(helpAbroadAdvisory);
                }
            }
        } catch (JSONException e) {
            // No offices for this country
        }
        return helpAbroadGroup;
    }
    
    /**
     * Maps one office JSON object to an AdvisoryOffice. The phone, toll-free and fax values come
     * from the "-legacy" keys, and the email comes from "email-1".
     */
    private static AdvisoryOffice parseOffice(JSONObject json) throws JSONException {
        String iso = (String)JsonFields.getValue(json, "country-iso", String.class);
        String name = (String)JsonFields.getValue(json, "country", String.class);
        String city = (String)JsonFields.getValue(json, "city", String.class);
        String address = (String)JsonFields.getValue(json, "address", String.class);
        String postalAddress = (String)JsonFields.getValue(json, "postal-address", String.class);
        // Coordinates default to 0 when a value is not a number. Parsing is sequential, so if lat
        // parses but lng fails, lat keeps its parsed value and lng stays 0.
        double lat = 0;
        double lng = 0;
        try {
            String latStr = (String)JsonFields.getValue(json, "lat", String.class);
            String lngStr = (String)JsonFields.getValue(json, "lng", String.class);
            lat = Double.parseDouble(latStr);
            lng = Double.parseDouble(lngStr);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        String isPrimaryStr = (String) JsonFields.getValue(json, "is-primary", String.class);
        String isHonoraryStr = (String) JsonFields.getValue(json, "honorary-consul", String.class);
        String isPartnerStr = (String) JsonFields.getValue(json, "is-partner", String.class);
        String hasPassportStr = (String) JsonFields.getValue(json, "has-passport-services", String.class);
        // The four yes/no flags arrive as strings and are converted by
        // TravelDatabaseHelper.parseFlag.
        boolean isPrimary = TravelDatabaseHelper.parseFlag(isPrimaryStr);
        boolean isHonorary = TravelDatabaseHelper.parseFlag(isHonoraryStr);
        boolean isPartner = TravelDatabaseHelper.parseFlag(isPartnerStr);
        boolean hasPassport = TravelDatabaseHelper.parseFlag(hasPassportStr);
        String officeType = (String) JsonFields.getValue(json, "type", String.class);
        String phone = (String) JsonFields.getValue(json, "tel-legacy", String.class);
        String emergencyPhone = (String) JsonFields.getValue(json, "emergency-toll-free-legacy", String.class);
        String fax = (String) JsonFields.getValue(json, "fax-legacy", String.class);
        String email = (String) JsonFields.getValue(json, "email-1", String.class);
        String web = (String) JsonFields.getValue(json, "internet", String.class);
        String facebook = (String)JsonFields.getValue(json, "facebook", String.class);
        String facebookLabel = (String)JsonFields.getValue(json, "facebook-label", String.class);
        String twitter = (String)JsonFields.getValue(json, "twitter", String.class);
        String twitterLabel = (String)JsonFields.getValue(json, "twitter-label", String.class);
        String hoursTitle = (String)JsonFields.getValue(json, "note-1-title", String.class);
        String hoursText = (String)JsonFields.getValue(json, "note-1-text", String.class);
        // Notes default to the empty string. They take the note-1 text only when its title,
        // ignoring case, is one of the three office-hours titles; if that text is missing, notes
        // become null.
        String officeNotes = "";
        if (hoursTitle != null && (hoursTitle.equalsIgnoreCase("office hours") ||
            hoursTitle.equalsIgnoreCase("Heures d'ouverture") || hoursTitle.equalsIgnoreCase("Heures de bureau"))){
            officeNotes = hoursText;
        }
        AdvisoryOffice office = new AdvisoryOffice(iso, name, city, address, postalAddress, lat, lng,
                                       isPrimary, isHonorary, isPartner, hasPassport, officeType,
                                       phone, emergencyPhone, fax, email, web, facebook,
                                       facebookLabel, twitter, twitterLabel, officeNotes);
        return office;
    }
    
    /**
     * Returns the HTML for one numbered row of an office's detail list. Rows 0 to 2 are always
     * phone, email and address. After them come services, hours, Facebook and Twitter, each only
     * when present. An index past the last present row returns the empty string.
     */
    public static String getOfficeInfo(AdvisoryOffice helpAbroad, int index, Context context) {
        String info = "";
        // Each optional section the office lacks moves the later rows up by one
        int counter = 0;
        // The first three rows do not depend on any optional office field.
        switch (index) {
            case 0:
                info = UiUtils.buildPhoneLinks(helpAbroad.phone);
                break;
            case 1:
                info = UiUtils.buildEmailLinks(helpAbroad.email);
                break;
            case 2:
                info = UiUtils.buildAddressBlock(helpAbroad.officeType, helpAbroad.address,
                                                  helpAbroad.cityName, helpAbroad.countryName,
                                                  helpAbroad.latitude, helpAbroad.longitude,
                                                  context);
                break;
        }
        // The services row exists only for offices with passport services. When it is absent,
        // later rows move up one index.
        if (helpAbroad.hasPassportServices) {
            switch (index) {
                case 3:
                    // The services block is built from the context alone and uses no office data.
                    info += UiUtils.buildServicesBlock(context);
                    break;
            }
        } else {
            counter++;
        }
        
        // Worked case: no passport services, notes present, no Facebook, Twitter present. counter
        // becomes 1, so hours sit at index 3. The missing Facebook raises counter to 2, so Twitter
        // sits at index 4.
        if (!LocaleUtils.isBlankOrNull(helpAbroad.notes)) {
            if (index == 4 - counter) {
                info += UiUtils.buildHoursBlock(helpAbroad.notes);
            }
        } else {
            counter++;
        }
        
        if (!LocaleUtils.isBlankOrNull(helpAbroad.facebook)) {
            if (index == 5 - counter) {
                info += UiUtils.buildFacebookLink(helpAbroad.facebook, helpAbroad.facebookLabel);
            }
        } else {
            counter++;
        }
        
        // Twitter is the last row, so its absence shifts nothing and needs no counter step.
        if (!LocaleUtils.isBlankOrNull(helpAbroad.twitter)) {
            if (index == 6 - counter) {
                info += UiUtils.buildTwitterLink(helpAbroad.twitter, helpAbroad.twitterLabel);
            }
        }
        
        return info;
    }
    
    /**
     * Returns the localized "updated on" line with the stored advisory's date, or the empty string
     * when no advisory is stored for the country.
     */
    public static String getUpdatedText(int countryId, Context context){
    	Advisory advisory = AppUtils.getTravelApplication().advisoryRepository.findAdvisory(countryId, true);
    	if (advisory != null){
    		Date lastUpdated = advisory.lastUpdated;
    		String formatted = LocaleUtils.formatDate(context, lastUpdated);
    		return context.getString(R.string.advisory_updated_on, formatted);
    	}
    	return "";
    }
    
    /**
     * Counts calendar days from date2 to date1 in the default time zone, positive when date1 is
     * later. For example, 12 March at 08:00 against 10 March at 23:00 truncates both to midnight
     * and gives 2, though the times are only 33 hours apart.
     */
    public static int daysBetween(Date date1, Date date2) {
        Date d1 = truncateToDay(date1);
        Date d2 = truncateToDay(date2);
        
        long diff = d1.getTime() - d2.getTime();
        // One day is 86,400,000 ms. Rounding counts a 23- or 25-hour day at a daylight-saving change
        // as one day.
        int days = (int)Math.round(diff / (24 * 60 * 60 * 1000.0));
        return days;
    }
    
    /**
     * Reads the stored state; gives 0 when the country has no stored advisory.
     */
    public static int getAdvisoryState(int countryId) {
        Advisory advisory = AppUtils.getTravelApplication().advisoryRepository.findAdvisory(countryId, true);
        int advisoryState = 0;
        if (advisory != null) {
            advisoryState = advisory.advisoryState;
        }
        return advisoryState;
    }
    
    /**
     * States 3 and above count as a warning. A country with no stored advisory reads as 0 and so
     * is never a warning.
     */
    public static boolean isWarningState(int countryId) {
        return getAdvisoryState(countryId) >= 3;
    }
    
    /**
     * True only when an advisory exists and has been read.
     */
    public static boolean isAdvisoryRead(int countryId) {
        Advisory advisory = AppUtils.getTravelApplication().advisoryRepository.findAdvisory(countryId, true);
        return advisory == null ? false : !advisory.isUnread();
    }
    
    /**
     * Converts the 1-based tab code to a 0-based index, for example 3 becomes 2. Both 0 and 1 give
     * 0. A country with no advisory gives -1, which matches no section.
     */
    public static int getAdvisoryTabCode(int countryId) {
        Advisory advisory = AppUtils.getTravelApplication().advisoryRepository.findAdvisory(countryId, true);
        // A negative stored tab index is returned unchanged.
        return advisory == null ? -1 : advisory.tabChangeIndex > 0 ? advisory.tabChangeIndex -1 : advisory.tabChangeIndex;
    }
    
    /**
     * Zeroes the time fields in the default time zone, giving that day's local midnight. The
     * caller's Date is not modified.
     */
    private static Date truncateToDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime(); 
    }
    
    /**
     * Uses the same page layout as buildSectionHtml, but the body holds only the group's closing
     * text, not its offices or emergency numbers. A null advisory makes getSectionContent return
     * the no-info String, and the cast then throws ClassCastException.
     */
    public static String buildSectionHtmlForActivity(FullAdvisory advisory, String section, Activity activity){
    	// The requested section's content is expected to be an AdvisoryGroup
    	AdvisoryGroup content =
    			(AdvisoryGroup) getSectionContent(advisory, section, activity);
        StringBuilder html = new StringBuilder();
        String style = "<style type=\"text/css\">" + RawResourceReader.readRawResourceByName(activity, "style.css") + "</style>";
        html.append("<html><head>" + style + "</head>");
        StringBuilder header = new StringBuilder();
        header.append("<h1 class=\"textcenter\">");
        header.append(getSectionTitle(section, activity));
        header.append("</h1>");
        html.append("<body>");
        html.append(header);
        html.append(content.closingText);
        html.append("</body></html>");
        return html.toString();
    }
}
