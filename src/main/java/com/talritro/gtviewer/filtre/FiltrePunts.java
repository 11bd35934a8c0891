/*
 * Lists point categories for selection through SelectionListAdapter. The list starts with a header
 * entry with id -1 whose title depends on EXTRA_LAYERS, then the enabled point types that have at
 * least one point, sorted. When opened with EXTRA_LAYERS it ends with a second header and the
 * youtube and panoramio types. The adapter's total count is refreshed on every resume.
 */
package com.talritro.gtviewer.filtre;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.talritro.Diba.R;
import com.talritro.gtviewer.InfoClient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import unnamed.Category;
import unnamed.SelectionListAdapter;

public class FiltrePunts extends ListActivity {
	SelectionListAdapter adapter;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.filtrelist);

		InfoClient infoClient = (InfoClient)getApplication();
		ArrayList categories = new ArrayList();
		Intent i = getIntent();
		Boolean fromLayers = i.getBooleanExtra("EXTRA_LAYERS", false);
		if (fromLayers)
			categories.add(new Category(-1,getString(R.string.punts_principals)));
		else
			categories.add(new Category(-1,getString(R.string.punts_tipus)));

		Collection<Category> cats = infoClient.getPointTypes().values();
		ArrayList catsEnabled = new ArrayList();
		for (Category cat : cats) {
			// Types that are disabled or have a count of 0 are left out, so an enabled type with
			// no points does not appear.
			if (cat.enabled && cat.count > 0) {
				catsEnabled.add(cat);
			}
		}
		// Only the real types are sorted, by Category's natural order, so the header stays first.
		Collections.sort(catsEnabled);
		categories.addAll(catsEnabled);

		// Add static extra categories
		if (fromLayers) {
			categories.add(new Category(-1,getString(R.string.punts_externs)));
			categories.add(infoClient.youtubeType);
			categories.add(infoClient.panoramioType);
		}

		adapter = new SelectionListAdapter(this, categories, (TextView) findViewById(R.id.txt_filter_subtitle));
        setListAdapter(adapter);	
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// onResume also runs after onCreate, so the count is updated on first display as well as
		// on return.
		adapter.updateTotalCount();
	}
}
