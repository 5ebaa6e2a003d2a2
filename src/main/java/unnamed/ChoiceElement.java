/*
 * A form item that shows one choice entry, with a state image in front of it for radio entries
 * (type 1) and check entries (type 2). loadData finds the on and off images in the style
 * properties, falling back to the parent's style, and records the style to use while selected.
 * layout draws a default image for any state with no loaded image that the style did not mark
 * "none", narrows the text by the image width, and aligns image and text vertically. paint draws
 * the current image and hands the shifted area to the base class. setSelected, navigate and
 * unfocus switch among four remembered styles, so selection and focus each keep their own look.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ChoiceElement extends FormItem {
   private boolean checkbox;
   private boolean offImageNone;
   /**
    * The four style slots are filled by loadData and navigate, and navigate compares them by
    * reference with this.style; a null slot leaves the current style in place.
    */
   FormStyle unselectedStyle;
   FormStyle unselectedFocusedStyle;
   FormStyle selectedStyle;
   FormStyle selectedFocusedStyle;
   private boolean onImageNone;
   public boolean selected;
   private Image onImage;
   private Image offImage;
   private Image currentImage;
   /**
    * Width of the widest state image plus padding; paint moves the text right by this much.
    */
   private int imageWidth;
   /**
    * paint adds this to the text's y, not the image's, so it pushes the text down when the image
    * is the taller of the two.
    */
   private int imageY;
   public boolean hasImage;
   /**
    * The default images are static, so each is drawn once, in the color of the element that first
    * needs it, and every instance shares it.
    */
   private static Image radioOnImage;
   private static Image radioOffImage;
   private static Image checkOnImage;
   private static Image checkOffImage;
   private int type;
   private int color;
   /**
    * paint adds this to the image's top, so it pushes the image down when the text is the taller
    * of the two.
    */
   private int textY;

   public ChoiceElement(String label, Image image, int type, FormStyle formStyle) {
      super(label, image, formStyle);
      this.type = type;
      // Only types 1 and 2 get a state image; type 2 uses the checkbox drawings and type 1 the
      // radio drawings.
      this.hasImage = type == 1 || type == 2;
      this.checkbox = type == 2;
      this.appearanceMode = 3;
   }

   protected String getTypeName() {
      // Any type other than 1, 2 or 3 is named popup.
      return this.type == 1?"radiobox":(this.type == 2?"checkbox":(this.type == 3?"listitem":"popup"));
   }

   protected void layout(int firstLineWidth, int lineWidth, int height) {
      if(!this.hasImage) {
         super.layout(firstLineWidth, lineWidth, height);
      } else {
         // A default is drawn only when no image was loaded and the style did not say "none"; a
         // loaded or drawn image is kept across later layouts.
         if(this.onImage == null && !this.onImageNone) {
            this.onImage = this.createOnImage();
         }

         if(this.offImage == null && !this.offImageNone) {
            this.offImage = this.createOffImage();
         }

         int width = this.onImage == null?0:this.onImage.getWidth();
         // offImage is non-null here unless offImageNone is set, because createOffImage always
         // returns an image.
         if(!this.offImageNone && this.offImage.getWidth() > width) {
            width = this.offImage.getWidth();
         }

         width += this.padding;
         this.imageWidth = width;
         int imageHeight = this.onImage == null?0:this.onImage.getHeight();
         if(!this.offImageNone && this.offImage.getHeight() > imageHeight) {
            imageHeight = this.offImage.getHeight();
         }

         // The text is laid out in the width left after the image, and the image width is then
         // added back so that contentWidth covers both.
         super.layout(firstLineWidth - width, lineWidth - width, height);
         this.contentWidth += width;
         // The shorter of text and image is offset inside the taller: flags 48 (bits 16 and 32)
         // center it, bit 32 alone puts it at the bottom, and otherwise it stays at the top.
         // Example: text 8 high, image 12 high, flags 48 gives imageY = (12 - 8) / 2 = 2, so the
         // text is drawn 2 pixels lower and the item becomes 12 high.
         if(this.contentHeight < imageHeight) {
            this.textY = 0;
            if((this.layoutFlags & 48) == 48) {
               this.imageY = (imageHeight - this.contentHeight) / 2;
            } else if((this.layoutFlags & 32) == 32) {
               this.imageY = imageHeight - this.contentHeight;
            } else {
               this.imageY = 0;
            }

            this.contentHeight = imageHeight;
         } else {
            if((this.layoutFlags & 48) == 48) {
               this.textY = (this.contentHeight - imageHeight) / 2;
            } else if((this.layoutFlags & 32) == 32) {
               this.textY = this.contentHeight - imageHeight;
            } else {
               this.textY = 0;
            }

            this.imageY = 0;
         }

         // This brings the shown image back in line with selected, since the images may only just
         // have been created.
         if(this.selected) {
            this.currentImage = this.onImage;
         } else {
            this.currentImage = this.offImage;
         }

      }
   }

   private Image createOnImage() {
      if(this.checkbox) {
         if(checkOnImage == null) {
            // The checked box is the empty double frame plus two diagonals from corner to corner.
            checkOnImage = Image.createImage(12, 12);
            Graphics graphics;
            (graphics = checkOnImage.getGraphics()).setColor(this.color);
            graphics.drawRect(0, 0, 11, 11);
            graphics.drawRect(1, 1, 9, 9);
            graphics.drawLine(0, 0, 11, 11);
            graphics.drawLine(11, 0, 0, 11);
         }

         return checkOnImage;
      } else {
         if(radioOnImage == null) {
            // The radio drawings fill the square with the color and then draw a white disc; the on
            // state adds a smaller colored dot in the middle.
            radioOnImage = Image.createImage(11, 11);
            Graphics graphics;
            (graphics = radioOnImage.getGraphics()).setColor(this.color);
            graphics.fillRect(0, 0, 12, 12);
            graphics.setColor(16777215);
            graphics.fillArc(1, 1, 9, 9, 0, 360);
            graphics.setColor(this.color);
            graphics.fillArc(3, 3, 5, 5, 0, 360);
         }

         return radioOnImage;
      }
   }

   private Image createOffImage() {
      if(this.checkbox) {
         if(checkOffImage == null) {
            checkOffImage = Image.createImage(12, 12);
            Graphics graphics;
            (graphics = checkOffImage.getGraphics()).setColor(this.color);
            graphics.drawRect(0, 0, 11, 11);
            graphics.drawRect(1, 1, 9, 9);
         }

         return checkOffImage;
      } else {
         if(radioOffImage == null) {
            radioOffImage = Image.createImage(11, 11);
            Graphics graphics;
            (graphics = radioOffImage.getGraphics()).setColor(this.color);
            graphics.fillRect(0, 0, 12, 12);
            graphics.setColor(16777215);
            graphics.fillArc(1, 1, 9, 9, 0, 360);
         }

         return radioOffImage;
      }
   }

   public void paint(int x, int y, int leftBorder, int rightBorder, Graphics graphics) {
      if(this.hasImage) {
         int imageLeft = x;
         // The image sits at the left edge, moved down by textY, and the text area then starts
         // imageWidth further right and imageY lower.
         int imageTop = y + this.textY;
         x += this.imageWidth;
         leftBorder += this.imageWidth;
         if(this.currentImage != null) {
            // Anchor 20 is TOP|LEFT, so the image's top-left corner is placed at the given point.
            graphics.drawImage(this.currentImage, imageLeft, imageTop, 20);
         }

         y += this.imageY;
      }

      super.paint(x, y, leftBorder, rightBorder, graphics);
   }

   public void loadData(FormStyle newStyle) {
      super.loadData(newStyle);
      if(this.hasImage) {
         // Each name comes from the new style first and then from the parent's style; a null name
         // after both leaves the current image alone, so layout may draw a default.
         FormStyle parentStyle = null;
         if(this.parent != null) {
            parentStyle = this.parent.style;
         }

         String imageName;
         // Radio entries read properties 11 (on) and 12 (off); checkboxes read 9 (on) and 10
         // (off).
         if(this.type == 1) {
            imageName = newStyle.getProperty(11);
            if(imageName == null && parentStyle != null) {
               imageName = parentStyle.getProperty(11);
            }

            if("none".equals(imageName)) {
               this.onImageNone = true;
            } else {
               this.loadImage(imageName, false);
            }
         }

         if(this.type == 1) {
            imageName = newStyle.getProperty(12);
            if(imageName == null && parentStyle != null) {
               imageName = parentStyle.getProperty(12);
            }

            if("none".equals(imageName)) {
               this.offImageNone = true;
            } else {
               this.loadImage(imageName, true);
            }
         }

         if(this.type == 2) {
            imageName = newStyle.getProperty(9);
            if(imageName == null && parentStyle != null) {
               imageName = parentStyle.getProperty(9);
            }

            if("none".equals(imageName)) {
               this.onImageNone = true;
            } else {
               this.loadImage(imageName, false);
            }
         }

         if(this.type == 2) {
            imageName = newStyle.getProperty(10);
            if(imageName == null && parentStyle != null) {
               imageName = parentStyle.getProperty(10);
            }

            if("none".equals(imageName)) {
               this.offImageNone = true;
            } else {
               this.loadImage(imageName, true);
            }
         }

         // The color is stored here, before layout needs it for any default drawing.
         this.color = newStyle.getColor();
      }

      // attribute 389 holds the style used while the element is selected
      FormStyle newSelectedStyle;
      if((newSelectedStyle = (FormStyle)newStyle.getObject(389)) != null) {
         // unselectedStyle keeps the first style ever loaded and is never overwritten.
         if(this.unselectedStyle == null) {
            this.unselectedStyle = newStyle;
         }

         // While focused, the incoming style's selected variant becomes the focused one. Otherwise
         // it becomes selectedStyle, and the focused variant comes from the focused style's own
         // attribute 389, or falls back to selectedStyle when that attribute is absent.
         if(this.focused) {
            this.selectedFocusedStyle = newSelectedStyle;
         } else {
            this.selectedStyle = newSelectedStyle;
            if(this.selectedFocusedStyle == null) {
               this.selectedFocusedStyle = (FormStyle)this.getFocusedStyle().getObject(389);
               if(this.selectedFocusedStyle == null) {
                  this.selectedFocusedStyle = this.selectedStyle;
               }
            }
         }
      }

   }

   private void loadImage(String imageName, boolean offState) {
      // A null name or an IOException leaves the field as it was.
      if(imageName != null) {
         try {
            if(offState) {
               this.offImage = Resources.loadImage(imageName, this, true);
            } else {
               this.onImage = Resources.loadImage(imageName, this, true);
            }
         } catch (IOException e) {
            ;
         }

      }
   }

   /**
    * Does nothing when the state is unchanged. Otherwise it reloads one of four remembered styles:
    * selected+focused uses selectedFocusedStyle, selected+unfocused selectedStyle, unselected+focused
    * unselectedFocusedStyle, unselected+unfocused unselectedStyle. A null entry keeps the current style.
    */
   public void setSelected(boolean selected) {
      if(selected != this.selected) {
         this.selected = selected;
         if(selected) {
            // The shown image switches at once, without waiting for a new layout.
            this.currentImage = this.onImage;
         } else {
            this.currentImage = this.offImage;
         }

         if(selected) {
            if(this.focused && this.selectedFocusedStyle != null) {
               this.loadData(this.selectedFocusedStyle);
            } else if(!this.focused && this.selectedStyle != null) {
               this.loadData(this.selectedStyle);
            }
         } else if(this.focused && this.unselectedFocusedStyle != null) {
            this.loadData(this.unselectedFocusedStyle);
         } else if(!this.focused && this.unselectedStyle != null) {
            this.loadData(this.unselectedStyle);
         }

      }
   }

   /**
    * The first focus in each state records the incoming focus style. A selected element is focused
    * with selectedFocusedStyle instead. The returned style is replaced by unselectedStyle whenever that is
    * known.
    */
   protected FormStyle navigate(FormStyle focusStyle, int direction) {
      // this.style is compared by reference with the remembered styles to tell which state is
      // being focused.
      if(this.style == this.selectedStyle && this.selectedFocusedStyle == null) {
         this.selectedFocusedStyle = focusStyle;
      } else if(this.style == this.unselectedStyle && this.unselectedFocusedStyle == null) {
         this.unselectedFocusedStyle = focusStyle;
      } else if(this.selected && this.selectedFocusedStyle != null) {
         if(this.unselectedFocusedStyle == null) {
            this.unselectedFocusedStyle = focusStyle;
         }

         focusStyle = this.selectedFocusedStyle;
      }

      FormStyle previousStyle = super.navigate(focusStyle, direction);
      if(this.unselectedStyle != null) {
         previousStyle = this.unselectedStyle;
      }

      return previousStyle;
   }

   /**
    * A selected element returns to its selected style rather than the plain unselectedStyle when focus
    * leaves.
    */
   protected void unfocus(FormStyle unfocusedStyle) {
      // The swap happens only when the incoming style is the unselectedStyle object itself; any
      // other style passes through unchanged.
      if(this.selected && this.selectedStyle != null && unfocusedStyle == this.unselectedStyle) {
         unfocusedStyle = this.selectedStyle;
      }

      super.unfocus(unfocusedStyle);
   }
}
