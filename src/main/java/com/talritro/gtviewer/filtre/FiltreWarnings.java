/*
 * Lists warning categories for selection. The list has one header with id -1, reusing the
 * point-type title, followed by the enabled warning types that have at least one entry, sorted.
 * The total count is refreshed on each resume.
 */
package com.talritro.gtviewer.filtre;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.TextView;

import com.talritro.Diba.R;
import com.talritro.gtviewer.InfoClient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import unnamed.Category;
import unnamed.SelectionListAdapter;

public class FiltreWarnings extends ListActivity {
	SelectionListAdapter adapter;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.filtrelist);
				
		InfoClient infoClient = (InfoClient)getApplication();
		ArrayList categories = new ArrayList();
		categories.add(new Category(-1,getString(R.string.punts_tipus)));

		Collection<Category> cats = infoClient.getWarningTypes().values();
		ArrayList catsEnabled = new ArrayList();
		for (Category cat : cats) {
			// Both conditions must hold: a disabled type, or one with count 0, is not listed.
			if (cat.enabled && cat.count > 0) {
				catsEnabled.add(cat);
			}
		}	
		Collections.sort(catsEnabled);
		categories.addAll(catsEnabled);

		adapter = new SelectionListAdapter(this, categories, (TextView) findViewById(R.id.txt_filter_subtitle)); 
        setListAdapter(adapter);	
	}

	@Override
	protected void onResume() {
		super.onResume();
		adapter.updateTotalCount();
	}
	
}
