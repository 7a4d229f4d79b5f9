import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Test helper: runs SEMIDlet in MicroEmulator inside the test JVM, as the host does, and drives
 * its canvas with the emulator's key codes. Private game state is read by reflection.
 */
public class Game
{
    public SEMIDlet midlet;
    public LanderCanvas canvas;
    private long lastPress = 0;

    /** Starts the MIDlet in a new emulator with an empty in-memory record store. */
    public static Game start()
    {
        Headless.main(new String[] {"--appclassloader", "system", "SEMIDlet"});
        return attach();
    }

    /** Starts the MIDlet again in the same emulator, so on the same record store. */
    public Game restart()
    {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return attach();
    }

    private static Game attach()
    {
        Game game = new Game();
        game.midlet = (SEMIDlet) MIDletBridge.getCurrentMIDlet();
        game.canvas = game.midlet.canvas;
        game.await("canvas shown", () -> game.canvas.isShown());
        return game;
    }

    public void press(int gameAction)
    {
        down(gameAction);
        up(gameAction);
    }

    /** Presses a key, waiting out GameScreen's 200 ms debounce after the previous press. */
    public void down(int gameAction)
    {
        long wait = lastPress + 250 - System.currentTimeMillis();
        if (wait > 0)
        {
            sleep(wait);
        }
        lastPress = System.currentTimeMillis();
        canvas.keyPressed(code(gameAction));
    }

    public void up(int gameAction)
    {
        canvas.keyReleased(code(gameAction));
    }

    /** Game actions go through the emulator's key codes; negative values are raw soft keys. */
    private int code(int gameAction)
    {
        return gameAction < 0 ? gameAction : canvas.getKeyCode(gameAction);
    }

    public Object get(String name)
    {
        try
        {
            return field(name).get(canvas);
        }
        catch (IllegalAccessException e)
        {
            throw new AssertionError(e);
        }
    }

    public int i(String name)
    {
        return ((Number) get(name)).intValue();
    }

    public boolean is(String name)
    {
        return (Boolean) get(name);
    }

    public void set(String name, Object value)
    {
        try
        {
            field(name).set(canvas, value);
        }
        catch (IllegalAccessException e)
        {
            throw new AssertionError(e);
        }
    }

    private static Field field(String name)
    {
        for (Class<?> c = LanderCanvas.class; c != null; c = c.getSuperclass())
        {
            try
            {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            }
            catch (NoSuchFieldException e)
            {
            }
        }
        throw new AssertionError("no field " + name);
    }

    public boolean inState(String state)
    {
        return i("app_state") == i(state);
    }

    public void await(String what, BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean())
        {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(10);
        }
    }

    public void awaitState(String state)
    {
        await(state, () -> inState(state) && !is("inTransition"));
        // The frame that set the state may still be setting the fields that go with it.
        frozen(() -> {});
    }

    public void toTitle()
    {
        awaitState("SPLASH_DEVELOPER");
        press(Canvas.FIRE);
        awaitState("SPLASH_PUBLISHER");
        press(Canvas.FIRE);
        awaitState("TITLE");
    }

    /** From the title: play, moves in level select, then fire through to the ship on its pad. */
    public void toGame(int... levelSelectMoves)
    {
        toLevelSelect();
        for (int move : levelSelectMoves)
        {
            press(move);
        }
        fireThroughIntro();
    }

    public void toLevelSelect()
    {
        press(Canvas.FIRE);
        awaitState("LEVEL_SELECT");
    }

    /** From level select: fire through the instructions and welcome screens into the level. */
    public void fireThroughIntro()
    {
        press(Canvas.FIRE);
        awaitState("LOAD_GAME");
        press(Canvas.FIRE);
        awaitState("WELCOME_TO_GAME");
        press(Canvas.FIRE);
        awaitState("IN_GAME");
    }

    /**
     * Runs body while the game loop is held at its frame wait: the test owns the canvas's monitor,
     * which the loop needs before its next frame, so body may call update itself.
     */
    public void frozen(Runnable body)
    {
        synchronized (canvas)
        {
            await("game loop to block", () -> {
                ThreadInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(canvas.thread.getId());
                return info.getThreadState() == Thread.State.BLOCKED && info.getLockInfo() != null
                        && info.getLockInfo().getIdentityHashCode() == System.identityHashCode(canvas);
            });
            body.run();
        }
    }

    /** Column and row of the first tile of this id in the loaded map. */
    public int[] tile(int id)
    {
        int[] map = (int[]) get("tileMap");
        int width = i("mapTileWidth");
        for (int n = 0; n < map.length; n++)
        {
            if (map[n] == id)
            {
                return new int[] {n % width, n / width};
            }
        }
        throw new AssertionError("no tile " + id);
    }

    /**
     * Puts the ship in flight over a tile (column, row), its bottom row dy pixels above the tile's
     * top, moving at (vx, vy) in 16.16 units; call it frozen or with the ship resting.
     */
    public void flyOver(int[] at, int dy, int vx, int vy)
    {
        int[] pos = (int[]) get("pos");
        int[] vel = (int[]) get("vel");
        pos[0] = GameScreen.toFixed(at[0] * 16 + 8);
        // The bottom row is y + 7; one unit short of the next pixel so any descent reaches it.
        pos[1] = GameScreen.toFixed(at[1] * 16 - 7 - dy) - 1;
        vel[0] = vx;
        vel[1] = vy;
        set("app_state", i("FLYING"));
    }

    public static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            throw new AssertionError(e);
        }
    }
}
