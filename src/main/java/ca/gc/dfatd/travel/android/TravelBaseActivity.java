package ca.gc.dfatd.travel.android;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import ca.gc.dfatd.travel.android.assistance.AssistanceAbroadFragment;
import ca.gc.dfatd.travel.android.crisis.CrisisFragment;
import ca.gc.dfatd.travel.android.destinations.AdvisoryDetailFragment;
import ca.gc.dfatd.travel.android.destinations.DestinationDetailFragment;
import ca.gc.dfatd.travel.android.destinations.DestinationsFragment;
import ca.gc.dfatd.travel.android.destinations.SelectCountryFragment;
import ca.gc.dfatd.travel.android.destinations.SystemUnavailableDialog;
import ca.gc.dfatd.travel.android.nav.NavDrawer;
import ca.gc.dfatd.travel.android.nav.SystemErrorDialogFragment;
import ca.gc.dfatd.travel.android.passport.PassportDateFragment;
import ca.gc.dfatd.travel.android.roca.RocaFragment;
import ca.gc.dfatd.travel.android.screens.SettingsFragment;
import ca.gc.dfatd.travel.android.utils.AdvisoryRepository;
import ca.gc.dfatd.travel.android.utils.AppUtils;
import ca.gc.dfatd.travel.android.utils.FragmentNavigator;
import ca.gc.dfatd.travel.android.utils.KeyValueStore;
import ca.gc.dfatd.travel.android.utils.LocaleUtils;
import ca.gc.dfatd.travel.android.utils.PreferenceHelper;
import ca.gc.dfatd.travel.android.utils.ServerRequest;
import ca.gc.dfatd.travel.android.utils.SingleDialogHelper;
import ca.gc.dfatd.travel.android.utils.UiUtils;
import ca.gc.dfatd.travel.android.utils.advisory.Country;
import ca.gc.dfatd.travel.android.waittime.BorderWaitTimesFragment;

import java.util.List;

/**
 * Hosts the app's fragments, the navigation drawer and a full-screen overlay. Toolbar and back
 * presses go first to every registered handler, then to the navigator's back stack, and only then
 * to the drawer or the framework.
 */
public class TravelBaseActivity extends AppCompatActivity implements FragmentManager.OnBackStackChangedListener {
	private static final String TAG = TravelBaseActivity.class.getSimpleName();

	static String ORIENTATION_KEY = "orientation";

	public OverlayView overlayView;
	private ActionBarDrawerToggle drawerToggle;
	public NavDrawer navDrawer;
	private LinearLayout drawerContainer;
	private FrameLayout drawerMenuFrame;
	private DrawerLayout drawerLayout;
	public  List<OptionsItemHandler> optionsItemHandlers;
	public  List<BackPressHandler>   backPressHandlers;
	boolean created = false;
	public  boolean backPressed = false;

	private boolean optionsEnabled = true;

