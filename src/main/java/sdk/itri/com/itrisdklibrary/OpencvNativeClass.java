package sdk.itri.com.itrisdklibrary;

// Native LightCode decoder, in library MyOpencvLibs
public class OpencvNativeClass {

    // Decode the Y plane of a height x width frame into its LightCode string
    public native static String imageDecode(int height, int width, byte[] yByte);
}
