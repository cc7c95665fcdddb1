/*
 * Sorts Country objects by their lastUpdatedTime, oldest first or newest first. The constructor
 * picks one of two inner comparators. The outer compare casts both arguments to Country and hands
 * them to that comparator. Because the class implements the raw Comparator, callers get no
 * compile-time check that the list holds only Country objects.
 */
package ca.gc.dfatd.travel.android.utils.advisory;

import java.util.Comparator;

/**
 * Orders Country objects by lastUpdatedTime. The direction is fixed at construction.
 */
public class LastUpdatedCountryComparator implements Comparator
{
	private static final String TAG = LastUpdatedCountryComparator.class.getSimpleName();
		
	private Comparator<Country> comparator;

	// -----------------------------------------------------------------------------------------------------------------
	// Constructors
	// -----------------------------------------------------------------------------------------------------------------

	public LastUpdatedCountryComparator(boolean ascending)
	{
		// true gives Ascending (oldest first); false gives Descending (newest first).
		this.comparator = ascending ? new Ascending() : new Descending();
	}

	// -----------------------------------------------------------------------------------------------------------------
	// Comparator implementation
	// -----------------------------------------------------------------------------------------------------------------

	@Override
	public int compare(Object object1, Object object2)
	{
		// An argument that is not a Country throws ClassCastException here, before any comparison
		// is made.
		Country country1 = (Country)object1;
		Country country2 = (Country)object2;
	
		// The inner result is returned unchanged, so its sign alone sets the order.
		int result = this.comparator.compare(country1, country2);
				
		return result;
	}		
	
	// -----------------------------------------------------------------------------------------------------------------
	// Descending class
	// -----------------------------------------------------------------------------------------------------------------

	private final class Descending implements Comparator
	{
		// -------------------------------------------------------------------------------------------------------------
		// Comparator implementation
		// -------------------------------------------------------------------------------------------------------------

		@Override
		public final int compare(Object object1, Object object2)
		{
			Country country1 = (Country)object1;
			Country country2 = (Country)object2;

			// Example: if A was updated before B, compare(A, B) here is positive, so B sorts ahead
			// of A.
			int result;

			// Only the Country references are null-checked; a Country whose lastUpdatedTime is
			// null makes Date.compareTo throw NullPointerException.
			if (country1 != null && country2 != null)
			{
				// Arguments swapped relative to Ascending, so the newest comes first.
				result = country2.lastUpdatedTime.compareTo(country1.lastUpdatedTime);
			}
			else
			{
				// A null on either side gives 0, so a null is treated as equal to any country.
				result = 0;
			}

			return (result);
		}
	}

	// -----------------------------------------------------------------------------------------------------------------
	// Ascending class
	// -----------------------------------------------------------------------------------------------------------------

	private final class Ascending implements Comparator
	{
		// -------------------------------------------------------------------------------------------------------------
		// Comparator implementation
		// -------------------------------------------------------------------------------------------------------------

		@Override
		public final int compare(Object object1, Object object2)
		{
			// Example: if A was updated before B, compare(A, B) here is negative, so A sorts
			// first. Equal times give 0.
			Country country1 = (Country)object1;
			Country country2 = (Country)object2;

			int result;

			// Null countries compare as equal to anything, as in Descending.
			if (country1 != null && country2 != null)
			{								
				// Oldest first.
				result = country1.lastUpdatedTime.compareTo(country2.lastUpdatedTime);
			}
			else
			{
				result = 0;
			}

			return (result);
		}
	}
}
