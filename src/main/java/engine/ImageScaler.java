package engine;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws an image region scaled to another size, nearest pixel.
 */
public final class ImageScaler {

    private ImageScaler() {
    }

    /**
     * Draws the sw x sh region at sx, sy of src scaled to dw x dh at dx, dy. The scaled pixels are
     * put together in scratch, a mutable image at least dw x dh, and drawn from there.
     */
    public static void drawScaled(Graphics g, Image src, Image scratch, int sx, int sy, int sw, int sh, int dx, int dy, int dw, int dh) {
        int[] source = new int[sw * sh];
        src.getRGB(source, 0, sw, sx, sy, sw, sh);
        int[] scaled = new int[dw * dh];
        for (int y = 0; y < dh; y++) {
            int row = y * sh / dh * sw;
            for (int x = 0; x < dw; x++) {
                scaled[y * dw + x] = source[row + x * sw / dw];
            }
        }
        scratch.getGraphics().drawRGB(scaled, 0, dw, 0, 0, dw, dh, false);
        SpriteRenderer.drawFrame(g, scratch, 0, 0, dw, dh, dx, dy, 0);
    }
}
