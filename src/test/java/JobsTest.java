/*
 * Drives the game end to end through Game: each test starts the MIDlet in the emulator, presses
 * keys, waits until app_state matches a named state constant, and reads or writes the canvas's
 * private fields by reflection. Flight outcomes are set up by placing the ship with flyOver rather
 * than steering it. Save tests read the "opts" record store directly or restart the MIDlet on the
 * same store to see what was kept. Tests never share a Game, since each instance builds its own.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * One test per job of the game, each run through the MIDlet in MicroEmulator.
 */
public class JobsTest
{
    /**
     * JUnit makes a new instance for each test method, so every test gets its own started MIDlet
     * and an empty record store.
     */
    private Game game = Game.start();

    private int fixedPos(int axis)
    {
        return ((int[]) game.get("pos"))[axis];
    }

    private int vel(int axis)
    {
        return ((int[]) game.get("vel"))[axis];
    }

    /** The ship rests on the level's first start pad with a full tank. */
    private void assertOnStartPad(int level, int lives)
    {
        // Tile id 0 is the start pad; the ship rests centred on it with its y eight pixels above
        // the pad's top, e.g. a pad at column 3, row 10 gives x = toFixed(56) and y =
        // toFixed(152).
        int[] pad = game.tile(0);
        assertEquals(GameScreen.toFixed(pad[0] * 16 + 8), fixedPos(0));
        assertEquals(GameScreen.toFixed(pad[1] * 16 - 8), fixedPos(1));
        int[] levelData = (int[]) game.get("levelData");
        // Each level owns four ints in levelData and the third, times 95, is a full tank; level 1
        // reads levelData[6].
        assertEquals(levelData[level * 4 + 2] * 95, game.i("fuel"));
        assertEquals(lives, game.i("health"));
    }

    private static int savedWins() throws Exception
    {
        RecordStore store = RecordStore.openRecordStore("opts", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        // Bytes 4 to 7 of record 1 hold wins big-endian; masking with 0xFF stops a byte above 127
        // from sign-extending, so bytes 0, 0, 0, 3 read as 3.
        return ((record[4] & 0xFF) << 24) | ((record[5] & 0xFF) << 16) | ((record[6] & 0xFF) << 8) | (record[7] & 0xFF);
    }

    @Test
    public void startShowsBothSplashesThenTheTitle()
    {
        game.toTitle();
        assertEquals(0, game.i("titleLine"));
    }

    @Test
    public void titleMenuMovesWrapsAndOpensEachEntry()
    {
        game.toTitle();
        game.press(Canvas.UP);
        game.await("wrap to exit", () -> game.i("titleLine") == 3);
        game.press(Canvas.DOWN);
        game.await("wrap to play", () -> game.i("titleLine") == 0);
        game.press(Canvas.DOWN);
        game.press(Canvas.DOWN);
        game.await("options line", () -> game.i("titleLine") == 2);
        game.press(Canvas.FIRE);
        game.awaitState("OPTIONS");
        game.press(Canvas.UP);
        game.press(Canvas.FIRE);
        game.awaitState("TITLE");
        game.press(Canvas.UP);
        game.press(Canvas.FIRE);
        game.await("wipe", () -> game.is("inTransition"));
        game.awaitState("CREDITS");
        game.press(Canvas.FIRE);
        game.awaitState("TITLE");
        game.toGame();

        Game again = Game.start();
        again.toTitle();
        again.press(Canvas.UP);
        again.press(Canvas.FIRE);
        again.await("notifyDestroyed", () -> MIDletBridge.getCurrentMIDlet() != again.midlet);
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof org.microemu.app.launcher.Launcher);
    }

    @Test
    public void creditsScrollUpAndAKeyReturnsToTheTitle()
    {
        game.toTitle();
        game.press(Canvas.DOWN);
        game.press(Canvas.FIRE);
        game.awaitState("CREDITS");
        int top = game.i("creditsY");
        // creditsY falls as the text scrolls up; requiring more than two units of travel proves it
        // keeps moving.
        game.await("scroll", () -> game.i("creditsY") < top - 2);
        game.press(Canvas.LEFT);
        game.await("wipe", () -> game.is("inTransition"));
        game.awaitState("TITLE");
    }

