/*
 * Downloads the advisory for each requested country id on a worker thread, saves each successful
 * reply into advisoryRepository, then adjusts the cached entries for the same ids on the UI
 * thread. onPreExecute increments the shared progress counter. doInBackground copies the Params
 * into fields and calls loadAdvisories only when the task is live, no error is recorded and the
 * network is up. onPostExecute decrements the counter, then either stamps retrieval dates or drops
 * the ids from the cache, and passes any error message to the counter.
 */
package ca.gc.dfatd.travel.android.utils.advisory;

import android.app.Activity;
import android.os.AsyncTask;

import ca.gc.dfatd.travel.android.R;
import ca.gc.dfatd.travel.android.destinations.Advisory;
import ca.gc.dfatd.travel.android.destinations.FullAdvisory;
import ca.gc.dfatd.travel.android.utils.ActivityCounter;
import ca.gc.dfatd.travel.android.utils.AdvisoryRepository;
import ca.gc.dfatd.travel.android.utils.AppUtils;
import ca.gc.dfatd.travel.android.utils.ReferenceCounter;
import ca.gc.dfatd.travel.android.utils.ServerRequest;
import ca.gc.dfatd.travel.android.utils.ServerResponse;
import ca.gc.dfatd.travel.android.utils.analytics.AnalyticsTracker;

import java.util.List;

import org.json.JSONObject;

/**
 * Fetches advisories for a list of country ids on a background thread and stores them in the
 * application's advisoryRepository, with progress tracked through an ActivityCounter.
 */
public class AdvisoryLoadTask extends AsyncTask<AdvisoryLoadTask.Params, Object, Object>
{
	// -----------------------------------------------------------------------------------------------------------------
	// Constants
	// -----------------------------------------------------------------------------------------------------------------

	private static final String TAG = AdvisoryLoadTask.class.getSimpleName();
	private static final String CANCELLED_MESSAGE = TAG + ": Task has been cancelled.";

	// -----------------------------------------------------------------------------------------------------------------
	// Fields
	// -----------------------------------------------------------------------------------------------------------------

	private List<Integer> countryIds;
	/**
	 * Copied from Params in doInBackground and read again in onPostExecute, so these fields carry
	 * the request from the worker thread to the UI thread.
	 */
	private boolean clearFirst;
	private boolean saveToDb;
	private boolean forceUpdate;

	/**
	 * Holds the activity and the caller's shared ReferenceCounter; a non-null error stops both
	 * doInBackground and onPostExecute, and its counter receives notifyError.
	 */
	private ActivityCounter progress;

	// -----------------------------------------------------------------------------------------------------------------
	// Constructors
	// -----------------------------------------------------------------------------------------------------------------

	public static final class Params
	{
		List<Integer> countryIds;
		boolean clearFirst;
		boolean saveToDb;
		boolean forceUpdate;

		public Params(List<Integer> countryIds)
		{
			// Neither saves to the database nor forces the update; both constructors leave
			// clearFirst false.
			this(countryIds, false, false);
		}

		public Params(List<Integer> countryIds, boolean saveToDb, boolean forceUpdate)
		{
			this.countryIds = countryIds;
			this.clearFirst = false;
			this.saveToDb = saveToDb;
			this.forceUpdate = forceUpdate;
		}
	}

