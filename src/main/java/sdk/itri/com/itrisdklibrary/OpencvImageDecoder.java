package sdk.itri.com.itrisdklibrary;

import android.media.Image;

import java.nio.ByteBuffer;

public final class OpencvImageDecoder {

    // Frame size taken from the first decoded image
    private static int width = 0;
    private static int height = 0;
    private static long startTime;
    /**
     * It starts at -1 so the first call sees 0. All static state is shared by every caller.
     */
    private static int frame_index = -1;

    static{
        // Runs once on first use of the class. If loading fails, UnsatisfiedLinkError is thrown.
        System.loadLibrary("MyOpencvLibs");
    }

    // Decode image by native code and return decode string result
    public static String decodeImage(Image imageFrame){

        frame_index+=1;

        if(frame_index==0){
            // The size is latched from the first frame, and later frames are decoded with it.
            width = imageFrame.getWidth();
            height = imageFrame.getHeight();
            startTime = System.currentTimeMillis();
        }

        // Only plane 0 is copied, and reading advances that buffer's position.
        ByteBuffer YByteBuffer = imageFrame.getPlanes()[0].getBuffer();
        byte[] YByte = new byte[YByteBuffer.remaining()];
        YByteBuffer.get(YByte);

        // Height is passed before width.
        return OpencvNativeClass.imageDecode(height,width,YByte);

    }
}
