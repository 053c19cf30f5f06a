/*
 * An AWT canvas that draws a progress bar. setValue clamps the value to the range from minValue to
 * maxValue and converts it into a whole number of filled segments. It then redraws through
 * updateBuffer, which paints into an offscreen image and copies that image to the screen.
 * setBounds recomputes the segment count from the new width, so the fill scale follows the size.
 * paint draws the border and the sunken track, then hands over to paintFill, which draws the bar
 * in proportion to filled over segmentCount.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

/**
 * Progress bar drawn as a sunken track inside a border; the filled part
 * grows in whole segments as the value moves from minValue to maxValue.
 */
public class SegmentedProgressBar extends Canvas {
    /**
   * Create a ProgressBar
   */
    public SegmentedProgressBar (int minValue, int maxValue)
    {
	super();
	this.maxValue = maxValue;
	this.minValue = minValue;
    }
    
    /**
   * Set the dimension of this canvas.
   */
    public void setBounds (int x, int y, int w, int h)
    {
	super.setBounds (x, y, w, h);
	// Integer division drops any partial segment; for example, a width of 200 gives (200 - 20 - 5)
	// / 17 = 10 segments.
	segmentCount = (w - marginX * 2 - 5) / (segmentWidth + spacing);
	if (w > 0 && h > 0)
	    offscreen = createImage (w, h);
	// The current value is reapplied so that filled is rescaled to the new segmentCount and the
	// bar is redrawn.
	setValue (value);
    }
    
    
    /** Consult AWT library for doc on this method */
    public void paint (Graphics g)
    {
	Dimension d = getSize();
	g.setColor (borderColor);
	g.drawRect (0, 0, d.width - 3, d.height - 3);
	g.setColor (frameColor);
	g.drawRect (1, 1, d.width - 3, d.height - 3);
	g.setColor (highlightColor);
	g.draw3DRect (marginX, marginY, d.width - 2 * marginX - 1, height,
		      false);
	g.draw3DRect (marginX + 1, marginY + 1, d.width - 2 * marginX - 3,
		      height - 2, false);
	g.drawRect (marginX + 2, marginY + 2,
		    d.width - 2 * marginX - 5, height - 4);
	g.setColor (shadowColor);
	g.drawLine (marginX + 2, marginY + 2,
		    -marginX + d.width - 4, marginY + 2);
	g.drawLine (marginX + 2, marginY + 2,
		    marginX + 2, marginY + height - 3);
	paintFill (g);
    }
    
    public void paintFill (Graphics g)
    {
	Dimension d = getSize();
	g.setColor (getBackground());
	g.fillRect (marginX + 4, marginY + 4,
		    d.width - 2 * marginX - 6, height - 7);
	g.fillRect (marginX + 4, marginY + 4,
		    d.width - 2 * marginX - 6, height - 7);
	g.setColor (barColor);
	// The bar spans the inner width scaled by filled / segmentCount; for example, a width of 200
	// with 4 of 10 segments gives 174 * 4 / 10 = 69 pixels. A zero segment count yields no bar.
	int w = segmentCount > 0 ? (d.width - 2 * marginX - 6) * filled / segmentCount : 0;
	g.fillRect (marginX + 4, marginY + 4, w, height - 7);
    }
    
    public void updateBuffer()
    {
	Dimension d = getSize();
	try {
	    // The image is created here if setBounds ran with a zero size. If the size is still zero,
	    // offscreen stays null and the catch below swallows the failure.
	    if (offscreen == null) {
		if (d.width > 0 && d.height > 0)
		    offscreen = createImage (d.width, d.height);
	    }
	    Graphics og = offscreen.getGraphics();
	    Graphics g = getGraphics();
	    og.clipRect (0, 0, d.width, d.height);
	    og.setFont (getFont());
	    og.setColor (getBackground());
	    og.fillRect (0, 0, d.width, d.height);
	    og.setColor (g.getColor());
	    paint (og);
	    g.clipRect (0, 0, d.width, d.height);
	    g.drawImage (offscreen, 0, 0, this);

	} catch (Exception e) {
	    // drawing fails while the component is not displayable
    	}
    }
    
    /** Consult AWT library for doc on this method */
    public Dimension getMinimumSize()
    {
	// With the default fields this is 35 by 50.
	return new Dimension (marginX * 2 + segmentWidth,
			      marginY * 2 + height);
    }
	
    /** Consult AWT library for doc on this method */
    public Dimension getPreferredSize()
    {
	return getMinimumSize();
    }
    
    public void setValue (int value)
    {
	if (value < minValue) {
	    this.value = minValue;
	    filled = 0;
	} else if (value > maxValue) {
	    this.value = maxValue;
	    filled = segmentCount;
	} else {
	    this.value = value;
	    // The multiplication is done before the division to keep precision; for example, min 0,
	    // max 100, 10 segments and value 45 give 10 * 45 / 100 = 4 filled segments.
	    filled = segmentCount * (value - minValue) / (maxValue - minValue);
	}
	updateBuffer();
    }
    
    public int getValue() { return value; }
    
    private int filled;
    public int value;
    public int minValue;
    public int maxValue = 100;
    private Image offscreen;
    
    private int height = 30;
    private int marginX = 10;
    private int marginY = 10;
    private int segmentWidth = 15;
    private int segmentCount = 10;
    private int spacing = 2;
    public Color barColor = Color.blue;
    public Color trackColor = Color.white;
    public Color borderColor = Color.gray;
    public Color frameColor = Color.white;
    public Color highlightColor = Color.lightGray;
    public Color shadowColor = Color.black;
}
