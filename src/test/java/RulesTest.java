/*
 * Checks the rules the jobs depend on one at a time: landing speed, fuel use, pad types,
 * fixed-point maths, Animation timing, ImageFont widths, key debounce and repeat, and the saved
 * options layout. Flight tests hold the game loop with frozen and call update(40) themselves, so
 * each step is exactly one frame and no other frame can move the ship. Tests that need only
 * resources or the record store just start the emulator.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules the jobs rest on. Flight rules run with the game loop held, calling update with a
 * 40 ms frame.
 */
public class RulesTest
{
    /**
     * Returns a game at level index 0 with the ship resting on its start pad.
     */
    private static Game inGame()
    {
        Game game = Game.start();
        game.toTitle();
        game.toGame();
        return game;
    }

    @Test
    public void landingSpeedLimitCountsBothAxes() throws Exception
    {
        Game game = inGame();
        int[] goal = game.tile(1);
        // Vertical 3629 lands and 3630 crashes; 3500 alone would land, but adding a horizontal
        // 1000 crashes, so both axes count.
        int[][] speeds = {{0, 3629}, {0, 3630}, {1000, 3500}};
        boolean[] lands = {true, false, false};
        game.frozen(() -> {
            for (int n = 0; n < speeds.length; n++)
            {
                game.flyOver(goal, 0, speeds[n][0], speeds[n][1]);
                game.canvas.update(40);
                assertEquals("speed " + n, lands[n], game.inState("IN_GAME"));
                assertEquals("speed " + n, !lands[n], game.inState("ANIM"));
            }
        });
    }

    @Test
    public void fuelUseFollowsTheThrustersAndStopsAtEmpty() throws Exception
    {
        Game game = inGame();
        int[] start = game.tile(0);
        // down, left, right: fuel used in one 40 ms frame
        boolean[][] thrusters = {{true, false, false}, {false, true, false}, {false, false, true}, {true, true, false}, {false, false, false}};
        // Each thruster burns 4 per 40 ms frame, two together burn 8, and none burn 0.
        int[] used = {4, 4, 4, 8, 0};
        game.frozen(() -> {
            // Sixty pixels up keeps these frames clear of the ground.
            game.flyOver(start, 60, 0, 0);
            for (int n = 0; n < used.length; n++)
            {
                game.set("down", thrusters[n][0]);
                game.set("left", thrusters[n][1]);
                game.set("right", thrusters[n][2]);
                int fuel = game.i("fuel");
                game.canvas.update(40);
                assertEquals("thrusters " + n, used[n], fuel - game.i("fuel"));
            }
            // With 2 left and a 4-per-frame burn, fuel stops at 0 instead of going negative.
            game.set("fuel", 2);
            game.set("down", true);
            game.canvas.update(40);
            assertEquals(0, game.i("fuel"));

            // With an empty tank, thruster keys set no thrust flags; UP maps to the field named
            // down.
            game.canvas.onKeyAction(Canvas.UP);
            game.canvas.onKeyAction(Canvas.LEFT);
            game.canvas.onKeyAction(Canvas.RIGHT);
            assertFalse(game.is("down") || game.is("left") || game.is("right"));

            // Dropped on the start pad, the first frame reports padType 1, and the next frame,
            // with an empty tank, ends in the crash animation.
            game.flyOver(start, 0, 0, 1000);
            game.canvas.update(40);
            assertEquals(1, game.i("padType"));
            game.canvas.update(40);
            assertTrue(game.inState("ANIM"));
        });
    }

    @Test
    public void padEdgesTakeTheirNeighboursPadType() throws Exception
    {
        Game game = inGame();
        int[] goal = game.tile(1);
        int[] refuel = game.tile(2);
        game.frozen(() -> {
            // The column beside a pad takes that pad's type: left of the goal gives 3 and right of
            // the refuel pad gives 2.
            game.flyOver(new int[] {goal[0] - 1, goal[1]}, 0, 0, 1000);
            game.canvas.update(40);
            assertEquals(3, game.i("padType"));
            game.flyOver(new int[] {refuel[0] + 1, refuel[1]}, 0, 0, 1000);
            game.canvas.update(40);
            assertEquals(2, game.i("padType"));
        });
    }

