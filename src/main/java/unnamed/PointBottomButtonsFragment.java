/*
 * Builds a button bar for the point whose id comes from the fragment arguments and shows either
 * the add or the remove favourite button from the point's stored flag. A favourite tap saves the
 * change, shows a toast and swaps the buttons. The comments button opens Comments with the feature
 * name and the id. The click handlers share the id and rootView set in onCreateView.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.talritro.Diba.R;
import com.talritro.gtviewer.InfoClient;
import com.talritro.gtviewer.list.Comments;

import java.util.Date;

/**
 * The action buttons under a point's info: add to or remove from favourites, and its comments.
 */
public class PointBottomButtonsFragment extends Fragment {
    private View rootView;
    private InfoClient infoClient;
    private int id;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_point_bottom_buttons, container, false);
        infoClient = (InfoClient) getActivity().getApplication();
        // The arguments must exist, and a missing "id" key reads as 0.
        id = getArguments().getInt("id");

        Point point = infoClient.getPoints().get(id);
        // A point absent from the client's map shows the add button, like one that is not a
        // favourite.
        setFavoriteState(point != null && point.favorite);

        rootView.findViewById(R.id.add_favorite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveFavorite(true);
                Toast.makeText(getActivity(), R.string.added_to_favorites_list, Toast.LENGTH_LONG).show();
                setFavoriteState(true);
            }
        });
        rootView.findViewById(R.id.delete_favorite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveFavorite(false);
                Toast.makeText(getActivity(), R.string.deleted_from_favorites_list, Toast.LENGTH_LONG).show();
                setFavoriteState(false);
            }
        });
        rootView.findViewById(R.id.but_comments).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent comments = new Intent(getActivity(), Comments.class);
                comments.putExtra("type", AppUtils.MapFeature.punts.name());
                comments.putExtra("id", id);
                startActivity(comments);
            }
        });
        return rootView;
    }

    /**
     * With the local profile on, the client's favourite list is updated first; the recorded action
     * always follows, with value 1 for adding and -1 for removing.
     */
    private void saveFavorite(boolean favorite) {
        if (InfoClient.useLocalUserProfile) {
            if (favorite) infoClient.addFavorite(id, AppUtils.MapFeature.punts);
            else infoClient.removeFavorite(id, AppUtils.MapFeature.punts);
        }
        // The lists read the favourite marks from the stored actions, whichever profile is used.
        UserAction action = new UserAction(id, AppUtils.MapFeature.punts.ordinal(), null,
                AppUtils.ItemInteraction.favorite_item.ordinal(), favorite ? 1f : -1f, new Date());
        infoClient.saveUserAction(action);
    }

    /**
     * Exactly one of the two buttons is visible; the other is GONE, so it takes no space.
     */
    private void setFavoriteState(boolean favorite) {
        rootView.findViewById(R.id.add_favorite).setVisibility(favorite ? View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.delete_favorite).setVisibility(favorite ? View.VISIBLE : View.GONE);
    }
}
