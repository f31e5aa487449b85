// Stand-in for the host's image loader, which cannot be had here: loads a URL or a file and decodes it.
package image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public final class ImageLoader {

    private String url;

    public static ImageLoader with(Context context) {
        return new ImageLoader();
    }

    public ImageLoader asBitmap() {
        return this;
    }

    public ImageLoader load(String url) {
        this.url = url;
        return this;
    }

    public ImageLoader submit() {
        return this;
    }

    /** Blocks while loading; a URL with a scheme goes through URLConnection, anything else is a file path. */
    public Bitmap get() throws IOException {
        try (InputStream in = url.contains("://") ? new URL(url).openConnection().getInputStream() : new FileInputStream(url)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                throw new IOException("Cannot decode image " + url);
            }
            return bitmap;
        }
    }
}
