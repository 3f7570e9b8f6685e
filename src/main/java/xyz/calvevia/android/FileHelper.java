package xyz.calvevia.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class FileHelper {
    /**
     * The part after the last '/', e.g. "/games/Foo.iso" gives "Foo.iso". A path without a slash
     * is returned whole.
     */
    public static String getFileNameForPath(String path) {
        int lastSlash = path.lastIndexOf('/');
        return (lastSlash >= 0) ? path.substring(lastSlash + 1) : path;
    }

    /**
     * Returns null when the image cannot be opened or decoded.
     */
    public static Bitmap loadBitmapFromUri(Context context, Uri uri) {
        try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(stream);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null when the content cannot be read or is larger than maxBytes.
     */
    public static String readStringFromUri(Context context, Uri uri, int maxBytes) {
        try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int count;
            while ((count = stream.read(buf)) > 0) {
                data.write(buf, 0, count);
                if (data.size() > maxBytes)
                    return null;
            }
            return new String(data.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
