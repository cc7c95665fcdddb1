package ca.gc.dfatd.travel.android.utils.links;

import android.content.Context;
import android.content.Intent;

import ca.gc.dfatd.travel.android.utils.UiUtils;

/**
 * Opens links outside the app: a web address in the app that handles it, an email address in the
 * email app the user picks.
 */
public final class LinkLauncher {

    private LinkLauncher() {}

    /**
     * Does nothing when no installed app can open the URL.
     */
    public static void launch(String url, Context context) {
        Intent intent = UiUtils.createViewIntent(url, context);
        if (intent != null) {
            context.startActivity(intent);
        }
    }

    public static void launchEmail(String address, Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
        Intent chooser = Intent.createChooser(intent, "Send Email");
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
