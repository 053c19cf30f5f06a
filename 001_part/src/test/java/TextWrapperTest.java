/*
 * Wraps at width 8, breaking at spaces and turning CRLF into \n. hideQuoted drops each ">" line
 * with its wrapped tail "line", and clearWrap rejoins "one two three" while quoted lines stay
 * hidden.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TextWrapperTest {

    @Test
    void wrapsAtSpacesAndHidesQuotedLines() {
        TextWrapper w = new TextWrapper("one two three\r\n> quoted line\n>> more\nfour\n", 8);
        assertEquals("one two\nthree\n> quoted\nline\n>> more\nfour\n", w.toString());
        w.hideQuoted();
        assertEquals("one two\nthree\nfour\n", w.toString());
        w.clearWrap();
        assertEquals("one two three\nfour\n", w.toString());
    }
}
