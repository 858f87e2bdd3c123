/*
 * Simulates the device for the tests: a camera whose characteristics allow LightCode tuning, a way
 * to open it for a preview request, and synthetic frames of a lamp. The camera from camera must be
 * registered in a CameraManager before preview opens it by id. frame builds Images with a single
 * luminance plane for imageRecognition.
 */
package sdk.itri.com.itrisdklibrary;

import static android.hardware.camera2.CameraCharacteristics.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.util.Range;

import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.nio.ByteBuffer;

// Stands in for the device: its camera and the frames of a LightCode lamp
final class Host {
    /**
     * Frames are 8 pixels wide; 240 rows hold 24 bits at 10 rows each.
     */
    static final int WIDTH = 8, HEIGHT = 240;

    // A camera that can read LightCode
    @SuppressWarnings("unchecked")
    static CameraCharacteristics camera() {
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        // Exposure runs from 1000 ns to one second; tests replace single keys through the same
        // shadow.
        shadowOf(camera).set(SENSOR_INFO_EXPOSURE_TIME_RANGE, new Range<>(1000L, 1000000000L));
        // A generic array can't be created with type arguments, hence the raw Range array and the
        // unchecked suppression.
        shadowOf(camera).set(CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[] {new Range<>(15, 15), new Range<>(30, 30), new Range<>(7, 30)});
        shadowOf(camera).set(SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(100, 3200));
        shadowOf(camera).set(SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        shadowOf(camera).set(SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        return camera;
    }

    // A preview request of camera id, as an app opens it
    static CaptureRequest.Builder preview(CameraManager manager, String id) throws Exception {
        // The one-slot array lets the anonymous callback hand back the request, since captured
        // locals must be effectively final.
        CaptureRequest.Builder[] builder = new CaptureRequest.Builder[1];
        // Runnable::run runs each callback on the thread that passes it in, with no handler or
        // looper.
        manager.openCamera(id, Runnable::run, new CameraDevice.StateCallback() {
            public void onOpened(CameraDevice device) {
                try {
                    builder[0] = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                } catch (Exception e) {
                    // A failed request fails the test instead of leaving the slot null.
                    throw new AssertionError(e);
                }
            }
            public void onDisconnected(CameraDevice device) { }
            public void onError(CameraDevice device, int error) { }
        });
        return builder[0];
    }

    // A frame whose rows read bits, 10 rows a bit: bright for 1, dark for 0, faint for x
    static Image frame(String bits) {
        // Ten rows per bit and WIDTH bytes per row: 24 bits give 1920 bytes, which is 240 rows.
        byte[] y = new byte[bits.length() * 10 * WIDTH];
        for (int i = 0; i < y.length; i++) {
            // Byte i lies in row i / WIDTH, and that row belongs to bit row / 10. For i = 85, row
            // 10 maps to the second bit. The bit's position in "01x" picks a luminance of 20, 200
            // or 50.
            y[i] = (byte) new int[] {20, 200, 50}["01x".indexOf(bits.charAt(i / WIDTH / 10))];
        }
        Image.Plane plane = new Image.Plane() {
            // The row stride equals the width and the pixel stride is 1, so rows are packed with
            // no padding.
            public int getRowStride() { return WIDTH; }
            public int getPixelStride() { return 1; }
            public ByteBuffer getBuffer() { return ByteBuffer.wrap(y); }
        };
        return new Image() {
            public int getFormat() { return 0x23; }
            public int getWidth() { return WIDTH; }
            public int getHeight() { return HEIGHT; }
            public long getTimestamp() { return 0; }
            public int getTransform() { return 0; }
            public int getScalingMode() { return 0; }
            public Image.Plane[] getPlanes() { return new Image.Plane[] {plane}; }
            public void close() { }
        };
    }
}
