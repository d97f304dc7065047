// Stand-in for BGA QRCode's scanner view (a camera preview that spots QR codes). There is no camera here: the
// "frame" is the image file named by the Java system property "scanner.image". Once the camera is started
// (startCamera) and spotting is on (startSpotAndShowRect), one frame is decoded on the main thread and a code
// found is handed to the delegate's onScanQRCodeSuccess; spotting then stops until started again, as a real
// scanner pauses after a result. No property, no file or no code: no call.
package cn.bingoogolapple.qrcode.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public abstract class QRCodeView extends FrameLayout {
    /** Java system property naming the image file the stand-in camera "sees". */
    public static final String IMAGE_PROPERTY = "scanner.image";

    public interface Delegate {
        void onScanQRCodeSuccess(String result);

        void onCameraAmbientBrightnessChanged(boolean isDark);

        void onScanQRCodeOpenCameraError();
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable spotFrame = new Runnable() {
        @Override
        public void run() {
            framePending = false;
            if (!cameraOn || !spotting) return;
            String path = System.getProperty(IMAGE_PROPERTY);
            String text = path == null || path.isEmpty() ? null : decodeImageFile(path);
            if (text != null) {
                spotting = false;
                if (delegate != null) delegate.onScanQRCodeSuccess(text);
            }
        }
    };
    private Delegate delegate;
    private boolean cameraOn;
    private boolean spotting;
    private boolean framePending;

    public QRCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFF000000);
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public void startCamera() {
        cameraOn = true;
        spotNextFrame();
    }

    public void startSpotAndShowRect() {
        spotting = true;
        spotNextFrame();
    }

    /** Closes the camera, which also stops spotting. */
    public void stopCamera() {
        cameraOn = false;
        spotting = false;
        framePending = false;
        mainHandler.removeCallbacks(spotFrame);
    }

    public void onDestroy() {
        stopCamera();
        delegate = null;
    }

    /** The text of the code found in the image file, or null. */
    protected abstract String decodeImageFile(String path);

    private void spotNextFrame() {
        if (cameraOn && spotting && !framePending) {
            framePending = true;
            mainHandler.post(spotFrame);
        }
    }
}
