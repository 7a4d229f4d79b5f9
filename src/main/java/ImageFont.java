/*
 * Draws text from per-character images. load pairs the i-th image resource with the i-th character
 * of chars. stringWidth and drawString find each character by linear search and advance by its
 * glyph width plus the spacing. A character with no glyph advances only by the spacing, and an
 * unloaded font draws nothing and measures 0.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageFont 
{
    private Image glyphs[] = null;
    private char glyphChars[] = null;
    
    public boolean load(String fontName, String chars) 
    {
        unload();
                                                                        
        if(chars.length() > 0)
        {              
            glyphs = new Image[chars.length()];
            glyphChars = new char[chars.length()];
            
            try 
            {
                for(int i = 0; i < chars.length(); i++) 
                {
                    // With fontName "digits", character 0 is read from "/digits0.png", character 1
                    // from "/digits1.png" and so on.
                    glyphs[i] = Image.createImage("/" + fontName + i + ".png");
                    glyphChars[i] = chars.charAt(i);
                }
                
                return true;
            } 
            catch(IOException e) 
            {
                // A partial load is discarded entirely, leaving the font unloaded.
                unload();
                
                System.err.println("FontEx initialization failed");
                return false;
            }
        }
        
        // Empty chars also return false, with the font already unloaded above.
        return false;               
    }

    public void unload() 
    {
        if(glyphs != null) 
        {
            for(int i = 0; i < glyphs.length; i++) 
            {
                glyphs[i] = null;
            }
        }
        
        glyphs = null;
        glyphChars = null;
    }

    public int stringWidth(String string, int charSpacing) 
    {
        int width = 0;
        
        if(glyphs != null) 
        {
            for(int stringCharsCount = 0; stringCharsCount < string.length(); stringCharsCount++) 
            {
                for(int glyphCharsCount = 0; glyphCharsCount < glyphChars.length; glyphCharsCount++) 
                {
                    // If chars lists a character twice, every matching glyph is counted.
                    if(string.charAt(stringCharsCount) == glyphChars[glyphCharsCount]) 
                    {
                        width += glyphs[glyphCharsCount].getWidth();
                    }
                }
                
                // Spacing follows every character, the last one too: "ab" with widths 5 and 6 and
                // spacing 1 measures 13.
                width += charSpacing;
            }
        }
        
       return width;
        
    }

    public void drawString(int x, int y, int charSpacing, String string, Graphics graphics) 
    {		
        if(glyphs != null) 
        {
            for(int stringCharsCount = 0; stringCharsCount < string.length(); stringCharsCount++) 
            {
                for(int glyphCharsCount = 0; glyphCharsCount < glyphChars.length; glyphCharsCount++) 
                {
                    if(string.charAt(stringCharsCount) == glyphChars[glyphCharsCount]) 
                    {
                        // Each glyph's top-left corner is placed at the running x position.
                        graphics.drawImage(glyphs[glyphCharsCount], x, y, Graphics.LEFT | Graphics.TOP);
                        x += glyphs[glyphCharsCount].getWidth();
                    }
                }
                
                x += charSpacing;
            }
        }
    }

}
