package util;

import android.webkit.MimeTypeMap;

public class MimeTypes {

    /** The MIME type for the path's extension, or null when it has none or is unknown. */
    public static String getMimeType(String path) {
        int dot = path.lastIndexOf('.');
        if (dot < 0) {
            return null;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substring(dot + 1).toLowerCase());
    }
}
