package ca.gc.dfatd.travel.android.roca;

import android.os.Bundle;

import ca.gc.dfatd.travel.android.R;
import ca.gc.dfatd.travel.android.screens.AssistanceDetailFragment;

/**
 * The registered "ROCA" page: the bundled page of the roca content category, or the one the server
 * sent, shown like the settings' information pages.
 */
public class RocaFragment extends AssistanceDetailFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered pages are created with no arguments, so the page names its own title and
        // bundled page.
        Bundle args = new Bundle();
        args.putString(ASSET_TITLE_KEY, getString(R.string.title_roca));
        args.putString(ASSET_NAME_KEY, getString(R.string.asset_roca));
        setArguments(args);
        super.onCreate(savedInstanceState);
    }
}
