/*
 * Binds Comment objects to inflated list rows, showing a star rating, the comment text and its
 * date. getView reuses a recycled row when given one.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.talritro.Diba.R;

import java.util.List;

public class CommentAdapter extends ArrayAdapter<Comment> {

    private List<Comment> comments;
    private Context context;

    public CommentAdapter(Context context, int resource, List<Comment> objects) {
        super(context, resource, objects);
        this.comments = objects;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Every field is set on each call, so a recycled row keeps nothing from an earlier
        // comment; a null rating or one of -1 or below shows zero stars, and a null text or date
        // shows empty.
        final Comment _comment = getItem(position);

        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Because the row is inflated with no parent, layout params on its root element are
            // not applied.
            convertView = vi.inflate(R.layout.gc_row_comments, null);
        }

        // Rating
        if (_comment.rating != null && _comment.rating > -1)
            ((RatingBar) convertView.findViewById(R.id.rating)).setRating(_comment.rating.floatValue());
        else
            ((RatingBar) convertView.findViewById(R.id.rating)).setRating(0);

        // Text
        if (_comment.text != null)
            ((TextView) convertView.findViewById(R.id.txt_comment)).setText(_comment.text);
        else
            ((TextView) convertView.findViewById(R.id.txt_comment)).setText("");

        // Date
        if (_comment.date != null)
            ((TextView) convertView.findViewById(R.id.txt_date)).setText(AppUtils.formatDate(_comment.date));
        else
            ((TextView) convertView.findViewById(R.id.txt_date)).setText("");


        return convertView;
    }
}
