/*
 * Wraps database access for countries and advisories: the static methods pass country queries
 * straight to TravelDatabaseHelper, while each instance keeps a list of advisory summaries. Every
 * method that changes advisories writes to the database first and touches the list only if that
 * write reports success, so a failed write leaves the list as it was. Full advisory text is not
 * held in the list; lookups that need it go back to the database, and the list only decides
 * whether the country is known at all.
 */
package ca.gc.dfatd.travel.android.utils;

import ca.gc.dfatd.travel.android.destinations.Advisory;
import ca.gc.dfatd.travel.android.destinations.FullAdvisory;
import ca.gc.dfatd.travel.android.utils.advisory.Country;
import ca.gc.dfatd.travel.android.utils.database.TravelDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps an in-memory advisory list next to the database. saveAdvisory replaces entries by
 * countryId instead of appending, so each country appears once unless the public list is changed
 * directly.
 */
public class AdvisoryRepository {

    public static final String logTag = AdvisoryRepository.class.getSimpleName();

    public static Country getCountry(int countryId)
    {
    	return TravelDatabaseHelper.getCountryById(countryId);  
    }
    
    public static Country getCountry(String twoDigitCode)
    {
    	return TravelDatabaseHelper.getCountryByCode(twoDigitCode);
    }
 
    public static long countTrackedCountries() {
        return TravelDatabaseHelper.countSelectedCountries();
    }
    
    public static List<Country> getCountries()
    {
    	return TravelDatabaseHelper.getAllCountries(); 
    }
    
    public static List<Country> getTrackedCountries()
    {
    	return TravelDatabaseHelper.getSelectedCountries(); 
    }
    
    public static boolean deleteCountryImages(int countryId)
    {
    	return TravelDatabaseHelper.deleteCountryImages(countryId);
    }
    
    public List<Advisory> advisories;
    
    public AdvisoryRepository(){
        advisories = new ArrayList<Advisory>();
    }
    
        
    /**
     * The country must have an entry in the list, or null comes back even when the database holds
     * a message; the full record itself is loaded by findAdvisory.
     */
    public final FullAdvisory getAdvisory(int countryId)
    {
        return (FullAdvisory) this.findAdvisory(countryId, false);   
    }
    
    /**
     * Linear scan for the first entry with a matching countryId. With summaryOnly the cached entry
     * is returned; otherwise the list only gates the lookup and the stored message is fetched
     * again, so a list entry is needed in both cases.
     */
    public final Advisory findAdvisory(int countryId, boolean summaryOnly)
    {
    	Advisory found = null;
    	
    	for(Advisory a: this.advisories)
    	{
    		if(a.countryId == countryId)
    		{
    			found = a;
    			break;
    		}
    	}
    	
    	if(found == null)
    		return null;

    	if(summaryOnly)
        {
        	return found;
        }

        return TravelDatabaseHelper.getAdvisoryMessage(countryId);
    }
    
    /**
     * The entry leaves the list only after the database delete succeeds. Removing inside the
     * for-each loop does not disturb the iteration because the method returns at once. False
     * covers both "no such entry" and "delete failed".
     */
    public final boolean removeAdvisory(int countryId)
    {
    	for(Advisory a: this.advisories)
    	{
    		if(a.countryId == countryId)
    		{
    			if(TravelDatabaseHelper.deleteAdvisoryMessage(a)) {
                    return advisories.remove(a);
                }
    			break;
    		}
    	}
    	
    	return false;
    	
    }

    /**
     * After the read date is written, the cached entry is reloaded from the database so the list
     * shows the stored value; a failed update returns false and leaves the list unchanged.
     */
    public final boolean markAdvisoryAsRead(Advisory a)
    {
        if(TravelDatabaseHelper.updateReadDate(a))
        {
            this.refreshAdvisory(a);

            return true;
        }
        return false;
    }

    /**
     * Same write-then-reload sequence as markAdvisoryAsRead, applied to the retrieval date.
     */
    public final boolean updateRetrievalDate(Advisory a)
    {
        if(TravelDatabaseHelper.updateRetrievalDate(a))
        {
            this.refreshAdvisory(a);

            return true;
        }
        return false;
    }
    
    /**
     * Does nothing if no entry for the country is cached; it never adds one. The freshly loaded
     * record replaces the cached object at the same position.
     */
    private void refreshAdvisory(Advisory a)
    {
    	//replace the existing advisory with the stored one
        for(Advisory existing: this.advisories)
        {
            if(existing.countryId == a.countryId)
            {
                Advisory stored = TravelDatabaseHelper.getAdvisoryMessage(a.countryId);

                int oldIndex = advisories.indexOf(existing);
                if(oldIndex != -1)
                {
                    advisories.set(oldIndex, stored);
                }

                break;
            }
        }
    	
    }
    
    /**
     * Nothing in the list or the country table changes if the database save fails. After a
     * successful save, a new summary built from the message either takes the position of the
     * country's existing entry or is appended at the end.
     */
    public final void saveAdvisory(FullAdvisory advisoryMessage)
    {
        if(TravelDatabaseHelper.saveAdvisoryMessage(advisoryMessage)) {
            //replace an existing advisory or add a new one
            boolean advExists = false;
            for (Advisory existing : this.advisories) {
                if(existing.countryId == advisoryMessage.countryId)
                {
                    advisories.set(advisories.indexOf(existing),new Advisory(advisoryMessage));
                    advExists = true;

                    break;
                }
            }

            if(!advExists) {
                Advisory entry = new Advisory(advisoryMessage);
                this.advisories.add(entry);
            }

            //update country table with last modified times
            Country c = TravelDatabaseHelper.getCountryById(advisoryMessage.countryId);
            // The last-update time is written only when the country exists in the database; for an
            // unknown countryId the advisory is still saved and cached.
            if(c != null) {
                c.lastUpdatedTime = advisoryMessage.lastUpdated;
                TravelDatabaseHelper.setCountryUpdateDate(advisoryMessage.countryId, c.lastUpdatedTime);
            }
        }
        
    	
    }

}