    @Test
    public void optionsCycleSaveAndAreReadBackOnTheNextStart()
    {
        game.toTitle();
        // Two UPs go 0, 3, 2, reaching options.
        game.press(Canvas.UP);
        game.press(Canvas.UP);
        game.press(Canvas.FIRE);
        game.awaitState("OPTIONS");
        // Language starts at 1 on an empty store, so two RIGHTs go 1, 2, 0 and LEFT wraps back to
        // 2.
        game.press(Canvas.RIGHT);
        game.press(Canvas.RIGHT);
        game.await("language wraps up", () -> game.i("language") == 0);
        game.press(Canvas.LEFT);
        game.await("language wraps down", () -> game.i("language") == 2);
        game.press(Canvas.DOWN);
        game.press(Canvas.RIGHT);
        game.await("vibration off", () -> !game.is("vibra_ON"));
        game.press(Canvas.DOWN);
        game.press(Canvas.LEFT);
        game.await("sound off", () -> !game.is("sound_ON"));
        game.press(Canvas.DOWN);
        game.press(Canvas.FIRE);
        game.awaitState("TITLE");
        assertEquals(2, game.i("titleLine"));

        // restart keeps the record store, so these values come from the saved record.
        Game next = game.restart();
        assertEquals(2, next.i("language"));
        assertFalse(next.is("vibra_ON"));
        assertFalse(next.is("sound_ON"));
    }

    @Test
    public void levelSelectWrapsAndLeadsToTheShipOnItsStartPad()
    {
        game.toTitle();
        game.toLevelSelect();
        // With no wins saved, level select wraps across indexes 0 to 2.
        game.press(Canvas.LEFT);
        game.await("wrap to level 3", () -> game.i("currentLevel") == 2);
        game.press(Canvas.RIGHT);
        game.await("wrap to level 1", () -> game.i("currentLevel") == 0);
        game.press(Canvas.RIGHT);
        game.fireThroughIntro();
        assertEquals(1, game.i("currentLevel"));
        // Level index 1 starts with three lives.
        assertOnStartPad(1, 3);
    }

    @Test
    public void thrustersLiftAndPushTheShipAndGravityPullsItDown()
    {
        game.toTitle();
        game.toGame();
        int fuel = game.i("fuel");
        int y = fixedPos(1);
        // UP drives the field named down, the upward thruster; the ship must rise more than eight
        // pixels, and since y grows downward, falling shows as a positive vertical velocity.
        game.down(Canvas.UP);
        game.await("lift", () -> fixedPos(1) < y - GameScreen.toFixed(8));
        assertTrue(game.i("fuel") < fuel);
        game.down(Canvas.LEFT);
        game.await("push left", () -> vel(0) < 0);
        game.up(Canvas.LEFT);
        int vx = vel(0);
        game.down(Canvas.RIGHT);
        game.await("push right", () -> vel(0) > vx);
        game.up(Canvas.RIGHT);
        game.up(Canvas.UP);
        game.await("fall", () -> vel(1) > 0);

        // UP held while the tank runs dry: the thruster stops and gravity pulls the ship down.
        game.frozen(() -> game.set("fuel", 40));
        // The fuel of 40 was set while the loop was held, so no frame ran between the set and this
        // press.
        game.down(Canvas.UP);
        game.await("empty tank", () -> game.i("fuel") == 0);
        int vy = vel(1);
        game.await("fall on an empty tank", () -> vel(1) > vy);
        assertEquals(0, game.i("fuel"));
    }

