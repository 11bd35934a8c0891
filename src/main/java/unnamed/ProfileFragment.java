/*
 * Draws a route's altitude profile chart and its climb, flat and descent totals. loadProfile
 * builds an AsyncTask that runs buildProfile off the main thread and passes the series to
 * showChart. It runs the task through the client once the client is ready, and only if no chart is
 * shown yet. buildProfile leaves the min and max altitude, chart length and slope distances in
 * fields that showChart and its label formatter then read. onStop cancels the task and onStart
 * builds a new one if the chart never loaded, since an AsyncTask object runs only once.
 */
package unnamed;

import android.support.v4.content.ContextCompat;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talritro.Diba.R;
import com.talritro.gtviewer.InfoClient;
import com.jjoe64.graphview.DefaultLabelFormatter;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GridLabelRenderer;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ProfileFragment extends BaseFragment {
    protected View view;
    protected InfoClient client;
    /**
     * Cancelled in onStop; onStart checks isCancelled to decide whether to build a new task.
     */
    AsyncTask<Object ,LineGraphSeries,LineGraphSeries> loadTask;
    /**
     * Set once a result is on its way to the UI, so neither runWhenReady nor onStart starts
     * another load.
     */
    boolean chartLoaded = false;
    double maxAltitude;
    double minAltitude;
    double totalDistance;
    float flatDistance;
    float upDistance;
    float downDistance;

    public ProfileFragment() {
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelling with true also interrupts a build already running; buildInBackground and
        // showResult check isCancelled as well.
        if(loadTask != null){
            loadTask.cancel(true);
        }
    }

    private LineGraphSeries buildProfile(Route route){
        LineGraphSeries profile;
        ArrayList<Coordinates> points = route.getPoints(client);
        // A route with no points gives an empty series, and the fields below keep their earlier
        // values.
        if (points.size() == 0) {
            profile = new LineGraphSeries<>();
        } else {
            // Starting from the int extremes means the first point always sets both maxY and minY.
            double sumX = 0,maxY = Integer.MIN_VALUE,lastY = 0,minY = Integer.MAX_VALUE,deltaY = 0;
            // Reset here so a second build does not add to the totals of the first.
            flatDistance = upDistance = downDistance = 0;
            // Example: a route distance of 5 gives maxDist 50 and maxGap 0.5, the limits used
            // below to decide which points are plotted.
            double maxDist = route.getDistance()*10;
            double maxGap = route.getDistance() / 10;
            List<DataPoint> data = new ArrayList<>();
            double altitude;
            double dist = 0;
            for(Coordinates p : points){
                // Each point's latitude is used as the distance step from the previous point, and
                // its longitude as its altitude.
                sumX += p.latitude;
                altitude = p.longitude;
                maxY = Math.max(altitude,maxY);
                minY = Math.min(altitude,minY);
                // Slope is only measured for a positive step, so a zero step cannot cause a
                // division by zero.
                if(p.latitude > 0){
                    deltaY = altitude - lastY;
                    float deltaDist = (float) Math.sqrt(Math.pow(p.latitude,2) + Math.pow(deltaY,2));
                    dist += p.latitude;
                    float slope =  (float) (deltaY/p.latitude);
                    // Example: a step of 100 with a rise of 3 gives slope 0.03, counted as flat; a
                    // rise of 10 gives 0.1, adding about 100.5 to upDistance.
                    if(Math.abs(slope) < 0.05){
                        flatDistance += deltaDist;
                    }else if(slope > 0){
                        upDistance += deltaDist;
                    }else if(slope < 0){
                        downDistance += deltaDist;
                    }
                }
                // A point is plotted when its step is 0, when the steps since the last plotted
                // point pass maxDist, or when the last measured rise or drop passes maxGap; a zero
                // step leaves deltaY as it was on the previous point.
                if(p.latitude == 0 || sumX > maxDist || Math.abs(deltaY) > maxGap){
                    data.add(new DataPoint(dist,altitude));
                    sumX = 0;
                }
                lastY = altitude;
            }
            // This local value, in metres, hides the field of the same name, and only serves to
            // work out flatDistance.
            double totalDistance = route.getDistance() * 1000;
            // The flat total from the loop is replaced by what is left of the route length after
            // the up and down totals.
            flatDistance = (float) (totalDistance - (upDistance + downDistance));
            DataPoint[] dataPoints = data.toArray(new DataPoint[data.size()]);
            profile = new LineGraphSeries<>(dataPoints);
            this.maxAltitude = maxY;
            this.minAltitude = minY;
            // The chart's x range ends at the distance of the last plotted point.
            this.totalDistance = dataPoints[data.size()-1].getX();
        }
        return profile;
    }

    /**
     * Example: 850.7 gives "850 m", 2345 gives "2,3 km" and 12500 gives "12 km".
     */
    public static String formatDistance(double distance){
        String string;
        int metres;
        if(distance < 1000){
            metres = (int) distance;
            string = metres + " m";
        }else if(distance < 10000){
            distance = distance/1000;
            string = formatFixed(distance,1) + " km";
        }else{
            string = (int) (distance / 1000) + " km";
        }
        return string;
    }

    /**
     * Cuts off digits instead of rounding, with a comma between the parts: 2.345 with 1 digit
     * gives 2 and (int) 23.45 % 10 = 3, so "2,3"; for negative d only the whole part keeps the
     * minus sign.
     */
    static String formatFixed(double d,int digits){
        int scaleFactor = (int) Math.pow(10, digits);
        int part1 = (int) d;
        int part2 = (int) Math.abs(d * scaleFactor) % scaleFactor;
        return part1 + "," + part2;
    }

    private void showChart(LineGraphSeries profileSeries) {
        LinearLayout chartLayout = (LinearLayout) view.findViewById(R.id.chart);
        // If the layout has no chart container, nothing here is drawn and the altitude and slope
        // texts are left empty.
        if (chartLayout != null) {
            GraphView chart = new GraphView(client);
            profileSeries.setThickness(5);
            int color = ContextCompat.getColor(client, R.color.main_color_accent);
            profileSeries.setColor(color);
            profileSeries.setBackgroundColor(color - 1996488704);
            profileSeries.setDrawBackground(true);
            chart.getGridLabelRenderer().setLabelsSpace(20);
            chart.getGridLabelRenderer().setTextSize(dpToPx(10));
            chart.getGridLabelRenderer().setHighlightZeroLines(true);
            chart.getGridLabelRenderer().setGridColor(ContextCompat.getColor(client, R.color.black));
            chart.getGridLabelRenderer().setNumHorizontalLabels(3);
            chart.getGridLabelRenderer().setHorizontalLabelsVisible(true);
            chart.getGridLabelRenderer().setHorizontalLabelsColor(ContextCompat.getColor(client, R.color.black));
            chart.getGridLabelRenderer().setNumVerticalLabels(4);
            chart.getGridLabelRenderer().setVerticalLabelsVisible(true);
            chart.getGridLabelRenderer().setVerticalLabelsColor(ContextCompat.getColor(client, R.color.black));
            chart.getGridLabelRenderer().setGridStyle(GridLabelRenderer.GridStyle.BOTH);
            chart.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter() {
                @Override
                public String formatLabel(double value, boolean isValueX) {
                    if (isValueX) {
                        // X values are metres, so the labels show kilometres; routes shorter than
                        // 5000 get one decimal, so 2500 shows as "2.5 km" in the default locale.
                        value = value / 1000;
                        if (totalDistance < 5000) {
                            return String.format(Locale.getDefault(), "%.1f km", value);
                        }
                        else return super.formatLabel(value, isValueX) + " km";
                    } else {
                        return super.formatLabel(value, isValueX) + " m";
                    }
                }
            });
            chart.getGridLabelRenderer().reloadStyles();
            chart.getViewport().setXAxisBoundsManual(true);
            chart.getViewport().setMinX(0);
            chart.getViewport().setMaxX(totalDistance);
            chart.getViewport().setYAxisBoundsManual(true);
            chart.getViewport().setMinY(minAltitude);
            // The upper y bound is never below 800.
            if(maxAltitude < 800) {
                chart.getViewport().setMaxY(800);
            }else {
                chart.getViewport().setMaxY(maxAltitude);
            }
            // Clearing the container first stops a second load from leaving two charts side by
            // side.
            chartLayout.removeAllViewsInLayout();
            chartLayout.addView(chart);
            chart.addSeries(profileSeries);
            Spanned heightMaxSpanned = Html.fromHtml("<b>" + getString(R.string.max_alt) + "</b> " + (int) maxAltitude + " m");
            ((TextView) view.findViewById(R.id.profile_height_string_max)).setText(heightMaxSpanned);
            Spanned heightMinSpanned = Html.fromHtml("<b>" + getString(R.string.min_alt) + "</b> " + (int) minAltitude + " m");
            ((TextView) view.findViewById(R.id.profile_height_string_min)).setText(heightMinSpanned);
            String down = formatDistance(downDistance);
            String flat = formatDistance(flatDistance);
            String up = formatDistance(upDistance);
            Spanned downSpanned = Html.fromHtml("<b>" + getString(R.string.baixada) + "</b> " + down);
            Spanned flatSpanned  = Html.fromHtml("<b>" + getString(R.string.pla) + "</b> " + flat);
            Spanned upSpanned = Html.fromHtml("<b>" + getString(R.string.pujada) + "</b> " + up);
            ((TextView) view.findViewById(R.id.profile_inclination_string_down)).setText(downSpanned);
            ((TextView) view.findViewById(R.id.profile_inclination_string_flat)).setText(flatSpanned);
            ((TextView) view.findViewById(R.id.profile_inclination_string_up)).setText(upSpanned);
        }
    }

    // Builds the altitude profile in the background and shows it once the client is ready
    public void loadProfile() {
        // The id in the arguments is the one PolylineInfoFragment passes on, so the chart is for
        // the route it shows.
        final int id = getArguments().getInt("id");
        final Route route = client.getRoutes().get(id);
        loadTask = new AsyncTask() {
            @Override
            protected LineGraphSeries doInBackground(Object[] params) {
                return buildInBackground(params);
            }

            @Override
            protected void onPostExecute(Object line) {
                showResult((LineGraphSeries) line);
            }

            protected LineGraphSeries buildInBackground(Object... params){
                LineGraphSeries profileSeries = null;
                // If the fragment is no longer attached to an activity, no series is built and
                // null is passed on.
                if(!isCancelled() && getActivity() != null){
                    profileSeries = buildProfile(route);
                }
                return profileSeries;
            }

            protected void showResult(final LineGraphSeries profileSeries){
                // Without an activity, or once cancelled, the result is dropped and chartLoaded
                // stays false, so onStart can try again.
                if(!isCancelled() && getActivity() != null){
                    chartLoaded = true;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showChart(profileSeries);
                        }
                    });
                }
            }
        };
        client.runWhenReady(new Runnable() {
            @Override
            public void run() {
                // The client may run this later, so the flag and the cancel state are checked
                // again at that moment.
                if (!chartLoaded && !loadTask.isCancelled()) {
                    client.executeTask(loadTask);
                }
            }
        });
    }

    @Override
    public void onActivityCreated (@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreate, so client is already set when loadProfile reads the route map.
        loadProfile();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        client = (InfoClient) getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.gc_profile_fragment, container, false);
        return view;
    }

    @Override
    public void onStart(){
        super.onStart();
        // Only a task that was stopped before the chart loaded is replaced with a fresh one; a
        // finished load is not repeated.
        if(loadTask != null && loadTask.isCancelled() && !chartLoaded){
            loadProfile();
        }
    }
}
