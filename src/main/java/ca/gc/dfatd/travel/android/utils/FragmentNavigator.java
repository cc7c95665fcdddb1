package ca.gc.dfatd.travel.android.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import ca.gc.dfatd.travel.android.BaseFragment;
import ca.gc.dfatd.travel.android.R;
import ca.gc.dfatd.travel.android.TravelActivity;
import ca.gc.dfatd.travel.android.destinations.SystemUnavailableDialog;
import ca.gc.dfatd.travel.android.nav.SystemErrorDialogFragment;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Manage fragments and their containing activities.
 */
public class FragmentNavigator {
    private static final String logTag = FragmentNavigator.class.getSimpleName();

    /* returns the log tag. */
    public static String getTag() {
        return logTag;
    }

    /**
     * interface to observe navigation change events.
     */
    public interface PageListener {
        /**
         * called when page changed, after it has done so.
         * Listener can change page in response to this if desired.
         *
         * @param pageKey - key of new page.
         */
        void onPageChanged(String pageKey);
    }
    public List<PageListener> listeners;

    /** call observers when page changed. */
    public final void notifyListeners(String newPageKey) {
        if (listeners != null) {
            for (PageListener l : listeners) {
                l.onPageChanged(newPageKey);
            }
        }
    }

    /**
     * Maintain references to whatever fragment is currently shown.
     * Fragments are keyed by their class name.
     */
    private final class FragmentHolder {
        Fragment currentFragment = null;
        LinkedHashMap<String, Fragment> fragments = new LinkedHashMap<String, Fragment>();
        public final Fragment getCurrent() {
            return currentFragment;
        }
        static String getKey(Fragment f) {
            return f.getClass().getName();
        }
    }
    private FragmentHolder fragmentHolder = new FragmentHolder();

    /**
     * represent a real page, i.e. something that gets added to the
     * backstack, and a class we can use to switch to that fragment.
     */
    public final class PageDefinition {
        Class pageClass;
        private Bundle arguments = null;
        public boolean addToBackStack = true;
        public boolean clearStack = false;
        public PageDefinition(Class cls) {
            this(cls, true);
        }
        private PageDefinition(Class cls, boolean bAddToBackStack) {
            this.pageClass = cls;
            this.arguments = null;
            this.addToBackStack = bAddToBackStack;
            this.clearStack = false;
        }
        public final void navigate(Activity activity, boolean addToBackStack, boolean clearStack) {
            invokeClass(activity, pageClass, this.arguments, addToBackStack, clearStack);
        }
    }

    /**
     * Registry of pages that can be navigated to without
     * requiring the programmer to develop any specific code
     * for them.  Note that pages could still be added to the
     * registry if there is someplace special i.e. an activity
     * that must be invoked.
     */
    public final class PageRegistry {
        public Map<String,PageDefinition> pages = new HashMap<String, PageDefinition>();

        public static PageDefinition lookup(PageRegistry pr, String pageName) {
            return pr.pages.get(pageName);
        }

        /**
         * Scans every entry, so this is linear in the number of pages. If one class is registered
         * under several names, whichever matching entry the HashMap visits last is returned.
         * Returns null for an unregistered class.
         */
        public final PageDefinition get(Class pageClass) {
            PageDefinition result = null;

            for (Map.Entry<String, PageDefinition> entry : pages.entrySet()) {

                PageDefinition value = entry.getValue();

                if (value.pageClass == pageClass) {
                    result = value;
                }

            }
            return result;
        }
    }
    public PageRegistry registry = new PageRegistry();


    /**
     * Register a page as navigable by the registry.
     * @param pageName - name of page.
     * @param pageClass - class of page i.e. subclass of Activity or Fragment.
     */
    public final void register(String pageName, Class pageClass) {
        registry.pages.put(pageName, new PageDefinition(pageClass));
    }

    /**
     * navigate to a page in the registry, first clearing back stack and adding to it.
     * @param activity - current activity
     * @param pageName
     */
    public final void navigateTo(Activity activity, String pageName) {

        PageDefinition page = PageRegistry.lookup(registry, pageName);
        page.navigate(activity, true, true);
        notifyListeners(pageName);
    }

