/*
 * List adapter that shows categories as checkable rows and keeps a label with a running total. The
 * constructor drops "punts" categories that have no points, storing each one's count on the
 * category, and then fills the total label. getView builds a fresh ItemView for every call. Rows
 * with negative ids become plain header bars. Other rows hold a checkbox, an optional icon loaded
 * asynchronously, and the name, plus a count line for "punts" rows. Checkbox clicks write the
 * checked state back to the category and refresh the total.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talritro.Diba.R;
import com.talritro.gtviewer.InfoClient;

import java.util.ArrayList;

public class SelectionListAdapter extends BaseAdapter {
	
	protected InfoClient infoClient;
	
	private ArrayList<Category> items;
	
	Activity activity;
	
	/**
	 * Icon row height in raw pixels; icon width is scaled to keep the aspect ratio.
	 */
	private static int rowImageSize = 100;
	
	private TextView totalView;
	
	public SelectionListAdapter( Activity activity, ArrayList<Category> elements, TextView totalView ) 
	{
		this.activity = activity;
		this.totalView = totalView;
		infoClient = (InfoClient) this.activity.getApplication();
		// Filtering overwrites the count field on the passed "punts" categories, so the caller's
		// objects change too.
		items = filterItems(elements);
		updateTotalCount();
	}
	
	// Drops point categories that contain no elements
	private ArrayList<Category> filterItems( ArrayList<Category> elements )
	{
		ArrayList<Category> filteredElements = new ArrayList<Category>();
		for( Category category : elements ) {
			if( category.section.equals("punts") ) {
				category.count = infoClient.countPointsOfType(category);
				if( category.count > 0 ) {
					filteredElements.add(category);
				}
			}
			else {
				filteredElements.add(category);
			}
		}
		return filteredElements;
	}
	
	
	public Category getElement(int position)
	{
		return items.get(position);
	}
	
	public void updateTotalCount()
	{
		int total = 0;
		// With fewer than two rows the total stays 0. Otherwise the section of the row at position
		// 1 chooses between counting visible routes and counting visible points.
		if( items != null && items.size() > 1 ) {			
			if( items.get(1).section.equals("rutas") ) {
				total = MapItem.countVisible(infoClient);
			}
			else {	
				total = infoClient.countVisiblePoints();
			}
		}
		
		String totalMsg = activity.getString(R.string.total_of_selected_elements) + ": " + total;
		
		if( totalView != null ) {
			// A null totalView is allowed; the count is then computed but shown nowhere.
			totalView.setText(totalMsg);
		}
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return getElement(position);
	}	
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemView itemView;
		itemView = new ItemView(activity, items.get(position));
		return itemView;
	}
	
	
	public class ItemView extends LinearLayout{
		public final Category element;
		
		/**
		 * Stays null for header rows, which have no checkbox.
		 */
		private CheckBox checkBox = null;		
		
	    public ItemView(Context context, final Category category) {
	        super(context);

	        this.element = category;
	        setBackgroundColor(Color.WHITE);
	        setOrientation(LinearLayout.HORIZONTAL);
	        
	        // A negative id marks a section header row
	        if(category.id<0)
	        {        	
	            TextView textViewName = new TextView(context);	        
	            textViewName.setText(category.name);	        
	            textViewName.setClickable(false);
	            textViewName.setFocusable(false);
	            textViewName.setFocusableInTouchMode(false);
	            textViewName.setTextColor(Color.WHITE);
	            textViewName.setTextSize(24);
	            textViewName.setGravity(Gravity.CENTER_HORIZONTAL);
	            textViewName.setBackgroundColor(context.getResources().getColor(R.color.menu_active_color));
	        
	            LayoutParams lp = new LayoutParams( LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT );
	        
	            addView( textViewName, lp);	           
	        }        
	        else
	        {
	            checkBox = new CheckBox(context); 
	            checkBox.setPadding(20, 0, 30, 0);
	            checkBox.setChecked(category.checked);
	            checkBox.setOnClickListener( new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The category's flag is written before the total is recounted, so the
						// label reflects this click.
						element.checked = checkBox.isChecked();			
						updateTotalCount();
					}
				});

	            
	            LayoutParams chp = new LayoutParams( LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT ); 
	            
	            addView(checkBox, chp);
	            
	            if(category.imgUrl != null)
	            {
	            	final ImageView icon = new ImageView(context);

		            // loadIcon returns whatever drawable is available now, possibly null, and
		            // later signals this Handler. The handler reads element.icon, not the message.
		            // new Handler() binds to the calling thread's looper, here the UI thread that
		            // runs getView.
		            Drawable d = category.loadIcon(infoClient, new Handler() {
						@Override
						public void handleMessage(Message msg) {
							// loadIcon reports on every call, also with a cached icon, so the rows
							// are rebuilt only when the icon shown changes; otherwise the rebuilt
							// rows would call loadIcon and report again without end.
							boolean changed = icon.getDrawable() != element.icon;
							icon.setImageDrawable(element.icon);
							if (changed) notifyDataSetChanged();
							// Drawables without an intrinsic size report -1, so the positive check
							// avoids a zero or negative scale.
							if(element.icon!=null && element.icon.getIntrinsicHeight()>0) {
					            double scale = (double)rowImageSize/element.icon.getIntrinsicHeight();
					        	LayoutParams params = new LayoutParams((int)(scale*element.icon.getIntrinsicWidth()),rowImageSize);
					        	params.gravity = Gravity.CENTER_VERTICAL;
					        	params.setMargins(0, 0, 5, 0);
					        	icon.setLayoutParams( params );	
							}
						}
					});
		            
		            icon.setFocusable(false);
		            icon.setClickable(false);
		            
		            icon.setImageDrawable(d);
		            
		            LayoutParams ip;
		            
		            // A 300x200 icon gives scale 100/200 = 0.5, so its slot is 150x100. Without a
		            // usable drawable the slot is a 100x100 square.
		            if(d!=null && d.getIntrinsicHeight()>0) {
			            double scale = (double)rowImageSize/d.getIntrinsicHeight();
			            ip = new LayoutParams((int)(scale*d.getIntrinsicWidth()),rowImageSize);
		            }
		            else ip = new LayoutParams( rowImageSize, rowImageSize );
		            
		            icon.setPadding(3, 3, 3, 3);
		            ip.gravity = Gravity.CENTER_VERTICAL;
		            ip.setMargins(0, 0, 5, 0);
		            
		           
		            this.addView(icon, ip);
	            }
	        	
	            TextView textViewName = new TextView(context);
		        
	            textViewName.setText(category.name);
		        
	            textViewName.setClickable(false);
	            textViewName.setFocusable(false);
	            textViewName.setFocusableInTouchMode(false);
	            textViewName.setTextColor(Color.BLACK);
	            textViewName.setTextSize(20);	            
	            textViewName.setLayoutParams( new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT) ); 	            	            
	            textViewName.setGravity(Gravity.CENTER_VERTICAL);
	        
	            // Only "punts" rows carry a count, so only they get a second line under the name.
	            if(!category.section.equals("punts")) {
	            	//(width, height)
	            	this.addView(textViewName, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
	            }
		        else {
		        	TextView textViewTotal = new TextView(context);
		        	int total = category.count;  
		        	// A count of exactly 1 uses the singular string; 0 and every other count use
		        	// the plural.
		        	String totalStr = "(" + total + " " + (total == 1 ? context.getString(R.string.element) : context.getString(R.string.elements) ) + ")";		        	
		        	textViewTotal.setText( totalStr );		        
		        	textViewTotal.setClickable(false);
		           	textViewTotal.setFocusable(false);
		        	textViewTotal.setFocusableInTouchMode(false);
		        	
		        	LinearLayout linLayout = new LinearLayout(context);
		        	linLayout.setOrientation(VERTICAL);
		        	linLayout.addView(textViewName, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
		        	linLayout.addView(textViewTotal, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));		        	
		        	this.addView(linLayout, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));		        
		        }
	        }
	    }
	}
}
