package ca.gc.dfatd.travel.android.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import ca.gc.dfatd.travel.android.R;
import ca.gc.dfatd.travel.android.TravelBaseActivity;
import ca.gc.dfatd.travel.android.nav.ErrorFragment;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides a number of utility methods pertaining to the UI.
 */
@SuppressWarnings("unused")
public class UiUtils {

  private static final String logTag = UiUtils.class.getSimpleName();

  public static void logBundle(Bundle savedInstanceState) {
    if (savedInstanceState != null) {

      // entries are only read, not reported
      Object value;
      for (String key : savedInstanceState.keySet()) {
        value = savedInstanceState.get(key);
      }
    }

  }

  /**
   * Does nothing when no view has focus, since the window token needed to hide the keyboard comes
   * from the focused view.
   */
  public static void hideKeyboard(Activity activity) {
    // Only when a view has focus:
    View view = activity.getCurrentFocus();
    if (view != null) {
      view.clearFocus();
      InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
  }

  /**
   * Replaces any existing touch listener on the view. Returning false lets the view's own click
   * handling still receive each event, so the listener only adds the highlight.
   */
  public static void setPressHighlight(final View v) {
    v.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(final View v, final MotionEvent ev) {
        switch (ev.getAction()) {
          case MotionEvent.ACTION_DOWN: {
            // On press the background becomes a solid colour drawable, so a colour filter and
            // alpha can be applied. The filter colour is drawn over it at alpha 64 of 255, about a
            // quarter opacity.
            v.setBackgroundColor(ContextCompat.getColor(v.getContext(), android.R.color.holo_orange_light));
            final int color = 0xE0F47521;
            v.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            v.getBackground().setAlpha(64);
            v.invalidate();
            break;
          }
          case MotionEvent.ACTION_CANCEL:
          case MotionEvent.ACTION_UP: {
            // On release or cancel the filter is removed and the background becomes transparent at
            // full alpha, so the view ends with a transparent colour background.
            v.getBackground().clearColorFilter();
            v.setBackgroundColor(ContextCompat.getColor(v.getContext(), android.R.color.transparent));
            v.getBackground().setAlpha(255);
            v.invalidate();
            break;
          }
          default:
            break;
        }
        return false;
      }
    });
  }

  public static FrameLayout getSearchContainer(Activity activity) {
    return (FrameLayout) activity.findViewById(R.id.toolbar_extras);
  }

  /**
   * Runs a 250 ms ease-in-out animator over the range from the toolbar's current layout height to
   * endHeight. Each frame tints the search close button and the toolbar's image buttons with
   * startColor and sets the toolbar background to a blend of the two colours.
   */
  public static void animateActionBarResize(Activity activity, final SearchView searchView, final int startColor, final int endColor, final int endHeight) {
    final Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);

    ValueAnimator actionBarAnimator = ValueAnimator.ofInt(toolbar.getLayoutParams().height, endHeight).setDuration(250L);

    final List<ImageView> imageViews = new ArrayList<>();

    final View closeBtnView = searchView.findViewById(R.id.search_close_btn);
    if (closeBtnView != null) {
      imageViews.add((ImageView) closeBtnView);
    }

    final List<ImageButton> imageButtons = new ArrayList<>();
    // Only direct children of the toolbar that are ImageButtons are collected; buttons nested
    // deeper are not tinted.
    for (int i = 0; i < toolbar.getChildCount(); i++) {
      View view = toolbar.getChildAt(i);
      if (view instanceof ImageButton) {
        imageButtons.add((ImageButton) view);
      }
    }

    final PorterDuffColorFilter startColorFilter = new PorterDuffColorFilter(startColor, PorterDuff.Mode.SRC_ATOP);
    // gradually changes color from startColor to endColor
    actionBarAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        final int animatedValue = (Integer) animation.getAnimatedValue();

        // apply the starting colour filter
        for (ImageView imageView : imageViews) {
          imageView.setColorFilter(startColorFilter);
        }

        for (ImageButton imageButton : imageButtons) {
          imageButton.setColorFilter(startColorFilter);
        }

        // Each channel is interpolated linearly by the animated fraction; for example at fraction
        // 0.25 a red of 0 moving to 200 gives 0*0.75 + 200*0.25 = 50. Color.rgb makes the blend
        // fully opaque whatever the alpha of the inputs.
        final float animatedFraction = animation.getAnimatedFraction();
        final float multiplierEnd = animatedFraction;
        final float multiplierStart = 1 - animatedFraction;

        // blend the start and end color
        final float red = (Color.red(endColor) * multiplierEnd) + (Color.red(startColor) * multiplierStart);
        final float green = (Color.green(endColor) * multiplierEnd) + (Color.green(startColor) * multiplierStart);
        final float blue = (Color.blue(endColor) * multiplierEnd) + (Color.blue(startColor) * multiplierStart);

        // register interim color as background color
        final int interimColor = Color.rgb((int) red, (int) green, (int) blue);

        toolbar.setBackgroundColor(interimColor);
      }
    });

    // Filters are cleared at the end only when the toolbar goes to a height of zero or less; for a
    // positive endHeight the icons keep the startColor tint.
    if (endHeight <= 0) {
      final PorterDuffColorFilter endColorFilter = new PorterDuffColorFilter(ContextCompat.getColor(activity, R.color.color_fab_selected), PorterDuff.Mode.SRC_ATOP);

      // once the transition completes, clear the color filters
      actionBarAnimator.addListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          // clear all colour filters
          for (ImageView imageView : imageViews) {
            imageView.clearColorFilter();
          }
          for (ImageButton imageButton : imageButtons) {
            imageButton.clearColorFilter();
          }
        }
      });
    }

    final AnimatorSet animatorSet = new AnimatorSet();

    animatorSet.play(actionBarAnimator);
    animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
    animatorSet.start();
  }

  /**
   * Returns {width, height} in pixels of the default display.
   */
  public static int[] getScreenSize(Context context) {
    DisplayMetrics dm = new DisplayMetrics();
    WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    display.getMetrics(dm);
    int screenHeight = dm.heightPixels;
    int screenWidth = dm.widthPixels;
    int[] data = new int[2];
    data[0] = screenWidth;
    data[1] = screenHeight;
    return data;
  }

  /**
   * Scales by densityDpi relative to the 160 dpi baseline and truncates; for example 16 dip at 480
   * dpi gives 480/160*16 = 48 px.
   */
  public static int dipToPx(int dip, Context context)
  {
    return (int)((context.getResources().getDisplayMetrics().densityDpi / 160f) * dip);
  }

  /**
   * Scales by scaledDensity, which includes the user's font size setting, and truncates toward
   * zero.
   */
  public static int spToPx(float sp, Context context)
  {
    return (int)(context.getResources().getDisplayMetrics().scaledDensity * sp);
  }

  public static void applyStatusBarColor(Activity activity){
    // If API 5.0, set the status bar color
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity,R.color.travel_dark_blue));
    }
  }

  public static int getOrientation(Context context) {
    return context.getResources().getConfiguration().orientation;
  }

  public static boolean isPortrait(Context context) {
    return getOrientation(context) == Configuration.ORIENTATION_PORTRAIT;
   }

  /**
   * The input is split on slashes and each piece is trimmed. Each number becomes a row whose link
   * passes the HTML-escaped number as the phone parameter to the call action URL, so "a / b"
   * yields two rows. Blank or null input gives an empty string.
   */
  public static String buildPhoneLinks(final String phoneNumbers) {
    StringBuilder sb = new StringBuilder();
    if (!LocaleUtils.isBlankOrNull(phoneNumbers)) {
      String[] subStrings = TextUtils.split(phoneNumbers, "/");
      for (int i = 0; i < subStrings.length; i++) {
        subStrings[i] = subStrings[i].trim();
      }
      for (String phone : subStrings) {
        sb.append("<div class=\"arrow\">")
                .append("<a href='" + getCallActionUrl() + "?phone=" + TextUtils.htmlEncode(phone) + "'>")
                .append("<div class=\"icon\">")
                .append("<img src='" + getImagesUrl() + "embassy_phone.png' width='20px' height='20px' alt='' />")
                .append("</div>")
                .append("<div class=\"label\"></div>")
                .append("<div class=\"data\">")
                .append(TextUtils.htmlEncode(phone))
                .append("</div>")
                .append("</a>")
                .append("</div>");
      }

    }

    return sb.toString();
  }

  /**
   * Builds a single row for one address, linked through the email action URL; blank or null input
   * gives an empty string.
   */
  public static String buildEmailLinks(final String email) {
    StringBuilder sb = new StringBuilder();
    if (!LocaleUtils.isBlankOrNull(email)) {
      sb.append("<div class=\"arrow\">")
              .append("<a href='" + getEmailActionUrl() + "?email=" + TextUtils.htmlEncode(email) + "'>")
              .append("<div class=\"icon\">")
              .append("<img src='" + getImagesUrl() + "embassy_email.png' width='20px' height='20px' alt='' />")
              .append("</div>")
              .append("<div class=\"label\"></div>")
              .append("<div class=\"data\">")
              .append(TextUtils.htmlEncode(email))
              .append("</div>")
              .append("</a>")
              .append("</div>");
    }

    return sb.toString();
  }

  /**
   * The map link needs both lat and lng to be non-zero. If either is exactly 0, the plain block
   * without a link or coordinates is built instead.
   */
  public static String buildAddressBlock(final String mapQuery, final String name, final String city, final String province, final double lat, final double lng, Context context) {
    StringBuilder sb = new StringBuilder();
    // Offices without geo data get no map link.
    if (lat != 0 && lng != 0) {
      sb.append("<div class=\"arrow\">")
              .append("<a href='" + TextUtils.htmlEncode(buildMapUrl(mapQuery, lat, lng)) + "'>")
              .append("<div class=\"icon\">")
              .append("<img src='" + getImagesUrl() + "embassy_address.png' width='20px' height='20px' alt='' />")
              .append("</div>")
              .append("<div class=\"label\"></div>")
              .append("<div class=\"data\">")
              .append(htmlText(name) + "<br/>").append(htmlText(city)).append(", ").append(htmlText(province))
              .append("<br/>")
              .append(context.getResources().getString(R.string.office_geo))
              .append("<br/>")
              .append(lat).append(", ").append(lng)
              .append("</div>")
              .append("</a>")
              .append("</div>");
    }
    else
    {
      sb.append("<div class=\"arrow\">")

              .append("<div class=\"icon\">")
              .append("<img src='" + getImagesUrl() + "embassy_address.png' width='20px' height='20px' alt='' />")
              .append("</div>")
              .append("<div class=\"label\"></div>")
              .append("<div class=\"data\">")
              .append(htmlText(name) + "<br/>").append(htmlText(city)).append(", ").append(htmlText(province))
              .append("</div>")
              .append("</div>");
    }
    return sb.toString();
  }

  public static String buildFacebookLink(final String url, final String uriTitle){
    StringBuilder sb = new StringBuilder();
    String urlToUse = url;


    if(!url.startsWith("http")){
      urlToUse = "https://" + url;
    }

    sb.append("<div class=\"arrow\">")
            .append("<a href='" + TextUtils.htmlEncode(urlToUse) + "'>")
            .append("<div class=\"icon\">")
            .append("<img src='" + getImagesUrl() + "facebook.png' width='20px' height='20px' alt='' />")
            .append("</div>")
            .append("<div class=\"label\"></div>")
            .append("<div class=\"data\">")
            .append(htmlText(uriTitle))
            .append("</div>")
            .append("</a>")
            .append("</div>");

    return sb.toString();
  }

  /**
   * Builds the same row as buildFacebookLink with the twitter icon, and prefixes urls the same
   * way.
   */
  public static String buildTwitterLink(final String url, final String uriTitle){
    StringBuilder sb = new StringBuilder();
    String urlToUse = url;
    if(!url.startsWith("http")){
      urlToUse = "https://" + url;
    }

    sb.append("<div class=\"arrow\">")
            .append("<a href='" + TextUtils.htmlEncode(urlToUse) + "'>")
            .append("<div class=\"icon\">")
            .append("<img src='" + getImagesUrl() + "twitter.png' width='20px' height='20px' alt='' />")
            .append("</div>")
            .append("<div class=\"label\"></div>")
            .append("<div class=\"data\">")
            .append(htmlText(uriTitle))
            .append("</div>")
            .append("</a>")
            .append("</div>");

    return sb.toString();
  }

  /**
   * Fixed row with no link, using the services icon and the string resource
   * assistance_office_passport; it shares the arrow2 and plainData2 classes with the hours block.
   */
  public static String buildServicesBlock(final Context context){
    StringBuilder sb = new StringBuilder();
    sb.append("<div class=\"arrow2\">")

            .append("<div class=\"icon\">")
            .append("<img src='" + getImagesUrl() + "embassy_services.png' width='20px' height='20px' alt='' />")
            .append("</div>")
            .append("<div class=\"label\"></div>")
            .append("<div class=\"plainData2\">")
            .append(context.getResources().getString(R.string.assistance_office_passport))
            .append("</div>")
            .append("</div>");
    return sb.toString();
  }

  /**
   * Row with no link for the given text; a null value prints as "null" through htmlText.
   */
  public static String buildHoursBlock(final String openDaysHours){
    StringBuilder sb = new StringBuilder();
    sb.append("<div class=\"arrow2\">")
            .append("<div class=\"icon\">")
            .append("<img src='" + getImagesUrl() + "embassy_hours.png' width='20px' height='20px' alt='' />")
            .append("</div>")
            .append("<div class=\"label\"></div>")
            .append("<div class=\"plainData2\">")
            .append(htmlText(openDaysHours))
            .append("</div>")
            .append("</div>");

    return sb.toString();
  }

  /**
   * Escapes HTML special characters; a null input becomes the literal text "null" instead of
   * throwing.
   */
  private static String htmlText(final String text) {
    return text == null ? "null" : TextUtils.htmlEncode(text);
  }

  public static String getDataUrl(){
    return "file:///data/";
  }

  public static String getAssetsUrl(){
    return "file:///android_assets/";
  }

  public static String getSectionDataUrl(){
    return getDataUrl() + "sectionData";
  }

  public static String getAssistanceSectionUrl(){
    return getDataUrl() + "assistanceSection";
  }

  public static String getOfficeUrl(){
    return getDataUrl() + "office";
  }

  public static String getImagesUrl(){
    return getAssetsUrl() + "images/";
  }

  public static String getActionUrl(){
    return "file:///action/";
  }

  public static String getCallActionUrl(){
    return getActionUrl() + "action_call/";
  }

  public static String getEmailActionUrl(){
    return getActionUrl() + "action_email/";
  }

  private static String buildMapUrl(final String queryStr, double lat, double lng) {
    try {
      return "http://maps.google.com/?q=" + URLEncoder.encode(queryStr, "UTF-8") + "@" + lat + "," + lng + "&zoom=12";
    } catch (UnsupportedEncodingException e) {
      throw new AssertionError("Unknown encoding " + "'UTF-8'");
    }
  }

  /**
   * Replaces whatever is in content_frame with an error fragment, and the activity must be a
   * FragmentActivity. commit schedules the change instead of running it immediately, and the
   * method returns true in every case.
   */
  public static boolean showFragment(Activity activity, String errorMessage){
    FragmentManager fragmentManager =  ((FragmentActivity) activity).getSupportFragmentManager();
    ErrorFragment fragment = ErrorFragment.newInstance(errorMessage);
    FragmentTransaction transaction = fragmentManager.beginTransaction();
    transaction.replace(R.id.content_frame, fragment, null);
    transaction.commit();


    return true;
  }

  /**
   * Returns null when no installed activity can handle the URL, which lets callers skip
   * startActivity instead of getting ActivityNotFoundException. Otherwise the intent is flagged to
   * start in a new task.
   */
  public static Intent createViewIntent(String url, Context context)
  {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

    List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent,0);
    if (list.size() > 0) {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    } else {
      return null;
    }

    return intent;
  }

  /**
   * The activity must be a TravelBaseActivity. Reflection reaches into the support action bar's
   * internal fields to turn off the show/hide animation and drop any animation in progress. If
   * those fields are absent, the exception is swallowed and only the public setter below takes
   * effect.
   */
  public static void configureActionBar(Activity activity){
    ActionBar actionBar = ((TravelBaseActivity) activity).getSupportActionBar();
    assert actionBar != null;

    try
    {
      Field actionBarField = actionBar.getClass().getSuperclass().getDeclaredField("mActionBar");
      actionBarField.setAccessible(true);
      Object toolbarWrapper = actionBarField.get(actionBar);

      Field animEnabledFld = toolbarWrapper.getClass().getDeclaredField("mShowHideAnimationEnabled");
      animEnabledFld.setAccessible(true);
      animEnabledFld.set(toolbarWrapper, false);

      Field currentShowAnimFld = toolbarWrapper.getClass().getDeclaredField("mCurrentShowAnim");
      currentShowAnimFld.setAccessible(true);
      currentShowAnimFld.set(toolbarWrapper, null);
    }
    catch (Exception e)
    {
      // disabling the animation by reflection is best effort
    }
    // The public setter runs in every case, after the reflective attempt.
    actionBar.setShowHideAnimationEnabled(false);

    actionBar.setDisplayShowHomeEnabled(true);
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setHomeButtonEnabled(true);
    actionBar.setDisplayShowCustomEnabled(true);
    actionBar.setDisplayShowTitleEnabled(true);

  }

  /**
   * Uses the same cast as configureActionBar; the result is null when the activity has no support
   * action bar.
   */
  public static ActionBar getActionBar(Activity activity){
    return ((TravelBaseActivity) activity).getSupportActionBar();
  }
}
