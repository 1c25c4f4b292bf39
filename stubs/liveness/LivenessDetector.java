/*
 * Stand-in for the face-liveness check (a camera and detection SDK, not served). No frames are
 * read: the check can run only with the camera permission, and then it passes with a one-time
 * token that the server's face-check result takes. The outcome arrives on the main thread.
 */
package liveness;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public final class LivenessDetector {

    public interface Listener {
        void onPassed(String livenessToken);

        void onFailed(String reason);
    }

    private LivenessDetector() {
    }

    public static void detect(Activity activity, Listener listener) {
        boolean camera = activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (camera) {
                listener.onPassed("live-" + UUID.randomUUID());
            } else {
                listener.onFailed("无法打开相机");
            }
        });
    }
}
