/*
 * Shows filter groups and their children in an expandable list and turns expand and collapse
 * events into navigation. A group with children expands in place unless it has a visual image and
 * other groups are listed; then a new GCInitFilters screen is opened for it. A group without
 * children is opened through the activity's openFilter. Row icons are loaded by the group's code,
 * cached on the FilterGroup and then redrawn through notifyDataSetChanged. Arrow colour and group
 * row layout follow the filter_color_mode string, where 1 selects white arrows and the black row
 * layout.
 */
package unnamed;

import android.support.v4.content.ContextCompat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talritro.Diba.R;
import com.talritro.gtviewer.GCInitFilters;
import com.talritro.gtviewer.InfoClient;

import java.util.List;

public class FilterListAdapter extends BaseExpandableListAdapter {
	protected Activity activity;
	protected InfoClient client;
	protected List<FilterGroup> groups;
	private Bitmap leftArrowIcon;
	private Bitmap downArrowIcon;

	/**
	 * Both arrow bitmaps are built once here, AppUtils.defaultLimit dp converted to pixels: at
	 * density 2.0 the size is twice defaultLimit, truncated to an int.
	 */
	public FilterListAdapter(InfoClient client, Activity activity, List<FilterGroup> groups) {
		this.client = client;
		this.activity = activity;
		this.groups = groups;
		final float scale = activity.getResources().getDisplayMetrics().density;

		int color;

		if (this.activity.getResources().getString(R.string.filter_color_mode).equals("1")) {
			color = this.activity.getResources().getColor(R.color.white);
		} else {
			color = this.activity.getResources().getColor(R.color.black);
		}

		this.leftArrowIcon = BitmapUtils.createLeftArrow(
				(int) (AppUtils.defaultLimit * scale), color);

		this.downArrowIcon = BitmapUtils.createDownArrow(
				(int) (AppUtils.defaultLimit * scale), color);
	}

	/**
	 * Strips a group row down: hides the spinner and arrow and makes the background transparent,
	 * overriding the selector set just before.
	 */
	private void resetRowView(View rowView) {
		rowView.findViewById(R.id.progressImageLoad).setVisibility(View.GONE);
		rowView.findViewById(R.id.imgArrow).setVisibility(View.GONE);
		rowView.setBackgroundColor(this.activity.getResources().getColor(
				R.color.transparent));
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return this.groups.get(groupPosition).children.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		FilterGroup group = (FilterGroup) getGroup(groupPosition);
		// Example: group id 7, child 2 gives 14; child 0 gives 0 in every group.
		return group.id * childPosition;
	}

	@Override
	public int getChildType(int groupPosition, int childPosition) {
 		return 0;
    }

