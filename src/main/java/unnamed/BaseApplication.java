package unnamed;

import android.app.Application;

import java.io.File;

/**
 * Application base of InfoClient.
 */
public class BaseApplication extends Application {

    /**
     * Folder of the downloaded images, with a trailing separator because ImageLoader appends
     * "pic/" to it.
     */
    public String getImageCacheDir() {
        File dir = getExternalCacheDir();
        if (dir == null) {
            dir = getCacheDir();
        }
        return dir.getAbsolutePath() + File.separator;
    }
}
