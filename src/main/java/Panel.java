/*
 * Holds either an image or pre-laid-out lines of text and draws them in one of several styles
 * chosen by mode. draw, getTextHeight and getWidth all switch on mode, so their sizes match what
 * is drawn. For text, fontIndices has one entry per line and picks a font from midlet.fonts,
 * lineOffsets marks line boundaries in chars, and lineWidths gives each line's width for centring.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Panel {
    // Display modes held in "mode"
    static final int MODE_TEXT = 1;
    static final int MODE_IMAGE = 2;
    static final int MODE_TEXT_GRAY = 3;
    static final int MODE_TEXT_OPAQUE = 4;
    static final int MODE_TEXT_RED = 5;

    public JavaGolfMIDlet midlet;
    public int mode;
    public Image image;
    public int imageWidth;
    public int imageHeight;
    public int textWidth;
    public char[] chars;
    public int[] lineOffsets;
    public int[] lineWidths;
    public byte[] fontIndices;
    public int lineSpacing;

    public Panel(JavaGolfMIDlet midlet, int width, int height) {
        this.midlet = midlet;
        // A zero width or height leaves image null, so no backing image is created.
        if (width * height != 0) this.image = midlet.createBlankImage(width, height);
    }

    public final void copyFrom(Panel other) {
        mode = other.mode;
        textWidth = other.textWidth;
        // The text arrays are shared by reference with the other panel, not duplicated.
        chars = other.chars;
        lineOffsets = other.lineOffsets;
        lineWidths = other.lineWidths;
        fontIndices = other.fontIndices;
        // setImage resets mode to MODE_IMAGE, so an image on the other panel overrides the mode
        // copied above.
        if (other.image != null) this.setImage(other.image);
    }

    public final void setImage(Image image) {
        mode = MODE_IMAGE;
        imageWidth = image.getWidth();
        imageHeight = image.getHeight();
        this.image = image;
    }

    public final void draw(Graphics g, int x, int y, int anchor) {
        switch (mode) {
            case MODE_TEXT:
            case MODE_TEXT_GRAY:
            case MODE_TEXT_OPAQUE:
            case MODE_TEXT_RED:
                // Every styled text mode shifts text down 2 pixels, matching the extra 2 counted
                // in getTextHeight.
                if (mode != MODE_TEXT) {
                    int th = getTextHeight();
                    if (mode == MODE_TEXT_OPAQUE) {
                        // Draws a raised box one pixel further left: a light fill, white top and
                        // left edges, and gray then black bottom and right edges.
                        x--;
                        g.setColor(0xEEEEEE);
                        g.fillRect(x - 2, y - 2, textWidth + 6, th + 5);
                        g.setColor(0xFFFFFF);
                        g.drawLine(x - 2, y - 2, x + textWidth + 2, y - 2);
                        g.drawLine(x - 2, y - 2, x - 2, y + th + 1);
                        g.setColor(0xBBBBBB);
                        g.drawLine(x + textWidth + 3, y - 1, x + textWidth + 3, y + th + 2);
                        g.drawLine(x - 1, y + th + 2, x + textWidth + 3, y + th + 2);
                        g.setColor(0);
                        g.drawLine(x + textWidth + 4, y - 1, x + textWidth + 4, y + th + 3);
                        g.drawLine(x - 1, y + th + 3, x + textWidth + 4, y + th + 3);
                    }
                }
                if (mode == MODE_TEXT_RED) {
                    g.setColor(0xD04040);
                } else if (mode == MODE_TEXT_GRAY) {
                    g.setColor(0xC0C0C0);
                } else {
                    g.setColor(0);
                }
                for (int i = 0; i < fontIndices.length; i++) {
                    g.setFont(midlet.fonts[fontIndices[i]]);
                    // Each line's characters run from just after its offset up to the next offset,
                    // so lineOffsets needs one more entry than fontIndices. Lines are centred; for
                    // example, textWidth 100 and a line width of 60 give x + 20.
                    g.drawChars(chars, lineOffsets[i] + 1, lineOffsets[i + 1] - lineOffsets[i] - 1, x + ((textWidth - lineWidths[i]) >> 1), y + ((mode != MODE_TEXT) ? 2 : 0), Graphics.TOP | Graphics.LEFT);
                    // This per-line step matches the term summed in getTextHeight.
                    y += midlet.fonts[fontIndices[i]].getHeight() + 1 + lineSpacing;
                }
                break;
            case MODE_IMAGE: {
                // The current clip is saved, narrowed to the image bounds for drawing, then
                // restored, so later drawing is not clipped.
                int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
                g.clipRect(x, y, imageWidth, imageHeight);
                g.drawImage(image, x, y, anchor);
                g.setClip(clipX, clipY, clipW, clipH);
                break;
            }
        }
    }

    public final int getTextHeight() {
        int height = 0;
        switch (mode) {
            case MODE_TEXT_OPAQUE:
            case MODE_TEXT_GRAY:
            case MODE_TEXT_RED:
                // For example, two lines in a 12-pixel font with lineSpacing 0 give 2 + 13 + 13 =
                // 28.
                height += 2; // fall through
            case MODE_TEXT:
                for (int i = 0; i < fontIndices.length; i++) {
                    height += midlet.fonts[fontIndices[i]].getHeight() + 1 + lineSpacing;
                }
                break;
            case MODE_IMAGE:
                height = imageHeight;
                break;
        }
        return height;
    }

    public final int getWidth() {
        int width = 0;
        switch (mode) {
            case MODE_TEXT:
                width = textWidth;
                break;
            case MODE_IMAGE:
                width = imageWidth;
                break;
            case MODE_TEXT_OPAQUE:
            case MODE_TEXT_GRAY:
            case MODE_TEXT_RED:
                // An unknown mode leaves the width at 0.
                width = textWidth + 2;
                break;
        }
        return width;
    }

    public final Graphics getGraphics() {
        return image.getGraphics();
    }
}
