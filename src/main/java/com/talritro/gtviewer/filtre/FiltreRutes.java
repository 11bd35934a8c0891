/*
 * Lists route categories for selection in up to three groups: modalities, themes and difficulties.
 * Each group opens with a header Category with id -1 and is followed by its enabled entries,
 * sorted. A group appears only when its map holds more than one entry, counted before disabled
 * entries are dropped.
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

public class FiltreRutes extends ListActivity {
	SelectionListAdapter adapter;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.filtrelist);

		InfoClient infoClient = (InfoClient)getApplication(); 
        ArrayList categories = new ArrayList();

        // Populate modality types list
        Collection<Category> cats = infoClient.getRouteModalityTypes().values();
        // The test counts all types, not only enabled ones. Two modalities with one disabled still
        // give the header plus a single entry, while a lone modality hides the whole group.
        if (cats.size() > 1) {
			categories.add(new Category(-1,getString(R.string.rutes_modalitats)));
			ArrayList catsEnabled = new ArrayList();
			for (Category cat : cats) {
				if (cat.enabled)
					catsEnabled.add(cat);
			}	
		    Collections.sort(catsEnabled);
			categories.addAll(catsEnabled);
        }

        // Add route themes
        cats = infoClient.getRouteThemeTypes().values();
        // Route types are filtered only on enabled, not on count as points and warnings are.
        if (cats.size() > 1) {
        	ArrayList catsEnabled = new ArrayList();
			categories.add(new Category(-1,getString(R.string.rutes_tematiques)));
			for (Category cat : cats) {
				if (cat.enabled) {
					catsEnabled.add(cat);
				}
			}
			Collections.sort(catsEnabled);
			categories.addAll(catsEnabled);
        }

        // Add route difficulties
        cats = infoClient.getRouteDifficultyTypes().values();
        if (cats.size() > 1) {
			categories.add(new Category(-1,getString(R.string.rutes_dificultats)));
			ArrayList catsEnabled = new ArrayList();
			for (Category cat : cats) {
				if (cat.enabled) {
					catsEnabled.add(cat);
				}
			}
			Collections.sort(catsEnabled);
			categories.addAll(catsEnabled);
        }

		adapter = new SelectionListAdapter(this, categories, (TextView) findViewById(R.id.txt_filter_subtitle));
        setListAdapter(adapter);			
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including the first one after onCreate.
		adapter.updateTotalCount();
	}

}
