package ca.gc.dfatd.travel.android.utils.imageloader;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import ca.gc.dfatd.travel.android.utils.advisory.CountryImageInfo;
import ca.gc.dfatd.travel.android.utils.database.TravelDatabaseHelper;

import com.a.a.b.a_2;
import com.a.a.b.c_2;
import com.a.a.b.d_2;
import com.a.a.b.e_2;
import com.a.a.c.d$1;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * {@link com.a.a.b.d.a} for image loading task. Is used for loading destination image data from the SQLite database.
 * Can be used for loading landmark and/or flag images.
 *
 */
public class DestinationImageDownloader extends com.a.a.b.d.a {
	public static final String LOG_TAG = DestinationImageDownloader.class.getSimpleName();

	//landmark images
	public static final String LANDMARK_URI_PREFIX = "imagestream://destination/" + TravelDatabaseHelper.ImageType.LANDMARK.label + "/";
	//flag images
	public static final String FLAG_URI_PREFIX = "imagestream://destination/" + TravelDatabaseHelper.ImageType.FLAG.label + "/";

	/**
	 * Instances come only from initialize, which installs one as the loader's content source.
	 */
	private DestinationImageDownloader(Context context) {
		super(context);
	}

	/**
	 * Initialize the image download
	 * (one time)
	 * 
	 * @param context
	 */
	public static void initialize(Context context) {
		// Repeated calls return at the check below without building or applying a second
		// configuration.
		d_2 imageLoader = d_2.a();
		if (imageLoader.b()) {
			return; // Which means it's been initialized, therefore we do
					// not continue
		}
		
		// The loader is assigned to q before the defaults are filled in, so the q == null fallback
		// further down is skipped and this class stays in use.
		e_2.a builder = new e_2.a(context);

		// override the content loading mechanism
		builder.q = new DestinationImageDownloader(context);

		// fill in the defaults of the remaining configuration
		if (builder.c == null) {
			// e is set true only when c was supplied rather than created here; f mirrors this for
			// d below.
			builder.c = a_2.a(builder.g_3, builder.h, builder.j);
		} else {
			builder.e = true;
		}
		if (builder.d == null) {
			builder.d = a_2.a(builder.g_3, builder.h, builder.j);
		} else {
			builder.f = true;
		}
		// p is created first because the default o is built from it.
		if (builder.o == null) {
			if (builder.p == null) {
				builder.p = new com.a.a.a.a.b.b();
			}
			builder.o = a_2.a(builder.b, builder.p, builder.l, builder.m);
		}
		if (builder.n == null) {
			Context appContext = builder.b;
			int memoryCacheSize = builder.k;
			// A size of 0 means none was configured. For example, a 64 MB memory class gives 64 *
			// 1048576 / 8 = 8388608 bytes.
			if (memoryCacheSize == 0) {
				// an eighth of the memory available to the app
				ActivityManager activityManager = (ActivityManager) appContext.getSystemService("activity");
				int memoryClass = activityManager.getMemoryClass();
				// The SDK 11 check guards getLargeMemoryClass, which older platforms lack.
				boolean largeHeap = Build.VERSION.SDK_INT >= 11
						&& (appContext.getApplicationInfo().flags & 0x100000) != 0;
				memoryCacheSize = (largeHeap ? activityManager.getLargeMemoryClass() : memoryClass) * 1048576 / 8;
			}
			builder.n = new com.a.a.a.b.a.b(memoryCacheSize);
		}
		// Wrapping happens after n is set, so it covers either a supplied cache or the default
		// one.
		if (builder.i) {
			builder.n = new com.a.a.a.b.a.a(builder.n, new d$1());
		}
		if (builder.q == null) {
			builder.q = new com.a.a.b.d.a(builder.b);
		}
		if (builder.r == null) {
			builder.r = new com.a.a.b.b.a(builder.t);
		}
		if (builder.s == null) {
			builder.s = new c_2.a().a();
		}

		imageLoader.a(new e_2(builder, (byte) 0));
	}


	@Override
	protected final InputStream a_(String uri, Object extra) {

		InputStream stream;

		if (uri.startsWith("imagestream://destination/")) {
			// Destination image, path is "<image type>/<destination id>"

			String[] pathAndTypeString = uri.substring("imagestream://destination/".length()).split("/");
			// For LANDMARK_URI_PREFIX + "42", the split gives the type label at index 0 and "42"
			// at index 1. A URI with no id segment throws ArrayIndexOutOfBoundsException, and a
			// non-numeric id throws NumberFormatException.
			String destinationId = pathAndTypeString[1];
			// Any type segment other than the FLAG label, compared case-insensitively, is looked
			// up as LANDMARK.
			CountryImageInfo destinationImageInfo = TravelDatabaseHelper.getCountryImage(Integer.parseInt(destinationId),
				//pathAndTypeString[0] is the image type which can be either LANDMARK or FLAG
				pathAndTypeString[0].equalsIgnoreCase(TravelDatabaseHelper.ImageType.FLAG.label) ? TravelDatabaseHelper.ImageType.FLAG : TravelDatabaseHelper.ImageType.LANDMARK);


			if (destinationImageInfo != null) {
				stream = new ByteArrayInputStream(destinationImageInfo.image);
			} else {
				//gracefully using the base loader for the default image if it exists
				stream = super.a_(uri, extra);
			}

		} else {
			// gracefully using the base loader to load
			stream = super.a_(uri, extra);
		}

		return stream;

	}

}
