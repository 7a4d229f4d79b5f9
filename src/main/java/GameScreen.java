/*
 * Runs a fixed-delay game loop on a canvas for subclasses. startGame resets timing and key state,
 * calls init and starts a thread running run(). Each tick run() repeats held keys, calls update
 * with the elapsed milliseconds, then repaints through paint and render. It then waits out the
 * rest of frameDelayMs. keyPressed and keyReleased map key codes to action indices 1 to 12,
 * recording press times in an array that both the key handlers and the loop use. The loop ends
 * when update returns true or the wait is interrupted, and shutdown then calls release and
 * destroys the midlet.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public abstract class GameScreen extends GameCanvas implements Runnable
{
    public static final int LOOP = 1;

    public SEMIDlet midlet;
    public SEMIDlet app;
    public Thread thread = null;
    public boolean paused = true;
    public int frameDelayMs = 1;
    /**
     * The soft keys are mapped to actions 11 and 12 so they share one index range with
     * getGameAction results.
     */
    public final int softKeyLeftCode = -6;
    public final int softKeyRightCode = -7;
    private final int keyCount = 13;
    public final int leftSoftAction = 11;
    public final int rightSoftAction = 12;
    private final int keyRepeatDelayMs = 200;
    private final int keyRepeatIntervalMs = 200;
    /**
     * Per action, the time of the press or last repeat in ms, or 0 when the key is not held.
     */
    private long keyPressTimes[] = new long[keyCount];
    private long lastKeyTime = 0;
    private boolean showStats = false;
    private long fps = 0;
    /**
     * -1 marks the first tick, which only records the time so the first update gets a real
     * interval.
     */
    private long lastFrameTime = -1;
    public Random random = null;
    
    public GameScreen(SEMIDlet app)
    {
        super(false);
                        
        this.app = app;
        setFullScreenMode(true);
        setTitle(null);
        setTicker(null);        
    }
    
    public abstract boolean init();
    
    public abstract void release();
    
    public abstract boolean update(long elapsedTimeMs);

    public abstract void render(Graphics g);
    
    public abstract void onKeyAction(int action);
    
    public abstract void onKeyReleaseAction(int action);
    
    public void log(String message)
    {
        System.out.println(message);
    }

    /**
     * Requires startGame to have created random and max to be nonzero, since the remainder divides
     * by it.
     */
    public int randomInt(int max)
    {
        int rand = 0;
        
        if((rand = random.nextInt()) < 0)
        {
            rand = -rand;
        }
        
        return rand % max;
    }

    // 16.16 fixed-point helpers
    public static final int toFixed(int i)
    {
        return i << 16;
    }
    
    public static final int fromFixed(int i)
    {
        return i >> 16;
    }
    
    /**
     * The product is taken in 64 bits and shifted back 16: 1.5 (98304) times 2.0 (131072) is
     * 12884901888, and shifted right gives 196608, which is 3.0.
     */
    public static final int multiplyFixed(int a, int b)
    {
        long res = (long)a * (long)b;
        return (int)(res >> 16);    
    }
    
    /**
     * The long argument is truncated to int before multiplying.
     */
    public static final int multiplyFixedLong(long a, int b)
    {
        return multiplyFixed((int)a, b);
    }
    
    /**
     * Shifting a left 32 leaves 16 fractional bits after dividing by a 16.16 value: 3.0 / 2.0
     * gives 196608 << 32 / 131072 = 6442450944, and shifted right 16 that is 98304, or 1.5.
     */
    public static final int divideFixed(int a, int b)
    {
        long res = (long)a << 32;
        res /= b;        
        return (int)(res >> 16);
    }
           
    /**
     * Returns null when the resource can't be read, so callers must check.
     */
    public Image loadImage(String filename)
    {
        Image image = null;

        try
        {
            image = Image.createImage(filename);
        }
        catch(IOException e)
        {
            log("can't load file " + filename);
        }

        if(image != null)
        {
            log(filename + "loaded - Free mem: " + Runtime.getRuntime().freeMemory());
        }
        
        return image;
    }
    
    public boolean startGame(SEMIDlet midlet)
    {
        this.midlet = midlet;
        random = new Random();              
        lastFrameTime = -1;
        lastKeyTime = 0;
        
        for(int i = 0; i < keyCount; i++)
        {
            keyPressTimes[i] = 0;
        }
        
        // init runs before the thread exists; on failure no loop is started and false is returned.
        if(!init())
        {
            return false;
        }
        
        thread = new Thread(this);    
        thread.start();
        paused = false;
        
        return true;
    }
        
    public void shutdown()
    {        
        random = null;
        thread = null;                
        release();
        midlet.notifyDestroyed(); 
    }
    
    public void pause()
    {
        paused = true;        
    }
    
    public void hideNotify()
    {
        pause();
    }
    
    public void paint(Graphics g)
    {                
        render(g);
        
        if(showStats)
        {
            Font statsFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);            
            // The second stats line is placed two baseline heights below the first.
            int statsFontHeight = statsFont.getBaselinePosition() * 2;
            g.setColor(255, 255, 255);
            g.setFont(statsFont);
            g.drawString(fps + " fps", 2, 2, Graphics.LEFT | Graphics.TOP);
            g.drawString((Runtime.getRuntime().totalMemory() / 1024) + "KB mem", 2, statsFontHeight + 2, Graphics.LEFT | Graphics.TOP);
        }
    }
    
    public void run()
    {
        try
        {
            while(true)
            {
                long ms = System.currentTimeMillis();
                long mspast;

                if(lastFrameTime != -1)
                {          
                    // Held keys repeat their action
                    for(int i = 0; i < keyCount; i++)
                    {
                        // A held key fires again every 200 ms: pressed at 1000, it repeats at
                        // 1200, 1400 and so on.
                        if(keyPressTimes[i] > 0 && (ms - keyPressTimes[i]) >= keyRepeatDelayMs)
                        {
                            keyPressTimes[i] = ms;
                            onKeyAction(i);
                        }
                    }
                                        
                    // While hidden or paused lastFrameTime is not advanced, so the next update
                    // gets the whole gap as elapsed time.
                    if(isShown())
                    {
                        if(!paused)
                        {                        
                            if(update(ms - lastFrameTime))
                            {
                                break;
                            }
                            
                            if(ms > lastFrameTime)
                            {
                                // Integer frames per second from this tick's interval: 40 ms gives
                                // 25.
                                fps = 1000 / (ms - lastFrameTime);
                            }
                            lastFrameTime = ms;                             
                        }
                        else
                        {
                            pause();
                        }                                                

                        repaint();
                        serviceRepaints();
                    }
                }
                else
                {
                    lastFrameTime = ms;
                }
                                                                
                // Sleeps only the part of frameDelayMs that this tick's work left over; otherwise
                // it just yields.
                if((mspast = (System.currentTimeMillis() - ms)) < frameDelayMs)
                {
                    synchronized(this)
                    {
                        wait(frameDelayMs - mspast);
                    }
                }
                else
                {
                    Thread.yield();
                }
            }
        }
        catch(InterruptedException e) {}
        
        shutdown();
    }
    
    public void keyPressed(int keyCode)
    {
        long ms = System.currentTimeMillis();
                
        // Any press within 200 ms of the last accepted one is dropped, whatever the key.
        if((ms - lastKeyTime) > keyRepeatDelayMs)
        {
            int action = 0;
            
            if(keyCode == softKeyLeftCode)
            {
                action = leftSoftAction;
            }
            else if(keyCode == softKeyRightCode)
            {
                action = rightSoftAction;
            }
            else
            {
                action = getGameAction(keyCode);
            }
            
            // The time is recorded even when the key maps to no valid action.
            lastKeyTime = ms;

            if(action > 0 && action < keyCount)
            {
                keyPressTimes[action] = System.currentTimeMillis();
                onKeyAction(action);
            }
        }
    }
    
    public void keyReleased(int keyCode)
    {
        int action = 0;
        
        if(keyCode == softKeyLeftCode)
        {
            action = leftSoftAction;
        }
        else if(keyCode == softKeyRightCode)
        {
            action = rightSoftAction;
        }
        else
        {
            action = getGameAction(keyCode);
        }
            
        if(action > 0 && action < keyCount)
        {
            // Clearing the time stops the loop from repeating this action.
            keyPressTimes[action] = 0;
            onKeyReleaseAction(action);
        }
    }
}
