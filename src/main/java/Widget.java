import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A Java Golf "widget" -- a small area of the screen used to present some sort of simple information
 to the user, either as lines of text or as an image. */
public class Widget
{

  /** A type of widget with no content; nothing is drawn and its dimensions are zero. */
  public static final int MODE_NULL = 0;
  /** A type of widget where the content of the widget is lines of black text, centered and drawn without
   any enclosure. */
  public static final int MODE_TEXT = 1;
  /** A type of widget where the content of the widget is an image that is drawn to the screen at exactly
   its width and height, but without any borders or enclosure. The image does not scale. */
  public static final int MODE_IMAGE = 2;
  /** A type of widget where the content of the widget is lines of light gray text, with the extra padding
   of a boxed widget. */
  public static final int MODE_BOX_LIGHT = 3;
  /** A type of widget where the content of the widget is lines of black text put in a raised light gray
   enclosure. */
  public static final int MODE_BOX_RAISED = 4;
  /** A type of widget where the content of the widget is lines of red text, with the extra padding of a
   boxed widget. */
  public static final int MODE_BOX_ALERT = 5;

  /** The instance of the Java Golf MIDlet associated with this widget. */
  public JavaGolfMIDlet midlet;

  /** The current content type and representation mode of this widget (one of the MODE_* constants). */
  public int mode;

  /** The image being drawn into by this widget in image mode, or null if the widget was created with a
   zero dimension. */
  public Image image;

  /** The width of the image content of this widget. */
  public int width;

  /** The height of the image content of this widget. */
  public int height;

  /** For a widget in text-based mode, the width of the text area; each line is centered within it. */
  public int contentWidth;

  /** For a widget in text-based mode, the characters of all lines of this widget's content. */
  public char[] chars;

  /** For a widget in text-based mode, the offsets within chars that delimit the lines: line i consists of
   the characters after offsets[i] up to and including offsets[i + 1]. */
  public int[] offsets;

  /** For a widget in text-based mode, the pixel width of each line, used to center it. */
  public int[] lineWidths;

  /** For a widget in text-based mode, the index within the midlet's fonts used to render each line. */
  public byte[] fontIndices;

  /** For a widget in text-based mode, the number of extra pixels to add below each line of this widget's content. */
  public int lineSpacing;

  /** The Graphics object used for drawing into this widget's image. */
  public Graphics graphics;

  /** Creates a new widget to be displayed by the given instance of the midlet and which yields
   an image of the given dimensions. If either dimension is zero, no image is created. */
  public Widget (JavaGolfMIDlet p_midlet, int p_width, int p_height)
  {
    midlet = p_midlet;
    // Zero if either side is zero, leaving image null, so getGraphics() and anything drawing into
    // the image would then throw NullPointerException.
    if ((p_width * p_height) != 0)
    {
      image = midlet.createBlankImage(p_width, p_height);
    }
  }

  /** Copies the content of the other given widget into this widget for display purposes. */
  public final void copyFrom (Widget p_widget)
  {
    mode = p_widget.mode;
    contentWidth = p_widget.contentWidth;
    // The arrays are shared, not copied, so changing their elements later affects both widgets.
    // lineSpacing is not copied.
    chars = p_widget.chars;
    offsets = p_widget.offsets;
    lineWidths = p_widget.lineWidths;
    fontIndices = p_widget.fontIndices;
    // Only the pixels are copied, into this widget's own image. If the source has no image, width
    // and height keep their old values.
    if (p_widget.image != null)
    {
      width = p_widget.width;
      height = p_widget.height;
      Graphics graphics = getGraphics();
      // The Graphics object is reused, so the clip is reset before each draw in case an earlier
      // call narrowed it.
      graphics.setClip(0, 0, width, height);
      graphics.drawImage(p_widget.image, 0, 0, Graphics.LEFT | Graphics.TOP);
    }
  }

  /** Initializes this widget to display the given image. */
  public final void setImage (Image p_image)
  {
    mode = MODE_IMAGE;
    width = p_image.getWidth();
    height = p_image.getHeight();
    Graphics graphics = getGraphics();
    // The image may be smaller than the widget's backing image. The clip limits drawing to its
    // width × height.
    graphics.setClip(0, 0, width, height);
    graphics.drawImage(p_image, 0, 0, Graphics.LEFT | Graphics.TOP);
  }

  /** Initializes this widget to display a filled in rectangle of the given width, height, and
   color. */
  public final void fillColor (int p_width, int p_height, int p_color)
  {
    mode = MODE_IMAGE;
    width = p_width;
    height = p_height;
    Graphics graphics = getGraphics();
    graphics.setClip(0, 0, width, height);
    graphics.setColor(p_color);
    graphics.fillRect(0, 0, width, height);
  }