	/**
	 * Records the current configuration orientation in the application-wide key-value store, so
	 * the value outlives this activity instance.
	 */
	final void updateOrientation() {
		Log.d(TAG, "updateOrientation to " + getResources().getConfiguration().orientation);
		AppUtils.getTravelApplication().keyValueStore.put(ORIENTATION_KEY,
				getResources().getConfiguration().orientation);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		created = true;

		setContentView(R.layout.activity_travel);

		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		UiUtils.applyStatusBarColor(this);
		UiUtils.configureActionBar(this);

		getSupportFragmentManager().addOnBackStackChangedListener(this);

		// The overlay is added after setContentView and brought to the front, so it sits above the
		// whole layout. It is created only when this instance has none yet.
		if (overlayView == null) {
			overlayView = OverlayView.create(this);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			addContentView(overlayView, params);
			overlayView.bringToFront();
		}

		// Pages must be registered before navigateTo below, which looks the default page up by
		// name.
		registerFragments();

		FragmentNavigator navigator = AppUtils.getTravelApplication().fragmentNavigator;

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerContainer = (LinearLayout) findViewById(R.id.left_drawer);
		drawerMenuFrame = (FrameLayout) findViewById(R.id.left_drawer_menu);
		// The drawer_layout view is itself the NavDrawer; any other view class there makes this
		// cast throw.
		navDrawer = (NavDrawer)drawerLayout;
		navDrawer.initializeNavDrawer(drawerContainer, drawerMenuFrame, navigator);

		drawerToggle = navDrawer.getDrawerToggle();

		// some sizing math
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Using the smaller side keeps the drawer the same width in both orientations. For
		// example, a 1080 x 1920 screen where 56dp is 168px gives 1080 - 168 = 912px.
		int smallestScreenDimension = Math.min(metrics.widthPixels, metrics.heightPixels);

		// the drawer visual design calls for a margin amount to separate the drawer from the rest of the screen
		int menuMargin = UiUtils.dipToPx(56, getApplicationContext());

		// compute the drawer size
		int drawerWidth = smallestScreenDimension - menuMargin;

		// adjust to the measured width
		ViewGroup.LayoutParams params = drawerContainer.getLayoutParams();
		params.width = drawerWidth;
		drawerContainer.setLayoutParams(params);

		// When a notification for a known country launched the activity, the default page is
		// skipped; onResume builds the pages for that country instead.
		String notificationCountry = getNotificationCountry();
		if (TextUtils.isEmpty(notificationCountry) || AdvisoryRepository.getCountry(notificationCountry) == null) {
			String defaultPage = (String) AppUtils.getTravelApplication().keyValueStore.getOrDefault("fragmentDefault",
					"SELECT_COUNTRY");

			// The default page is never stacked, even after an earlier main screen of this process.
			navigator.hasBackStackEntry = false;
			navigator.navigateTo(this, defaultPage);
		}

		handleIntent(getIntent());
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The notificationCountry extra is handled once: it is removed below, so a later resume
		// keeps the pages the user went on to.
		String countryName = this.getNotificationCountry();
		if (!TextUtils.isEmpty(countryName)) {
			getIntent().removeExtra("notificationCountry");

			AdvisoryRepository advisoryRepository = AppUtils.getTravelApplication().advisoryRepository;
			Country country = advisoryRepository.getCountry(countryName);
			if (null != country) {
				Log.d(TAG, "Showing notification for '"+countryName+"'");

				// replace the back stack with our array
				FragmentNavigator navigator = AppUtils.getTravelApplication().fragmentNavigator;

				// The stack is emptied first so the pages added below make up all of it:
				// destinations, then destination detail, then the advisory on top. Back then walks
				// down through them.
				navigator.clearBackStack(getSupportFragmentManager());
				navigator.hasBackStackEntry = false;

				// re-establish the back stack
				navigator.addToBackStack(this,DestinationsFragment.newInstance());
				navigator.addToBackStack(this, DestinationDetailFragment.newInstance(country.countryId));

				// create and add the fragment
				Bundle bundle = new Bundle();
				bundle.putInt(AdvisoryDetailFragment.COUNTRY_ID_KEY, country.countryId);
				bundle.putString(AdvisoryDetailFragment.KEY_KEY, "advisories");
				navigator.invokeFragment(this, AdvisoryDetailFragment.class, bundle);

			}

			// The notification is cancelled even when the country is not found. The id must match
			// the one the notification was posted with.
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(8689);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Restores the state that onStop saved. The store belongs to the application, so the state
		// survives recreation of the activity. The restored count stays, so the hide of a wait that
		// ends after the user came back still hides the overlay.
		if (overlayView != null) {
			KeyValueStore store = AppUtils.getTravelApplication().keyValueStore;
			overlayView.setState((OverlayState) store.get("overlayState"));
		}

		UiUtils.hideKeyboard(this);

		android.app.FragmentManager fm = getFragmentManager();

		if (!ServerRequest.isNetworkAvailable(this)) {
			SingleDialogHelper.showOnce(getSupportFragmentManager());
		}

		// StartupDialog is a framework dialog, so it goes through getFragmentManager() and not the
		// support manager.
		StartupDialog startupDialog = new StartupDialog();
		StartupDialog.setCallback(null);
		startupDialog.showRationale = false;

		// The introduction is shown only until geo tracking has been requested or tracking is on.
		boolean showedTour = PreferenceHelper.isGeoTrackingRequested(this)
				|| PreferenceHelper.isTracking(this);

		// show the temporary introduction screen fragment, unless the one shown before is still open
		if (!showedTour && fm.findFragmentByTag("SHOW") == null) {
			startupDialog.show(fm, "SHOW");
		}

	}
	
	@Override
	protected void onStop() {
		super.onStop();

		if (overlayView != null) {
			AppUtils.getTravelApplication().keyValueStore.put("overlayState", overlayView.getState());
		}
	}

	/**
	 * Returns null when the intent has no extras or no notificationCountry key.
	 */
	private String getNotificationCountry() {
		String countryName = null;
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();

		if ((null != bundle) && bundle.containsKey("notificationCountry")) {
			countryName = bundle.getString("notificationCountry");
		}

		return countryName;
	}

	/**
	 * Clears and re-registers every time, so repeated calls leave the same seven pages. These
	 * names are what navigateTo and the "fragmentDefault" setting refer to.
	 */
	private static void registerFragments() {
		FragmentNavigator navigator = AppUtils.getTravelApplication().fragmentNavigator;
		FragmentNavigator.PageRegistry registry = navigator.registry;

		registry.pages.clear();

		navigator.register("SELECT_COUNTRY", DestinationsFragment.class);
		navigator.register("BORDER_WAIT_TIME", BorderWaitTimesFragment.class);
		navigator.register("ASSISTANCE", AssistanceAbroadFragment.class);
		navigator.register("PASSPORT", PassportDateFragment.class);
		navigator.register("ROCA", RocaFragment.class);
		navigator.register("CRISIS", CrisisFragment.class);
		navigator.register("SETTINGS", SettingsFragment.class);

	}

	@Override
	protected void onNewIntent(final Intent intent) {
		Log.d(TAG, "++++onNewIntent get called " + intent);

		/*
		 * a new intent has been opened by the app; onResume reads its notificationCountry
		 */
		setIntent(intent);
		handleIntent(intent);
	}

	/*
	 * Handle review intents
	 */
	private void handleIntent(final Intent intent) {
		// A VIEW intent whose last path segment is a numeric country id opens that country. An
		// empty segment finishes the activity. A null URI or a non-numeric segment throws inside
		// the try and is only printed.
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			Uri uri = intent.getData();
			Log.d(TAG, "Search intent URI " + uri);

			String countryCodeReviewed;
			try {
				countryCodeReviewed = uri.getLastPathSegment();
				
				// check to see if the country id is empty or null, if it is, simply finish the activity and give up
				if (LocaleUtils.isBlankOrNull(countryCodeReviewed)) {
					finish();
				} else {
					// we are good, lets keep going
					// Use advisoryRepository as a util, also do country look up
					AdvisoryRepository advisoryRepository = AppUtils.getTravelApplication().advisoryRepository;
					Country country = advisoryRepository.getCountry(Integer.parseInt(countryCodeReviewed));
					Log.d(TAG, "Do get country here " + country.getName(this));

					FragmentNavigator navigator = AppUtils.getTravelApplication().fragmentNavigator;
					Bundle bundle = new Bundle();
					bundle.putInt(SelectCountryFragment.selectedIdKey, country.countryId);
					navigator.showFragment(this, SelectCountryFragment.class, bundle, false, false);

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			// search requests are ignored here
		} else {
			super.onNewIntent(intent);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Shows the back arrow while the support back stack has entries, and the drawer icon
		// otherwise. onBackStackChanged invalidates the menu so this runs again.
		boolean hasBackStack = FragmentNavigator.hasBackStack(getSupportFragmentManager());

		setActionBarArrow(hasBackStack);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(TAG,"onOptionsItemSelected, item = " + item.toString());
		boolean handled = true;
		boolean handledBySuper = false;
		// If the superclass consumes the item, none of the handling below runs.
		handledBySuper =  super.onOptionsItemSelected(item);

		registerFragments();
		Log.d(TAG, "onOptionsItemSelected selection = " + item.toString());

		// bail on this item if there was a return from super
		if (handledBySuper) {
			return true;
		} else {
			switch (item.getItemId()) {
				case R.id.homeAsUp:
					// Toggles only if optionsEnabled was true; the item is disabled while
					// toggleDrawer runs and re-enabled afterwards.
					if (setMenuItemEnabled(item, false)) {
						toggleDrawer();
						setMenuItemEnabled(item, true);
						break;
					}
					handled = handledBySuper;
					break;
				case android.R.id.home:
					if (setMenuItemEnabled(item, false)) {
						toggleDrawer();
						setMenuItemEnabled(item, true);
						break;
					}
					handled = handledBySuper;
					break;
				default:
					handled = handledBySuper;
					break;
			}

		}

		return handled;
	}
	
	/**
	 * Sets the flag and the item's enabled state, and returns the flag's previous value.
	 */
	private boolean setMenuItemEnabled(MenuItem item, boolean enabled) {
		boolean value = optionsEnabled;
		
		optionsEnabled = enabled;
		item.setEnabled(enabled);
		
		return value;
	}
	
	/**
	 * Every handler is called even after one returns true; any true counts as intercepted. The
	 * drawer toggles only when nothing intercepted and the navigator popped no page.
	 */
	private void toggleDrawer() {
		boolean intercepted = false;
		
		if (null != optionsItemHandlers) {
			for (OptionsItemHandler handler: optionsItemHandlers) {
				boolean result = handler.handleOptionsItem();
				intercepted |= result;
			}
		}
		
		// when no handler took the press and no page could be popped from the back stack,
		// open or close the drawer instead
		if (!intercepted && !AppUtils.getTravelApplication().fragmentNavigator.popBackStack(this)) {
			if (navDrawer.isNavOpen()) {
				navDrawer.closeDrawer(GravityCompat.START);
			} else {
				navDrawer.openDrawer(GravityCompat.START);
			}			
		}
	}

	/**
	 * A press closes an open drawer, or else pops a page. The activity's default back handling,
	 * which can finish it, runs only when the drawer is closed and the navigator has nothing to pop.
	 */
	@Override
	public void onBackPressed() {
		backPressed = true;
		boolean intercepted = false;

		if (null != backPressHandlers) {
			for (BackPressHandler handler: backPressHandlers) {
				boolean result = handler.handleBackPress();
				intercepted |= result;
			}			
		}

		if (!intercepted) {
			FragmentNavigator navigator = AppUtils.getTravelApplication().fragmentNavigator;
			if (navDrawer.isNavOpen()) {
				navDrawer.closeDrawer(GravityCompat.START);

			} else if (!navigator.popBackStack(this)) {
				super.onBackPressed();
			}
		}
	}

	@Override
	public void onBackStackChanged() {
		// Keeps the arrow or drawer icon and the drawer badge in step with the back stack.
		invalidateOptionsMenu();
		navDrawer.updateBadge();
	}

	public void setActionBarArrow(final boolean canGoBack) {
		boolean isDrawerIndicatorEnabled = !canGoBack;

		// The opposite value is set first, so each call passes through both states and ends on the
		// wanted one. canGoBack true turns the drawer indicator off, which shows the arrow.
		drawerToggle.setDrawerIndicatorEnabled(!isDrawerIndicatorEnabled);
		drawerToggle.setDrawerIndicatorEnabled(isDrawerIndicatorEnabled);

		myLog("setActionBarArrow, isDrawerIndicatorEnabled = "+ drawerToggle.isDrawerIndicatorEnabled());
	}

	private void myLog(String message) {
		Log.d(TAG, message);
	}

	/**
	 * Resets the shown flags so both dialogs can appear again after the change. Detaching and
	 * re-attaching the visible fragment rebuilds its view with the new configuration. If the
	 * commit throws IllegalStateException, the fragment keeps its old view.
	 */
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		Log.d(TAG, "detect orientation change " + newConfig + ":  orientation "+ newConfig.orientation);
		updateOrientation();
		SystemUnavailableDialog.clearShowing();
		SystemErrorDialogFragment.resetDialogShown();

		// on any orientation change, reattach the current fragment
		UiUtils.hideKeyboard(this);

		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment fragment = FragmentNavigator.getVisibleFragment(fragmentManager);

		if (null != fragment) {
			Log.d(TAG, "redraw the fragment " + fragment);
			try {
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				transaction.detach(fragment);
				transaction.attach(fragment);
				transaction.commit();
			} catch (IllegalStateException e) {
				Log.d(TAG, "unable to redraw " + e.getMessage());
			}

			Log.d(TAG, "redrew the fragment " + fragment);
		}
	}

	/**
	 * An interface for revealing handling of options items
	 * 
	 * @return boolean
	 * 		Did we handle the selected options menu item?
	 */
	public interface OptionsItemHandler {
		
		boolean handleOptionsItem();
	}
	
	/**
	 * An interface for revealing handling of back press
	 * 
	 * @return boolean
	 * 		Did we handle the back press?
	 */
	public interface BackPressHandler {

		boolean handleBackPress();
	}
}
