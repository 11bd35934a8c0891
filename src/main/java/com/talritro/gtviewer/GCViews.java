package com.talritro.gtviewer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.talritro.Diba.R;

import unnamed.BaseActivity;
import unnamed.BaseFragment;
import unnamed.PointListFragment;
import unnamed.PointListMapFragment;
import unnamed.SearchListFragment;

/**
 * Main views screen: the items as a list or on the map, chosen by FIRST_VIEW_EXTRA (a ViewMode
 * ordinal), under the search bar whose "show all" button follows the search text.
 */
public class GCViews extends BaseActivity {

	public static String FIRST_VIEW_EXTRA = "FIRST_VIEW_EXTRA";

	public enum ViewMode {
		list, map
	}

	private SearchListFragment contentFragment;

	/**
	 * Links leave the app's web screen to whatever handles them outside.
	 */
	public static void openExternal(Activity activity, String url) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public BaseFragment getContentFragment() {
		return contentFragment;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gc_views);
		ViewMode mode = ViewMode.values()[getIntent().getIntExtra(FIRST_VIEW_EXTRA, ViewMode.map.ordinal())];

		Bundle args = new Bundle();
		args.putString("mode", getIntent().getStringExtra("mode"));
		if (getIntent().hasExtra("EXTRA_SORT_METHOD")) {
			args.putInt("EXTRA_SORT_METHOD", getIntent().getIntExtra("EXTRA_SORT_METHOD", 0));
		}
		Fragment view = Fragment.instantiate(this, mode == ViewMode.list ? PointListFragment.class.getName()
				: PointListMapFragment.class.getName(), args);
		contentFragment = new SearchListFragment();
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.search_frame, contentFragment)
				.replace(R.id.content_frame, view)
				.commit();
		setupTitle();
	}
}