    @Test
    public void softLandingOnTheGoalLoadsTheNextLevelAndIsSaved() throws Exception
    {
        game.toTitle();
        // LEFT from index 0 wraps to index 2; four pixels above the goal tile at zero speed,
        // gravity alone lands it gently.
        game.toGame(Canvas.LEFT);
        game.flyOver(game.tile(1), 4, 0, 0);
        game.awaitState("ENDLEVEL");
        long landed = System.currentTimeMillis();
        game.awaitState("WELCOME_TO_GAME");
        // The ENDLEVEL screen holds for about four seconds; 3900 ms allows for timer slack.
        assertTrue(System.currentTimeMillis() - landed >= 3900);
        assertEquals(3, game.i("currentLevel"));
        // Landing on index 2 opens index 3 and saves wins as 3.
        assertEquals(3, savedWins());

        game.press(Canvas.FIRE);
        game.awaitState("IN_GAME");
        // The ship rests here, so flyOver need not run frozen; resting on the refuel pad (padType
        // 2) tops the tank up to fuelCapacity.
        game.set("fuel", game.i("fuelCapacity") - 200);
        game.flyOver(game.tile(2), 4, 0, 0);
        game.await("refuelled", () -> game.i("fuel") == game.i("fuelCapacity"));
        assertEquals(2, game.i("padType"));

        Game next = game.restart();
        next.toTitle();
        next.toLevelSelect();
        // With three wins saved, RIGHT wraps to index 0 and LEFT back to index 3, so index 3 is
        // now the highest open level.
        next.press(Canvas.RIGHT);
        next.await("wrap to level 1", () -> next.i("currentLevel") == 0);
        next.press(Canvas.LEFT);
        next.await("wrap to level 4", () -> next.i("currentLevel") == 3);
    }

    @Test
    public void crashesCostLivesUntilGameOverLeadsToTheTitle()
    {
        game.toTitle();
        game.toGame();
        int[] ground = game.tile(5);
        // Too fast onto the goal pad, slowly onto bare ground, then against the map's left edge.
        int[][] places = {game.tile(1), {ground[0] + 5, ground[1]}, {0, ground[1] - 3}, {0, ground[1] - 3}};
        // Vertical speeds in 16.16 units; 5000 is above the landing limit checked in RulesTest.
        int[] speeds = {5000, 2000, 0, 0};
        for (int crash = 0; crash < 4; crash++)
        {
            game.flyOver(places[crash], 0, 0, speeds[crash]);
            game.awaitState("ANIM");
            // The first three crashes respawn on level 0's start pad with 2, 1 and 0 lives; the
            // fourth ends the game.
            if (crash < 3)
            {
                game.awaitState("IN_GAME");
                assertOnStartPad(0, 2 - crash);
            }
        }
        game.awaitState("ENDGAME");
        game.awaitState("TITLE");
    }

    @Test
    public void quitPromptResumesOnNoAndLeavesOnYes()
    {
        game.toTitle();
        game.toGame();
        // -6 and -7 pass through code unchanged as raw soft keys, and both open the quit prompt.
        game.press(-6);
        game.await("prompt", () -> game.is("quitPrompt"));
        game.press(Canvas.DOWN);
        game.await("no", () -> game.i("titleLine") == 1);
        game.press(Canvas.FIRE);
        game.await("resumed", () -> !game.is("quitPrompt"));
        assertTrue(game.inState("IN_GAME"));
        // Resuming leaves the ship on its pad with all three lives.
        assertOnStartPad(0, 3);

        game.press(-7);
        game.await("prompt", () -> game.is("quitPrompt"));
        game.press(Canvas.DOWN);
        game.await("yes", () -> game.i("titleLine") == 0);
        game.press(Canvas.FIRE);
        game.awaitState("TITLE");
    }

    @Test
    public void landingOnTheLastGoalShowsTheCompletedScreen()
    {
        game.toTitle();
        // Thirteen wins let LEFT wrap to index 13, whose goal ends the game on the DONE screen
        // instead of a next level.
        game.set("wins", 13);
        game.toGame(Canvas.LEFT);
        assertEquals(13, game.i("currentLevel"));
        game.flyOver(game.tile(1), 4, 0, 0);
        game.awaitState("ENDLEVEL");
        game.awaitState("DONE");
        game.press(Canvas.FIRE);
        game.awaitState("TITLE");
    }
}
