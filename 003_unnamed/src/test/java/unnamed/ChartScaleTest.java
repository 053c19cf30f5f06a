package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.awt.image.BufferedImage;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedList;

import org.junit.jupiter.api.Test;

class ChartScaleTest {

    /** A heap total past 2 GB (here up to 26 GB): the value axis still gets its few marks. */
    @Test
    void valueMarksOfAHeapOverTwoGigabytes() {
        ChartScale scale = new ChartScale(new BufferedImage(600, 400, BufferedImage.TYPE_INT_ARGB), 40, 100);
        scale.computeValueRange(new LinkedList(Arrays.asList(2500000000L, 26000000000L)));
        // Fails rather than hangs if computing the marks does not end within 5 seconds.
        Object[] marks = assertTimeoutPreemptively(Duration.ofSeconds(5), () -> scale.createSamplePoints());
        // 28.6e9 bytes over 320 pixels, one mark per 40 pixels at most: a step of 2^32 bytes
        assertEquals(7, marks.length);
        // Marks run from 0 to 6 × 2^32 (about 25.8e9 bytes); 2^32 bytes shows as 4096, so the text
        // is in units of 2^20 bytes.
        assertEquals("4096", ((MemoryMark) marks[1]).getText());
    }
}
