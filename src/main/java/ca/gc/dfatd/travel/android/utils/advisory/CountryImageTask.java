/*
 * Downloads country images for a list of ids on a worker thread and saves them to the database.
 * For each id, the request passes the date of the first stored image after sorting, and a 304
 * responseCode is treated as a finished download with nothing to save. doInBackground calls
 * fetchCountryImage once per id and combines the results into one ServerResponse, joining error
 * messages with newlines. As in the advisory task, onPreExecute increments the shared progress
 * counter and onPostExecute decrements it. Unless forceUpdate is set, an error deletes the stored
 * images of every requested id and goes to notifyError.
 */
package ca.gc.dfatd.travel.android.utils.advisory;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import ca.gc.dfatd.travel.android.R;
import ca.gc.dfatd.travel.android.utils.ActivityCounter;
import ca.gc.dfatd.travel.android.utils.AdvisoryRepository;
import ca.gc.dfatd.travel.android.utils.AppUtils;
import ca.gc.dfatd.travel.android.utils.CollectionUtils;
import ca.gc.dfatd.travel.android.utils.PreferenceHelper;
import ca.gc.dfatd.travel.android.utils.ReferenceCounter;
import ca.gc.dfatd.travel.android.utils.ServerRequest;
import ca.gc.dfatd.travel.android.utils.ServerResponse;
import ca.gc.dfatd.travel.android.utils.analytics.AnalyticsTracker;
import ca.gc.dfatd.travel.android.utils.database.TravelDatabaseHelper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class CountryImageTask extends AsyncTask<CountryImageTask.Params, Object, Object>
{
	// -----------------------------------------------------------------------------------------------------------------
	// Constants
	// -----------------------------------------------------------------------------------------------------------------

	private static final String TAG = CountryImageTask.class.getSimpleName();
	private static final String CANCELLED_MESSAGE = TAG + ": Task has been cancelled.";

	// -----------------------------------------------------------------------------------------------------------------
	// Fields
	// -----------------------------------------------------------------------------------------------------------------

	private List<Integer> countryIds;
	private boolean forceUpdate;

	/**
	 * Holds the activity and the shared counter; a non-null error stops both doInBackground and
	 * onPostExecute.
	 */
	private ActivityCounter progress;

	// -----------------------------------------------------------------------------------------------------------------
	// Constructors
	// -----------------------------------------------------------------------------------------------------------------

	public static final class Params
	{
		List<Integer> countryIds;
		boolean forceUpdate;

		public Params(List<Integer> countryIds)
		{
			// Defaults forceUpdate to false, so any error deletes stored images and is reported.
			this(countryIds, false);
		}

		public Params(List<Integer> countryIds, boolean forceUpdate)
		{
			this.countryIds = countryIds;
			this.forceUpdate = forceUpdate;
		}
	}

	public CountryImageTask(Activity activity, ReferenceCounter progress)
	{		
		this.progress = new ActivityCounter(activity, progress);
	}

	// -----------------------------------------------------------------------------------------------------------------
	// AsyncTask implementation
	// -----------------------------------------------------------------------------------------------------------------


	@Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        this.progress.increment();
    }

	@Override
	protected Object doInBackground(CountryImageTask.Params[] params)
	{
		ServerResponse response;

		if (isCancelled() || this.progress.error != null)
		{
			response = null;
		}
		else
		{
			this.countryIds = params[0].countryIds;
			this.forceUpdate = params[0].forceUpdate;

			if (ServerRequest.isNetworkAvailable(this.progress.activity))
			{
				List<String> msgs = new ArrayList<String>();
				// Stays 200 when every id succeeds; otherwise it takes the code of the last
				// failing id. Example: ids [5, 7] returning (404, "a") and (500, "b") give (500,
				// "a\nb"); if only 5 fails the result is (404, "a").
				int code = 200;

				for (int i = 0; i < this.countryIds.size(); i++)
				{
					ServerResponse resp = this.fetchCountryImage(this.countryIds.get(i));

					// A null resp means fetchCountryImage saw a cancellation; it is skipped and
					// not counted as an error.
					if(resp!=null && resp.message != null)
					{
						code = resp.code;
						msgs.add(resp.message);
					}
				}

				String message = null;
				if(msgs.size()>0)
				{
					message = TextUtils.join("\n", msgs);
				}

				response = new ServerResponse(code, message);
			}
			else
			{
				// The offline case carries a message, so without forceUpdate it also deletes the
				// requested ids' images and calls notifyError.
				response = new ServerResponse(-100, this.progress.activity.getResources().getString(R.string.error_no_info_offline));
			}
		}

		return(response);
	}

	@Override
	protected void onPostExecute(Object result)
	{
		ServerResponse response = (ServerResponse)result;
		super.onPostExecute(response);

		if (!isCancelled())
		{
			if (this.progress.error == null)
			{
				this.progress.decrement();

				// forceUpdate suppresses both the image deletion and the error report; a response
				// without a message only decrements the counter.
				if ((response != null) && (response.message != null) && !this.forceUpdate)
				{
					AdvisoryRepository cache = AppUtils.getTravelApplication().advisoryRepository;
					if (this.countryIds != null)
					{
						for (Integer id : this.countryIds)
						{
							AdvisoryRepository.deleteCountryImages(id);
						}
					}

					this.progress.counter.notifyError(response.code, response.message);
				}
			}
		}
	}

	private ServerResponse fetchCountryImage(int id)
	{
		ServerResponse result = null;

		if (!isCancelled())
		{
			// Stays 200 until the reply is read, so an exception before that yields code 200 with
			// the exception's message, or its name when it has none.
			int responseCode = 200;
			String message = null;

			AdvisoryRepository cache = AppUtils.getTravelApplication().advisoryRepository; 
			
			try
			{
				Date dateTo = null;

				// The images stored for this country; after sorting, the first one's date becomes
				// dateTo for the request.
				List<CountryImageInfo> imgs = CountryImages.getImagesForCountry(id);
				//Sorted by date - so can easily get latest.
				Collections.sort(imgs, new CountryImageDateComparator());

				if (CollectionUtils.isListNotEmpty(imgs))
				{
					CountryImageInfo info = imgs.get(0);
					dateTo = info.date;
				}

				Country ctry = AdvisoryRepository.getCountry(id);
				// The date part of the URL is the URL-encoded Unix seconds of dateTo, or an empty
				// string when no image is stored yet.
				String jsonUrl = this.progress.activity.getString(R.string.url_country_image, ctry.twoDigitCode, (dateTo != null ? URLEncoder.encode(String.valueOf(TravelDatabaseHelper.toUnixSeconds(dateTo)), "UTF-8"): ""));

				if (isCancelled())
				{
					// Cancelled before the network call: give up without a result.
					return result;
				}
				else
				{	
					long advisoryStartTime = System.currentTimeMillis();
					
					// Add If-Modified
					String json = CountryImages.fetchJsonIfModified(jsonUrl, dateTo);
					// dateTo also goes to fetchJsonIfModified, and it is null on a first download.
					JSONObject jsonObj = new JSONObject(json);
					message = null;
					responseCode = jsonObj.getInt("responseCode");

					if (isCancelled())
					{
						// Cancelled during the network call: give up without a result.
						return result;
					}
					else
					{
						if (responseCode == 200)
						{
							long elapsedAdvisoryTime = System.currentTimeMillis() - advisoryStartTime;

							AnalyticsTracker.trackTiming(this.progress.activity.getApplication(), "Network Timing", "Network Resource Load Time", "Image", elapsedAdvisoryTime);

							List<CountryImageInfo> imagesList = CountryImages.parseCountryImages(jsonObj.getJSONObject("data"), Integer.valueOf(id), this.progress.activity);
							// Put countryimage to db

							for (int j = 0; j < imagesList.size(); j++)
							{
								CountryImageInfo img = imagesList.get(j);

								// Entries without image data are skipped but do not fail the
								// country.
								if (img.image != null)
								{
									TravelDatabaseHelper.saveCountryImage(img);
								}

								if (isCancelled())
								{
									// Cancelled while saving images: give up without a result.
									return result;
								}
							}

							// Recorded only after every image is saved; a cancellation inside the
							// loop returns null first, keeping the saved images but leaving no
							// download time.
							PreferenceHelper.setImageDownloadTime(this.progress.activity, id);
						}
						else if (responseCode == 304)
						{
							// Saves nothing but still records the download time and leaves message
							// null, so it counts as success.
							PreferenceHelper.setImageDownloadTime(this.progress.activity, id);
						}
						else
						{
							// Any other code keeps its responseCode and takes its message from the
							// reply; a missing key throws, and the catch supplies the exception
							// text instead.
							message = jsonObj.getString("message");
						}
					}
				}
			}
			catch (Throwable t)
			{
				// responseCode keeps whatever was last read, so a parse failure after a 200 reply
				// returns 200 with this message.
				message = t.getMessage() != null ? t.getMessage() : t.toString();
				t.printStackTrace();
			}

			result = new ServerResponse(responseCode, message);
		}

		return(result);
	}
}
