/*
 * Shows the media images of one point or route in a full-screen slider. The "type" extra ("punts"
 * or "rutas") picks the map, "id" picks the item and "position" picks the opening slide. Back, or
 * a tap on any slide, ends the screen and returns the slide on view as the "position" result.
 * Images not yet on hand are filled in when a handler is called, and automatic cycling stops in
 * onPause and restarts in onResume.
 */
package com.talritro.gtviewer.list;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.daimajia.slider.library.SliderLayout;
import com.talritro.Diba.R;
import com.talritro.gtviewer.InfoClient;

import java.io.File;

import unnamed.BaseActivity;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import unnamed.MediaCollection;

public class ImageSlider extends BaseActivity {

	SliderLayout slider;
	InfoClient app;
	MediaCollection mediaItem;

	@Override
	public void onBackPressed() {
		// The result is set and finish called before super.onBackPressed, so the caller gets the
		// current position rather than a cancelled result.
		finishWithPosition(slider.getCurrentPosition());
		super.onBackPressed();
	}

	protected void finishWithPosition(int pos) {
		// Return position
		Intent output = new Intent();
		output.putExtra("position",pos);
		setResult(Activity.RESULT_OK, output);
		finish();
	}


	@Override
	public void onCreate(Bundle savedBundle) {
		super.onCreate(savedBundle);
		setContentView(R.layout.image_slider);
		
		app = (InfoClient)getApplication();
		
        int id = getIntent().getIntExtra("id",-1);
        String stringType = getIntent().getStringExtra("type");
        int startPosition = getIntent().getIntExtra("position",0);
        if ("punts".equals(stringType))
			mediaItem = app.getPoints().get(id).media;
        else if ("rutas".equals(stringType))
			mediaItem = app.getRoutes().get(id).media;

		slider = (SliderLayout)findViewById(R.id.slider);
    	slider.setVisibility(View.VISIBLE);
    	findViewById(R.id.slider_indicator).setVisibility(View.VISIBLE);
		for (int i = 0 ; i < mediaItem.drawables.size() ; i ++) {
			DefaultSliderView sliderView = new DefaultSliderView(app);
			sliderView.setScaleType(BaseSliderView.ScaleType.FitCenterCrop);
			final DefaultSliderView slideView = sliderView;
			final int index = i;
			// The handler sets the image once it becomes available
			File imageFile = mediaItem.getImageFile(i,app,
					new Handler() {
						@Override
						public void dispatchMessage(Message msg) {
							slideView.image(mediaItem.getImageFile(index,app,null));
						}
					});
			// A slide with no file yet is still added, and stays empty until the handler sets its
			// image.
			if (imageFile != null)
				sliderView.image(imageFile);
			slider.addSlider(sliderView);

			sliderView.setOnSliderClickListener(new BaseSliderView.OnSliderClickListener() {
				@Override
				public void onSliderClick(BaseSliderView baseSliderView) {
					finishWithPosition(slider.getCurrentPosition());
				}
			});
		}
        

        slider.setPresetTransformer(SliderLayout.Transformer.Accordion);
        slider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
		slider.setPresetTransformer(SliderLayout.Transformer.Tablet);

		// 4000 ms between automatic slide changes.
		slider.setDuration(4000);
        // Jumps straight to the requested slide, the first one by default, without animating.
        slider.setCurrentPosition(startPosition, false);
	}
	
	@Override
	public void onPause() {
		if (slider != null)
			slider.stopAutoCycle();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The automatic slide changes stopped in onPause start again.
		if (slider != null)
			slider.startAutoCycle();
	}

}
