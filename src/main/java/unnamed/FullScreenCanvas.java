/*
 * Connects the platform's Canvas callbacks to a CanvasDisplay, which does all the painting and
 * input handling. The canvas keeps no state apart from that owner.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas that forwards painting and key and pointer events to its CanvasDisplay owner.
 */
class FullScreenCanvas extends Canvas {
    final CanvasDisplay owner;

    public FullScreenCanvas(CanvasDisplay d){
        owner=d;
        setFullScreenMode(true);
    }
    /**
     * Full-screen mode is requested again each time the canvas becomes visible, not only in the
     * constructor.
     */
    public void showNotify(){
        setFullScreenMode(true);
    }

    protected void paint(Graphics g) {
        owner.paint(g);
    }

    protected void keyPressed(int keyCode) {
        owner.keyPressed(keyCode);
    }

    protected void keyReleased(int keyCode) {
        owner.keyReleased(keyCode);
    }

    protected void keyRepeated(int keyCode) {
        owner.keyRepeated(keyCode);
    }

    protected void pointerDragged(int x, int y) {
        owner.pointerDragged(x,y);
    }

    protected void pointerPressed(int x, int y) {
         owner.pointerPressed(x,y);
    }

    protected void pointerReleased(int x, int y) {
        owner.pointerReleased(x,y);
    }
}
