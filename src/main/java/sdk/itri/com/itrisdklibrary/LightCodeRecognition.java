/*
 * Front end for LightCode: camera setup is passed to CameraSettingsTuner, a reset restores auto
 * exposure, and camera frames go to OpencvImageDecoder for a decoded string. On Android O or later
 * with a model name containing "SM", only one frame in six is decoded and the rest yield an empty
 * string; other devices decode every frame.
 */
package sdk.itri.com.itrisdklibrary;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.os.Build;

public class LightCodeRecognition {

    // Declaration parameters
    private CameraSettingsTuner cameraTuner;
    private OpencvImageDecoder decoder;
    private String deviceModel;
    private int sdkVersion;
    private int frameCounter;

    // Declaration constructor
    public LightCodeRecognition(){

        this.cameraTuner = new CameraSettingsTuner();
        this.deviceModel = Build.MODEL;
        this.sdkVersion = Build.VERSION.SDK_INT;
        this.frameCounter = 0;
        this.decoder = new OpencvImageDecoder();
    }

    // Support this library camera setting
    public CaptureRequest.Builder Camera2LCCamera(CaptureRequest.Builder captureRequestBuilder, CameraCharacteristics characteristics, int mode) {

        // Returns null whenever the tuner rejects the device or camera.
        return cameraTuner.applySettings(captureRequestBuilder, characteristics, mode);
    }

    // Restore automatic exposure and white balance
    public  CaptureRequest.Builder Camera2LCcameraClean(CaptureRequest.Builder captureRequestBuilder){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE,CaptureRequest.CONTROL_AE_MODE_ON);
            captureRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);
        }
        return captureRequestBuilder;
    }

    // Receiving camera image and return LightCode decode string result
    public String imageRecognition(Image imageFrame){

        String decodeStringResult = "";

        if(sdkVersion >= Build.VERSION_CODES.O && this.deviceModel.contains("SM")) {

            // The counter climbs 0 to 5 over five skipped frames, the sixth is decoded, and it
            // resets to 0.
            if (frameCounter == 5) {

                decodeStringResult = this.decoder.decodeImage(imageFrame);
                frameCounter = 0;
            } else {
                frameCounter = frameCounter + 1;
            }
        }else {

            decodeStringResult = this.decoder.decodeImage(imageFrame);
         }

        return decodeStringResult;
    }
}
