/*
 * Pins down CommonUtils arithmetic helpers, the Giffle GIF encoder, and CollageController's
 * handling of unreadable metadata, using direct calls and no activity. The encoder test decodes
 * its own output with the desktop ImageIO GIF reader. It therefore checks the written file,
 * meaning its frame count, delay and approximate colours, rather than any encoder state.
 */
package lab.prada.collage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.view.View;

import com.cardinalblue.gifencoder.Giffle;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import lab.prada.collage.controller.CollageController;
import lab.prada.collage.util.CommonUtils;
import lab.prada.collage.view.PhotoProtoView;

public class RulesTest extends AppTestBase {

    @Test
    public void exportRatesSizesAndPlacesFollowTheirRules() {
        // From these cases: rates of 15, 24 and 30 give 10, the list 5 and 8 gives 8, and both a
        // list holding only -1 and a null list give 10.
        assertEquals(10, CommonUtils.getClampedFps(Arrays.asList(15, 24, 30)));
        assertEquals(8, CommonUtils.getClampedFps(Arrays.asList(5, 8)));
        assertEquals(10, CommonUtils.getClampedFps(Arrays.asList(-1)));
        assertEquals(10, CommonUtils.getClampedFps(null));

        View view = new View(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 1080, 1920);
        // A 1080 by 1920 view is expected to give a 480 by 852 thumbnail.
        assertEquals(new Point(480, 852), CommonUtils.computeThumbnailSize(view));
        assertEquals(new Point(440, 860), CommonUtils.getCenteredPoint(new Point(1080, 1920)));
        assertEquals(new Point(30, 50), CommonUtils.getCenteredPoint(new Point(200, 300)));

        // For these inputs the result is 360 minus the angle: 90 becomes 270, and 180 stays 180.
        assertEquals(270, CommonUtils.invertRotation(90));
        assertEquals(180, CommonUtils.invertRotation(180));
        // The extension check ignores case, but a query string after ".gif" makes the url fail.
        assertTrue(CommonUtils.isGifUrl("http://a/b.GIF"));
        assertTrue(!CommonUtils.isGifUrl("http://a/b.gif?x=1"));
    }

    @Test
    public void gifEncoderKeepsManyColoursAndTheFrameDelay() throws Exception {
        // Two 120 by 90 gradients. Frame 0 varies red with x and green with y at blue 40. Frame 1
        // fixes red at 40 and varies green with x and blue with y. x*2 reaches at most 238 and y*2
        // at most 178, so no channel overflows its byte.
        int w = 120, h = 90;
        int[][] frames = new int[2][w * h];
        for (int i = 0; i < w * h; i++) {
            int x = i % w, y = i / w;
            frames[0][i] = 0xff000000 | (x * 2 << 16) | (y * 2 << 8) | 40;
            frames[1][i] = 0xff000000 | (40 << 16) | (x * 2 << 8) | y * 2;
        }
        // Both frames are stacked into one 120 by 180 image, so the palette built from it covers
        // the colours of both frames.
        int[] tiles = new int[w * h * 2];
        System.arraycopy(frames[0], 0, tiles, 0, w * h);
        System.arraycopy(frames[1], 0, tiles, w * h, w * h);
        File file = File.createTempFile("encoded", ".gif");
        file.deleteOnExit();
        // The last argument, 7, must come back as the delayTime in frame 1's
        // GraphicControlExtension.
        Giffle encoder = Giffle.create(file, w, h, 7);
        encoder.GenPalette(w, h * 2, tiles);
        encoder.AddFrame(frames[0]);
        encoder.AddFrame(frames[1]);
        encoder.Close();

        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
            reader.setInput(in);
            assertEquals(2, reader.getNumImages(true));
            IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(1).getAsTree("javax_imageio_gif_image_1.0");
            assertEquals("7", ((IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0)).getAttribute("delayTime"));
            for (int f = 0; f < 2; f++) {
                BufferedImage image = reader.read(f);
                // Steps through 10800 pixels by 997, giving 11 samples per frame. Each of blue,
                // green and red may differ by less than 24 to allow for palette quantisation.
                for (int i = 0; i < w * h; i += 997) {
                    int expected = frames[f][i], actual = image.getRGB(i % w, i / w);
                    for (int shift = 0; shift <= 16; shift += 8) {
                        assertTrue(Math.abs(((expected >> shift) & 0xff) - ((actual >> shift) & 0xff)) < 24);
                    }
                }
            }
        }
    }

    @Test
    public void unreadableCollageJsonAddsNothingAndIsLogged() {
        PhotoProtoView frame = (PhotoProtoView) android.view.LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.fragment_template, null).findViewById(R.id.frame);
        // Unreadable JSON must not throw and must add no scrap views. The failure is expected as a
        // log entry under tag Collage that carries a throwable.
        CollageController controller = new CollageController(frame);
        controller.loadMetadata("not json");
        assertEquals(0, ((android.view.ViewGroup) frame.findViewById(R.id.frame_images)).getChildCount());
        assertTrue(ShadowLog.getLogsForTag("Collage").stream().anyMatch(log -> log.throwable != null));
    }
}
