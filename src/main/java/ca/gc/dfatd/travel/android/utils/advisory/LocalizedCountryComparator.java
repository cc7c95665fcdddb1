/*
 * compare casts both arguments to Country and delegates to an Ascending or Descending inner
 * comparator, chosen once in the constructor; the two differ only in argument order. Both check
 * LocaleUtils.isEnglish on every call to pick the name field, but use a Collator fixed to the app
 * locale at construction. A later locale change therefore switches which names are compared
 * without switching the collation rules.
 */
package ca.gc.dfatd.travel.android.utils.advisory;

import android.content.Context;

import ca.gc.dfatd.travel.android.utils.LocaleUtils;

import java.text.Collator;
import java.util.Comparator;

/**
 * Orders Country objects by name: English names when the app locale is English, otherwise French
 * names passed through AccentRemover.removeAccents. The direction is fixed at construction.
 */
public class LocalizedCountryComparator implements Comparator
{
	private static final String TAG = LocalizedCountryComparator.class.getSimpleName();

	/**
	 * Kept for the per-call language check in the inner comparators.
	 */
	private Context context;
	private Collator collator;
	/**
	 * Set once from the constructor's ascending flag; compare only forwards to it.
	 */
	private Comparator<Country> comparator;

	// -----------------------------------------------------------------------------------------------------------------
	// Constructors
	// -----------------------------------------------------------------------------------------------------------------

	public LocalizedCountryComparator(Context context, boolean ascending)
	{
		this.context = context;
		// Captured once with the Collator's default TERTIARY strength, so case differences still
		// affect the result.
		this.collator = Collator.getInstance(LocaleUtils.getAppLocale(this.context));
		this.comparator = ascending ? new Ascending() : new Descending();
	}

	// -----------------------------------------------------------------------------------------------------------------
	// Comparator implementation
	// -----------------------------------------------------------------------------------------------------------------

	@Override
	public int compare(Object object1, Object object2)
	{
		// Any non-Country argument throws ClassCastException; the raw Comparator type does not
		// stop such arguments at compile time.
		Country advisory1 = (Country)object1;
		Country advisory2 = (Country)object2;

		int result = this.comparator.compare(advisory1, advisory2);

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
			Country advisory1 = (Country)object1;
			Country advisory2 = (Country)object2;

			int result;

			// Either side null gives 0, the same result as equal names.
			if ((advisory1 != null) && (advisory2 != null))
			{
				if (LocaleUtils.isEnglish(LocalizedCountryComparator.this.context))
				{
					// Arguments are swapped relative to Ascending to reverse the order: for "Chad"
					// and "Canada", Ascending.compare(Chad, Canada) is positive while this returns
					// a negative value.
					result = LocalizedCountryComparator.this.collator.compare(advisory2.enName, advisory1.enName);
				}
				else
				{
					// Only the French path passes names through removeAccents before collation;
					// the English path compares names as stored.
					result = LocalizedCountryComparator.this.collator.compare(LocaleUtils.AccentRemover.removeAccents(advisory2.frName), LocaleUtils.AccentRemover.removeAccents(advisory1.frName));
				}
			}
			else
			{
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
			Country advisory1 = (Country)object1;
			Country advisory2 = (Country)object2;

			int result;

			if ((advisory1 != null) && (advisory2 != null))
			{
				if (LocaleUtils.isEnglish(LocalizedCountryComparator.this.context))
				{
					// Example: enName "Chad" against "Canada" returns a positive value, so Canada
					// sorts first.
					result = LocalizedCountryComparator.this.collator.compare(advisory1.enName, advisory2.enName);
				}
				else
				{
					result = LocalizedCountryComparator.this.collator.compare(LocaleUtils.AccentRemover.removeAccents(advisory1.frName), LocaleUtils.AccentRemover.removeAccents(advisory2.frName));
				}
			}
			else
			{
				result = 0;
			}

			return (result);
		}
	}
}