    /**
     * Uses the back stack flags of the page registered for the current fragment. With no current
     * fragment, or one that isn't registered, the new fragment is stacked and the stack is not
     * cleared.
     */
    public final void invokeFragment(Activity activity, Class cls, Bundle bundle) {

        // back stack behaviour follows the registered page of the current fragment
        Fragment current = fragmentHolder.getCurrent();
        PageDefinition currentPage = null;
        if (current != null) {
            currentPage = registry.get(current.getClass());
        }
        showFragment(activity, cls, bundle, currentPage == null || currentPage.addToBackStack,
                currentPage != null && currentPage.clearStack);
    }

    /**
     * Whether this transaction is stacked depends on hasBackStackEntry as left by the previous
     * call; bAddToBackStack only sets it for the next call. For example, a page shown with false
     * is still stacked if the page before it set true, and the page after it is not.
     */
    public final void showFragment(Activity activity, Class cls, Bundle bundle,
                                   boolean bAddToBackStack, boolean bClearBackStack) {
        Fragment frag = newFragment(cls, bundle);

        UiUtils.logBundle(frag.getArguments());

        FragmentActivity fragmentActivity = (FragmentActivity) activity;
        FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
        // Clearing runs synchronously before the new transaction begins, so the replace lands on
        // an empty stack.
        if (bClearBackStack) clearBackStack(fragmentManager);

        FragmentTransaction transaction = fragmentManager.beginTransaction();

        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

        int enter = R.anim.fragment_slide_left_enter, exit = R.anim.fragment_slide_left_exit;
        int popEnter = R.anim.fragment_slide_right_enter, popExit = R.anim.fragment_slide_right_exit;
        // After clearing there is nothing to slide away from, so only the pop-exit animation is
        // kept.
        if (bClearBackStack) {
            transaction.setCustomAnimations(0, 0, 0, popExit);
        } else {
            transaction.setCustomAnimations(enter, exit, popEnter, popExit);
        }
        transaction.replace(R.id.content_frame, frag, null);
        if (hasBackStackEntry) {
            transaction.addToBackStack(null);
        }

        transaction.commit();
        this.fragmentHolder.currentFragment = frag;
        String key = FragmentHolder.getKey(frag);
        // A plain put would keep the old key's position. Removing first moves the class to the end
        // of the LinkedHashMap's insertion order.
        Fragment f = this.fragmentHolder.fragments.get(key);
        if (f != null) {
            this.fragmentHolder.fragments.remove(key);
        }
        this.fragmentHolder.fragments.put(key, frag);

        if (bAddToBackStack) {
            hasBackStackEntry = true;
        } else {
            hasBackStackEntry = false;
        }
    }

