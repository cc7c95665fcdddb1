/*
 * Re-downloads advisories for a list of country ids in the background and then, on the UI thread,
 * either refreshes or drops their cache entries. It uses no progress counter and makes no
 * cancellation checks. doInBackground copies the Params and calls loadAdvisories only when the
 * network is available; the String it returns is null on success or holds an error text.
 * onPostExecute uses that message only to choose between stamping retrieval dates and removing the
 * ids from advisoryRepository.
 */
package ca.gc.dfatd.travel.android.utils.advisory;

import android.content.Context;
import android.os.AsyncTask;

import ca.gc.dfatd.travel.android.R;
import ca.gc.dfatd.travel.android.destinations.Advisory;
import ca.gc.dfatd.travel.android.utils.AdvisoryRepository;
import ca.gc.dfatd.travel.android.utils.AppUtils;
import ca.gc.dfatd.travel.android.utils.ServerRequest;

import java.util.List;

import org.json.JSONObject;

public final class AdvisoryRefreshTask extends AsyncTask<AdvisoryRefreshTask.Params, Object, Object>
{
	// -----------------------------------------------------------------------------------------------------------------
	// Constants
	// -----------------------------------------------------------------------------------------------------------------

	private static final String TAG = AdvisoryLoadTask.class.getSimpleName();

	// -----------------------------------------------------------------------------------------------------------------
	// Fields
	// -----------------------------------------------------------------------------------------------------------------

	private List<Integer> countryIds;
	private boolean clearFirst;
	private boolean saveToDb;
	private boolean forceUpdate;

	/**
	 * Used for the network checks, the URL resource and the error string.
	 */
	private Context context;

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
			// With forceUpdate true, onPostExecute refreshes retrieval dates even when
			// loadAdvisories reports an error; the removal branch runs only if forceUpdate is
			// false and a message came back.
			this.countryIds = countryIds;
			this.clearFirst = false;
			this.saveToDb = true;
			this.forceUpdate = true;
		}
	}
	
	public AdvisoryRefreshTask(Context context)
	{
		this.context = context;
	}

	// -----------------------------------------------------------------------------------------------------------------
	// AsyncTask implementation
	// -----------------------------------------------------------------------------------------------------------------

	@Override
    protected final void onPreExecute()
    {
        super.onPreExecute();
    }

	@Override
	protected final Object doInBackground(Params[] params)
	{
		this.countryIds = params[0].countryIds;
		this.clearFirst = params[0].clearFirst;
		this.saveToDb = params[0].saveToDb;
		this.forceUpdate = params[0].forceUpdate;


		// Offline yields null, which onPostExecute treats like success; its own network check then
		// usually finds the device still offline and updates nothing.
		String message = ServerRequest.isNetworkAvailable(this.context) ? loadAdvisories() : null;            				

		return(message);
	}

	@Override
	protected final void onPostExecute(Object result)
	{
		String message = (String)result;
		super.onPostExecute(message);

		AdvisoryRepository cache = AppUtils.getTravelApplication().advisoryRepository;
		// clearFirst is false with these Params, so advisories found here get a new retrieval date
		// but are never marked read.
		if ((message == null) || (this.forceUpdate))
		{
			if (ServerRequest.isNetworkAvailable(this.context))
			{
				for (int i = 0; i < this.countryIds.size(); i++)
				{
					// A null result skips the id without error.
					Advisory advisory = cache.findAdvisory(this.countryIds.get(i), true);

					if(advisory!=null)
					{
						if (this.saveToDb)
						{
							//Record the retrieval date.
							cache.updateRetrievalDate(advisory);
						}

						if (this.clearFirst)
						{
							cache.markAdvisoryAsRead(advisory);	
						}
					}
				}
			}
		}
		else
		{
			// Reached only when forceUpdate is false and loadAdvisories returned a message, so ids
			// fetched successfully earlier in the run are dropped too.
			for (int i = 0; i < this.countryIds.size(); i++)
			{
				cache.removeAdvisory(this.countryIds.get(i));
			}
		}
	}

	// -----------------------------------------------------------------------------------------------------------------
	// Methods
	// -----------------------------------------------------------------------------------------------------------------

	private String loadAdvisories()
	{
		// Once any country fails, message keeps an error text even if later countries succeed; an
		// exception stops the loop and its message, or its name when it has none, is returned.
		String message = null;

		try
		{
			// ONLY UPDATE MEMORY COUNTRY IF the network / server is OK.
			AdvisoryRepository cache = AppUtils.getTravelApplication().advisoryRepository;

			for (int i = 0; i < countryIds.size(); i++)
			{
				Country ctry = AdvisoryRepository.getCountry(countryIds.get(i));
				String jsonUrl = this.context.getString(R.string.url_advisory, ctry.twoDigitCode);
				String jsonString = AdvisoryHelper.fetchUrl(jsonUrl);

				JSONObject jsonObject = new JSONObject(jsonString);

				int code = jsonObject.getInt("responseCode");
				// Result ignored; the call only requires the reply to carry a message key, since
				// getString throws JSONException otherwise.
				jsonObject.getString("message");

				if (code == 200)
				{						
					// Each success is saved immediately, so an exception for a later id keeps the
					// earlier saves.
					cache.saveAdvisory(AdvisoryHelper.parseCountry(jsonObject.getJSONObject("data")));
				}
				else
				{
					message = this.context.getResources().getString(R.string.error_fetch_advisories);
				}
			}
		}
		catch (Throwable t)
		{
			message = t.getMessage() != null ? t.getMessage() : t.toString();
			t.printStackTrace();
		}

		// An empty id list returns null, the same as full success.
		return(message);
	}
}
