/*
 * Shows the detail page of one route, picked by the "id" argument, in the fragment_info_polylines
 * layout. onCreateView keeps the inflated view in contentView, and onViewCreated then adds a
 * ProfileFragment and fills the page through showPolyline, whose helpers all look up their views
 * in contentView. showPolyline reads the route from the client's route map, then shows its media,
 * links, theme, type and difficulty labels, route data and extra info.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talritro.Diba.R;
import com.talritro.gtviewer.InfoClient;

/**
 * A simple {@link Fragment} subclass.
 */
public class PolylineInfoFragment extends PointInfoBaseFragment {

    public PolylineInfoFragment() {
    }

    private void addProfileFragment() {
        // The profile fragment gets this fragment's own arguments, so it reads the same "id" and
        // charts the same route.
        ProfileFragment profileFragment = (ProfileFragment) Fragment.instantiate(
                getContext(),
                ProfileFragment.class.getName(),
                getArguments());
        ((BaseActivity) getActivity()).showFragment(R.id.profile_fragment_placeholder, profileFragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Kept in contentView because showPolylineInfo looks up its text views there, so it only
        // works after this has run.
        contentView = inflater.inflate(R.layout.fragment_info_polylines, container, false);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // feature is set before the profile fragment and the route data are shown.
        feature = AppUtils.MapFeature.rutas;
        addProfileFragment();
        showPolyline();
    }

    private void showPolyline() {
        // The id comes from the same arguments bundle that was passed on to the profile fragment.
        int id = getArguments().getInt("id");  //pilla el id
        Route route = infoClient.getRoutes().get(id);
        // Ids below 1 are only logged; the calls below still go ahead with the route found for
        // that id.
        if (id < 1) Log.e("PolylineInfoFragment", "Wrong, no valid Polyline id found: " + id);
        showMedia(route.media, route.getId(), InfoClient.SectionType.rutas.toString());
        setLinks(route.media.links);  //llena los links
        showPolylineInfo(route);  //muestra la dificultad, la moda y el tema de la ruta
        setRouteData(route);
        setExtraInfo(route);
    }

    protected void showPolylineInfo(Route route) {
        TextView themeTextView, typeTextView,difficultyTextView;
        themeTextView = (TextView) contentView.findViewById(R.id.polyline_theme_string);
        // Html.fromHtml turns the b tags into bold spans, so only the label is bold and the names
        // that follow stay plain.
        Spanned theme_name = Html.fromHtml("<b>" + getString(R.string.tema) + "</b> " + route.getThemeNames());
        themeTextView.setText(theme_name);
        typeTextView = (TextView) contentView.findViewById(R.id.polyline_type_string);
        Spanned type_name = Html.fromHtml("<b>" + getString(R.string.moda) + "</b> " + route.getTypeNames());
        typeTextView.setText(type_name);
        difficultyTextView = (TextView) contentView.findViewById(R.id.polyline_difficulty_string);
        // Unlike the theme and type labels, the difficulty label gets its colon added here.
        Spanned difficulty_name = Html.fromHtml("<b>" + getString(R.string.difi) + ":</b> " + route.getDifficultyName());
        difficultyTextView.setText(difficulty_name);

        // A missing large image, or the literal string "false" as its URL, hides the image.
        if(!route.media.hasLargeImage() || route.media.largeUrl.isEmpty() || "false".equals(route.media.largeUrl)) {
            hideImage();
        }
        else {
            super.showImage(route.media.largeUrl);
        }

    }

}