	@Override
    public int getChildTypeCount() {
		int count = 0;

		for (int i = 0; i < this.groups.size(); i++) {
			int groupChildrenSize = this.getChildrenCount(i);
			count += groupChildrenSize;
		}

    	// One type per child across all groups, plus one; getChildType returns 0 for every child,
    	// so all child rows share one recycling pool.
    	return count + 1;
    }

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final FilterGroup child = (FilterGroup) getChild(groupPosition, childPosition);

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.gc_row_init_child_filter, null);
		}

		// A recycled row drops the previous child's selector first.
		convertView.setBackgroundDrawable(null);
		if (child.hasTabColor()) {
			try {
				// If tabColor can't be turned into a selector, the row keeps its layout
				// background, which is none.
				convertView.setBackgroundDrawable(
					AppUtils.createPressedSelector(child.tabColor, activity));

			}catch (final NumberFormatException e) {

			}

		}

		TextView txtName = (TextView)convertView.findViewById(R.id.header_name);
        txtName.setText(child.name);
        convertView.findViewById(R.id.info_elem).setVisibility(
                View.GONE);

		final View progressView = convertView.findViewById(R.id.progressImageLoad);
		final ImageView icon = (ImageView) convertView.findViewById(R.id.icon);

		// A child without a code shows the camera drawable; a cached icon is reused; otherwise the
		// icon is loaded by code and the spinner stays until it arrives.
		if (child.code == null) {
			icon.setImageDrawable(
					ContextCompat.getDrawable(client, R.drawable.camera));

			progressView.setVisibility(View.GONE);
		} else if (child.icon != null) {
			icon.setImageDrawable(child.icon);
			progressView.setVisibility(View.GONE);
		} else {
			ImageLoader imageLoader = new ImageLoader(this.client.getImageCacheDir(),
					ContextCompat.getDrawable(this.client, R.drawable.no_connection),
					this.client);

			final FilterGroup _child = child;
			// The result is posted to the UI thread; storing it on the child makes the next bind
			// take the cached branch, and notifyDataSetChanged triggers that bind.
			imageLoader.load(child.code, new ImageLoader.DrawableCallback() {
				@Override
				public void onLoaded(final Drawable drawable) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
					_child.icon = drawable;
					icon.setImageDrawable(drawable);
					progressView.setVisibility(View.GONE);
					FilterListAdapter.this.notifyDataSetChanged();
						}
					});
				}
			});
		}

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		FilterGroup group = (FilterGroup) this.getGroup(groupPosition);

		// Children are shown in place only when the group has no visual image or is the only
		// group. Example: among three groups, one with a visual image and four children reports 0;
		// alone it reports 4.
		if (group.children != null &&
				(!group.hasVisualImage() || getGroupCount() == 1)) {
			return group.children.size();
		}

		return 0;
	}
	
	@Override
	public Object getGroup(int groupPosition) {
		return this.groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return this.groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		FilterGroup group = (FilterGroup) getGroup(groupPosition);
		return group.id;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		final FilterGroup group = (FilterGroup) getGroup(groupPosition);

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) this.activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A recycled row keeps whichever layout it was first inflated with.
			if (this.activity.getResources().getString(R.string.filter_color_mode).equals("1")) {
				convertView = inflater.inflate(R.layout.gc_row_init_filter_black, null);
			} else {
				convertView = inflater.inflate(R.layout.gc_row_init_filter, null);
			}
		}

		Drawable selector = null;

		// A tabColor that fails to parse leaves the row with no background; without a tabColor the
		// selector resource for the colour mode is used.
		if (group.hasTabColor()) {
			try {
				selector = AppUtils.createPressedSelector(
						group.tabColor, activity);

			} catch (final NumberFormatException e) {
				selector = null;
			}
		} else {
			if (this.activity.getResources().getString(R.string.filter_color_mode).equals("1")) {
				selector = ContextCompat.getDrawable(client, R.drawable.row_header_list_selector);
			} else {
				selector = ContextCompat.getDrawable(client, R.drawable.row_list_selector);
			}
		}

		// setBackground exists from API 16 (Jelly Bean); older versions take
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			convertView.setBackgroundDrawable(selector);
		} else {
			convertView.setBackground(selector);
		}

		// Applies only to the sole group, expanded, with a visual image; its name and icon are not
		// rebound in that case.
		if (isExpanded && group.hasVisualImage() &&
				getGroupCount() == 1) {
			// Strip the group row; its subgroups are shown below it.
			resetRowView(convertView);
		} else {

			// The arrow may have been hidden by resetRowView when this row was last bound.
			convertView.findViewById(R.id.imgArrow).setVisibility(View.VISIBLE);
			((TextView) convertView.findViewById(R.id.header_name)).setText(group.name);
			((TextView) convertView.findViewById(R.id.info_elem)).setVisibility(View.GONE);

			final View progressView = convertView.findViewById(R.id.progressImageLoad);
			final ImageView icon = (ImageView) convertView.findViewById(R.id.icon);

			if (group.code == null) {
				icon.setImageDrawable(
						ContextCompat.getDrawable(client, R.drawable.camera));

				progressView.setVisibility(View.GONE);
			} else if (group.icon != null) {
				icon.setImageDrawable(group.icon);
				progressView.setVisibility(View.GONE);
			} else {
				ImageLoader imageLoader = new ImageLoader(this.client.getImageCacheDir(),
						ContextCompat.getDrawable(this.client, R.drawable.no_connection),
						this.client);

				final FilterGroup _group = group;
				imageLoader.load(group.code, new ImageLoader.DrawableCallback() {
					@Override
					public void onLoaded(final Drawable drawable) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
						_group.icon = drawable;
						icon.setImageDrawable(drawable);
						progressView.setVisibility(View.GONE);
						FilterListAdapter.this.notifyDataSetChanged();
							}
						});
					}
				});
			}

			// A down arrow, flipped 180 degrees when expanded, marks groups that expand in place;
			// all others get the left arrow.
			if (group.children != null  && group.children.size() > 0 &&
				!group.hasVisualImage()) {

				if (isExpanded) {
					ImageView arrow = ((ImageView) convertView.findViewById(R.id.imgArrow));
					Bitmap rotated = ImageRotator.rotate(downArrowIcon, 180.0F);
					arrow.setImageBitmap(rotated);
				} else {
					ImageView arrow = ((ImageView) convertView.findViewById(R.id.imgArrow));
					arrow.setImageBitmap(downArrowIcon);
				}
				 
			} else {
				((ImageView) convertView.findViewById(R.id.imgArrow)).setImageBitmap(leftArrowIcon);
			}
		}

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public void onGroupCollapsed(int groupPosition) {
		// With several groups, a visual-image group opens its own screen keyed by parentFilterKey
		// and others collapse normally; a sole group's collapse is not passed to the superclass. A
		// group without children opens its filter, which needs the activity to be a GCInitFilters.
		FilterGroup group = (FilterGroup) this.getGroup(groupPosition);

		if (group.children != null && group.children.size() > 0) {

			if (this.getGroupCount() > 1 && group.hasVisualImage()) {
				Intent intent = new Intent(activity, GCInitFilters.class);
				intent.putExtra(GCInitFilters.parentFilterKey, group.id);
				activity.startActivity(intent);
			} else if (this.getGroupCount() > 1){
				super.onGroupCollapsed(groupPosition);
			}
		} else {
			((GCInitFilters) activity).openFilter(group);
		}
	}

	@Override
	public void onGroupExpanded(int groupPosition) {
		// With other groups listed, a visual-image group opens a new GCInitFilters screen for its
		// children; since getChildrenCount reports 0 for it, nothing unfolds in place. A sole
		// group or one without a visual image expands normally.
		FilterGroup group = (FilterGroup) this.getGroup(groupPosition);

		if (group.children != null && group.children.size() > 0) {

			if (this.getGroupCount() > 1 && group.hasVisualImage()) {
				Intent intent = new Intent(activity, GCInitFilters.class);
				intent.putExtra(GCInitFilters.parentFilterKey, group.id);
				activity.startActivity(intent);
			} else {
				super.onGroupExpanded(groupPosition);
			}
		} else {
			((GCInitFilters) activity).openFilter(group);
		}
	}

	
}
