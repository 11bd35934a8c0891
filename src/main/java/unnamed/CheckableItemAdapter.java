/*
 * Shows a list of Category objects as checkbox rows and keeps a checked flag for each category id
 * in a map, which starts with every id set to true. getView reuses rows through a ViewHolder
 * stored as the view tag. It loads each row's icon with Glide, using a request built by the
 * application's InfoClient, and sets the checkbox from the map's flag. setChecked writes to the
 * map, and getCheckedIds reads back the ids whose flag is true.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.talritro.Diba.R;
import com.talritro.gtviewer.InfoClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CheckableItemAdapter extends ArrayAdapter<Category>
  {
		protected int layoutId;
		protected LayoutInflater inflater;
	  /**
	   * Keyed by category id widened to long. getView unboxes the value, so each displayed id
	   * needs an entry; the constructor supplies one for every category in the initial list.
	   */
	  protected HashMap<Long, Boolean> checked;
	  protected Context context;
    protected InfoClient client;

	  public CheckableItemAdapter(Context context, int layoutId, List<Category> objects) 
    {
				super(context, layoutId, objects);
		    this.layoutId = layoutId;
        inflater = null;
		    checked = new HashMap<>();
		    inflater = LayoutInflater.from(context);
		    this.context = context;
        // The context must be an Activity whose Application is an InfoClient, otherwise these
        // casts throw ClassCastException.
        client = (InfoClient)(((Activity)this.context).getApplication());
		    // every item starts out checked
		    for (Category type : objects)
        {
		      checked.put((long)type.id, true);
        }
	  }
	  
	  /**
	   * Narrows each true key back to int. The order follows HashMap key iteration, not list
	   * position.
	   */
	  private ArrayList<Integer> collectChecked(HashMap<Long, Boolean> checked) 
    {
	      ArrayList<Integer> result = new ArrayList<>();
	      for (long key : checked.keySet()) 
        {
	          if (checked.get(key) == true)
                  result.add((int)key);
	      }
	      return result;
	  }

	  public ArrayList<Integer> getCheckedIds() {
	      return collectChecked(checked);
	  }
	  
	  /**
	   * Rows already on screen keep their old checkbox state until getView runs for them again.
	   */
	  public void setChecked(long id, boolean isChecked) {
	      checked.put(id, isChecked);
	  }

	  @Override
	  public long getItemId(int position) {
		  Category c = getItem(position);
		  return c.id;
	  }
	  
	  @Override
	  public View getView(final int position, View convertView, ViewGroup parent) {
	    View view = convertView;
	    final ViewHolder holder;
	    final Category type = getItem(position);
	    // view holder stuff
	    if (null == view) {
	      view = inflater.inflate(layoutId, parent, false);
	      holder = new ViewHolder();
	      holder.itemId = type.id;
	      holder.checkBox = (CheckBox)view.findViewById(R.id.checkbox);
	      holder.icon = (ImageView)view.findViewById(R.id.icon);
	      holder.nameView = (TextView)view.findViewById(R.id.name);
	      view.setTag(holder);
	    }else {
	      holder = (ViewHolder) view.getTag();
	    }

	    // Set values
        if (null != type.imgUrl)
        {
            // The client turns the relative image path into an absolute URL and then into the
            // GlideUrl request that Glide crops into the row's icon.
            GlideUrl request = client.buildRequest(client.getAbsoluteUrl(type.imgUrl));

            Glide
                    .with(context)
                    .load(request)
                    .centerCrop()
                    .into(holder.icon);
        }
        else
        {
            // A recycled row drops the previous category's icon, and its load if still running.
            Glide.clear(holder.icon);
            holder.icon.setImageDrawable(null);
        }
	    holder.nameView.setText(type.name);
	    // If the id has no entry in checked, for example a category added after construction
	    // without setChecked, unboxing the null throws NullPointerException.
	    holder.checkBox.setChecked(checked.get((long)type.id));

	    return view;
	  }

	  public static class ViewHolder {
	      public int itemId;
	      public ImageView icon;
	      public TextView nameView;
	      public CheckBox checkBox;
	  }
	}