  /** Paints the widget onto the given graphics context at the given position. */
  public final void paint (Graphics p_graphics, int p_x, int p_y, int p_anchor)
  {
    switch (mode)
      {
      case MODE_NULL:
        {
          // nothing to display
        }
        break;
      case MODE_TEXT:
      case MODE_BOX_LIGHT:
      case MODE_BOX_RAISED:
      case MODE_BOX_ALERT:
        {
          if (mode != MODE_TEXT)
            {
              // This includes the extra 2 pixels that getContentHeight adds for boxed modes.
              int height = getContentHeight();
              if (mode == MODE_BOX_RAISED)
                {
                  // Shifting p_x also moves the text 1 pixel left. The bevel spans p_x - 2 to p_x
                  // + contentWidth + 4: white on the top and left, gray then black on the right
                  // and bottom.
                  p_x -= 1;
                  p_graphics.setColor(0xeeeeee);
                  p_graphics.fillRect(p_x - 2, p_y - 2, contentWidth + 6, height + 5);
                  p_graphics.setColor(0xffffff);
                  p_graphics.drawLine(p_x - 2, p_y - 2, p_x + contentWidth + 2, p_y - 2);
                  p_graphics.drawLine(p_x - 2, p_y - 2, p_x - 2, p_y + height + 1);
                  p_graphics.setColor(0xbbbbbb);
                  p_graphics.drawLine(p_x + contentWidth + 3, p_y - 1, p_x + contentWidth + 3, p_y + height + 2);
                  p_graphics.drawLine(p_x - 1, p_y + height + 2, p_x + contentWidth + 3, p_y + height + 2);
                  p_graphics.setColor(0x0);
                  p_graphics.drawLine(p_x + contentWidth + 4, p_y - 1, p_x + contentWidth + 4, p_y + height + 3);
                  p_graphics.drawLine(p_x - 1, p_y + height + 3, p_x + contentWidth + 4, p_y + height + 3);
                }
            }
          
          if (mode == MODE_BOX_ALERT)
          {
            p_graphics.setColor(0xd04040);             
          }
          else if (mode == MODE_BOX_LIGHT)
          {
            p_graphics.setColor(0xc0c0c0);
          }
          else
          {
            p_graphics.setColor(0);
          }
          
          // The number of lines is fontIndices.length. offsets needs one more entry than that, and
          // lineWidths one per line. An empty array draws no text.
          for (int i = 0; i < fontIndices.length; i++)
          {
            p_graphics.setFont(midlet.fonts[fontIndices[i]]);
            p_graphics.drawChars
              (
                chars, 
                offsets[i] + 1, 
                offsets[i + 1] - offsets[i] - 1, 
                p_x + ((contentWidth - lineWidths[i]) >> 1), 
                p_y + (mode != MODE_TEXT ? 2 : 0),  
                Graphics.LEFT | Graphics.TOP
              );
            // This line advance must match the per-line sum in getContentHeight, or the drawn
            // height and the reported height will differ.
            p_y += midlet.fonts[fontIndices[i]].getHeight() + 1 + lineSpacing;
          }
        }
        break;
      case MODE_IMAGE:
        {
          // The image can be larger than the current width × height, for example after fillColor
          // with a smaller size. The caller's clip is saved, narrowed to the content and then
          // restored.
          int clipX = p_graphics.getClipX();
          int clipY = p_graphics.getClipY();
          int clipWidth = p_graphics.getClipWidth();
          int clipHeight = p_graphics.getClipHeight();
          p_graphics.clipRect(p_x, p_y, width, height);
          p_graphics.drawImage(image, p_x, p_y, p_anchor);
          p_graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
        break;
      }
  }

  /** Retrieves the height to be displayed for this widget. */
  public final int getContentHeight ()
  {
    int height = 0;
    switch (mode)
    {
      case MODE_NULL:
        {
          // nothing to find the height of
        }
        break;
      case MODE_IMAGE:
        {
          height = this.height;
        }
        break;
      case MODE_BOX_LIGHT:
      case MODE_BOX_RAISED:
      case MODE_BOX_ALERT:
        {
          // Boxed modes fall through to add the line heights on top of these 2 pixels.
          height += 2;
        }
        // falls through to add the height of the lines
      case MODE_TEXT:
        {
          for (int i = 0; i < fontIndices.length; i++)
          {
            height += midlet.fonts[fontIndices[i]].getHeight() + 1 + lineSpacing;
          }
        }
        break;
    }
    return height;
  }

  /** Retrieves the content width to be displayed for this widget. */
  public final int getContentWidth ()
  {
    int width = 0;
    switch (mode)
      {
      case MODE_NULL:
        {
          // nothing to find the width of
        }
        break;
      case MODE_TEXT:
        {
          width = contentWidth;
        }
        break;
      case MODE_IMAGE:
        {
          width = this.width;
        }
        break;
      case MODE_BOX_LIGHT:
      case MODE_BOX_RAISED:
      case MODE_BOX_ALERT:
        {
          width = contentWidth + 2;
        }
        break;
      }
    return width;
  }

  /** Returns reference to the graphics instance for this widget's image. This is created lazily on the
   first request. */
  public final Graphics getGraphics ()
  {
    if (graphics == null)
      {
        // MIDP throws IllegalStateException here if the image is immutable.
        graphics = image.getGraphics();
      }
    return graphics;
  }

}
