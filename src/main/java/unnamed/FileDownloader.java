/*
 * Downloads a URL into a file under a base directory. The body is first written to a randomly
 * named temporary file in the target directory, and that file is renamed over the final name only
 * after the whole body has been copied. downloadFile runs the steps in order: resolve and create
 * the directory, write a .nomedia marker, skip the download if the file exists unless forced, open
 * the connection, stream the body, then rename. A failed connect or copy deletes the temporary
 * file and returns false.
 */
package unnamed;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.UUID;

@SuppressWarnings("unused")
public class FileDownloader {
    private String basePath = null;

    public FileDownloader(String path) {
        if (path != null) {
            setBasePath(path);
        }
    }

    private String getBasePath() {
        return basePath;
    }

    /**
     * Plain concatenation with no separator added, so directory must already end with one for name
     * to land inside it, e.g. "/data/img/" + "a.png".
     */
    private String joinPath(String directory, String name) {
        return directory + name;
    }

    private void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    /**
     * Copies the body in 2 KB chunks until read returns -1. The finally block flushes and closes
     * both streams even when a read or write throws, and the exception still propagates. So true
     * is returned whenever nothing was thrown.
     */
    private boolean saveToFile(File file, URLConnection httpConnection) throws IOException
    {
        BufferedInputStream in = new BufferedInputStream(httpConnection.getInputStream(), 1024 * 2);
        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file), 1024 * 2);

        byte data[] = new byte[1024 * 2];
        int c;

        try {
            while ((c = in.read(data, 0, 1024 * 2)) != -1) {
                out.write(data, 0, c);
            }

            out.flush();
        } finally {
            out.close();
            in.close();
        }

        return true;
    }

    private String resolvePath(String path) { return getBasePath() + path; }

    /**
     * auth must not be null; an empty string sends no Authorization header. Both timeouts are 5000
     * ms. URLConnection starts the request only when the input stream is first read in saveToFile,
     * so most network failures surface there rather than here.
     */
    private URLConnection openConnection(String url, String auth) throws IOException {
        URL pURL = new URL(url);
        URLConnection result = pURL.openConnection();
        if (auth.length() > 0) {
            result.setRequestProperty("Authorization", auth);
        }
        result.setReadTimeout(5000);
        result.setConnectTimeout(5000);
        return result;
    }

    private boolean makeDirectory(String path) {
        return new File(path).mkdirs();
    }

    private File createNoMediaFile(String directory) throws IOException
    {
        return getOrCreateFile(directory + ".nomedia");
    }

    private String generateTempName(String prefix) {
        return prefix + UUID.randomUUID().toString();
    }

    /**
     * The name is prefix followed by a random UUID, so a directory path ending in a separator puts
     * the file inside that directory. Returns null, after logging, if the file cannot be created.
     */
    private File createTempFile(String prefix) {
        File result = null;
        String tmpFileName= generateTempName(prefix);
        try {
            result = recreateFile(tmpFileName);
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("DownloadManager", "FATAL ERROR: Could not create temporary file");
        }
        return result;
    }

    private File getOrCreateFile(String path) throws IOException
    {
        File result = new File(path);
        if (!result.exists()) {
            if (!result.createNewFile()) {
                result = null;
            }
        }
        return result;
    }

    /**
     * Deletes any existing file first, so the result is either a new empty file or null when
     * createNewFile fails.
     */
    private File recreateFile(String path) throws IOException
    {
        File result = new File(path);
        if (result.exists())
            result.delete();
        if (!result.createNewFile()) {
            result = null;
        }

        return result;
    }

    private boolean fileExists(String path) {
        return new File(path).exists();
    }

    public boolean downloadFile(String url, String path, String name, boolean forcePath)
    {
        return downloadFile(url, path, name, forcePath, "");
    }

    public boolean downloadFile(String url, String path, String name, boolean forcePath, String auth)
    {
        boolean result = false;

        String dirPath = resolvePath(path);

        makeDirectory(dirPath);

        try {
            createNoMediaFile(dirPath);
        } catch (IOException e) {
            Log.d("DownloadManager", "ERROR: Nomedia file could not be created (IO Exception).");
        }

        String endPath = joinPath(dirPath, name);

        File endFile = null;
        File tmpFD = null;

        // An existing file counts as success with no network access unless forcePath asks for a
        // fresh download.
        if (fileExists(endPath) && !forcePath) {
            result = true;
        } else {
            // The end file is only replaced by the finished download, so a failed one keeps it.
            endFile = new File(endPath);
            Log.d("DownloadManager", url + " -> " + name);

            // Download into a temporary file first, then move it over the end file.
            tmpFD = createTempFile(dirPath);

            if (tmpFD == null)
                return result;

            URLConnection connection = null;

            try {
                connection = openConnection(url, auth);
            } catch (IOException e) {
                e.printStackTrace();
                Log.d("DownloadManager", "ERROR: Url connection could not be stablished.");
                tmpFD.delete();
                return result;
            }

            try {
                saveToFile(tmpFD, connection);
            } catch (IOException e) {
                e.printStackTrace();
                Log.d("DownloadManager", "FATAL ERROR: Wrong IO operation on executing download (IO Exception).");
                tmpFD.delete();
                return result;
            }

            // The rename's boolean becomes the method's result, so a failed rename reports false.
            result = tmpFD.renameTo(endFile);

        }

        return result;
    }
}
