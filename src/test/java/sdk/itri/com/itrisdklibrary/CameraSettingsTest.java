/*
 * Checks the capture settings that LightCodeRecognition writes into a preview request, using a
 * simulated camera whose characteristics a test can change before tuning. Each test instance
 * registers a fresh camera from Host.camera under id 0. tune then opens that camera for a preview
 * request and passes it, with the characteristics and a mode, to Camera2LCCamera. The asserts pin
 * the expected exposure, frame rate, sensitivity and crop for each mode, the return to automatic
 * exposure, and the cases that must give null.
 */
package sdk.itri.com.itrisdklibrary;

import static android.hardware.camera2.CameraCharacteristics.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.util.Range;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class CameraSettingsTest {

    private final CameraCharacteristics camera = Host.camera();
    private final CameraManager manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);

    {
        // The camera is registered before any test method runs, so tune can open id 0 at once.
        shadowOf(manager).addCamera("0", camera);
    }

    /**
     * Changes a key on the camera that is already registered, so the next tune sees the new value;
     * calls within one test add up.
     */
    private <T> void set(CameraCharacteristics.Key<T> key, T value) {
        shadowOf(camera).set(key, value);
    }

    /**
     * The same characteristics object goes into the manager and into Camera2LCCamera, so edits
     * made through set reach both.
     */
    private CaptureRequest.Builder tune(int mode) throws Exception {
        return new LightCodeRecognition().Camera2LCCamera(Host.preview(manager, "0"), camera, mode);
    }

    @Test
    public void tunesThePreviewForLightCode() throws Exception {
        CaptureRequest.Builder builder = tune(0);
        assertEquals(CaptureRequest.CONTROL_AE_MODE_OFF, (int) builder.get(CaptureRequest.CONTROL_AE_MODE));
        // Exposure is in nanoseconds: 125000 ns is 1/8000 s.
        assertEquals(125000L, (long) builder.get(CaptureRequest.SENSOR_EXPOSURE_TIME));
        assertEquals(new Range<>(30, 30), builder.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE));
        assertEquals(330, (int) builder.get(CaptureRequest.SENSOR_SENSITIVITY));
    }

    @Test
    public void restoresAutomaticExposure() throws Exception {
        CaptureRequest.Builder builder = new LightCodeRecognition().Camera2LCcameraClean(tune(0));
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON, (int) builder.get(CaptureRequest.CONTROL_AE_MODE));
        assertEquals(CaptureRequest.CONTROL_AWB_MODE_AUTO, (int) builder.get(CaptureRequest.CONTROL_AWB_MODE));
    }

    @Test
    public void modeOneCropsAndTakesALongerExposure() throws Exception {
        CaptureRequest.Builder builder = tune(1);
        assertEquals(166000L, (long) builder.get(CaptureRequest.SENSOR_EXPOSURE_TIME));
        assertEquals(1100, (int) builder.get(CaptureRequest.SENSOR_SENSITIVITY));
        // The expected crop lies inside the 4000 by 3000 active array that Host.camera declares.
        assertEquals(new Rect(1040, 790, 2999, 2249), builder.get(CaptureRequest.SCALER_CROP_REGION));
    }

    @Test
    public void capsExposureAndFallsBackToTheBestFpsUnder30() throws Exception {
        set(SENSOR_INFO_EXPOSURE_TIME_RANGE, new Range<>(1000L, 100000L));
        set(CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[] {new Range<>(30, 60), new Range<>(24, 24), new Range<>(15, 30), new Range<>(7, 15)});
        // The sensor caps exposure at 100000 ns, below the 125000 ns that mode 0 asks for, so the
        // cap is expected. Of the listed frame-rate ranges, 15 to 30 is expected, not 30 to 60 or
        // 24 to 24.
        CaptureRequest.Builder builder = tune(0);
        assertEquals(100000L, (long) builder.get(CaptureRequest.SENSOR_EXPOSURE_TIME));
        assertEquals(new Range<>(15, 30), builder.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE));
    }

    @Test
    public void isoFollowsTheSensitivityTier() throws Exception {
        set(SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(100, 6400));
        // Only the upper sensitivity bound changes between these checks: 6400 expects 1083 and
        // 9900 expects 1000.
        assertEquals(1083, (int) tune(1).get(CaptureRequest.SENSOR_SENSITIVITY));
        set(SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(100, 9900));
        assertEquals(1000, (int) tune(1).get(CaptureRequest.SENSOR_SENSITIVITY));
        set(SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(100, 3200));
        // With the bound back at 3200 and this model string set, the expected ISO drops to 330.
        ShadowBuild.setModel("ASUS_X00QD");
        assertEquals(330, (int) tune(1).get(CaptureRequest.SENSOR_SENSITIVITY));
    }

    @Test
    public void returnsNullWhereLightCodeCannotBeRead() throws Exception {
        ShadowBuild.setModel("G8142");
        assertNull(tune(0));
        // Resetting the build keeps the model string from bearing on the checks that follow.
        ShadowBuild.reset();
        set(SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 2f);
        // A maximum digital zoom of 2, half of Host's 4, is expected to rule out mode 1.
        assertNull(tune(1));
        set(SENSOR_INFO_EXPOSURE_TIME_RANGE, null);
        // Earlier set calls stay in force, so this check runs with the zoom of 2 and with no
        // exposure range.
        assertNull(tune(0));
    }
}
