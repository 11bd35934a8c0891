// Stand-in for the Google Maps SDK's SupportMapFragment (a renderer that needs Google Play services
// on a device): a support Fragment whose view is an empty frame; once that view exists it creates
// the map (MapController) and hands it to the listener given to setListener.
package unnamed;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragmentHolder extends Fragment {
    private MapController map;
    private MapEventListener listener;

    public static MapFragmentHolder newInstance() {
        return new MapFragmentHolder();
    }

    /** Like the real map fragment, the map is handed over later on the main thread, never inside this call. */
    public void setListener(final MapEventListener listener) {
        this.listener = listener;
        if (map != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onMapAttached(map);
                }
            });
        }
    }

    public MapController getMap() {
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (map == null) {
            map = new MapController(getView());
            if (listener != null) {
                listener.onMapAttached(map);
            }
        }
    }
}
