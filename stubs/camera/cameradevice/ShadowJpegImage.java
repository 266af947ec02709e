// Stand-in for the camera device (see BackCamera): an image read from an ImageReader holds, in its
// plane 0, a real JPEG of the reader's size (a plain grey frame), as a camera's still capture would.
package cameradevice;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.Image;
import android.media.ImageReader;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;

@Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
public class ShadowJpegImage extends ShadowImageReader.ShadowSurfaceImage {

    @RealObject private Object image;
    private Image.Plane[] planes;

    @Implementation
    protected Image.Plane[] getPlanes() {
        if (planes == null) {
            ImageReader reader = ReflectionHelpers.getField(image, "this$0");
            Bitmap frame = Bitmap.createBitmap(reader.getWidth(), reader.getHeight(), Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.GRAY);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            frame.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            ByteBuffer bytes = ByteBuffer.wrap(jpeg.toByteArray());
            planes = new Image.Plane[] {new Image.Plane() {
                @Override public int getRowStride() { return 0; }
                @Override public int getPixelStride() { return 0; }
                @Override public ByteBuffer getBuffer() { return bytes; }
            }};
        }
        return planes;
    }
}
