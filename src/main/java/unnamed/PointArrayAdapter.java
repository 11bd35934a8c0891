/*
 * Category list adapter that adds nothing to CheckableItemAdapter and only passes its arguments
 * through.
 */
package unnamed;

import android.content.Context;

import java.util.List;

public class PointArrayAdapter extends CheckableItemAdapter {

    public PointArrayAdapter(Context context, int resourceId, List<Category> categories) {
        super(context, resourceId, categories);
    }
}
