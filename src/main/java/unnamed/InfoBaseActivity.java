package unnamed;

import android.os.Bundle;

import com.talritro.gtviewer.InfoClient;

import java.util.Date;

/**
 * Base of the detail screens of one point or route: a pager with tabs over the element chosen by
 * the "id" extra. Opening the screen records a click on the element.
 */
public abstract class InfoBaseActivity extends TabbedActivity {

    protected InfoClient appData;

    protected abstract Element getElement();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appData = (InfoClient) getApplication();

        Element element = getElement();
        if (element != null) {
            AppUtils.MapFeature section = element instanceof Route
                    ? AppUtils.MapFeature.rutas : AppUtils.MapFeature.punts;
            appData.saveUserAction(new UserAction(element.getId(), section.ordinal(), null,
                    AppUtils.ItemInteraction.clicked_item.ordinal(), 1f, new Date()));
        }
    }
}