	public AdvisoryLoadTask(Activity activity, ReferenceCounter progress)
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
        // Counts this task as pending before the worker starts; onPostExecute decrements only when
        // the task was not cancelled and no error is recorded.
        this.progress.increment();
    }

	@Override
	protected Object doInBackground(Params[] params)
	{
		ServerResponse response;

		// A null result is handled in onPostExecute like a reply without a message: no removal and
		// no error report.
		if (isCancelled() || this.progress.error != null)
		{
			response = null;
		}
		else
		{
			this.countryIds = params[0].countryIds;
			this.clearFirst = params[0].clearFirst;
			this.saveToDb = params[0].saveToDb;
			this.forceUpdate = params[0].forceUpdate;

			// Offline, no request is made; if the device is still offline in onPostExecute, its
			// refresh loop is skipped too and the cache is left untouched.
			if (ServerRequest.isNetworkAvailable(this.progress.activity))
			{
				response = this.loadAdvisories();
			}
			else
			{
				response = null;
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

				AdvisoryRepository cache = AppUtils.getTravelApplication().advisoryRepository;
	
				// A null response (cancelled, offline or prior error), a success with no message,
				// or a forced update leads here: cached advisories for the ids get a new retrieval
				// date when saveToDb and are marked read when clearFirst, and only while online.
				if ((response == null) || (response.message == null) || (this.forceUpdate))
				{
					if (ServerRequest.isNetworkAvailable(this.progress.activity))
					{
						for (int i = 0; i < this.countryIds.size(); i++)
						{
							Advisory advisory = cache.getAdvisory(this.countryIds.get(i));
	
							if(advisory!=null)
							{
								if (this.saveToDb)
								{
									//Record the retrieval date.
									cache.updateRetrievalDate(advisory);
								}
	
								if (this.clearFirst)
								{
									cache.markAdvisoryAsRead((FullAdvisory)advisory);	
								}
							}
						}
					}
				}
				else
				{
					// Reached only when the reply has an error message and forceUpdate is false,
					// so every requested id is dropped, including ids whose fetch succeeded
					// earlier in the run.
					for (int i = 0; i < this.countryIds.size(); i++)
					{
						cache.removeAdvisory(this.countryIds.get(i));
					}
				}
	
				// Runs after either branch, so with forceUpdate a failing reply both refreshes
				// retrieval dates and reports the error.
				if (response != null && response.message != null)
				{
					this.progress.counter.notifyError(response.code, response.message);
				}
			}
		}
	}

	// -----------------------------------------------------------------------------------------------------------------
	// Methods
	// -----------------------------------------------------------------------------------------------------------------

	private ServerResponse loadAdvisories()
	{
		ServerResponse ret;

		if (isCancelled())
		{
			ret = null;
		}
		else
		{
			// Starts at 500, so an empty id list yields (500, null), which onPostExecute treats as
			// success because the message is null; otherwise code ends as the last country's
			// responseCode.
			int code = 500;
			String message = null;

			try
			{
				// ONLY UPDATE MEMORY COUNTRY IF the network / server is OK.
				AdvisoryRepository cache = AppUtils.getTravelApplication().advisoryRepository;

				for (int i = 0; i < countryIds.size(); i++)
				{
					Country ctry = AdvisoryRepository.getCountry(countryIds.get(i));
					String jsonUrl = this.progress.activity.getString(R.string.url_advisory, String.valueOf(ctry.twoDigitCode));
						
					long advisoryStartTime = System.currentTimeMillis();
					String jsonString = AdvisoryHelper.fetchUrl(jsonUrl);

					if (isCancelled())
					{
						// If we cancelled during the network call then don't do anything, just get out.
						return null;
					}

					JSONObject jsonObject = new JSONObject(jsonString);

					// Code is overwritten for each country, but message is never cleared once set:
					// ids [3, 8] answering 404 then 200 give (200, error_fetch_advisories), which
					// onPostExecute still treats as an error.
					code = jsonObject.getInt("responseCode");
					// The value is discarded, but getString throws JSONException when the key is
					// absent, and the catch turns that into code 500 with the exception text.
					jsonObject.getString("message");

					if (code == 200)
					{						
						long elapsedAdvisoryTime = System.currentTimeMillis() - advisoryStartTime;

						AnalyticsTracker.trackTiming(this.progress.activity.getApplication(), "Network Timing", "Network Resource Load Time", "Advisory", elapsedAdvisoryTime);

						// Saved one country at a time, so a cancellation or exception partway
						// keeps the advisories already stored for earlier ids.
						cache.saveAdvisory(AdvisoryHelper.parseCountry(jsonObject.getJSONObject("data")));
					}
					else
					{
						message = this.progress.activity.getResources().getString(R.string.error_fetch_advisories);
					}
				}
			}
			catch (Throwable t)
			{
				// An exception ends the loop, so the remaining ids are not fetched; a null
				// exception message falls back to toString.
				message = t.getMessage() != null ? t.getMessage() : t.toString();
				code = 500;
				t.printStackTrace();
			}
			
			ret = new ServerResponse(code, message);
		}

		return(ret);
	}
}
