package ca.gc.dfatd.travel.android.utils.imageloader;

import android.content.Context;

import ca.gc.dfatd.travel.android.utils.advisory.CountryImageInfo;
import ca.gc.dfatd.travel.android.utils.database.TravelDatabaseHelper;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * {@link BaseImageDownloader} for image loading task. Is used for loading destination image data from the SQLite database.
 * Can be used for loading landmark and/or flag images.
 *
 */
public class DestinationImageDownloader extends BaseImageDownloader {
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
		ImageLoader imageLoader = ImageLoader.getInstance();
		if (imageLoader.isInited()) {
			return; // Which means it's been initialized, therefore we do
					// not continue
		}

		// override the content loading mechanism; the rest of the configuration keeps its defaults
		imageLoader.init(new ImageLoaderConfiguration.Builder(context).imageDownloader(new DestinationImageDownloader(context)).build());
	}


	@Override
	protected final InputStream getStreamFromOtherSource(String uri, Object extra) throws IOException {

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
				stream = super.getStreamFromOtherSource(uri, extra);
			}

		} else {
			// gracefully using the base loader to load
			stream = super.getStreamFromOtherSource(uri, extra);
		}

		return stream;

	}

}
