import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.io.Serializable;

/**
 * Style attributes for drawing: font, colors, width, index and names.
 */
public class CellStyle implements Serializable,Cloneable
{

  /**
   * The transient fields are not serialized. After deserialization, fontMetrics, component and the
   * saved drawing state are null.
   */
  Font font = null;		/* Font to be used */
  transient FontMetrics fontMetrics = null; /* Fontmetrics for that font */
  Color backgroundColor = null; /* Background color */
  Color color = null;		/* Foreground color */
  int width = 0;
  int index = 0;
  String[] names = null;	/* miscellaneous names */
  transient Component component = null; /* Used to get fontmetrics */
  transient Font savedFont = null; /* Saved parameters when */
  transient Color savedColor = null; /* drawing */

  public CellStyle(Component comp,Font font,Color fr,Color bg,int width)
  {
      this.font = font;
      // Metrics are computed only when both a font and a component are given; otherwise they stay
      // null.
      if(this.font != null && comp != null)
	  fontMetrics = comp.getFontMetrics(this.font);
      else
	fontMetrics = null;
      this.backgroundColor = bg;
      this.color = fr;
      this.width = width;
      this.component = comp;
      this.index = 0;
      this.names = null;
  }
  public CellStyle(Component comp,Font font,Color fr,Color bg,
		   int width,int index)
  {
    this(comp,font,fr,bg,width);
    this.index = index;
  }
  public CellStyle(Component comp,Font font,Color fr,Color bg,
		   int width,int index,String[] names)
  {
    this(comp,font,fr,bg,width);
    this.index = index;
    this.names = names;
  }

  public final FontMetrics getFontMetrics()
  {
    // Metrics are computed on first use from the stored component.
    if(fontMetrics == null && font != null && component != null)
	fontMetrics = component.getFontMetrics(font);
    return fontMetrics;
  }

  public final int getFlags()
  {
    return width;
  }
  /**
   * This reads only the cached metrics. A style whose metrics were never computed reports a height
   * of 0, even when it has a font.
   */
  public final int getFontHeight()
  {
    if(fontMetrics != null)
      return fontMetrics.getHeight();
    else
      return 0;
  }
  public final int getType()
  {
    return index;
  }
  public final String[] getChoiceItems()
  {
    return names;
  }

  public final Font getFont()
  {
    return font;
  }
  public final Color getBackground()
  {
    return backgroundColor;
  }
  public final Color getForeground()
  {
    return color;
  }

  public final void setForeground(Color co)
  {
    color = co;
  }
  public final void setFlags(int width)
  {
    this.width = width;
  }
  public final void setType(int index)
  {
    this.index = index;
  }
  public final void setFont(Font font)
  {
    this.font = font;
    if(this.font != null)
      fontMetrics = component != null ? component.getFontMetrics(this.font) : null;
  }
  public final void setBackground(Color co)
  {
    backgroundColor = co;
  }

  /**
   * Merges the given styles over this one; the last argument
   * takes precedence over the second, the second over the first.
   * Attributes that are zero or null in all given styles
   * come from this object.
   * Returns THIS (the original object!) if all arguments
   * are null, else a newly constructed CellStyle.
   */
  final CellStyle merge(CellStyle cs3,CellStyle cs2,CellStyle cs1)
  {
   // With no styles given, the result is this same instance. Changing it changes the receiver.
   if(cs1==null && cs2==null && cs3==null)
     return this;
   Font newfont = null;
   Color newbg = null;
   Color newfg = null;
   int newwidth = 0;
   int newindex = 0;
   String[] newnames = null;
   if(cs1 != null && cs1.font != null)
      newfont = cs1.font;
   else if(cs2 != null && cs2.font != null)
      newfont = cs2.font;
   else if(cs3 != null && cs3.font != null)
      newfont = cs3.font;
   else
     newfont = font;
   if(cs1 != null && cs1.color != null)
      newfg = cs1.color;
   else if(cs2 != null && cs2.color != null)
      newfg = cs2.color;
   else if(cs3 != null && cs3.color != null)
      newfg = cs3.color;
   else
     newfg = color;
   if(cs1 != null && cs1.backgroundColor != null)
      newbg = cs1.backgroundColor;
   else if(cs2 != null && cs2.backgroundColor != null)
      newbg = cs2.backgroundColor;
   else if(cs3 != null && cs3.backgroundColor != null)
      newbg = cs3.backgroundColor;
   else
     newbg = backgroundColor;
   // Zero counts as unset, so a later style cannot force width or index back to 0. For example,
   // this width 10, cs3 width 0 and cs2 width 5 give 5.
   if(cs1 != null && cs1.width != 0)
      newwidth = cs1.width;
   else if(cs2 != null && cs2.width != 0)
      newwidth = cs2.width;
   else if(cs3 != null && cs3.width != 0)
      newwidth = cs3.width;
   else
      newwidth = width;
   if(cs1 != null && cs1.index != 0)
      newindex = cs1.index;
   else if(cs2 != null && cs2.index != 0)
      newindex = cs2.index;
   else if(cs3 != null && cs3.index != 0)
      newindex = cs3.index;
   else
      newindex = index;
   // The names array is shared with the winning style, not copied.
   if(cs1 != null && cs1.names != null)
      newnames = cs1.names;
   else if(cs2 != null && cs2.names != null)
      newnames = cs2.names;
   else if(cs3 != null && cs3.names != null)
      newnames = cs3.names;
   else
      newnames = names;
   // The merged style always keeps this style's component.
   return new CellStyle(component,newfont,newfg,newbg,
			newwidth,newindex,newnames);
  }

  /**
   * Saves current state of graphics.
   */
  public final void beginPaint(Graphics gfx)
  {
      // The saved values live in the style, so a second save before restore overwrites the first.
      // Calls must be paired per draw.
      savedFont = gfx.getFont();
      savedColor = gfx.getColor();
  }

  /**
   * Restores saved state of graphics.
   */
  public final void endPaint(Graphics gfx)
  {
      gfx.setFont(savedFont);
      gfx.setColor(savedColor);
  }

  /**
   * Clears the object's references.
   */
  protected void finalize()
  {
    font = null;
    fontMetrics = null;
    backgroundColor = null;
    color = null;
    component = null;
    names = null;
  }

  /**
   * Clone this object.
   */
  public synchronized Object clone()
  {
    // First copy each element: new font, new colors etc.
    Font newFont = null;
    // The font is rebuilt from its name, style and size only.
    if(font != null)
      newFont = new Font(font.getName(),font.getStyle(),font.getSize());
    Color newColor = null;
    if(color != null)
      newColor = new Color(color.getRGB());
    Color newBgColor = null;
    if(backgroundColor != null)
      newBgColor = new Color(backgroundColor.getRGB());
    // Now create the new object (calling constructor)
    // Underlying strings are shared !
    int newWidth = 0;
    if(width != 0)
      newWidth = width;
    int newIndex = 0;
    if(index != 0)
      newIndex = index;
    String[] newNames = null;
    // The array is copied but its strings are shared. The component is shared too.
    if(names != null)
      {
	newNames = new String[names.length];
	for(int i=0;i<names.length;i++)
	  newNames[i] = names[i];	// the strings are immutable, so ignore.
      }
    CellStyle newStyle = new CellStyle(component,
				       newFont,newColor,newBgColor,
				       newWidth,newIndex,newNames);
    return newStyle;
  }
}
