/*
 * Reads src_url, link_url and the start menu's filter extras from the launching intent. The image
 * loads through ImageLoader and is set on the UI thread. Continue rebuilds the intent for the
 * filter named in DEFAULT_VIEW and closes the banner.
 */
package com.talritro.gtviewer;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.talritro.Diba.R;

import unnamed.BaseActivity;
import android.support.v4.content.ContextCompat;
import unnamed.ImageLoader;

/**
 * Banner shown before an "available" start-menu filter: the image of src_url, which opens
 * link_url when tapped; Continue goes on to the filter's own screen.
 */
public class GCBanner extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gc_banner);
		final ImageView banner = (ImageView) findViewById(R.id.img_banner);
		final String linkUrl = getIntent().getStringExtra("link_url");
		String srcUrl = getIntent().getStringExtra("src_url");
		if (srcUrl != null) {
			// runOnUiThread makes the view update happen on the UI thread whichever thread calls
			// onLoaded.
			new ImageLoader(infoClient.getImageCacheDir(), ContextCompat.getDrawable(infoClient, R.drawable.no_connection), infoClient)
					.load(srcUrl, new ImageLoader.DrawableCallback() {
						@Override
						public void onLoaded(final Drawable d) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									banner.setImageDrawable(d);
								}
							});
						}
					});
		}
		banner.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without link_url a tap does nothing.
				if (linkUrl != null) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl)));
				}
			}
		});
		findViewById(R.id.btn_continue).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openTarget();
			}
		});
	}

	/**
	 * DEFAULT_VIEW holds the filter type name; the extras of the start menu go on with it.
	 */
	private void openTarget() {
		String defaultView = getIntent().getStringExtra(GCInitFilters.defaultViewKey);
		// valueOf throws on a name that is not a FilterType constant; a missing extra passes null
		// on.
		GCInitFilters.FilterType filter = defaultView != null ? GCInitFilters.FilterType.valueOf(defaultView) : null;
		// Copying every extra and the data URI keeps the start menu's parameters for the filter
		// screen.
		Intent intent = new Intent().putExtras(getIntent());
		intent.setData(getIntent().getData());
		intent = GCInitFilters.buildIntent(intent, filter, getIntent().getStringArrayExtra(GCInitFilters.actionParamKey), this, infoClient);
		// buildIntent may return null, and then nothing starts, but the banner still finishes.
		if (intent != null) {
			GCInitFilters.startFilterActivity(filter, this, intent);
		}
		finish();
	}
}
