/*
 * Configures a camera2 capture request for LightCode reading: auto exposure off, auto white
 * balance on, a capped exposure time, the fastest reported fps range not above 30, an ISO taken
 * from the sensor's range and, in mode 1, a crop region inside the active array. applySettings
 * writes into the caller's builder and returns it, or returns null for listed models, a missing
 * exposure range, a too-small crop or any unexpected exception. sortRanges orders the fps ranges
 * so the best one is found by scanning from the end. Step notes pile up in the log field across
 * calls.
 */
package sdk.itri.com.itrisdklibrary;

import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;
import android.util.Log;
import android.util.Range;

import java.util.Arrays;

/*
* CameraSettingsTuner
* Sets manual exposure, fps, ISO and crop region for LightCode decoding.
* Returns null when the device or its camera cannot be configured.
* */

public final class CameraSettingsTuner {
    /**
     * Build.MODEL values for which applySettings returns null before the builder is touched.
     */
    private String[] unsupportedModels = {"G8142","H8296","H9493","H4493"};
    /**
     * Only ever appended to, so it grows with every call on the same instance.
     */
    private String log ="";
    /**
     * Mode 0 uses the shorter exposure and the lowest ISO divisor; any other mode uses the longer
     * exposure, and only mode 1 adds the crop region.
     */
    public final CaptureRequest.Builder applySettings(CaptureRequest.Builder captureRequestBuilder, CameraCharacteristics characteristics, int mode){
        if(Arrays.asList(unsupportedModels).contains(Build.MODEL)){
            return null;
        }

        // Below Lollipop the builder comes back unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try{
                captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
                captureRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);
                try{
                    log += "EXPOSURE:";
                    Range<Long> range = characteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
                    Long exposure = range.getUpper();
                    Long exposureTime;
                    if(mode==0){
                        exposureTime = new Long(125000); // 1/8 * 1000000
                    }else {
                        exposureTime = new Long(166000); // 1/6 * 1000000
                    }
                    // The target is capped at the sensor's upper bound, e.g. an upper bound of
                    // 100000 turns mode 1's 166000 into 100000.
                    if(exposureTime > exposure){
                        exposureTime = exposure;
                    }
                    captureRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, exposureTime);
                    log+="set exposure time " + exposureTime + "\n";
                }catch(NullPointerException e){
                    log+="exposure time null\n";
                    return null;
                }

                try{
                    Range<Integer>[] ranges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
                    Range<Integer> fps = new Range<>(0,0);
                    Range<Integer> max_fps_30 = new Range<>(30,30);

                    // An exact 30-30 range wins outright.
                    if(Arrays.asList(ranges).contains(max_fps_30)){
                        fps = max_fps_30;
                    }else{
                        // The array is sorted in place; the result is ordered by upper bound, ties
                        // keeping lower-bound order.
                        Range<Integer>[] fpsRange = sortRanges(ranges);

                        // Scanning from the end picks the highest upper bound not above 30, e.g.
                        // [15,15],[15,30],[30,60] yields [15,30].
                        for(int i=fpsRange.length-1;i>=0;i--){
                            Integer fpsHigh = fpsRange[i].getUpper();
                            if(fpsHigh<=30){
                                fps = fpsRange[i];
                                break;
                            }else{
                                continue;
                            }
                        }
                    }

                // If no range has an upper bound of 30 or less, fps stays [0,0] and that is what
                // gets set.
                captureRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fps);
                log+="fps "+ fps + "\n";
                }catch (NullPointerException e){
                    log+="fps null\n";
                }

                try{
                    log += "ISO:";
                    Range<Integer> iso = characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
                    log += " Range:"+iso.toString()+"\n";
                    Integer isoH = iso.getUpper();
                    Integer isoL = iso.getLower();
                    Integer isoSet = 0 ;
                    // Integer division on the summed bounds, e.g. 100–3200 gives 1100, 50–6400
                    // gives 1075 and 100–10000 gives 1010.
                    if(isoH<=3200){
                        isoSet = (isoH + isoL) / 3;
                    }else if(isoH>3200&&isoH<8000){
                        isoSet = (isoH + isoL) / 6;
                    }else{
                        isoSet = (isoH + isoL) / 10;
                    }
                    // Mode 0 and the ASUS_X00QD model both override the tiered value with the
                    // lowest one, sum/10.
                    if(mode==0){
                        isoSet = (isoH + isoL) / 10;
                    }
                    if(Build.MODEL.equals("ASUS_X00QD")){
                        isoSet = (isoH + isoL) / 10;
                    }
                    captureRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY,isoSet);
                    log+="set ISO "+ isoSet + "\n";
                }catch(NullPointerException e){
                    log += "ISO null\n";
                }

                if(mode==1) {
                    Rect cropRegion;
                    Rect sensorSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                    // Half the integer maximum zoom; a maximum below 2 gives 0, and the divisions
                    // by it throw, landing in the outer catch and returning null.
                    int divideTime = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM).intValue() / 2;

                    int digitalZoomMax = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM).intValue();
                    int croppedWidth = 0;
                    // E.g. a 4000x3000 array with maximum zoom 4: divideTime 2, centre
                    // (2000,1500), croppedWidth 4000-1000-1-1008 = 1991, croppedHeight
                    // 3000-750-1-766 = 1483.
                    croppedWidth = sensorSize.right - 100 * sensorSize.centerX() / 100 / divideTime - 1 - (100 * sensorSize.centerX() / divideTime / 100 + 8);
                    int croppedHeight = 0;
                    croppedHeight = sensorSize.bottom - 100 * sensorSize.centerY() / 100 / divideTime - 1 - (100 * sensorSize.centerY() / divideTime / 100 + 16);

                    // The crop must be at least the array size divided by the maximum zoom; in the
                    // example 1991 ≥ 1000 and 1483 ≥ 750, giving Rect(1040, 790, 2999, 2249).
                    if (croppedWidth >= (sensorSize.right / digitalZoomMax)  && croppedHeight >= (sensorSize.bottom / digitalZoomMax) ) {
                        cropRegion = new Rect(100 * sensorSize.centerX() / divideTime / 100 + 40,
                                100 * sensorSize.centerY() / divideTime /100 + 40,
                                sensorSize.right - 100 * sensorSize.centerX() / 100 / divideTime - 1,
                                sensorSize.bottom - 100 * sensorSize.centerY() / 100 / divideTime - 1);
                        captureRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
                    }else{
                        return null;
                    }
                }


            }catch (Exception e) {
                // Any other failure, such as a missing crop characteristic, also yields null.
                Log.e("LCCamera", "Camera not support LightCode" + e);
                return null;
            }

        } else {
            return captureRequestBuilder;
        }

        return captureRequestBuilder;
    }

    /**
     * Two bubble-sort passes, first by lower bound and then by upper bound; since bubble sort
     * keeps equal elements in order, the final array is by upper bound with ties by lower bound.
     */
    private static Range<Integer>[] sortRanges(Range<Integer>[] fpsRanges) {
        for(int i=fpsRanges.length-1;i>0;i--){
            boolean sortFlag = true;
            for(int j=0;j<i;j++){
                Integer low1 = fpsRanges[j].getLower();
                Integer low2 = fpsRanges[j+1].getLower();
                if(low1.compareTo(low2) > 0 ){
                    Range<Integer> tmp = fpsRanges[j];
                    fpsRanges[j] = fpsRanges[j+1];
                    fpsRanges[j+1] = tmp;
                    sortFlag = false;
                }
            }
            // A pass with no swaps means the array is already ordered, so the pass stops early.
            if(sortFlag){
                break;
            }
        }

        for(int i=fpsRanges.length-1;i>0;i--){
            boolean sortFlag = true;
            for(int j=0;j<i;j++){
                Integer high1 = fpsRanges[j].getUpper();
                Integer high2 = fpsRanges[j+1].getUpper();
                if(high1.compareTo(high2) > 0 ){
                    Range<Integer> tmp = fpsRanges[j];
                    fpsRanges[j] = fpsRanges[j+1];
                    fpsRanges[j+1] = tmp;
                    sortFlag = false;
                }
            }
            if(sortFlag){
                break;
            }
        }

        return fpsRanges;
    }

}
