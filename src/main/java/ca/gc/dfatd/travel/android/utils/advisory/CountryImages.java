/*
 * Collects images for a country from the local database or from a JSON download, and can request
 * that JSON only if it changed after a given time. parseCountryImages decodes each Base64 entry.
 * On devices with a small heap it re-encodes the image at a size closer to the screen width, then
 * wraps it in CountryImageInfo. encodeBase64 does the reverse step and is used when an image is
 * printed.
 */
package ca.gc.dfatd.travel.android.utils.advisory;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import ca.gc.dfatd.travel.android.destinations.DeviceRegistrar;
import ca.gc.dfatd.travel.android.utils.BitmapUtils;
import ca.gc.dfatd.travel.android.utils.LocaleUtils;
import ca.gc.dfatd.travel.android.utils.ServerRequest;
import ca.gc.dfatd.travel.android.utils.UiUtils;
import ca.gc.dfatd.travel.android.utils.database.TravelDatabaseHelper.ImageType;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CountryImages {
	private static final String TAG = CountryImages.class.getSimpleName();

	// Only the landmark and flag images are loaded
	public static List<CountryImageInfo> getImagesForCountry(Integer countryId) {
		// The landmark comes first and the flag second; a kind the database lacks is left out, so
		// the list holds zero to two entries.
		List<CountryImageInfo> images = new ArrayList<CountryImageInfo>();

		CountryImageInfo landImage = ca.gc.dfatd.travel.android.utils.database.TravelDatabaseHelper.getCountryImage(countryId, ImageType.LANDMARK);
		if (landImage != null) {
			images.add(landImage);
		}

		CountryImageInfo flag = ca.gc.dfatd.travel.android.utils.database.TravelDatabaseHelper.getCountryImage(countryId, ImageType.FLAG);
		if (flag != null) {
			images.add(flag);
		}

		return images;
	}

	public static String encodeBase64(byte[] image) {
		return Base64.encodeToString(image, Base64.DEFAULT);
	}

	public static List<CountryImageInfo> parseCountryImages(JSONObject json, Integer countryId, Activity activity) {
		List<CountryImageInfo> images = new ArrayList<CountryImageInfo>();

		try {
			JSONArray countryImages = (JSONArray) DeviceRegistrar.getValue(json,
					"countryImages", JSONArray.class);
			// A missing or empty array gives an empty list.
			if (countryImages != null && countryImages.length() > 0) {
				for (int i = 0; i < countryImages.length(); i++) {
					JSONObject countryImageInfo = countryImages.getJSONObject(i);
					String dat = (String) DeviceRegistrar.getValue(countryImageInfo, "date",
							String.class, true);
					Date date = LocaleUtils.parseDateTime(dat);
					String type = (String) DeviceRegistrar.getValue(countryImageInfo, "type", String.class);
					byte[] image = Base64.decode((String) DeviceRegistrar.getValue(countryImageInfo, "base64Image", String.class), Base64.DEFAULT);

					// Downscale the decoded image on low-memory devices
					image = downscaleImage(image, activity);

					CountryImageInfo countryImage = new CountryImageInfo(countryId, date, type, image);
					images.add(countryImage);
				}
			}
		} catch (JSONException e) {
			// A malformed entry stops the loop, but images parsed before it are still returned.
			e.printStackTrace();
		}
		return images;
	}

	public static String fetchJsonIfModified(String url,java.util.Date lastModified) {
		try {
			Hashtable<String, String> headers = new Hashtable<String, String>();
			headers.put("Content-Type", "application/json");
			headers.put("Accept", "application/json");
			if(lastModified != null) {
				// This header lets the server reply that nothing changed since that time; with no
				// time given, the request is unconditional.
				headers.put("If-Modified-Since", LocaleUtils.formatHttpDate(lastModified));
			}

			return ServerRequest.postRequestWithHeaders(url, null, "GET", headers);
		} catch (Exception e) {
			e.printStackTrace();
			// Failures are logged and then passed on to the caller.
			throw e;
		}

	}

	private static byte[] downscaleImage(byte[] image, Activity activity) {
		byte[] downscaleImage = image;

		final Runtime runtime = Runtime.getRuntime();
		final long memory = runtime.maxMemory();
		final long kb = 1024, mb = kb*kb;
		final long maxMemory = 16*mb;
		// Rescaling happens only when the maximum heap is 16 MB or less; otherwise the decoded
		// bytes are returned unchanged.
		if(memory <= maxMemory) {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			// This first decode reads only the width and height, without allocating pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(image, 0, image.length, options);
			final int originalWidth = options.outWidth;
			final int originalHeight = options.outHeight;
			int[] scbounds = UiUtils.getScreenSize(activity);

			// scale the image to the screen width
			final double width = (float) scbounds[0]/ (float) originalWidth;
			// Example: a 480-pixel-wide screen and a 960 by 640 image give a factor of 0.5 and a
			// target of 480 by 320.
			final double wfactor =  width * 1.0;
			final int desW = (int)(originalWidth * wfactor);
			final int desH = (int) (originalHeight * wfactor);


			//set the sample size
			options.inSampleSize = BitmapUtils.calculateInSampleSize(options, desW, desH);
			// The sample size comes from the bounds read above and the target size; clearing this
			// flag makes the second decode build the real bitmap.
			options.inJustDecodeBounds = false;
			options.inDither = false;
			final Bitmap bm = BitmapFactory.decodeByteArray(image, 0, image.length, options);

			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The result is always PNG, whatever format was received.
			bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
			downscaleImage = baos.toByteArray();
			try{baos.close();}catch (Exception ex) { ex.printStackTrace(); }
		}
		return downscaleImage;
	}
}
