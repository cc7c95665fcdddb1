/*
 * Shows a single error message in a fragment whose title comes from a string resource. The factory
 * stores the message in the arguments bundle, and onCreateView reads it back into the layout's
 * text view each time the view is built. As a result, a recreated fragment shows the same message.
 */
package ca.gc.dfatd.travel.android.nav;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ca.gc.dfatd.travel.android.BaseFragment;
import ca.gc.dfatd.travel.android.R;

public class ErrorFragment extends BaseFragment {
	private final static String TAG = ErrorFragment.class.getSimpleName();
	private String message;
  private TextView errorText;
	
	/**
	 * The message is kept in the arguments, which the framework restores when it recreates the
	 * fragment, and applied when the view is created. A null message shows empty text.
	 */
	public static ErrorFragment newInstance(final String message) {
    final ErrorFragment fragment = new ErrorFragment();
    final Bundle args = new Bundle();
    args.putString("message", message);
    fragment.setArguments(args);
    return fragment;
	}
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View fragmentView = inflater.inflate(R.layout.fragment_error, container, false);

        errorText = (TextView)fragmentView.findViewById(R.id.tvError);
        // Arguments must be present, as set by newInstance; a fragment built with the plain
        // constructor has none here.
        message = getArguments().getString("message");
        errorText.setText(message);
        
        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public final String getTitle() {
        // Needs the fragment to be attached, since the resources come from its context.
        return getContext().getResources().getString(R.string.title_error);
    }
}
