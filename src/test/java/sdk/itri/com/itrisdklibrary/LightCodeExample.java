/*
 * Walks through the steps an app takes: register and open a camera, then tune its preview request
 * for LightCode, stopping if the camera is rejected. It then decodes a few frames and restores
 * automatic exposure.
 */
package sdk.itri.com.itrisdklibrary;

import static android.hardware.camera2.CaptureRequest.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// An app's part, run by Robolectric: mvn -q test -Dtest=LightCodeExample
@RunWith(RobolectricTestRunner.class)
public class LightCodeExample {

    @Test
    public void readLightCode() throws Exception {
        // The device's camera, opened as an app opens it
        CameraCharacteristics characteristics = Host.camera();
        CameraManager manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        shadowOf(manager).addCamera("0", characteristics);
        CaptureRequest.Builder preview = Host.preview(manager, "0");

        LightCodeRecognition recognition = new LightCodeRecognition();
        // Mode 0 is the setting CameraSettingsTest pins at 125000 ns, 30 fps and ISO 330. A null
        // result means this camera can't read LightCode.
        CaptureRequest.Builder builder = recognition.Camera2LCCamera(preview, characteristics, 0);
        if (builder == null) {
            System.out.println("This camera can't read LightCode");
            return;
        }
        System.out.println("Exposure time " + builder.get(SENSOR_EXPOSURE_TIME) + " ns, fps "
                + builder.get(CONTROL_AE_TARGET_FPS_RANGE) + ", ISO " + builder.get(SENSOR_SENSITIVITY));

        // Frames of a lamp sending 0100110, then one with no lamp in view
        for (String rows : new String[] {"011110100110111101001100", "001111010011011110100110", "000000000000000000000000"}) {
            // The second frame is the first one shifted down one bit row, still with 0100110
            // between its headers; the dark frame has no code to print.
            System.out.println("Decoded \"" + recognition.imageRecognition(Host.frame(rows)) + "\"");
        }

        // Restores automatic exposure and white balance, as CameraSettingsTest expects.
        recognition.Camera2LCcameraClean(builder);
        System.out.println("Exposure mode restored: " + (builder.get(CONTROL_AE_MODE) == CONTROL_AE_MODE_ON ? "automatic" : "manual"));
    }
}
