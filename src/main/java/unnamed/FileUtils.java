package unnamed;

import java.io.File;

public class FileUtils {

    /**
     * Deletes the directory with everything under it. A missing path does nothing.
     */
    public static boolean deleteDirectory(String path) {
        return deleteRecursively(new File(path));
    }

    private static boolean deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        return file.delete();
    }
}
