/*
 * Abstract base that puts a custom-item style API on top of Component. Subclasses supply content
 * size and painting and may override the empty hooks for keys, pointers, traversal, size changes
 * and showing. updateLayout asks for the width first and then the height for that width.
 * paintWithClip clips and translates the Graphics so paintContent draws from the item origin. Each
 * input handler clears repaintRequested, calls its hook, and treats the event as consumed when the
 * hook called invalidate or setBounds, or when no repaint is pending.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class CustomItemBase extends Component
{

    private static final Font defaultFont = Font.getDefaultFont();

    /**
     * Holds x, y, width and height, exchanged with adjustTraversal and copied into the traverse
     * fields when it accepts a move.
     */
    private int bounds[];

    /**
     * The clip size from the last paint, passed to adjustTraversal as the visible area.
     */
    private int clipHeight;

    private int clipWidth;

    /**
     * Result of adjustTraversal on the last traverse; only while it is true do arrow actions try
     * traversal inside the item.
     */
    private boolean traverseActive;

    /**
     * Set by invalidate and setBounds and cleared before each hook, so it shows whether that hook
     * asked for a repaint.
     */
    protected boolean repaintRequested;

    /**
     * lastWidth and lastHeight remember the available size from the last layout, so onSizeChanged
     * fires only when it differs.
     */
    private int lastWidth;

    private int lastHeight;

    protected CustomItemBase(String label, FormStyle style)
    {
        super(label, 0, 3, style);
        bounds = new int[4];
    }

    protected abstract int getContentWidth(int i);

    protected abstract int getContentHeight(int i);

    protected void onSizeChanged(int i, int j)
    {
    }

    protected abstract void paintContent(Graphics g, int i, int j);

    protected boolean adjustTraversal(int i, int j, int k, int al[])
    {
        return false;
    }

    protected void onShown()
    {
    }

    protected void onKeyPress(int i)
    {
    }

    protected void onKeyRepeat(int i)
    {
    }

    protected void onKeyRelease(int i)
    {
    }

    protected void onPointerPressed(int i, int j)
    {
    }

    protected void onPointerDragged(int i, int j)
    {
    }

    protected void onPointerReleased(int i, int j)
    {
    }

    protected String getItemType()
    {
        return "customitem";
    }

    protected void updateLayout(int i, int j, int k)
    {
        // j and k are the available width and height.
        boolean sizeChanged = j != lastWidth || k != lastHeight;
        if(sizeChanged)
        {
            lastWidth = j;
            lastHeight = k;
            onSizeChanged(j, k);
            // The flag is reused below to mark clamping, so that the second onSizeChanged call
            // happens only when the content was too wide.
            sizeChanged = false;
        }
        // Example: available width 100 and the content asks for 140, so the width becomes 100, the
        // height is getContentHeight(100), and onSizeChanged(100, h) is called.
        int l = getContentWidth(k);
        contentWidth = l;
        if(l > j)
        {
            l = j;
            sizeChanged = true;
        }
        int i1 = getContentHeight(l);
        contentHeight = i1;
        if(sizeChanged)
            onSizeChanged(l, i1);
        // height still holds the previous value here; a shrinking item makes a Wrapper parent lay
        // itself out again.
        if(height > i1 && (wrapper instanceof Wrapper))
            ((Wrapper)wrapper).layout(0, 0, wrapperWidth, l, i1, true);
        width = l;
        height = i1;
    }

    protected void paintWithClip(int i, int j, int k, int l, Graphics g)
    {
        int i1 = g.getClipX();
        int j1 = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();
        g.clipRect(i, j, width, height);
        g.translate(i, j);
        // Each paint starts from black, stroke style 0 and the default font, so settings left over
        // from other items do not leak into paintContent.
        g.setColor(0);
        g.setStrokeStyle(0);
        g.setFont(defaultFont);
        paintContent(g, width, height);
        g.translate(-i, -j);
        // Restores the caller's clip, which clipRect above had narrowed to the item box.
        g.setClip(i1, j1, clipWidth, clipHeight);
    }

    protected void attachTo(FormStyle formStyle)
    {
        super.attachTo(formStyle);
        onShown();
    }

    protected FormStyle traverse(FormStyle formStyle, int i)
    {
        traverseActive = adjustTraversal(i, clipWidth, clipHeight, bounds);
        return super.traverse(formStyle, i);
    }

    protected boolean handleKey(int keyCode, int gameAction)
    {
        // Directional actions that do not come from the 2/4/6/8 keys first try traversal inside the item
        if(traverseActive && (gameAction == Canvas.UP && keyCode != Canvas.KEY_NUM2 || gameAction == Canvas.LEFT && keyCode != Canvas.KEY_NUM4 || gameAction == Canvas.DOWN && keyCode != Canvas.KEY_NUM8 || gameAction == Canvas.RIGHT && keyCode != Canvas.KEY_NUM6))
        {
            // Inner traversal is always asked against the whole item, not against the rectangle
            // from the last move.
            bounds[0] = 0;
            bounds[1] = 0;
            bounds[2] = width;
            bounds[3] = height;
            if(adjustTraversal(gameAction, clipWidth, clipHeight, bounds))
            {
                // An accepted inner move copies the rectangle into the traverse fields and
                // consumes the key without calling onKeyPress.
                traverseX = bounds[0];
                traverseY = bounds[1];
                traverseW = bounds[2];
                traverseH = bounds[3];
                return true;
            }
        }
        repaintRequested = false;
        onKeyPress(keyCode);
        // A hook that requested a repaint, or a state with no repaint pending, ends handling here;
        // otherwise the base Component handles the key.
        if(repaintRequested || !needsRepaint())
            return true;
        else
            return super.handleKey(keyCode, gameAction);
    }

    protected boolean handleKeyRelease(int i, int j)
    {
        repaintRequested = false;
        onKeyRelease(i);
        if(repaintRequested || !needsRepaint())
            return true;
        else
            return super.handleKeyRelease(i, j);
    }

    protected boolean handleKeyRepeat(int i, int j)
    {
        repaintRequested = false;
        onKeyRepeat(i);
        if(repaintRequested || !needsRepaint())
            return true;
        else
            return super.handleKeyRepeat(i, j);
    }

    protected boolean handlePointerPressed(int i, int j)
    {
        // Events outside the item are refused; the coordinates passed to the hooks are relative to
        // the item through offsetX and offsetY.
        if(!contains(i, j))
            return false;
        int k = i - offsetX;
        int l = j - offsetY;
        repaintRequested = false;
        onPointerPressed(k, l);
        return repaintRequested || !needsRepaint();
    }

    protected boolean handlePointerDragged(int i, int j)
    {
        if(!contains(i, j))
            return false;
        int k = i - offsetX;
        int l = j - offsetY;
        repaintRequested = false;
        onPointerDragged(k, l);
        return repaintRequested || !needsRepaint();
    }

    protected boolean handlePointerReleased(int i, int j)
    {
        if(!contains(i, j))
            return false;
        int k = i - offsetX;
        int l = j - offsetY;
        repaintRequested = false;
        onPointerReleased(k, l);
        return repaintRequested || !needsRepaint();
    }

    protected void invalidate()
    {
        repaintRequested = true;
        super.invalidate();
    }

    protected void setBounds(int i, int j, int k, int l)
    {
        repaintRequested = true;
        super.setBounds(i, j, k, l);
    }
}
