package util;

import android.net.Uri;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class FileUtils {

    /** True for a file URI (or a plain path) naming a file that exists. */
    public static boolean exists(Uri uri) {
        String path = getPath(uri.toString());
        return path != null && new File(path).exists();
    }

    /** The local path of a file URI or plain path; null for other schemes. */
    public static String getPath(String uri) {
        Uri parsed = Uri.parse(uri);
        if (parsed.getScheme() == null) {
            return uri;
        }
        return "file".equals(parsed.getScheme()) ? parsed.getPath() : null;
    }

    public static void save(String path, String text) {
        if (path == null) {
            return;
        }
        try (FileWriter writer = new FileWriter(path)) {
            writer.write(text);
        } catch (IOException ex) {
            ErrorLogger.log(ex);
        }
    }
}
