/*
 * Draws text from one font sheet image by clipping to a single glyph cell and offsetting the whole
 * sheet so that cell lands at the target position. loadImage must succeed before drawing, because
 * it sets the image and the cell metrics that the other methods read. drawString lays characters
 * out at a fixed pitch and hands each one to drawChar, which maps it to a cell index and culls
 * cells outside the area given to the constructor.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    private Image image;
    
    public int glyphWidth,glyphHeight;
    /**
     * Cell pitch is glyph size plus gap, so an 8-pixel glyph with gap 1 gives stepX 9.
     */
    public int stepX,stepY;
    public int gapX,gapY;
    
    private int areaWidth,areaHeight;
    
    /**
     * These bounds only feed the culling test in drawChar; they clip nothing.
     */
    public BitmapFont(int width,int height) {
        areaWidth = width;
        areaHeight = height;
    }
    
    public boolean loadImage(String filename,int glyph_width,int glyph_height,int dist_x,int dist_y) {
        // Clearing first means a failed load leaves no image and returns false, keeping any
        // earlier metrics.
        image = null;
        try {
            image = Image.createImage(filename);
        } catch (Exception e) {
            return false;
        } 
        glyphWidth = glyph_width;
        glyphHeight = glyph_height;
        stepX = glyph_width+dist_x;
        stepY = glyph_height+dist_y;
        gapX = dist_x;
        gapY = dist_y;
        return true;    
    }
    
    public final void drawChar(Graphics g,int x,int y,char chr,boolean sel) {
        // A glyph is skipped only when neither its first nor its last column lies inside the area;
        // rows are tested the same way below.
        if ((x<0 || x>=areaWidth) && (x+glyphWidth<0 || x+glyphWidth-1>=areaWidth)) return;
        if ((y<0 || y>=areaHeight) && (y+glyphHeight<0 || y+glyphHeight-1>=areaHeight)) return;
        // Letters of either case map to 0..25, umlauts to 26..28, punctuation to 29..37 and digits
        // to 38..47; any other character draws nothing.
        int idx;
        if (chr>='A' && chr<='Z') {
            idx = chr-'A';
        } else {
            if (chr>='a' && chr<='z') {
                idx = chr-'a';
            } else {
                if (chr>='0' && chr<='9') {
                    idx = 38+chr-'0';
                } else {
                    if (chr=='Ä' || chr=='ä') {
                        idx = 26;
                    } else {
                        if (chr=='Ö' || chr=='ö') {
                            idx = 27;
                        } else {
                            if (chr=='Ü' || chr=='ü') {
                                idx = 28;
                            } else {
                                if (chr=='.') {
                                    idx = 29;
                                } else {
                                    if (chr==',') {
                                        idx = 30;
                                    } else {
                                        if (chr=='-') {
                                            idx = 31;
                                        } else {
                                            if (chr==':') {
                                                idx = 32;
                                            } else {
                                                if (chr=='!') {
                                                    idx = 33;
                                                } else {
                                                    if (chr=='?') {
                                                        idx = 34;
                                                    } else {
                                                        if (chr=='*') {
                                                            idx = 35;
                                                        } else {
                                                            if (chr=='&') {
                                                                idx = 36;
                                                            } else {
                                                                if (chr=='©') {
                                                                    idx = 37;
                                                                } else {
                                                                    return;                                                                
                                                                }    
                                                            }    
                                                        }    
                                                    }    
                                                }    
                                            }    
                                        }    
                                    }    
                                }    
                            }    
                        }    
                    }    
                }    
            } 
        }
       
        // The font sheet holds 16 glyphs per row; unselected glyphs sit three rows further down
        int row = idx>>4;   
        // For '5', idx is 43, so row is 2 and col is 11; unselected, it becomes row 5 and the
        // sheet is drawn at x-11*stepX, y-5*stepY.
        int col = idx-(row<<4);        
        // This replaces any earlier clip and stays set after the method returns.
        g.setClip(x, y, glyphWidth, glyphHeight);
        if (!sel) row += 3;
        g.drawImage(image, x-(col*stepX), y-(row*stepY), Graphics.LEFT | Graphics.TOP );       
    }
    
    /**
     * Returns the x of the first glyph after anchoring.
     */
    public final int drawString(Graphics g,String txt,int x,int y,int anchor,boolean sel) {
        int len = txt.length();
        int width,left;
        width=charsWidth(len);
        // With width 26 and HCENTER at x 60, the run starts at 47; anchor value 2 ends the run at
        // x, and any other anchor keeps x as the left edge.
        if (anchor==Graphics.HCENTER) {
            x-=width>>1;
        } else {
            if (anchor==2) {
                x-=width;
            }    
        }
        left=x;
        for (int i=0;i<len;i++) {
            drawChar(g,x,y,txt.charAt(i),sel);
            // Undrawn characters still advance, so the run matches charsWidth.
            x+=stepX;
        }        
        return left;
    }
    
    public final int stringWidth(String txt) {
      return charsWidth(txt.length());
    }
    
    public final int charsWidth(int num) {
      // The last glyph adds no gap: 3 characters at glyphWidth 8 and stepX 9 give 8+2*9=26, and
      // num 0 gives minus gapX.
      return glyphWidth+((num-1)*stepX);
    }
    
    public final int charsHeight(int num) {
      return glyphHeight+((num-1)*stepY);
    }
    
}
