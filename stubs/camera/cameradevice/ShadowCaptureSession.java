// Stand-in for the camera device (see BackCamera): a capture session that answers every request at
// once with onCaptureStarted and onCaptureCompleted (AE, AF and AWB converged), and for each request
// that targets an ImageReader posts one frame to it, which ShadowJpegImage fills with a JPEG.
package cameradevice;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.SystemClock;
import android.view.Surface;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class ShadowCaptureSession extends ShadowCameraCaptureSessionImpl {

    @RealObject private CameraCaptureSessionImpl session;
    private long frame;
    private final Map<Surface, Long> framesPosted = new HashMap<>();

    @Implementation
    protected int setSingleRepeatingRequest(CaptureRequest r, Executor ex, CameraCaptureSession.CaptureCallback cb) {
        // Answers a repeating request once, where a real camera repeats it every frame until
        // stopRepeating, which does nothing here.
        return answer(r, ex, cb, false);
    }

    @Implementation
    protected int captureSingleRequest(CaptureRequest r, Executor ex, CameraCaptureSession.CaptureCallback cb) {
        return answer(r, ex, cb, true);
    }

    @Implementation
    protected int captureBurstRequests(List<CaptureRequest> rs, Executor ex, CameraCaptureSession.CaptureCallback cb) {
        for (CaptureRequest r : rs) answer(r, ex, cb, true);
        // Returns 1 for any burst, where the real session returns a unique sequence id for each
        // call.
        return 1;
    }

    @Implementation
    protected void stopRepeating() { }

    @Implementation
    protected void abortCaptures() { }

    private int answer(CaptureRequest r, Executor ex, CameraCaptureSession.CaptureCallback cb, boolean still) {
        long n = ++frame;
        long ts = SystemClock.elapsedRealtimeNanos() + n;
        for (Surface target : ReflectionHelpers.<Collection<Surface>>getField(r, "mSurfaceSet")) {
            // Only still captures post a frame to an ImageReader, so a repeating request that
            // targets one fills nothing.
            if (still && target.getClass().getName().contains("ShadowImageReader")) {
                // The reader stamps its n-th image with n; the result carries the same stamp.
                ts = framesPosted.merge(target, 1L, Long::sum);
                target.unlockCanvasAndPost(target.lockCanvas(null));
            }
        }
        long stamp = ts;
        if (cb == null) return (int) n;
        TotalCaptureResult result = TotalCaptureResultBuilder.newBuilder()
                .set(CaptureResult.SENSOR_TIMESTAMP, stamp)
                .set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED)
                .set(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED)
                .set(CaptureResult.CONTROL_AWB_STATE, CaptureResult.CONTROL_AWB_STATE_CONVERGED)
                .build();
        ReflectionHelpers.setField(CaptureResult.class, result, "mRequest", r);
        ReflectionHelpers.setField(CaptureResult.class, result, "mFrameNumber", n);
        ex.execute(() -> {
            cb.onCaptureStarted(session, r, stamp, n);
            cb.onCaptureCompleted(session, r, result);
        });
        return (int) n;
    }
}