    /**
     * Fragment classes are checked first. Other Activity classes are started by Intent, and any
     * other class falls back to TravelActivity. The "fromActivity" extra always holds the name of
     * the class being started.
     */
    public final void invokeClass(Activity activity, Class c, Bundle fragmentArguments,
                                  boolean addToBackStack, boolean clearStack) {
        if (Fragment.class.isAssignableFrom(c)) {
            // fragments we can invoke directly
            showFragment(activity, c, fragmentArguments, addToBackStack, clearStack);

        } else if (Activity.class.isAssignableFrom(c)) {
            // activities
            Intent intent = new Intent(activity, c);
            // CLEAR_TOP finishes activities above an existing instance of the target. NO_HISTORY
            // keeps the started activity out of the history once the user leaves it.
            if (clearStack) intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (!addToBackStack) intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.putExtra("fromActivity", c.getName());
            activity.startActivity(intent);

        } else {

            // Unknown class: return to the main activity.
            Intent intent = new Intent(activity, TravelActivity.class);

            if (clearStack) {
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            if (!addToBackStack) {
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
            }
            intent.putExtra("fromActivity", TravelActivity.class.getName());
            activity.startActivity(intent);
        }
    }

    /** return a new fragment for the given class, or null if class is
     * not a fragment or cannot be instantiated.
     */
    private static Fragment newFragment(Class cls, Bundle bundle) {
        Fragment frag = null;

        if (Fragment.class.isAssignableFrom(cls)) {

            try {
                frag = (Fragment) cls.newInstance();
                frag.setArguments(bundle);
                UiUtils.logBundle(bundle);

                // Subclasses of BaseFragment get overlay enabled.
                try {
                    if (frag instanceof BaseFragment) {
                        BaseFragment bf = (BaseFragment) frag;
                        bf.overlayEnabled = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return frag;
    }

    /**
     * add a transition to the backstack, without animation.
     */
    public final void addToBackStack(Activity activity, Fragment fragment) {

        FragmentActivity fragmentActivity = (FragmentActivity) activity;
        FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();

        UiUtils.logBundle(fragment.getArguments());

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // We will not animate this one.
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        transaction.replace(R.id.content_frame, fragment, null);

        if (hasBackStackEntry) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
        this.hasBackStackEntry = true;
    }

    /**
     * Boolean indicating whether the next fragment shown is added to the stack.
     */
    public boolean hasBackStackEntry;

    /**
     * Returns false when the stack is empty, leaving the caller to handle back itself.
     * popBackStack() is asynchronous, so the pop has not happened yet when this returns. The
     * keyboard is hidden even if nothing is popped.
     */
    public final boolean popBackStack(Activity context) {
        boolean popped = false;

        FragmentActivity activity = (FragmentActivity) context;
        FragmentManager fragmentManager = activity.getSupportFragmentManager();

        UiUtils.hideKeyboard(context);

        if (hasBackStack(fragmentManager)) {
            fragmentManager.popBackStack();
            hasBackStackEntry = true;

            popped = true;
        }
        return popped;
    }

    public final void clearBackStack(FragmentManager fragmentManager) {
        int backStackCount = fragmentManager.getBackStackEntryCount();
        if (backStackCount > 0) {
            // A null name with POP_BACK_STACK_INCLUSIVE pops every entry at once. The fragment map
            // is cleared with it, and only when something was popped.
            fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            fragmentHolder.fragments.clear();
        }
    }

    public static boolean hasBackStack(FragmentManager fragmentManager) {

        boolean result = false;
        int backStackCount = fragmentManager.getBackStackEntryCount();
        if (backStackCount > 0) {
            result = true;
        }
        return result;
    }

    public static Fragment getVisibleFragment(FragmentManager fm) {
        // getFragments() can return null and can hold null slots. The first visible fragment in
        // list order is returned.
        List<Fragment> allFragments = fm.getFragments();
        if (allFragments == null)
            return null;

        for (Fragment fragment : allFragments) {
            if (fragment == null)
                continue;

            if (fragment.isVisible())
                return fragment;
        }
        return null;
    }

    public static void enableOptionsMenu(Fragment fragment) {

        fragment.setHasOptionsMenu(true);
    }

    /**
     * A null activity shows nothing. 503 and 404 show one unavailable dialog, -100 shows the given
     * message, and any other code shows one system error dialog. The two dialogs are skipped while
     * an instance is already showing.
     */
    public static void showError(final Activity activity, final int errorCode, String messageString) {
        if (activity != null) {
            FragmentActivity fragmentActivity = (FragmentActivity) activity;
            FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();

            // HTTP 503 (service unavailable) or 404 (not found)
            if (errorCode == 503 || errorCode == 404) {
                if (!SystemUnavailableDialog.isShowing()) {
                    DialogFragment systemUnavailableDialog = new SystemUnavailableDialog();
                    systemUnavailableDialog.show(fragmentManager, null);
                }
            } else {
                boolean handledAdvisoryError = false;
                if (errorCode == -100) {
                    DialogUtils.showMessage(activity, messageString, activity.getString(R.string.loading_failed_accept));
                    handledAdvisoryError = true;
                } else if (errorCode == -100) {
                    DialogUtils.showMessage(activity, messageString, activity.getString(R.string.loading_failed_accept));
                    handledAdvisoryError = true;
                }
                if (!handledAdvisoryError) {
                    if (!SystemErrorDialogFragment.isDialogShown()) {
                        DialogFragment fragment = new SystemErrorDialogFragment();
                        fragment.show(fragmentManager, null);
                    }
                }
            }
        }
    }
}
