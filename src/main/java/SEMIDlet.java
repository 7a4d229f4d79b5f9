/*
 * Starts the lander game: the constructor builds the canvas, startApp starts its loop and shows
 * it, and destroyApp clears the display and shuts the canvas down.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class SEMIDlet extends MIDlet implements CommandListener 
{
    public LanderCanvas canvas = null;
    public Display display = null;

    public SEMIDlet()
    {
        canvas = new LanderCanvas(this);
    }

    public void startApp() throws MIDletStateChangeException
    {
        display = Display.getDisplay(this); 
        // The game thread is started before the canvas is shown; the loop skips update while the
        // canvas isn't shown.
        canvas.startGame(this);
        display.setCurrent(canvas);
    }

    public void pauseApp() {}

    public void destroyApp(boolean unconditional)
    {
        display.setCurrent(null);
        // shutdown releases the game and calls notifyDestroyed on this MIDlet.
        canvas.shutdown();
        canvas = null;
        System.gc();
    }

    public void commandAction(Command c, Displayable s) {}
}
