/*
 * Text component that lays out its string either as wrapped lines or, in marquee mode, as a single
 * line that scrolls sideways when wider than its cell. applyAttributes reads style attributes for
 * color, font, marquee, visibility, scroll mode, line limit, indent and alignment. It also reads
 * an optional TextRenderer that takes over measuring, wrapping, drawing and animating. setText and
 * attribute changes set needsLayout, and layout then fills lines and the size, caching them per
 * cell width. paint draws the lines, and animate moves scrollOffset one pixel per call.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class LabelItem extends Component
{
  protected String text;
  /**
   * Laid-out lines. They are null until layout runs, or when text is null, and paint draws nothing
   * then.
   */
  protected String[] lines;
  protected int textColor;
  protected Font font;
  /**
   * Single-line scrolling mode, the inverse of attribute 150.
   */
  protected boolean marquee;
  /**
   * Set by layout when the marquee text is wider than its cell.
   */
  protected boolean overflowing;
  /**
   * Horizontal pixel shift applied when drawing overflowing text. Negative values move the text
   * left.
   */
  protected int scrollOffset;
  protected int textWidth;
  /**
   * Direction for scrollMode 0: true while moving back toward offset 0.
   */
  protected boolean scrollingBack;
  protected boolean visible;
  /**
   * Cell width captured by marquee layout. It bounds the scrolling and the paint clip.
   */
  protected int maxWidth;
  /**
   * 0 bounces, 1 runs leftward and wraps, 2 runs rightward and wraps.
   */
  protected int scrollMode;
  protected TextRenderer renderer;
  /**
   * Line limit passed to wrapping. Integer.MAX_VALUE means unlimited.
   */
  protected int maxLines;
  protected String ellipsis;
  protected int indent;
  protected int alignment;
  protected boolean needsLayout;
  /**
   * Together with cachedWidth and cachedHeight, lets layout skip work when the cell width is
   * unchanged and needsLayout is false.
   */
  private int lastWidth;
  private int cachedWidth;
  private int cachedHeight;

  public LabelItem(String name, String text)
  {
    this(name, text, 0);
  }

  public LabelItem(String name, String text, FormStyle style)
  {
    this(name, text, 0, style);
  }

  public LabelItem(String name, String text, int flags)
  {
    this(name, text, flags, null);
  }

  /**
   * Stores the text without requesting layout, so lines stay null until layout runs.
   */
  public LabelItem(String name, String text, int flags, FormStyle style)
  {
    super(name, 0, flags, style);

    this.visible = true;
    this.scrollMode = 0;
    this.maxLines = Integer.MAX_VALUE;
    this.ellipsis = "...";
    this.indent = 0;

    this.text = text;
  }

  /**
   * When visible, marquee and overflowing, each call moves the offset one pixel. Example for mode
   * 0 with textWidth 150 and maxWidth 100: the offset falls from 0 to -51, where the text's end
   * first fits, then rises back to 0 and turns again.
   */
  public void animate(long currentTime, DirtyRegion dirty)
  {
    super.animate(currentTime, dirty);

    if ((this.visible) && (this.marquee) && (this.overflowing))
    {
      int delta = 1;

      if (this.scrollMode == 0)
      {
        if (this.scrollingBack)
        {
          this.scrollOffset += delta;
          if (this.scrollOffset >= 0)
          {
            this.scrollingBack = false;
          }
        }
        else
        {
          this.scrollOffset -= delta;
          if (this.scrollOffset + this.textWidth < this.maxWidth)
          {
            this.scrollingBack = true;
          }
        }
      }
      else if (this.scrollMode == 1)
      {
        // Once the text is fully off the left edge, it restarts at the right edge.
        int offset = this.scrollOffset - delta;
        if (offset + this.textWidth < 0)
        {
          offset = this.maxWidth;
        }
        this.scrollOffset = offset;
      }
      else if (this.scrollMode == 2)
      {
        // Once past the right edge, it restarts fully hidden to the left.
        int offset = this.scrollOffset + delta;
        if (offset > this.maxWidth)
        {
          offset = -this.textWidth;
        }
        this.scrollOffset = offset;
      }

      // Repaints the whole item, because every glyph shifts.
      invalidate(dirty, 0, 0, this.width, this.height);
    }

    if (this.renderer != null)
    {
      this.renderer.animate(this, currentTime, dirty);
    }
  }

  protected void onStyleChanged(FormStyle newStyle)
  {
    super.onStyleChanged(newStyle);

    // Restarts the scroll from the left edge after a style change.
    if (this.overflowing)
    {
      this.scrollOffset = 0;
    }
  }

  protected void detach()
  {
    // The renderer is released before the base class detaches; attach does the reverse setup
    // before the base class attaches.
    if (this.renderer != null)
    {
      this.renderer.detach(this);
      this.renderer.stop();
    }

    super.detach();
  }

  protected void attach()
  {
    if (this.renderer != null)
    {
      this.renderer.attach(this);
      this.renderer.start();
    }

    super.attach();
  }

  public String getText()
  {
    return this.text;
  }

  public void setText(String text)
  {
    setText(text, null);
  }

  public void setText(String text, FormStyle style)
  {
    if (style != null)
    {
      applyAttributes(style);
    }

    // Compared by reference, so an equal but distinct String object still triggers a relayout.
    if (text != this.text)
    {
      this.text = text;
      if (text == null)
      {
        this.lines = null;
      }
      this.needsLayout = true;
      requestLayout();
    }
  }

  /**
   * Lazily takes the base style's font, falling back to the platform default, and caches the
   * result.
   */
  public Font getFont()
  {
    if (this.font == null)
    {
      if (this.baseStyle != null)
      {
        this.font = this.baseStyle.getFont();
      }
      if (this.font == null)
      {
        this.font = Font.getDefaultFont();
      }
    }

    return this.font;
  }

  /**
   * Draws with the bottom anchor (0x20), so y first moves down one font height to place the first
   * line's bottom there.
   */
  public void paint(int x, int y, int leftBorder, int rightBorder, Graphics g)
  {
    String[] localLines = this.lines;
    if (localLines == null)
    {
      return;
    }

    int savedClipX = 0;
    int savedClipY = 0;
    int savedClipW = 0;
    int savedClipH = 0;

    // Clips to the marquee width so scrolled text stays inside its cell. The saved clip is
    // restored at the end.
    if ((this.marquee) && (this.overflowing))
    {
      savedClipX = g.getClipX();
      savedClipY = g.getClipY();
      savedClipW = g.getClipWidth();
      savedClipH = g.getClipHeight();
      g.clipRect(x, y, this.maxWidth, this.height);
    }

    y += getFontHeight();
    g.setFont(this.font);
    g.setColor(this.textColor);

    int lineAdvance = getLineAdvance();

    if (this.renderer != null)
    {
      if ((this.marquee) && (this.overflowing))
      {
        x += this.scrollOffset;
      }

      // Clears the top and bottom anchor bits (0x10 and 0x20) from the alignment and forces
      // bottom, matching the y shift above.
      int alignFlags = this.alignment & 0xFFFFFFCF;
      this.renderer.drawLines(this, localLines, this.textColor, x, y, leftBorder, rightBorder, lineAdvance, this.width, alignFlags | 0x20, g);
    }
    else
    {
      int drawX = 0;
      int align = this.alignment;
      // The low two alignment bits select the layout: 3 is centre, 2 is right, and anything else
      // is left.
      boolean isCenter = (align & 0x3) == 3;
      boolean isRight = (align & 0x3) == 2;

      if (isCenter)
      {
        // Example: borders at 10 and 110 give a centre anchor at 60.
        drawX = leftBorder + (rightBorder - leftBorder) / 2;
      }

      int anchorH;
      int drawY;
      if (isRight)
      {
        anchorH = 8;
        drawX = x + this.boundsWidth - this.paddingLeft - this.paddingRight;
        drawY = y;
      }
      else if (isCenter)
      {
        anchorH = 1;
        drawY = y;
      }
      else
      {
        anchorH = 4;
        drawX = x;
        drawY = y;
      }

      // Scrolling text is always left-anchored at the shifted x, overriding the alignment.
      if (this.overflowing)
      {
        anchorH = 4;
        drawX = x + this.scrollOffset;
      }

      int anchor = 0x20 | anchorH;

      for (int i = 0; i < localLines.length; ++i)
      {
        g.drawString(localLines[i], drawX, drawY, anchor);
        drawY += lineAdvance;
      }
    }

    if ((this.marquee) && (this.overflowing))
    {
      g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
    }
  }

  public int getLineAdvance()
  {
    return getFontHeight() + this.lineSpacing;
  }

  public int measureWidth(String text)
  {
    if (this.renderer != null)
    {
      return this.renderer.stringWidth(text);
    }
    return getFont().stringWidth(text);
  }

  /**
   * Reads the font field directly, unlike measureWidth, which goes through the renderer or
   * getFont.
   */
  public int measureChar(char ch)
  {
    return this.font.charWidth(ch);
  }

  public int getFontHeight()
  {
    if (this.renderer != null)
    {
      return this.renderer.getLineHeight();
    }
    return getFont().getHeight();
  }

  /**
   * Fills lines, width and height for the given cell width. Null text gives a zero size.
   */
  protected void layout(int availableWidth, int cellWidth, int justify)
  {
    String text = this.text;

    if ((text != null) && (this.font == null))
    {
      this.font = Font.getDefaultFont();
    }

    if (text == null)
    {
      this.width = (this.height = 0);
      this.lines = null;
      return;
    }

    // Reuses the cached size when nothing changed and the cell width is the same as last time.
    if ((!this.needsLayout) && (cellWidth == this.lastWidth))
    {
      this.width = this.cachedWidth;
      this.height = this.cachedHeight;
      return;
    }

    this.needsLayout = false;
    this.lastWidth = cellWidth;

    if (this.marquee)
    {
      this.maxWidth = cellWidth;
      this.lines = new String[] { text };
      int textW = measureWidth(text);

      // Wider than the cell: the item is clipped to the cell width and scrolls. Otherwise it takes
      // its natural width.
      if (textW > cellWidth)
      {
        this.overflowing = true;
        this.textWidth = textW;
        this.scrollingBack = false;
        this.width = cellWidth;
      }
      else
      {
        this.overflowing = false;
        this.width = textW;
      }

      this.height = getFontHeight();
    }
    else
    {
      String[] wrapped = wrap(text, availableWidth, cellWidth);
      int rawHeight = getFontHeight();
      // Spacing lies only between lines: 3 lines of height 12 with spacing 2 give 3*14 - 2 = 40.
      this.height = (wrapped.length * (rawHeight + this.lineSpacing) - this.lineSpacing);
      int maxW = 0;

      if (this.renderer != null)
      {
        maxW = this.renderer.measureLines(this, wrapped);
      }
      else
      {
        for (int i = 0; i < wrapped.length; ++i)
        {
          int w = measureWidth(wrapped[i]);
          if (w > maxW)
          {
            maxW = w;
          }
        }
      }

      this.width = maxW;
      this.lines = wrapped;
    }

    this.cachedWidth = this.width;
    this.cachedHeight = this.height;
  }

  /**
   * The renderer wraps if present, otherwise TextWrapper does. Both receive the line limit,
   * ellipsis and indent.
   */
  String[] wrap(String text, int availableWidth, int cellWidth)
  {
    if (this.renderer != null)
    {
      return this.renderer.wrap(this, text, this.textColor, this.font, availableWidth, cellWidth, this.maxLines, this.ellipsis, this.indent);
    }
    return TextWrapper.wrap(text, this.font, availableWidth, cellWidth, this.maxLines, this.ellipsis, this.indent);
  }

  protected void ensureLayout(int cellWidth)
  {
    // Relays out only when the cell became narrower than the current width. layout's own check
    // then decides whether to recompute.
    if (cellWidth < this.width)
    {
      layout(cellWidth, cellWidth, this.layoutJustify);
    }

    super.ensureLayout(cellWidth);
  }

  public void applyAttributes(FormStyle style)
  {
    // Attribute 88 holds a renderer. One of the same class is reused and restyled instead of being
    // replaced.
    TextRenderer rendererAttr = (TextRenderer)style.getObject(88);
    if (rendererAttr != null)
    {
      if ((this.renderer != null) && (this.renderer.getClass() == rendererAttr.getClass()))
      {
        this.renderer.applyStyle(style);

        this.needsLayout = true;
      }
      else
      {
        // A renderer marked instancePerItem is copied through its no-argument constructor, so each
        // item gets its own. If that fails, the shared instance is used.
        if (rendererAttr.instancePerItem)
        {
          try
          {
            rendererAttr = (TextRenderer)rendererAttr.getClass().newInstance();
          }
          catch (Exception e)
          {
          }
        }
        this.renderer = rendererAttr;
        rendererAttr.attach(this);

        rendererAttr.applyStyle(style);

        this.needsLayout = true;
      }
    }
    else if (this.renderer != null)
    {
      // No renderer in the style removes the current one and returns to font-based drawing.
      this.renderer.detach(this);
      this.renderer = null;
      this.needsLayout = true;
    }

    // Attribute 388 overrides the style's own alignment.
    Integer justify = style.getInteger(388);
    if (justify != null)
    {
      this.alignment = justify.intValue();
    }
    else
    {
      this.alignment = style.alignment;
    }

    super.applyAttributes(style);
  }

  public void applyAttributes(FormStyle style, boolean groupOnly)
  {
    super.applyAttributes(style, groupOnly);

    // Group updates take the color and font from the style itself.
    if (groupOnly)
    {
      this.textColor = style.getColor();
      this.font = style.getFont();
    }

    // Attribute -17 overrides the text color with its resolved value.
    PersistedIndex attr = style.getColorAttribute(-17);
    if (attr != null)
    {
      this.textColor = attr.resolvedValue();
    }

    // Attribute 150 set means the text wraps; unset (or false) scrolls it on one line
    Boolean flag = style.getBoolean(150);
    if (flag != null)
    {
      // Acts only when marquee disagrees with the attribute, so an unchanged value does not force
      // a relayout.
      if (flag.booleanValue() == this.marquee)
      {
        this.marquee = !flag.booleanValue();
        this.needsLayout = true;
      }
    }
    else if ((groupOnly) && (this.marquee))
    {
      // A group update without attribute 150 turns scrolling off.
      this.marquee = false;
      this.needsLayout = true;
    }

    Boolean vis = style.getBoolean(253);
    if (vis != null)
    {
      // Only animate checks visible in this class.
      this.visible = vis.booleanValue();
    }

    Integer sm = style.getInteger(328);
    if (sm != null)
    {
      this.scrollMode = sm.intValue();
    }

    if ((!groupOnly) && (this.renderer != null))
    {
      this.renderer.applyStyle(style, false);
    }

    Integer ml = style.getInteger(369);
    if ((ml != null) && (ml.intValue() != this.maxLines))
    {
      this.maxLines = ml.intValue();
      // Zero or a negative value means no limit.
      if (this.maxLines <= 0)
      {
        this.maxLines = Integer.MAX_VALUE;
      }
      this.needsLayout = true;
    }

    Integer ind = style.getInteger(412);
    if (ind != null)
    {
      this.indent = ind.intValue();
    }
  }

  /**
   * Maps itemKind to a tag name: 2 is "button", 1 is "a", and any other value is "p".
   */
  protected String getTypeName()
  {
    if (this.itemKind == 2)
    {
      return "button";
    }
    if (this.itemKind == 1)
    {
      return "a";
    }
    return "p";
  }
}
