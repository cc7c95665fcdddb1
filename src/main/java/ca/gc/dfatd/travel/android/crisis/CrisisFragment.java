package ca.gc.dfatd.travel.android.crisis;

import android.os.Bundle;

import ca.gc.dfatd.travel.android.R;
import ca.gc.dfatd.travel.android.screens.AssistanceDetailFragment;

/**
 * The registered "CRISIS" page. No content of its own is bundled, so the page shows its title
 * over an empty page.
 */
public class CrisisFragment extends AssistanceDetailFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered pages are created with no arguments; without an asset name nothing is loaded.
        Bundle args = new Bundle();
        args.putString(ASSET_TITLE_KEY, getString(R.string.title_crisis));
        setArguments(args);
        super.onCreate(savedInstanceState);
    }
}