    @Test
    public void fixedPointHelpers()
    {
        assertEquals(196608, GameScreen.toFixed(3));
        // -98304 is -1.5, and the result -2 shows rounding toward negative infinity.
        assertEquals(-2, GameScreen.fromFixed(-98304));
        assertEquals(196608, GameScreen.multiplyFixed(98304, 131072));
        // The raw product 13107200 * 6553600 overflows an int, so the multiply must widen before
        // shifting back.
        assertEquals(GameScreen.toFixed(20000), GameScreen.multiplyFixed(GameScreen.toFixed(200), GameScreen.toFixed(100)));
        assertEquals(98304, GameScreen.divideFixed(196608, 131072));
        // (1L << 32) is 65536.0, so the product is 196614.0; only the low 32 bits survive, leaving
        // 6.0.
        assertEquals(GameScreen.toFixed(6), GameScreen.multiplyFixedLong((1L << 32) + GameScreen.toFixed(2), GameScreen.toFixed(3)));
    }

    @Test
    public void nonLoopingAnimationEndsOnceAndLoopingNeverEnds()
    {
        Animation once = new Animation();
        once.setFrames(2, new Image[3], 1, 10, 0);
        once.reset();
        // After 25 ms the end is reached, but it is reported on the following update, even one of
        // 0 ms, and only once.
        assertFalse(once.update(25));
        assertTrue(once.update(0));
        assertFalse(once.playing);
        assertFalse(once.update(10));

        Animation loop = new Animation();
        loop.setFrames(2, new Image[2], 0, 10, GameScreen.LOOP);
        loop.reset();
        for (int n = 0; n < 5; n++)
        {
            assertFalse(loop.update(10));
        }
        assertTrue(loop.playing);
    }

    @Test
    public void imageFontWidthAndLoadFailure() throws Exception
    {
        Game.start();
        // Glyph width is taken from the font's first image.
        int glyph = Image.createImage("/ft0.png").getWidth();
        ImageFont font = new ImageFont();
        assertTrue(font.load("ft", "0123456789abcdefghijklmnopqrstuvwxyz <>@"));
        // "B" has no glyph, so only its spacing counts.
        assertEquals(2 * glyph + 3, font.stringWidth("aBc", 1));
        // A missing image set fails to load and measures 0; an empty character set also fails.
        assertFalse(font.load("nofont", "ab"));
        assertEquals(0, font.stringWidth("ab", 1));
        assertFalse(font.load("ft", ""));
    }

    @Test
    public void keysAreDebouncedAndHeldKeysRepeat()
    {
        Game game = inGame();
        int left = game.canvas.getKeyCode(Canvas.LEFT);
        int right = game.canvas.getKeyCode(Canvas.RIGHT);
        // down waits out the debounce, but the raw press of RIGHT comes within 200 ms and is
        // dropped.
        game.down(Canvas.LEFT);
        assertTrue(game.is("left"));
        game.canvas.keyReleased(left);
        game.canvas.keyPressed(right);
        assertFalse("a press within 200 ms is dropped", game.is("right"));
        game.canvas.keyReleased(right);

        game.set("fuel", 0);
        // With no fuel, the press sets no thrust; once fuel returns, the held key's repeat sets
        // it.
        game.down(Canvas.LEFT);
        assertFalse(game.is("left"));
        game.set("fuel", 100);
        game.await("held key repeats", () -> game.is("left"));
        game.up(Canvas.LEFT);
        assertFalse(game.is("left"));
    }

    @Test
    public void optionsRecordLayoutOnAnEmptyStore() throws Exception
    {
        Game.start();
        RecordStore store = RecordStore.openRecordStore("opts", false);
        // A fresh store holds exactly one record.
        assertEquals(1, store.getNumRecords());
        // language 1 (short), vibration on, sound on, wins 0 (int)
        assertArrayEquals(new byte[] {0, 1, 1, 1, 0, 0, 0, 0}, store.getRecord(1));
        store.closeRecordStore();
    }
}
