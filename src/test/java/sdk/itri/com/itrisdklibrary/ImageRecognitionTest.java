/*
 * Feeds synthetic lamp frames from Host.frame to imageRecognition and checks the decoded string,
 * or the empty string when no whole code is seen.
 */
package sdk.itri.com.itrisdklibrary;

import static org.junit.Assert.assertEquals;
import static sdk.itri.com.itrisdklibrary.Host.frame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class ImageRecognitionTest {

    /**
     * Runs of four ones at bits 1 to 4 and 12 to 15 frame the code; bits 5 to 11 read 0100110.
     */
    static final String LAMP = "011110100110111101001100";

    @Test
    public void decodesTheCodeBetweenTwoHeaders() {
        assertEquals("0100110", new LightCodeRecognition().imageRecognition(frame(LAMP)));
    }

    @Test
    public void samsungDecodesEverySixthFrame() {
        // Under this model string, one instance is expected to give the code only on the sixth
        // call and then empty again, so each result depends on earlier calls.
        ShadowBuild.setModel("SM-G991B");
        LightCodeRecognition recognition = new LightCodeRecognition();
        for (int i = 0; i < 5; i++) {
            assertEquals("", recognition.imageRecognition(frame(LAMP)));
        }
        assertEquals("0100110", recognition.imageRecognition(frame(LAMP)));
        assertEquals("", recognition.imageRecognition(frame(LAMP)));
    }

    @Test
    public void emptyWithoutAWholeCode() {
        LightCodeRecognition recognition = new LightCodeRecognition();
        assertEquals("", recognition.imageRecognition(frame(LAMP.replace('1', 'x'))));
        // This frame has only one header, followed by zeros.
        assertEquals("", recognition.imageRecognition(frame("011110100110000000000000")));
        assertEquals("", recognition.imageRecognition(frame(LAMP.substring(0, 23))));
    }
}
