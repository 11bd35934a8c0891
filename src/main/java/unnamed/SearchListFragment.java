/*
 * Fragment with a "show all" button whose visibility follows a search text, plus a dialog that
 * sends typed text to it. A click on the button, or an empty or null text, hides the button, and
 * any other text shows it. The dialog's accept button passes its text to the content fragment of
 * the GCViews host. setupViews also reads a sort mode index from the hosting activity's intent.
 * onCreateView sets InfoClient before calling setupViews, because that step may ask InfoClient for
 * the mode.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.talritro.Diba.R;
import com.talritro.gtviewer.GCViews;
import com.talritro.gtviewer.InfoClient;

public class SearchListFragment extends BaseFragment {
	protected View rootView;
	protected AppUtils.SortMode sortMethod;
	protected InfoClient infoClient;

	private void setupViews() {
		// A click passes an empty text, which hides the button.
		rootView.findViewById(R.id.btn_veure_tots).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateShowAllButton("");
			}
		});

			// -1 means no mode was passed, and sortMethod is then left unchanged.
			int sortMethodIndex = getActivity().getIntent().getIntExtra("EXTRA_SORT_METHOD", -1);
			if (sortMethodIndex > -1) {
				// The extra is a SortMode ordinal. An index past the last value falls back to the
				// mode saved in InfoClient.
				if (AppUtils.SortMode.values().length > sortMethodIndex) {
					sortMethod = AppUtils.SortMode.values()[sortMethodIndex];
					if (sortMethod.equals(AppUtils.SortMode.distance) && infoClient.isRecommenderOn()) { // Set profile index as default
						sortMethod = AppUtils.SortMode.profile;
					}
				} else {
					sortMethod = infoClient.getSortMethod();
				}
			}

	}

	@Override
	public void updateShowAllButton(String text) {
		// Only whether the text is empty matters; the text itself is not shown anywhere.
		if (text == null || text.equals("")) {
			rootView.findViewById(R.id.btn_veure_tots).setVisibility(View.GONE);
		} else {
			Button btnViewAll = (Button) rootView.findViewById(R.id.btn_veure_tots);
			btnViewAll.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onSearchCleared() {

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		infoClient = (InfoClient) getActivity().getApplication();

		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.gc_list_menu, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);

		// The view is inflated once and kept. A later onCreateView returns the same rootView and
		// runs setupViews on it again.
		if (rootView == null)
			rootView = inflater.inflate(R.layout.gc_list, container, false);

		infoClient = (InfoClient) getActivity().getApplication();

		setupViews();
		return rootView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();

		return super.onOptionsItemSelected(item);
	}

	public static class SearchDialogFragment extends DialogFragment {

		/**
		 * title is a string resource id. It is kept in the arguments so it survives when the
		 * fragment is re-created.
		 */
		public static SearchDialogFragment newInstance(int title) {
			SearchDialogFragment frag = new SearchDialogFragment();
			Bundle args = new Bundle();
			args.putInt("title", title);
			frag.setArguments(args);
			return frag;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			int title = getArguments().getInt("title");

			View searchView = LayoutInflater.from(getActivity()).inflate(R.layout.gtlist_search, null);
			final EditText searchEdit = (EditText) searchView.findViewById(R.id.search_edit);
			return new AlertDialog.Builder(getActivity())
					.setTitle(title)
					.setView(searchView)
					.setPositiveButton(R.string.acceptar,
							new DialogInterface.OnClickListener() {
								// The host activity must be a GCViews whose content fragment
								// accepts the text.
								public void onClick(DialogInterface dialog, int whichButton) {
									((GCViews) getActivity()).getContentFragment().updateShowAllButton(searchEdit.getText().toString());
								}
							}
					)
					.create();
		}
	}
}
