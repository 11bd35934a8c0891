/*
 * Downloads remote files into the client's cache directory, either one URL on a background thread
 * with loadFile or a whole list on the caller's thread with loadFiles. Both use one static lock,
 * so only one download loop runs at a time across all instances. Before downloading, isWithin
 * checks each target path against its cache subdirectory, and a file that already exists is reused
 * without fetching it again. IOExceptions are retried, while a MalformedURLException ends the
 * tries for that URL.
 */
package unnamed;

import android.graphics.drawable.Drawable;
import android.util.Log;

import com.talritro.gtviewer.InfoClient;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.List;

public class FileLoader {
    /**
     * Because the lock is static, it serialises work across every FileLoader instance, not just
     * one.
     */
    private static Object lock = new Object();

    public interface FileCallback {
        void onFileReady(File file);
    }

    /**
     * Compares canonical paths, so ".." segments and symlinks are resolved first; the trailing
     * separator stops a sibling such as /cache/filex from passing for base /cache/file.
     */
    private static boolean isWithin(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public interface ProgressListener {
        void onProgress(int progress);

        void onFinished(int result);
    }

    /**
     * Returns null at once, and the result arrives through callback on the worker thread while the
     * lock is still held. The callback always gets the File, even when storage was unmounted or
     * every try failed, so the file may not exist.
     */
    public Drawable loadFile(final String url, final InfoClient client, final FileCallback callback) {
        new Thread() {
            @Override
            public void run() {
                synchronized (lock) {
                    Log.d("FileLoader", "FileLoader url:" + url);
                    String fileName = url.toString().replace("http://", "");
                    String directory = client.getCachePath() + "/file/";
                    String filePath = directory + fileName;
                    Log.d("FileLoader", "FileLoader file:" + filePath);
                    File imageFile = new File(filePath);
                    boolean shouldRetry = true;
                    int attempts = 0;

                    // ++attempts != 10 allows at most nine tries.
                    while (shouldRetry && ++attempts != 10) {
                        try {
                            String downloadUrl = url.contains("http://") ? url : client.getAbsoluteUrl(url);
                            if (AppUtils.isExternalStorageMounted()) {
                                if (!isWithin(new File(directory), imageFile)) {
                                    throw new MalformedURLException(url);
                                }
                                imageFile.getParentFile().mkdirs();
                                if (!imageFile.exists()) {
                                    client.downloadFile(downloadUrl, "/file/", fileName, true);
                                } else {
                                    Log.d("FileLoader", "FileLoader exist file:" + filePath);
                                }
                            }

                            shouldRetry = false;
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                            shouldRetry = false;
                        } catch (IOException e) {
                            e.printStackTrace();
                            shouldRetry = true;
                        }
                    }

                    callback.onFileReady(imageFile);
                }
            }
        }.start();

        return null;
    }

    /**
     * Blocks the caller while holding the lock. onProgress reports before each file, e.g. 0, 33
     * and 66 for three files. onFinished gets 1 if a file used up its tries and 0 otherwise,
     * including for an empty list.
     */
    public void loadFiles(List<String> urls, final InfoClient client, ProgressListener listener) {
        synchronized (lock) {
            boolean hasFailed = false;
            int index = 0;
            for (String url : urls) {
                boolean shouldRetry = true;
                int attempts = 0;
                String urlString = url.toString();
                Log.d("FileLoader", "FileLoader url:" + url);
                String fileName = urlString.replace("http://", "");
                String directory = "/file/";
                // Image URLs are stored under "/multi/" as the value of AppUtils.md5 plus
                // ".png", whatever their real extension.
                if (url.contains(".png") || url.contains(".jpg") || url.contains(".jpeg")) {
                    fileName = AppUtils.md5(urlString) + ".png";
                    directory = "/multi/";
                }
                String filePath = client.getCachePath() + directory + fileName;
                Log.d("FileLoader", "FileLoader file:" + filePath);
                File imageFile = new File(filePath);
                listener.onProgress((int) (((double) index / (double) urls.size()) * 100));
                while (shouldRetry) {
                    // The tenth pass stops without trying, so at most nine tries are made, and the
                    // failure also ends the whole list below.
                    if (++attempts == 10) {
                        hasFailed = true;
                        break;
                    } else {
                        try {
                            String downloadUrl = url.contains("http://") ? url : client.getAbsoluteUrl(url);
                            if (AppUtils.isExternalStorageMounted()) {
                                if (!isWithin(new File(client.getCachePath() + directory), imageFile)) {
                                    throw new MalformedURLException(url);
                                }
                                imageFile.getParentFile().mkdirs();
                                if (!imageFile.exists()) {
                                    client.downloadFile(downloadUrl, directory, fileName, true);
                                } else {
                                    Log.d("FileLoader", "FileLoader exist file:" + filePath);
                                }
                            }
                            shouldRetry = false;
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                            shouldRetry = false;
                        } catch (IOException e) {
                            e.printStackTrace();
                            shouldRetry = true;
                        }
                    }
                }

                if (hasFailed) {
                    break;
                }

                index++;
            }

            listener.onFinished(hasFailed ? 1 : 0);
        }
    }
}
