// Stand-in for the camera device (the host's part, not the app's): registers one back camera with
// Robolectric's camera service, and reports the preview's TextureView surface as available, as the
// display would. CameraX itself stays the real library; ShadowCaptureSession and ShadowJpegImage
// answer its requests. Used by the tests only.
package cameradevice;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.util.Size;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

public final class BackCamera {

    /** HAL formats of the stream configuration map: BLOB (JPEG), YUV_420_888, PRIVATE. */
    private static final int[] FORMATS = {0x21, 0x23, 0x22};

    private BackCamera() { }

    public static void install(Context ctx) {
        CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = shadowOf(cc);
        s.set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK);
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        s.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        s.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[] {CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (int format : FORMATS) {
            map.addOutputSize(format, new Size(640, 480));
            map.addOutputSize(format, new Size(1280, 960));
        }
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        shadowOf((CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", cc);
    }

    /** Reports every TextureView under root as having its surface, so a PreviewView gets one. */
    public static void showSurfaces(View root) {
        if (root instanceof TextureView && ((TextureView) root).getSurfaceTextureListener() != null) {
            ((TextureView) root).getSurfaceTextureListener()
                    .onSurfaceTextureAvailable(new SurfaceTexture(0), root.getWidth(), root.getHeight());
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) showSurfaces(((ViewGroup) root).getChildAt(i));
        }
    }
}
