/*
 * Drives the WebView that shows advisory and embassy pages. It decides which tapped links stay in
 * the view and which open other apps, and it serves several app-defined URL prefixes from local
 * data instead of the network. Intercepted requests are routed by prefix to builders that turn
 * repository advisories, raw resources, assets or office records into HTML or PNG responses. The
 * office page shows either the office held in the public field or one found by its position in a
 * numbering that runs across all countries' offices.
 */
package ca.gc.dfatd.travel.android.utils.advisory;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ca.gc.dfatd.travel.android.R;
import ca.gc.dfatd.travel.android.destinations.Advisory;
import ca.gc.dfatd.travel.android.destinations.AdvisoryGroup;
import ca.gc.dfatd.travel.android.destinations.AdvisoryOffice;
import ca.gc.dfatd.travel.android.destinations.FullAdvisory;
import ca.gc.dfatd.travel.android.utils.AdvisoryRepository;
import ca.gc.dfatd.travel.android.utils.AppUtils;
import ca.gc.dfatd.travel.android.utils.LocaleUtils;
import ca.gc.dfatd.travel.android.utils.RawResourceReader;
import ca.gc.dfatd.travel.android.utils.UiUtils;
import ca.gc.dfatd.travel.android.utils.analytics.AnalyticsTracker;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class EmbassyWebViewClient extends WebViewClient {
    private static final String TAG = EmbassyWebViewClient.class.getSimpleName();

    /**
     * Used for resource strings, asset access, starting intents and analytics, so it must stay
     * valid while the view is in use.
     */
    private Activity activity;
    /**
     * Sent as the label of the telephone and email analytics events.
     */
    private String country = null;

    public EmbassyWebViewClient(Activity a) {
        this.activity = a;
    }

    /**
     * The owner sets this before requesting an office URL whose last segment is empty;
     * createOfficeResponse then shows this office instead of looking one up by index.
     */
    public AdvisoryOffice office = null;

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean handled = false;

        // A reload=true marker exempts an internal link from this block and sends it to the
        // in-view load below.
        if ((url.startsWith(UiUtils.getDataUrl())||
            url.startsWith(UiUtils.getAssetsUrl()))&&
            !url.contains("reload=true")) {
            // Internal data and asset URLs are not navigated to
            handled = true;
        }
        else {

            // These two checks only record analytics; they do not decide how the link is handled.
            if (url.equals(activity.getString(R.string.url_roca))) {
                AnalyticsTracker.trackEvent(activity.getApplication(), "Assistance", "Open", "Roca");
            }
            if (url.equals("mailto:webmaster@advisories.example")) {
                AnalyticsTracker.trackEvent(activity.getApplication(), "Assistance", "Open", "Comments");
            }

            // Load our own hosts in the WebView, open everything else outside
            String URLroot = activity.getString(R.string.url_root);
	    String host = Uri.parse(url).getHost();
            // Because && binds tighter than ||, the reload marker alone is enough, even when the
            // host is null or foreign; handled stays false on this path.
            if(host != null && (host.equalsIgnoreCase("advisories.example") || host.equalsIgnoreCase("www.advisories2.example")) || url.contains("reload=true")){
                view.loadUrl(url);
            } else {
                if (host != null && host.equalsIgnoreCase("maps.google.com")) {
                    AnalyticsTracker.trackEvent(activity.getApplication(), "Embassy", "View Map", null);
                }
                
                // Action URLs carry their target after a fixed marker; an action URL that is
                // neither a call nor an email starts nothing but still counts as handled.
                if (url.startsWith(UiUtils.getActionUrl())) {
            
                    final Intent intent;
                    if (url.contains(UiUtils.getCallActionUrl())) {
                    	//=== phone
        	            String phone = url.substring(url.indexOf("?phone=") + 7);
        	            
        	            intent = new Intent(Intent.ACTION_DIAL);
        	 	        intent.setData(Uri.parse("tel:" + phone));
        	 	        
                        // Both action branches record an analytics event before opening the
                        // chooser.
                        AnalyticsTracker.trackEvent(activity.getApplication(), "Embassy", "Telephone", country);
        	 	        activity.startActivity(Intent.createChooser(intent, "Call Phone"));
        	 	        
                    } else if (url.contains(UiUtils.getEmailActionUrl())) {
                    	//=== email
                    	String email = url.substring(url.indexOf("?email=") + 7);
        	            
        	            intent = new Intent(Intent.ACTION_SEND);
        	            intent.setType("plain/text");
        	            intent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
        	            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        AnalyticsTracker.trackEvent(activity.getApplication(), "Embassy", "Email", country);
        	            activity.startActivity(Intent.createChooser(intent, "Send Email"));
                    }

                    handled = true;
                } else if (url.startsWith("mailto:")) {

                    // Drops the seven-character "mailto:" scheme and splits the rest at
                    // "?subject=" into recipient and subject.
                    String recipientAndSubject = url.substring(7);
                    int subjectIndex = recipientAndSubject.indexOf("?subject=");

                    String recipient = recipientAndSubject;
                    String subject = null;

                    if (subjectIndex != -1) {
                        // Example: "x?subject=Hi%20there" gives recipient "x" and subject "Hi
                        // there"; if decoding fails, the encoded subject is kept as it is.
                        subject = recipientAndSubject.substring(subjectIndex + "?subject=".length());

                        try {
                            subject = URLDecoder.decode(subject, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            // Ignore
                        }

                        recipient = recipientAndSubject.substring(0, subjectIndex);
                    }

                    final Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("plain/text");
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[] {recipient});

                    if(subject != null) {
                        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    }

                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    AnalyticsTracker.trackEvent(activity.getApplication(), "Embassy", "Email", country);
                    activity.startActivity(Intent.createChooser(intent, "Send Email"));

                    handled = true;
                } else {
                    // Any other link, including the maps host, goes to whatever app handles
                    // ACTION_VIEW for it.
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                    handled = true;
                }
            }
        }

        return handled;
    }

    /**
     * Called on API 21 and later; it routes by the same prefixes as the string-URL overload below,
     * so a new prefix must be added to both.
     */
    @TargetApi(21)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, final WebResourceRequest request) {
        WebResourceResponse resp = null;
        if(Build.VERSION.SDK_INT >= 11) {
            String url = request.getUrl().toString();
            if (url.startsWith(UiUtils.getSectionDataUrl())) {
                resp = createCountryResponse(url);

            } else if (url.startsWith(UiUtils.getAssistanceSectionUrl())) {
                resp = createAssistanceSectionResponse(url);

            } else if (url.startsWith(UiUtils.getOfficeUrl())) {
                resp = createOfficeResponse(url);

            } else if (url.startsWith(UiUtils.getImagesUrl())) {
                // A null from a builder, such as for a missing asset, makes the WebView load the
                // request itself.
                resp = loadAssetResponse(url);
            } else {
                // Any other URL gets the default handling, which loads it normally.
                resp = super.shouldInterceptRequest(view, request);

            }
        } else {
            resp = super.shouldInterceptRequest(view, request);
        }

        return resp;
    }

    /**
     * Overload used on older API levels; below level 11, every request gets the default handling.
     */
    @TargetApi(11)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        WebResourceResponse resp = null;
        if(Build.VERSION.SDK_INT >= 11) {

            if (url.startsWith(UiUtils.getSectionDataUrl())) {
                resp = createCountryResponse(url);

            } else if (url.startsWith(UiUtils.getAssistanceSectionUrl())) {
                resp = createAssistanceSectionResponse(url);

            } else if (url.startsWith(UiUtils.getOfficeUrl())) {
                resp = createOfficeResponse(url);

            } else if (url.startsWith(UiUtils.getImagesUrl())) {
                resp = loadAssetResponse(url);
            } else {
                resp = super.shouldInterceptRequest(view, url);
            }

        } else {

            resp = super.shouldInterceptRequest(view, url);
        }

        return resp;
    }

    @TargetApi(11)
    private  WebResourceResponse createCountryResponse(String url) {
        // Everything after the first '?' is the query; with no '?', indexOf gives -1 and the whole
        // URL is parsed.
        String params = url.substring(url.indexOf("?") + 1);
        WebResourceResponse resp = null;

        InputStream stream = null;

        try {
            // The query must hold a numeric countryId and a section; a missing or non-numeric
            // value throws out of this method, because only encoding failures are caught.
            Map<String, String> query_pairs = parseQuery(params);
            String countryId = query_pairs.get("countryId");
            String section = query_pairs.get("section");

            FullAdvisory advisory = AppUtils.getTravelApplication().advisoryRepository.getAdvisory(Integer.parseInt(countryId));
            String content = "";
            // The offices-help-abroad section is built by a separate AdvisoryHelper method; all
            // other sections go through buildSectionHtml.
            if (!section.equals("offices-help-abroad")) {
                content = AdvisoryHelper.buildSectionHtml(advisory, section, activity);
            } else {
                content = AdvisoryHelper.buildSectionHtmlForActivity(advisory, section, activity);
            }
            stream = new ByteArrayInputStream(content.getBytes("UTF-8"));
            resp = new WebResourceResponse("text/html", "UTF-8", stream);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
    		// On an encoding failure, the same URL is fetched over the network and its text is
    		// served; if that text cannot be encoded either, an error is shown and null is
    		// returned.
    		String str = fetchUrlAsString(url);
	        
	        InputStream stream2;
			try {
				stream2 = new ByteArrayInputStream(str.getBytes("UTF-8"));
				resp = new WebResourceResponse("text/html", "UTF-8", stream2);
			} catch (UnsupportedEncodingException e1) {
				UiUtils.showFragment(activity, activity.getString(R.string.error_loading_data_webclient));
			}
        }
        return resp;
    }

    /**
     * Example: "countryId=12&section=a%20b" gives {countryId=12, section=a b}. A later duplicate
     * name overwrites the value but keeps the first position. Every pair needs '='; without one,
     * indexOf returns -1 and substring throws, and an empty query is one such pair.
     */
    private static Map<String, String> parseQuery(String query) throws UnsupportedEncodingException {

        Map<String, String> query_pairs = new LinkedHashMap<String, String>();
        String[] pairs = query.split("&");
        String name, value;
        int i;
        for (String pair : pairs) {
            i = pair.indexOf("=");
            name = pair.substring(0, i);
            value = pair.substring(i + 1);
            name = URLDecoder.decode(name, "UTF-8");
            value = URLDecoder.decode(value, "UTF-8");

            query_pairs.put(name, value);
        }

        return query_pairs;
    }



    private static String fetchUrlAsString(String urlString)
	{
	    // Returns the empty string if the connection or the read fails, so the caller gets an
	    // empty page instead of an exception.
	    String temp = "";
		InputStream in;
		try {
			URL mURL = new URL(urlString);
            URLConnection connection = mURL.openConnection();
            in = connection.getInputStream();
            // The reader uses the platform default charset, whatever the server declares.
            InputStreamReader isw = new InputStreamReader(in);
		    StringBuilder strnBuild = new StringBuilder();
		    char[] buff = new char[1024];
		    int chars_read = 0;

		    // read returns -1 at the end of the stream, which ends the loop.
		    while((chars_read = isw.read(buff)) > 0) {
			    strnBuild.append(buff,0,chars_read);
		    }
		    temp = strnBuild.toString();
		    
		} catch (IOException e) {
			e.printStackTrace();
		}
		return temp;
	}

    private WebResourceResponse loadAssetResponse(String url) {
        // Only the last path segment names the asset, with any query removed:
        // ".../embassy_contactinfo.png?v=2" opens "embassy_contactinfo.png" from the asset root.
        String imageName = url.substring(url.lastIndexOf("/") + 1);
        if (imageName.indexOf("?") != -1) {
            imageName = imageName.substring(0, imageName.indexOf("?"));
        }
        AssetManager mgr = activity.getAssets();
        InputStream stream = null;
        try {
            // A missing asset leaves stream null, so the method returns null.
            stream = mgr.open(imageName);
        } catch (IOException e) {
        }

        WebResourceResponse resp = null;
        if (stream != null) {
            // Every asset is served as PNG, whatever its file type.
            resp = new WebResourceResponse("image/png", "UTF-8", stream);
        }
        return resp;
    }

    @SuppressLint("NewApi")
    @TargetApi(11)
    private  WebResourceResponse createAssistanceSectionResponse(String url) {
        // Takes the last path segment, keeps what follows its first '=', and uses the part before
        // the last '_' as a string resource name. Example: "page?s=consular_help_en" gives section
        // "consular_help_en" and id "consular_help". The section must contain '_', or substring
        // throws.
        String section = url.substring(url.lastIndexOf("/") + 1);
        section = section.substring(section.indexOf("=") + 1);
        String id = section.substring(0, section.lastIndexOf("_"));

        WebResourceResponse resp = null;

        // getIdentifier returns 0 when no string resource has that name, and the page is then
        // served without a heading.
        int titleId = activity.getResources().getIdentifier(id, "string", activity.getApplicationInfo().packageName);
        String title = "";
        if (titleId != 0) {
            title = "<h2>" + activity.getResources().getString(titleId) + "</h2>";
        }
        // The raw resource is looked up by the full section name, suffix included.
        String data = title + RawResourceReader.readRawResourceByName(activity, section).toString();
        InputStream stream = null;
        try {
            stream = new ByteArrayInputStream(data.getBytes("UTF-8"));
            resp = new WebResourceResponse("text/html", "UTF-8", stream);
        } catch (UnsupportedEncodingException e) {
            UiUtils.showFragment(activity, activity.getString(R.string.error_loading_data_webclient));
        }
        return resp;
    }

    @SuppressLint("NewApi")
    @TargetApi(11)
    private  WebResourceResponse createOfficeResponse(String url) {
        // The last path segment is either empty, meaning the office held in the field, or a global
        // office index.
        String officeId = url.substring(url.lastIndexOf("/") + 1);

        String str = "";

        // Example: an empty segment with no office set falls to the else branch, where parsing ""
        // throws and the error string becomes the page.
        if(officeId.isEmpty() && office != null) {

            if(office != null) {
                str = "<html><head><style>\n" +
                        "* {margin:0; padding:0; border-width:0;}\n" +
                        "body {font-family:sans-serif;word-wrap:break-word; margin:0; background-color: #ededed;}\n" +
                        "h1 {font-size: 1.5em; font-weight: normal; margin: 16px 24px; color:#fff}\n" +
                        "h2 {font-size: 1.1em; font-weight: normal; margin: 16px 24px; color:#fff}\n" +
                        "a {text-decoration: none; word-wrap: break-word;}\n" +
                        ".arrow {margin: 1px 0; background-color: white; padding: 12px 24px;}\n" +
                        ".arrow2 {margin: 0; background-color: #f8f8f8; padding: 12px 24px;}\n" +
                        ".label {color: #1274c8; font-size:1em; padding-bottom: 8px;}\n" +
                        ".data {text-decoration: none; font-size: 1em; padding-left: 48px; color:#333}\n" +
                        ".plainData {text-decoration: none; font-size: 1em; padding-left: 48px;}\n" +
                        ".plainData2 {text-decoration: none; font-size: 1em; padding-left: 48px; opacity:0.46; margin-bottom:8px}\n" +
                        ".icon {float: left; padding:8px 12px 0px 8px}\n" +
                        ".container {margin:12px 12px 24px 12px;}\n" +
                        ".card {padding: 0.05em; border-radius: 4px; border: 1px solid #fff; box-shadow: 0px 2px 2px #ccc; margin-top: -24px; background-color: white;}\n" +
                        ".card-inside {border-radius: 4px; margin: -1px; background-color: #ccc;}\n" +
                        ".blue-box {background-color:#244969; padding:24px 0 12px 0;}\n" +
                        ".blue-box-center {text-align:center;}\n" +
                        "</style></head>\n" +
                        "<body>";

                str +=  buildOfficeDetailHtml(office);
                str += "</body></html>";
            }
        } else {
            try {
                Integer officeIndex = Integer.parseInt(officeId);
                str = buildOfficeHtmlByIndex(officeIndex);
            } catch (NumberFormatException e) {
                // The error is served as plain text, not inside the styled HTML shell.
                str += activity.getResources().getString(R.string.error_loading_data);
            }
        }

        InputStream stream = null;
        WebResourceResponse resp = null;

        try {
            stream = new ByteArrayInputStream(str.getBytes("UTF-8"));
            resp = new WebResourceResponse("text/html", "UTF-8", stream);
        } catch (UnsupportedEncodingException e) {
            UiUtils.showFragment(activity, activity.getString(R.string.error_loading_data_webclient));
        }

        return resp;
    }

    /**
     * Returns the empty string when no office has the given index, which gives an empty page.
     */
    private String buildOfficeHtmlByIndex(Integer officeIndex) {
        String officeData = "";

        AdvisoryRepository repository = AppUtils.getTravelApplication().advisoryRepository;
        AdvisoryOffice found = null;
        // The cached advisories are reloaded from the database when their count differs from the
        // number of tracked countries.
        if(repository.advisories.size() != AdvisoryRepository.countTrackedCountries()) {
            repository.advisories = ca.gc.dfatd.travel.android.utils.database.TravelDatabaseHelper.getAdvisoryMessages();
        }
        // Offices of all countries are numbered consecutively
        int officeCounter = 0;
        // Counting starts at 0. Example: with two offices in the first country and three in the
        // second, index 3 is the second country's second office.
        for (Advisory advisory : repository.advisories) {
            AdvisoryGroup group = repository.getAdvisory(advisory.countryId).getHelpAbroadLocalized(activity);

            if (group != null && group.offices != null) {
                for (int m = 0; m < group.offices.size(); m++) {
                    if (officeCounter == officeIndex) {
                        found = group.offices.get(m);
                        // This break leaves only the inner loop; the check below stops the scan
                        // across countries.
                        break;
                    }
                    officeCounter++;
                }
            }

            if (found != null) break;
        }
        if (found != null) {
            // This style sheet matches the one in createOfficeResponse, so a change to the look of
            // either page must be made in both.
            officeData = "<html><head><style>\n" +
                    "* {margin:0; padding:0; border-width:0;}\n" +
                    "body {font-family:sans-serif;word-wrap:break-word; margin:0; background-color: #ededed;}\n" +
                    "h1 {font-size: 1.5em; font-weight: normal; margin: 16px 24px; color:#fff}\n" +
                    "h2 {font-size: 1.1em; font-weight: normal; margin: 16px 24px; color:#fff}\n" +
                    "a {text-decoration: none; word-wrap: break-word;}\n" +
                    ".arrow {margin: 1px 0; background-color: white; padding: 12px 24px;}\n" +
                    ".arrow2 {margin: 0; background-color: #f8f8f8; padding: 12px 24px;}\n" +
                    ".label {color: #1274c8; font-size:1em; padding-bottom: 8px;}\n" +
                    ".data {text-decoration: none; font-size: 1em; padding-left: 48px; color:#333}\n" +
                    ".plainData {text-decoration: none; font-size: 1em; padding-left: 48px;}\n" +
                    ".plainData2 {text-decoration: none; font-size: 1em; padding-left: 48px; opacity:0.46; margin-bottom:8px}\n" +
                    ".icon {float: left; padding:8px 12px 0px 8px}\n" +
                    ".container {margin:12px 12px 24px 12px;}\n" +
                    ".card {padding: 0.05em; border-radius: 4px; border: 1px solid #fff; box-shadow: 0px 2px 2px #ccc; margin-top: -24px; background-color: white;}\n" +
                    ".card-inside {border-radius: 4px; margin: -1px; background-color: #ccc;}\n" +
                    ".blue-box {background-color:#244969; padding:24px 0 12px 0;}\n" +
                    ".blue-box-center {text-align:center;}\n" +
                    "</style></head>\n" +
                    "<body>";

            officeData +=  buildOfficeDetailHtml(found);
            officeData += "</body></html>";
        }
        return officeData;
    }

    private String buildOfficeDetailHtml(AdvisoryOffice office) {
        String str = "";
        str += "";
        str += "<div class='blue-box'>";
        str += "<div class='blue-box-center'>";
        // The icon URL uses the images prefix, so its request comes back through
        // shouldInterceptRequest and loadAssetResponse serves it from assets.
        str += "<img src='" + UiUtils.getImagesUrl() + "embassy_contactinfo.png' alt='' />";
        str += "</div>";
        str += "<h1>" + office.countryName + "</h1>";
        str += "<h2>" + office.cityName + ", " + office.countryName + ", " + office.officeType + "</h2>";
        str += "</div>";
        str += "<div class='container'><div class='card'><div class='card-inside'>";

        // Each missing detail drops one row from the office card
        int count = 0;
        if(LocaleUtils.isBlankOrNull(office.facebook)) {
            count++;
        }
        if(LocaleUtils.isBlankOrNull(office.twitter)) {
            count++;
        }
        if(!office.hasPassportServices) {
            count++;
        }
        if(LocaleUtils.isBlankOrNull(office.notes)) {
            count++;
        }

        // count runs from 0 to 4, so 3 to 7 rows are built, always from index 0 with the highest
        // indices dropped. With facebook and notes empty, count is 2 and rows 0 to 4 are built.
        for (int k = 0; k < 7-count; k++) {
            str +=  AdvisoryHelper.getOfficeInfo(office, k, activity);
        }

        str += "</div></div></div>";

        return str;
    }
}
