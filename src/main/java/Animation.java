/*
 * Plays a frame animation on a timer: setFrames copies a run of images and leaves playback
 * stopped, reset starts it from frame 0, update advances it by elapsed time, and draw paints the
 * current frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Animation 
{
    private Image frames[] = null;				
    private long frameTimeMs = 0;					
    private long elapsedMs = 0;		
    private int playMode = 0;		
    private int frameCount = 0;	
    private int frameIndex = 0; 
    public boolean playing = false;
    
    public void setFrames(int frameCount, Image[] frames, int startFrameIndex, long frameTime, int mode) 
    {	
        this.frameCount = frameCount;
        frameTimeMs = frameTime;
        playMode = mode;			
        // Needs frames to hold at least startFrameIndex + frameCount images, since the loop reads
        // frames[i + startFrameIndex].
        this.frames = new Image[frameCount];
        playing = false;
                
        for(int i = 0; i < frameCount; i++) 
        {
                this.frames[i] = frames[i + startFrameIndex];
        }
    }

    public void reset() 
    {
        elapsedMs = 0;
        frameIndex = 0;
        playing = true;
    }

    public boolean update(long elapsedTimeMs) 
    { 
        if(playing) 
        {
            elapsedMs += elapsedTimeMs;

            // Advances at most one frame per call and carries leftover time: frameTime 100 and 250
            // ms accumulated moves one frame and keeps 150.
            if(elapsedMs >= frameTimeMs) 
            {
                elapsedMs -= frameTimeMs;
                frameIndex++;

                if(frameIndex >= frameCount) 
                {
                    frameIndex = 0;	

                    // Without the LOOP bit, wrapping past the last frame stops playback and
                    // returns true once; a looping animation just restarts at frame 0.
                    if((playMode & GameScreen.LOOP) == 0) 
                    {	
                        elapsedMs = 0;
                        playing = false;
                        return true;
                    }
                }				
            }	
        }

        return false;
    }

    public void draw(int x, int y, Graphics g, boolean centered) 
    {
        Image frame = null;
	
        if(frameIndex < frameCount) 
        {
            frame = frames[frameIndex];
        }			
		
        if(frame != null) 
        {	
            // The shift halves the size for centering: width 20 at x 50 draws from x 40.
            g.drawImage(frame, centered ? x-(frame.getWidth() >> 1) : x, centered ? y-(frame.getHeight() >> 1) : y, Graphics.LEFT | Graphics.TOP); 
        }
    }
}
