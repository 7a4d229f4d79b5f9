/*
 * Runs a thrust-and-land game on a MIDP canvas as one state machine. app_state holds negative
 * values for splash and menu screens and zero or more for play; update advances it, and render
 * draws whatever that state and the shared fields hold. The key handlers only set thruster flags
 * and releasedKey, which update reads once per call. Most menu changes go through startTransition,
 * whose black box must finish growing before update switches state. Options and the highest level
 * reached persist in a record store, while maps, images and MIDI clips are jar resources loaded on
 * the way into play and dropped on the way back to the title.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class LanderCanvas extends GameScreen {

	/**
	 * Map tiles and the ship are both 16 by 16 pixels, and the halves centre the ship on its
	 * position.
	 */
	private final int MAP_WIDTH = 16;
	private final int MAP_HEIGHT = 16;
	private final int SHIP_WIDTH = 16;
	private final int SHIP_HEIGHT = 16;
	private final int MAP_WIDTH_HALF = 8;
	private final int MAP_HEIGHT_HALF = 8;
	private final int SHIP_WIDTH_HALF = 8;
	private final int SHIP_HEIGHT_HALF = 8;
	/**
	 * Size at which render tiles the background image horizontally and offsets it vertically;
	 * copies are placed exactly BG_WIDTH apart.
	 */
	private final int BG_WIDTH = 128;
	private final int BG_HEIGHT = 130;
	/**
	 * TILE_COUNT is the number of tile images, tile0 to tile37, and the exclusive bound for valid
	 * tile ids; the SHIP_FRAME_COUNT frames ship0 to ship22 hold the ship, three thruster
	 * animations and the explosion.
	 */
	private final int TILE_COUNT = 38;
	private final int SHIP_FRAME_COUNT = 23;
	private final int MENU_ITEM_SPACING = 14;
	/**
	 * Must match the column count of every localizedTexts row, since the options menu cycles
	 * language from 0 to LANGUAGES_COUNT - 1.
	 */
	private final int LANGUAGES_COUNT = 3;

	/**
	 * Each row is one text id and each column one language, read as localizedTexts[id][language];
	 * ids 18 to 23 are the instruction lines, and 25 and 26 are the yes and no of the quit prompt.
	 */
	private String[][] localizedTexts = new String[][]{{"gioca", "play", "empezar el Juego"}, {"credits", "credits", "creditos"},
			{"opzioni", "options", "opciones"}, {"esci", "exit", "salida"}, {"<livello:", "<level:", "<nivel:"},
			{"premi fuoco", "press fire", "pulsar fuego"}, {"ben fatto!", "well done!", "bueno!"},
			{"game over", "game over", "game over"}, {"bravo", "great!", "grande"},
			{"hai completato", "you've completed", "usted ha terminado"},
			{"l'ultimo livello!", "the last level!", "el ultimo nivel"},
			{"uscire?", "really exit?", "salir realmente?"},
			{"abbandonare la partita?", "quit current game?", "salir el juego?"}, {"prec.", "back", "detras"},
			{"vibrazione: off", "vibration: off", "vibracion: no"},
			{"vibrazione: on", "vibration: on", "vibracion: si"}, {"sonoro: off", "sound: off", "sonido: no"},
			{"sonoro: on", "sound: on", "sonido: si"},
			{"raggiungi la piat", "reach the goal", "alcance la plataforma"},
			{"taforma di arrivo", "platform and", "de la meta"}, {"e atterraci piano", "land softly", "suavemente"},
			{"4 motore sinistro", "4 left thruster", "4 izquierdo"},
			{"6 motore destro", "6 right thruster", "6 derecha"},
			{"2 motore inferiore", "2 bottom thruster", "2 suba"},
			{"lingua: italiano", "lang: english", "lengua: espanol"}, {"si", "yes", "si"}, {"no", "no", "no"}};
	/**
	 * Four 6 by 6 rectangles, given as left, top, right, bottom, inset 2 pixels inside a 16-pixel
	 * tile, in the order top-left, top-right, bottom-left, bottom-right.
	 */
	private int[][] tileQuarterRects = new int[][]{{2, 2, 8, 8}, {8, 2, 14, 8}, {2, 8, 8, 14}, {8, 8, 14, 14}};
	/**
	 * One collision mask per tile id, indexed by the tile value stored in the map.
	 */
	private int[] tileCollisionMasks = new int[]{0xF, 0xF, 0xF, 0xC, 0xC, 0xF, 0xF, 0xF, 0xF, 0xF, 0x1, 0x3, 0x3, 0x2, 0x4, 0xC, 0xC, 0x8, 0x5, 0x5, 0xF, 0xF, 0xF, 0xF, 0xF, 0xF, 0xF, 0x3, 0xF, 0xF, 0xF, 0xF, 0x3, 0xF, 0xF, 0xF, 0xF, 0xF};
	/**
	 * Four ints per level: map width and height in tiles, a fuel factor that loadLevel multiplies
	 * by 95, and a background index of 0 or 1. The 56 values give 14 levels, 0 to 13, and 13 is
	 * the last level ENDLEVEL advances to.
	 */
	private int[] levelData = new int[]{20, 10, 10, 0, 20, 10, 12, 1, 20, 10, 14, 0, 30, 20, 18, 0, 30, 20, 21, 1, 30, 20, 25, 1, 30, 20, 40, 0, 30, 20, 40, 1, 30, 20, 55, 1, 45, 10, 60, 1, 30, 20, 30, 0, 20, 30, 45, 0, 45, 15, 80, 1, 15, 45, 55, 0};
	/**
	 * language, vibra_ON, sound_ON and wins are the fields written to the record store, in that
	 * order.
	 */
	private short language;
	private boolean vibra_ON;
	private boolean sound_ON;
	private RecordStore _optionsStore;
	/**
	 * Sound ids for playMusic; intro, game over, death and end level each map to a MIDI resource.
	 */
	private final int soundDeath = 3;
	private final int soundIntro = 0;
	private final int soundGameOver = 1;
	private final int soundBricoScreen = 2;
	private final int soundExplosion = 3;
	private final int soundEndLevel = 4;
	private final int soundMusic = 5;
	private Player player = null;
	private Graphics g;
	private Image[] imgHUD = new Image[4];
	private Image[] imgShipMap;
	private Image imgLoading;
	private Animation[] animThrusters = new Animation[3];
	private Animation animExplosion;
	private Image backgroundImage;
	/**
	 * Two RGB triples copied from palette by loadLevel, which fill the screen above and below the
	 * background image.
	 */
	private int[][] gradientColours = new int[2][3];
	/**
	 * Two RGB triples per background index: background bg uses entries bg*6 to bg*6+5.
	 */
	private int[] palette = new int[]{0xA3, 0xE4, 0xFF, 0x72, 0x7D, 0x4D, 0xF6, 0xC5, 0x44, 0xF5, 0xBE, 0x40};
	private Image[] splashLogos = new Image[6];
	private Image[] backgroundImages;
	public ImageFont smallFont = new ImageFont();
	public ImageFont currentFont = null;
	private int[] tileMap;
	private int mapTileWidth;
	private int mapTileHeight;
	private int faseW;
	private int faseH;
	private int cx;
	private int cy;
	/**
	 * The starting points are randomised once in init, and setState(WELCOME_TO_GAME) copies them
	 * into the moving arrays, so every welcome screen starts from the same layout.
	 */
	private int[][] starStartingPosition = new int[20][2];
	private int[][] parallaxStartingPosition = new int[20][2];
	private int[][] starPosition = new int[20][2];
	private int[][] parallaxBG = new int[20][2];
	/**
	 * Fixed-point accelerations: DELTA_TS pulls the ship down while the bottom thruster is off,
	 * and DELTA_TV is side thrust and the initial lift. MAXSPEED_MIL_2 bounds the squared speed
	 * allowed on landing.
	 */
	private final long DELTA_TS = 10;
	private final long DELTA_TV = 26;
	private final long MAXSPEED_MIL_2 = 200;
	/**
	 * Ship centre and velocity in the fixed-point format of toFixed and fromFixed, x first;
	 * positive y points down the map, as tile rows grow downward.
	 */
	private int[] pos = new int[]{0, 0};
	private int[] vel = new int[]{0, 0};
	private int fuel;
	private int fuelCapacity;
	private boolean left;
	private boolean right;
	private boolean down;
	/**
	 * Negative states are splash and menu screens, and zero and up are play screens. render draws
	 * the map, and the quit key opens its prompt, only for states of zero or more.
	 */
	private final int SPLASH_DEVELOPER = -10;
	private final int SPLASH_PUBLISHER = -9;
	private final int TITLE = -8;
	private final int CREDITS = -7;
	private final int OPTIONS = -6;
	private final int LEVEL_SELECT = -5;
	private final int LOAD_GAME = -4;
	private final int WELCOME_TO_GAME = -3;
	private final int IN_GAME = 0;
	private final int FLYING = 1;
	private final int ANIM = 2;
	private final int ENDLEVEL = 3;
	private final int ENDGAME = 4;
	private final int DONE = 5;
	private int currentLevel;
	private int wins;
	private int app_state;
	private int health;
	private int releasedKey;
	private int anim_fly;
	private int tmr;
	private int tmr_title;
	private int tmr_fly;
	private int padType;
	public boolean demoVersion;
	public boolean doRestart;
	public boolean quitPrompt;
	public boolean needsRepaint;
	public boolean inTransition;
	private int titleLine;
	private int titleBlink;
	private int creditsY;
	private int[] transitionTarget = new int[]{0, 0};
	private int[] transitionSize = new int[]{0, 0};
	/**
	 * Values for releasedKey; the handlers store one at a time.
	 */
	private final int IN_KEY_UP = 1;
	private final int IN_KEY_DOWN = 2;
	private final int IN_KEY_LEFT = 4;
	private final int IN_KEY_RIGHT = 8;
	private final int IN_KEY_FIRE = 16;
	/**
	 * Up to MAXOBJ tiles around the ship are queued per update by addCollision and tested by
	 * tile_collision_AABB.
	 */
	private final int MAXOBJ = 5;
	private int[] collisionX = new int[MAXOBJ];
	private int[] collisionY = new int[MAXOBJ];
	private int[] collisionType = new int[MAXOBJ];
	private int collision_cnt = 0;
	/**
	 * TITLE_DELAY_1 is how long each splash stays without a key press; TITLE_DELAY_2 is the step
	 * of the menu and prompt blink.
	 */
	private final long TITLE_DELAY_1 = 3000;
	private final long TITLE_DELAY_2 = 500;

	public LanderCanvas(SEMIDlet app) {
		super(app);
		frameDelayMs = 40;
	}

	/**
	 * language must be 0 to 2 and idx a valid row, or the lookup throws
	 * ArrayIndexOutOfBoundsException; a language read back from storage is used as it is.
	 */
	private String getLocalizedText(int idx) {
		return localizedTexts[idx][language];
	}

	/**
	 * Clears the pending release and all three thruster flags, so a key still held when a level
	 * loads or a transition starts does not keep firing on the next screen.
	 */
	private void resetInput() {
		releasedKey = 0;
		left = false;
		right = false;
		down = false;
	}

	/**
	 * Stops and closes any current player before creating the next, so one clip replaces another.
	 * With sound off nothing changes. Any exception, such as a null stream for a missing resource
	 * reaching createPlayer, is swallowed.
	 */
	private void playMusic(int s, boolean loop) {
		if (!sound_ON) {
			return;
		}
		try {
			if (player != null) {
				player.stop();
				player.close();
				player = null;
			}
			switch (s) {
			case soundIntro:
				player = Manager.createPlayer(this.getClass().getResourceAsStream("/intro.mid"), "audio/midi");
				break;
			case soundGameOver:
				player = Manager.createPlayer(this.getClass().getResourceAsStream("/gameover.mid"), "audio/midi");
				break;
			case soundDeath:
				player = Manager.createPlayer(this.getClass().getResourceAsStream("/death.mid"), "audio/midi");
				break;
			case soundEndLevel:
				player = Manager.createPlayer(this.getClass().getResourceAsStream("/endlevel.mid"), "audio/midi");
				break;
			default:
				return;
			}
			player.setLoopCount(1);
			player.start();
		} catch (Exception e) {
		}
	}

	/**
	 * Vibrates for 600 ms when vibration is on; failures from the display are ignored.
	 */
	private void vibrate() {
		try {
			if (vibra_ON) {
				Display.getDisplay(app).vibrate(600);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Puts the menu cursor on the first item and restarts the blink cycle.
	 */
	private void resetMenu() {
		titleLine = 0;
		titleBlink = 0;
	}

	/**
	 * Appends one tile by its top-left map pixel. Entries beyond MAXOBJ or with a type outside 0
	 * to TILE_COUNT - 1 are dropped without notice, so a queued type always indexes
	 * tileCollisionMasks in range.
	 */
	private void addCollision(int type, int x, int y) {
		if (collision_cnt < MAXOBJ && type >= 0 && type < TILE_COUNT) {
			collisionX[collision_cnt] = x;
			collisionY[collision_cnt] = y;
			collisionType[collision_cnt++] = type;
		}
	}

	/**
	 * Resets only the count; stale entries past it are never read by tile_collision_AABB.
	 */
	private void clearCollisions() {
		collision_cnt = 0;
	}

	/**
	 * Returns true at the first queued tile whose solid quarters touch the ship image placed with
	 * its top-left at objx, objy; with nothing queued it returns false.
	 */
	private boolean tile_collision_AABB(Image img, int objx, int objy) {
		for (int i = 0; i < collision_cnt; i++) {
			if (tile_collision(img, collisionType[i], objx, objy, collisionX[i], collisionY[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Tests each solid quarter of one tile against the ship image. Bit 3 - i of the mask pairs
	 * with tileQuarterRects[i]: 0x8 is top-left, 0x4 top-right, 0x2 bottom-left and 0x1
	 * bottom-right. The quarter is moved into ship-local coordinates and counts as a hit when one
	 * of its corners lies strictly inside the image, edges excluded. A tile at mapX 32 with the
	 * ship at objX 28 puts quarter 0's left edge at 6.
	 */
	private boolean tile_collision(Image imgObj, int type, int objX, int objY, int mapX, int mapY) {
		int objW = imgObj.getWidth();
		int objH = imgObj.getHeight();
		for (int i = 0; i < 4; i++) {
			// each bit of the mask marks one solid quarter of the tile
			if ((tileCollisionMasks[type] & (1 << (3 - i))) == 0) {
				continue;
			}
			// Quarter edges relative to the ship's top-left: in the example, quarter 0 spans 6 to
			// 12 across, and with objW 16 both edges lie inside 1 to 15.
			int trect1L = tileQuarterRects[i][0] + mapX - objX;
			int trect1T = tileQuarterRects[i][1] + mapY - objY;
			int trect1R = tileQuarterRects[i][2] + mapX - objX;
			int trect1B = tileQuarterRects[i][3] + mapY - objY;
			boolean isTr1L = (trect1L > 0 && trect1L < objW);
			boolean isTr1R = (trect1R > 0 && trect1R < objW);
			boolean isTr1T = (trect1T > 0 && trect1T < objH);
			boolean isTr1B = (trect1B > 0 && trect1B < objH);
			// Only corners are tested: a hit needs one horizontal and one vertical edge of the
			// quarter both strictly inside the image.
			if ((isTr1L && isTr1T) || (isTr1L && isTr1B) || (isTr1R && isTr1T) || (isTr1R && isTr1B)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Maps a map pixel to its tile id, or -1 outside the map. Integer division truncates toward
	 * zero, so x from -15 to -1 still gives tx 0 and reads column 0.
	 */
	private int wmap(int x, int y) {
		int tx = x / MAP_WIDTH;
		int ty = y / MAP_HEIGHT;
		if (!(tx < 0 || ty < 0 || tx >= mapTileWidth || ty >= mapTileHeight)) {
			return tileMap[tx + ty * mapTileWidth];
		}
		return -1;
	}

	// pad type under the given point: 1 start, 2 refuel, 3 goal, 0 none
	private int padTypeUnder(int x, int y) {
		// Tiles 3 and 4 redirect the lookup one tile right or left, so a point over either reads
		// the pad tile beside it; x 40 over tile 3 reads the tile at x 56. Any id other than 0, 1
		// or 2 after this gives 0.
		int tile_id = wmap(x, y);
		if (tile_id == 3) {
			tile_id = wmap(x + MAP_WIDTH, y);
		} else if (tile_id == 4) {
			tile_id = wmap(x - MAP_WIDTH, y);
		}
		int type = 0;
		if (tile_id == 0) {
			type = 1;
		} else if (tile_id == 1) {
			type = 3;
		} else if (tile_id == 2) {
			type = 2;
		}

		return type;
	}

	public void setColor(int r, int g, int b) {
		this.g.setColor(r, g, b);
	}

	/**
	 * Takes two corners and converts them to width and height, so right and bottom are exclusive:
	 * fillRect(12, 10, 20, 15) fills 8 by 5 pixels.
	 */
	public void fillRect(int left, int top, int right, int bottom) {
		g.fillRect(left, top, right - left, bottom - top);
	}

	/**
	 * Fills the whole screen and leaves that colour current.
	 */
	public void clearScreen(int r, int gg, int b) {
		g.setColor(r, gg, b);
		g.fillRect(0, 0, faseW, faseH);
	}

	public void drawLine(int x0, int y0, int x1, int y1) {
		g.drawLine(x0, y0, x1, y1);
	}

	public void drawImage(int x0, int y0, Image img) {
		g.drawImage(img, x0, y0, g.LEFT | g.TOP);
	}

	/**
	 * Centres img on the screen centre cx, cy.
	 */
	private void drawImageC(Image img) {
		drawImage((cx - (img.getWidth() >> 1)), (cy - (img.getHeight() >> 1)), img);
	}

	/**
	 * Draws nothing until a font is chosen and render has stored g; drawTextC selects smallFont
	 * before drawing.
	 */
	public void drawText(int x, int y, String str) {
		if (currentFont != null && g != null) {
			currentFont.drawString(x, y, 1, str, g);
		}
	}

	/**
	 * Returns 0 when no font is set, which makes drawTextC start text at the middle of the screen.
	 */
	public int measureText(String str) {
		return (currentFont != null) ? currentFont.stringWidth(str, 1) : 0;
	}

	/**
	 * Sets the default options before loadOptions, so a first run stores those defaults, then
	 * starts on the developer splash with currentLevel at the highest level reached. Returns false
	 * if the loading image or any splash logo fails to load.
	 */
	public boolean init() {
		language = 1;
		vibra_ON = true;
		sound_ON = true;
		wins = 0;
		loadOptions();
		resetMenu();
		app_state = SPLASH_DEVELOPER;
		health = 3;
		currentLevel = wins;
		tmr = 0;
		doRestart = false;
		quitPrompt = false;
		needsRepaint = true;
		inTransition = false;
		faseW = this.getWidth();
		faseH = this.getHeight();
		cx = faseW >> 1;
		cy = faseH >> 1;
		demoVersion = false;

		smallFont.load("ft", "0123456789abcdefghijklmnopqrstuvwxyz <>@");

		imgLoading = loadImage("/loading.png");
		if (imgLoading == null) {
			return false;
		}
		// Twenty random star and parallax points spread over the screen, reused by every welcome
		// screen.
		for (int i = 0; i < 20; i++) {
			starStartingPosition[i][0] = randomInt(faseW);
			starStartingPosition[i][1] = randomInt(faseH);
			parallaxStartingPosition[i][0] = randomInt(faseW);
			parallaxStartingPosition[i][1] = randomInt(faseH);
		}
		return loadLogos();
	}

	/**
	 * Ignores w and h and reads the canvas size again, keeping cx and cy at the centre that
	 * drawImageC and the transition box use.
	 */
	public void sizeChanged(int w, int h) {
		faseW = this.getWidth();
		faseH = this.getHeight();
		cx = faseW >> 1;
		cy = faseH >> 1;
	}

	/**
	 * Closes the sound player and the options store and drops the splash images; game graphics are
	 * not touched here.
	 */
	public void release() {
		if (player != null) {
			player.close();
		}
		closeOptionsStore();
		clearLogos();
		imgLoading = null;
		System.gc();
	}

	/**
	 * Closing errors are ignored, and the field becomes null either way, which makes saveOptions
	 * do nothing from then on.
	 */
	private void closeOptionsStore() {
		if (_optionsStore == null) {
			return;
		}
		try	{
			_optionsStore.closeRecordStore();
		} catch (RecordStoreException ex) {
		}
		_optionsStore = null;
	}

	/**
	 * Overwrites record 1 with 8 bytes: a short for language, booleans for vibration and sound,
	 * and an int for wins, in the order loadOptions reads them. Does nothing without an open
	 * store, and write failures are swallowed.
	 */
	private void saveOptions() {
		if (_optionsStore == null) {
			return;
		}
		try	{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			try	{
				dos.writeShort(language);
				dos.writeBoolean(vibra_ON);
				dos.writeBoolean(sound_ON);
				dos.writeInt(wins);
				byte[] bt = bos.toByteArray();
				_optionsStore.setRecord(1, bt, 0, bt.length);
				dos.close();
			} catch (IOException ex) {
				throw new RecordStoreException();
			}
		} catch (RecordStoreException ex) {
		}
	}

	/**
	 * Opens or creates the "opts" store. An empty store gets one record holding the current field
	 * values, which becomes record 1 as the first record of a store; otherwise record 1 is read
	 * back into the fields. Any failure closes the store and returns false, leaving the fields at
	 * their defaults or partly read.
	 */
	private boolean loadOptions() {
		try	{
			_optionsStore = RecordStore.openRecordStore("opts", true);
		} catch (RecordStoreException ex) {
			_optionsStore = null; return false;
		}
		try	{
			if (_optionsStore.getNumRecords() == 0) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(bos);
				try	{
					dos.writeShort(language);
					dos.writeBoolean(vibra_ON);
					dos.writeBoolean(sound_ON);
					dos.writeInt(wins);
					byte[] bt = bos.toByteArray();
					dos.close();
					_optionsStore.addRecord(bt, 0, bt.length);
				} catch (IOException ex) {
					throw new RecordStoreException();
				}
			} else {
				try	{
					byte[] bt = _optionsStore.getRecord(1);
					if (bt != null) {
						ByteArrayInputStream bis = new ByteArrayInputStream(bt);
						DataInputStream dis = new DataInputStream(bis);
						language = dis.readShort();
						vibra_ON = dis.readBoolean();
						sound_ON = dis.readBoolean();
						wins = dis.readInt();
						dis.close();
					}
				} catch (IOException ex) {
					throw new RecordStoreException();
				}
			}
		} catch (RecordStoreException ex) {
			closeOptionsStore(); return false;
		}
		return true;
	}

	/**
	 * Loads the splash, title and small credits logos into slots 0 to 4 and stops at the first
	 * missing one, returning false.
	 */
	private boolean loadLogos() {
		clearLogos();
		if ((splashLogos[0] = loadImage("/iwlogo.png")) == null) {
			return false;
		}
		if ((splashLogos[1] = loadImage("/ribeslogo.png")) == null) {
			return false;
		}
		if ((splashLogos[2] = loadImage("/splash.png")) == null) {
			return false;
		}
		if ((splashLogos[3] = loadImage("/iwaresm.png")) == null) {
			return false;
		}
		if ((splashLogos[4] = loadImage("/ribessm.png")) == null) {
			return false;
		}
		return true;
	}

	/**
	 * Drops all six slots and asks for a collection, so the splash images can be reclaimed before
	 * game graphics load.
	 */
	private void clearLogos() {
		for (int i = 0; i < 6; i++) {
			splashLogos[i] = null;
		}
		System.gc();
	}

	/**
	 * Loads the HUD, ship frames and tiles, returning false at the first missing image with the
	 * arrays partly filled. Frames 1 to 15 form three 5-frame thruster animations, and frames 16
	 * to 22 the 7-frame explosion. Ends in IN_GAME with three lives, but a map still has to come
	 * from loadLevel.
	 */
	private boolean loadGameGraphics() {
		unloadGameGraphics();
		log("loading gfx");

		if ((imgHUD[0] = loadImage("/fuel.png")) == null) {
			return false;
		}
		if ((imgHUD[1] = loadImage("/shipsm.png")) == null) {
			return false;
		}

		imgShipMap = new Image[SHIP_FRAME_COUNT];
		for (int i = 0; i < SHIP_FRAME_COUNT; i++) {
			if ((imgShipMap[i] = loadImage("/ship" + i + ".png")) == null) {
				return false;
			}
		}
		backgroundImages = new Image[TILE_COUNT];
		for (int i = 0; i < TILE_COUNT; i++) {
			if ((backgroundImages[i] = loadImage("/tile" + i + ".png")) == null) {
				return false;
			}
		}
		log("graphics loaded");
		for (int i = 0; i < 3; i++) {
			animThrusters[i] = new Animation();
		}
		animExplosion = new Animation();

		animThrusters[0].setFrames(5, imgShipMap, 1, 50, LOOP);
		animThrusters[1].setFrames(5, imgShipMap, 1 + 5, 50, LOOP);
		animThrusters[2].setFrames(5, imgShipMap, 1 + 10, 50, LOOP);
		animExplosion.setFrames(1 + 6, imgShipMap, 16, 70, 0);

		tileMap = null;
		backgroundImage = null;
		app_state = IN_GAME;
		health = 3;
		return true;
	}

	/**
	 * Nulls every game image, animation and the map so the collector can reclaim them. Each array
	 * is checked for null first, so it works before any load or when called twice in a row.
	 */
	private void unloadGameGraphics() {
		imgHUD[0] = null;
		imgHUD[1] = null;
		backgroundImage = null;
		tileMap = null;
		animExplosion = null;
		for (int i = 0; i < 3; i++) {
			animThrusters[i] = null;
		}
		if (backgroundImages != null) {
			for (int i = 0; i < TILE_COUNT; i++) {
				backgroundImages[i] = null;
			}
		}
		if (imgShipMap != null) {
			for (int i = 0; i < SHIP_FRAME_COUNT; i++) {
				imgShipMap[i] = null;
			}
		}
		imgShipMap = null;
		backgroundImages = null;
		System.gc();
	}

	/**
	 * Starts the black box at 0 by 3 pixels growing toward x by y. update grows it, and at full
	 * size it performs the change chosen by the current app_state and menu line.
	 */
	private void startTransition(int x, int y) {
		inTransition = true;
		transitionTarget[0] = x;
		transitionTarget[1] = y;
		transitionSize[0] = 0;
		transitionSize[1] = 3;
		tmr = 0;
		tmr_title = 0;
	}

	/**
	 * Reads the level's parameters from levelData and its map from resource map<level>.raw, one
	 * unsigned byte per tile in row-major order. On a read error it logs and returns with the map
	 * partly filled and the state unchanged. With do_transition it also loads the background and
	 * colours, goes to the welcome screen and records the level as reached; without it, play
	 * restarts at once, as after a crash.
	 */
	private void loadLevel(int level, boolean do_transition) {
		tileMap = null;
		System.gc();
		mapTileWidth = levelData[level * 4 + 0];
		mapTileHeight = levelData[level * 4 + 1];
		tileMap = new int[mapTileWidth * mapTileHeight];
		// Level 0 has factor 10, so capacity is 950; a single thruster burns 4 per 40 ms frame,
		// about 9.5 seconds of thrust.
		fuelCapacity = levelData[level * 4 + 2] * 95;
		int bg = levelData[level * 4 + 3];
		try {
			log("loading map: /map" + level + ".raw");
			DataInputStream dis = new DataInputStream(midlet.getClass().getResourceAsStream("/map" + level + ".raw"));
			for (int i = 0; i < mapTileWidth * mapTileHeight; i++) {
				tileMap[i] = dis.readUnsignedByte();
			}
			dis.close();
		} catch (IOException ex) {
			log("can't load map");
			return;
		}
		down = false;
		right = false;
		left = false;
		fuel = fuelCapacity;
		padType = 0;
		pos[0] = 0;
		// The map's top-left tile is always cleared, and any byte of TILE_COUNT or more becomes
		// -1; collision and drawing both skip these as empty.
		tileMap[0] = -1;
		for (int i = 0; i < mapTileHeight; i++) {
			for (int n = 0; n < mapTileWidth; n++) {
				if (tileMap[n + i * mapTileWidth] >= TILE_COUNT) {
					tileMap[n + i * mapTileWidth] = -1;
				}
			}
		}
		// the ship starts above the first start pad tile
		for (int i = 0; i < mapTileHeight && pos[0] == 0; i++) {
			for (int n = 0; n < mapTileWidth && pos[0] == 0; n++) {
				if (tileMap[n + i * mapTileWidth] == 0) {
					// pos[0] of 0 means no pad has been found yet, which also stops both loops
					// once one is. The ship is centred on the pad horizontally and placed half a
					// tile above its row: a pad at column 3, row 5 gives 56, 72. If no tile 0
					// exists, x stays 0 and y keeps its old value.
					pos[0] = toFixed(n * MAP_WIDTH + (MAP_WIDTH / 2));
					pos[1] = toFixed(i * MAP_HEIGHT - MAP_HEIGHT / 2);
				}
			}
		}
		if (do_transition) {
			backgroundImage = null;
			for (int i = 0; i < 3; i++) {
				// Background bg takes palette triples bg*2 and bg*2+1; for bg 1 these are entries
				// 6 to 8 and 9 to 11.
				gradientColours[0][i] = palette[bg * 2 * 3 + i];
				gradientColours[1][i] = palette[(bg * 2 + 1) * 3 + i];
			}
			String bgImg_str = null;
			if (bg == 0) {
				bgImg_str = "/back2.png";
			} else {
				bgImg_str = "/back3.png";
			}
			backgroundImage = loadImage(bgImg_str);
			System.gc();
			setState(WELCOME_TO_GAME);
			currentLevel = level;
			// wins only grows here, and each new highest level is saved at once, so level select
			// offers it on later runs.
			if (currentLevel > wins) {
				wins = currentLevel;
				saveOptions();
			}
		} else {
			setState(IN_GAME);
		}
	}

	/**
	 * Every state change resets the timers, menu cursor, blink, pending key, restart request and
	 * any transition, and sets the credits to start from the screen bottom. Some states also start
	 * a sound, vibrate or rewind the explosion, and the welcome screen restores the star layout.
	 */
	private void setState(int state) {
		app_state = state;
		tmr = 0;
		tmr_title = 0;
		tmr_fly = 0;
		anim_fly = 0;
		releasedKey = 0;
		titleLine = 0;
		titleBlink = 0;
		needsRepaint = true;
		creditsY = faseH;
		doRestart = false;
		inTransition = false;
		switch (state) {
		case TITLE:
			playMusic(soundIntro, false);
			break;
		case WELCOME_TO_GAME:
			for (int i = 0; i < 20; i++) {
				for (int n = 0; n < 2; n++) {
					starPosition[i][n] = starStartingPosition[i][n];
					parallaxBG[i][n] = parallaxStartingPosition[i][n];
				}
			}
			break;
		case ANIM:
			animExplosion.reset();
			vibrate();
			playMusic(soundDeath, false);
			break;
		case ENDLEVEL:
			playMusic(soundEndLevel, false);
			break;
		case ENDGAME:
			playMusic(soundGameOver, false);
			break;
		}
	}

	/**
	 * Advances the game by deltaTime milliseconds. Returns true in only two cases: when the
	 * title's exit item finishes its transition, or when a restart is requested in a menu state.
	 * Transitions are handled first, then restart, then the quit prompt, so a running transition
	 * or an open prompt blocks all state logic.
	 */
	public boolean update(long deltaTime) {
		// releasedKey is consumed once per update, so a menu sees each key at most once; only the
		// last release before the update is kept.
		int in = releasedKey;
		releasedKey = 0;
		if (inTransition) {
			// Each step after more than 40 ms widens the box by 20 until it reaches the target
			// width, then grows the height by 20, clamping both. On a 128 by 160 screen, width
			// takes 7 steps and height, starting from 3, another 8.
			if (transitionSize[0] != transitionTarget[0] || transitionSize[1] != transitionTarget[1]) {
				tmr += deltaTime;
				if (tmr > 40) {
					if (transitionSize[0] == transitionTarget[0]) {
						transitionSize[1] += 20;
					}
					if (transitionSize[1] > transitionTarget[1]) {
						transitionSize[1] = transitionTarget[1];
					} else {
						transitionSize[0] += 20;
					}
					if (transitionSize[0] > transitionTarget[0]) {
						transitionSize[0] = transitionTarget[0];
					}
					tmr = 0;
				}
			} else {
				// At full size the switch acts on the state that started the transition; the
				// title's credits and exit items arrive here, while play and options switch
				// directly.
				switch (app_state) {
				case TITLE:
					switch (titleLine) {
					case 0:
						setState(LEVEL_SELECT);
						break;
					case 1:
						setState(CREDITS);
						break;
					case 2:
						setState(OPTIONS);
						break;
					case 3:
						return true;
					}
					break;
				case LEVEL_SELECT:
					setState(LOAD_GAME);
					break;
				// Splash logos are dropped first to make room, then game graphics and the level
				// load; loadLevel with a transition moves on to the welcome screen.
				case LOAD_GAME:
					log("release");
					clearLogos();
					log("loadgamegfx");
					loadGameGraphics();
					loadLevel(currentLevel, true);
					break;
				// Finished or lost games free their graphics and reload the logos, which the title
				// draws.
				case ENDGAME:
				case DONE:
					unloadGameGraphics();
					loadLogos();
					setState(TITLE);
					break;
				case CREDITS:
					setState(TITLE);
					break;
				}
				// Ends the transition even when the branch made no setState call, so the next
				// update runs normal state logic.
				inTransition = false;
			}
			return false;
		}
		// Restart requests come from the quit prompt. In a menu state this returns true; in play
		// it frees game graphics and returns to the title.
		if (doRestart) {
			doRestart = false;
			if (app_state < 0) {
				return true;
			}
			unloadGameGraphics();
			loadLogos();
			setState(TITLE);
			return false;
		}
		// While the prompt is open, play is frozen. UP or DOWN toggles between yes (0) and no (1),
		// and FIRE closes the prompt, with yes requesting the restart on the next update.
		if (quitPrompt) {
			if ((tmr += deltaTime) >= TITLE_DELAY_2) {
				tmr = 0;
				titleBlink = (titleBlink + 1) % 4;
			}
			switch (in) {
			case IN_KEY_UP:
			case IN_KEY_DOWN:
				titleLine = titleLine != 1 ? 1 : 0;
				break;
			case IN_KEY_FIRE:
				quitPrompt = false;
				if (titleLine == 0) {
					doRestart = true;
				}
				break;
			}
			return false;
		}
		switch (app_state) {
		case SPLASH_DEVELOPER:
			// Each splash moves on after 3 seconds, or at once on any released key.
			if ((tmr += deltaTime) <= TITLE_DELAY_1 && in == 0) {
				return false;
			} else {
				setState(SPLASH_PUBLISHER);
			}
			break;
		case SPLASH_PUBLISHER:
			if ((tmr += deltaTime) <= TITLE_DELAY_1 && in == 0) {
				return false;
			} else {
				setState(TITLE);
			}
			break;
		case TITLE:
			if ((tmr += deltaTime) >= TITLE_DELAY_2) {
				tmr = 0;
				titleBlink = (titleBlink + 1) % 4;
			}
			// UP and DOWN wrap the cursor over four items. FIRE on play or options switches at
			// once, while credits and exit start the transition handled above.
			if ((in & IN_KEY_UP) != 0) {
				titleLine = titleLine > 0 ? titleLine - 1 : 3;
			} else {
				if ((in & IN_KEY_DOWN) != 0) {
					titleLine = titleLine < 3 ? titleLine + 1 : 0;
				} else {
					if ((in & IN_KEY_FIRE) != 0) {
						if (titleLine == 2) {
							setState(OPTIONS);
							titleLine = 0;
							return false;
						}
						if (titleLine == 0) {
							setState(LEVEL_SELECT);
							titleLine = 0;
							return false;
						}
						resetInput();
						startTransition(faseW, faseH);
					}
				}
			}
			break;
		case CREDITS:
			// scroll the credits up until they are out of view or a key is pressed
			if (creditsY != -190 && in == 0) {
				// creditsY starts at faseH and drops one pixel every 100 ms down to -190. On a
				// 160-pixel screen that is 350 steps, about 35 seconds, unless a key is pressed.
				if ((tmr += deltaTime) >= 100) {
					creditsY--;
					tmr = 0;
				}
				break;
			}
			startTransition(faseW, faseH);
			break;
		case OPTIONS:
			if ((tmr += deltaTime) >= TITLE_DELAY_2) {
				tmr = 0;
				titleBlink = (titleBlink + 1) % 4;
			}
			// LEFT and RIGHT both toggle vibration and sound, and step the language back or
			// forward with wrap over 0 to 2. FIRE acts only on back, the fourth line.
			if ((in & IN_KEY_UP) != 0) {
				titleLine = titleLine > 0 ? titleLine - 1 : 3;
			} else {
				if ((in & IN_KEY_DOWN) != 0) {
					titleLine = titleLine < 3 ? titleLine + 1 : 0;
				} else {
					if ((in & IN_KEY_RIGHT) != 0) {
						switch (titleLine) {
						case 0:
							language = (language < LANGUAGES_COUNT - 1) ? (short) (language + 1) : (short) 0;
							break;
						case 1:
							vibra_ON = !vibra_ON;
							break;
						case 2:
							sound_ON = !sound_ON;
							break;
						}
					} else {
						if ((in & IN_KEY_LEFT) != 0) {
							switch (titleLine) {
							case 0:
								language = (language == 0) ? (short) (LANGUAGES_COUNT - 1) : (short) (language - 1);
								break;
							case 1:
								vibra_ON = !vibra_ON;
								break;
							case 2:
								sound_ON = !sound_ON;
								break;
							}
						} else {
							if ((in & IN_KEY_FIRE) != 0) {
								if (titleLine == 3) {
									saveOptions();
									setState(TITLE);
									// Set after setState, which zeroes the cursor, so the title
									// reopens with options highlighted.
									titleLine = 2;
								}
							}
						}
					}
				}
			}
			break;
		case LEVEL_SELECT:
			// Selectable levels run from 0 to 2 until wins exceeds 2, then up to wins, wrapping at
			// both ends: with wins 5, RIGHT from level 5 goes to 0.
			int maxLevel = (wins < 3) ? 2 : wins;
			if ((tmr += deltaTime) >= TITLE_DELAY_2) {
				tmr = 0;
				titleBlink = (titleBlink + 1) % 4;
			}
			if ((in & IN_KEY_RIGHT) != 0) {
				currentLevel = (currentLevel < maxLevel) ? currentLevel + 1 : 0;
			} else {
				if ((in & IN_KEY_LEFT) != 0) {
					currentLevel = (currentLevel == 0) ? maxLevel : currentLevel - 1;
				} else {
					if ((in & IN_KEY_FIRE) != 0) {
						resetInput();
						startTransition(faseW, faseH);
					}
				}
			}
			break;
		case LOAD_GAME:
			if ((tmr += deltaTime) >= TITLE_DELAY_2) {
				tmr = 0;
				titleBlink = (titleBlink + 1) % 4;
			}
			// The instruction screen waits for any key, then the transition that loads the game
			// begins.
			if (in != 0) {
				startTransition(faseW, faseH);
			}
			break;
		case WELCOME_TO_GAME:
			// Every 40 ms the stars move 3 pixels left and the parallax points 1, wrapping to the
			// right edge once past 0.
			if ((tmr_title += deltaTime) >= 40) {
				tmr_title = 0;
				for (int i = 0; i < 20; i++) {
					starPosition[i][0] -= 3;
					parallaxBG[i][0]--;
					if (starPosition[i][0] < 0) {
						starPosition[i][0] = faseW;
					}
					if (parallaxBG[i][0] < 0) {
						parallaxBG[i][0] = faseW;
					}
				}
			}
			if ((tmr += deltaTime) >= TITLE_DELAY_2) {
				tmr = 0;
				titleBlink = (titleBlink + 1) % 4;
			}
			if (in != 0) {
				setState(IN_GAME);
			}
			break;
		case IN_GAME:
			// padType holds the pad the ship stands on: 1 start, 2 refuel, 3 goal
			if (padType == 3) {
				setState(ENDLEVEL);
				return false;
			} else {
				if (padType == 2) {
					// Refuelling adds deltaTime / 10 per update, 4 in a 40 ms frame, capped at
					// capacity.
					if ((fuel += deltaTime / 10) > fuelCapacity) {
						fuel = fuelCapacity;
					}
				} else {
					if (padType == 1) {
						// An empty tank on the start pad cannot lift off, so it goes to the
						// explosion state and costs a life.
						if (fuel == 0) {
							setState(ANIM);
							return false;
						}
					}
				}
			}
			// Lift-off needs the bottom thruster: horizontal speed is zeroed, vertical speed
			// starts at -DELTA_TV times the time step, upward, and app_state is set directly, so
			// timers and keys survive the change.
			if (down) {
				vel[0] = 0;
				vel[1] = multiplyFixedLong(-(DELTA_TV), toFixed((int) (deltaTime >> 2)));
				if (!animThrusters[2].playing) {
					animThrusters[2].reset();
				}
				app_state = FLYING;
			}
			break;
		case FLYING:
			boolean go_anim = false;
			int old_vx = vel[0];
			int old_vy = vel[1];
			int timeStep = toFixed((int) (deltaTime >> 2));

			// Position moves with the velocity from before this update, then the velocity takes
			// this update's acceleration. timeStep is deltaTime / 4 in fixed point, so a 40 ms frame
			// gives 10.
			pos[0] += multiplyFixed(vel[0], timeStep);
			pos[1] += multiplyFixed(vel[1], timeStep);

			// Left thrust wins over right; the bottom thruster gives -16 upward acceleration, and
			// otherwise DELTA_TS pulls down.
			int ax = (left) ? (int) -DELTA_TV : ((right) ? (int) DELTA_TV : 0);
			int ay = (down) ? -16 : (int) DELTA_TS;
			vel[0] += multiplyFixed(ax, timeStep);
			vel[1] += multiplyFixed(ay, timeStep);
			if (fuel > 0) {
				// Burn per update is deltaTime / 5 with a side and the bottom thruster together,
				// deltaTime / 10 with either alone, and 0 with none: 8, 4 or 0 in a 40 ms frame.
				fuel -= (left || right) ? ((down) ? (deltaTime / 5) : (deltaTime / 10)) : ((down) ? (deltaTime / 10) : 0);
				if (fuel <= 0) {
					// An empty tank stops every thruster, even with its key still held.
					fuel = 0;
					resetInput();
				}
			}
			// Ship box in map pixels as left, top, right, bottom, 16 pixels each way around the
			// centre: centre 56, 72 gives 48, 64, 63, 79.
			int[] obj = new int[]{fromFixed(pos[0]) - (MAP_WIDTH / 2),
								  fromFixed(pos[1]) - (MAP_HEIGHT / 2),
								  fromFixed(pos[0]) + (MAP_WIDTH / 2) - 1,
								  fromFixed(pos[1]) + (MAP_HEIGHT / 2) - 1
								 };
			if (!go_anim) {
				// Landing is tested only when the box's bottom row is a multiple of 16 and the
				// ship was falling. The pad under either bottom corner, left first, sets padType,
				// with 255 meaning none. A touch at squared speed up to MAXSPEED_MIL_2 stops the
				// ship in IN_GAME; a faster one crashes.
				if ((obj[3] % MAP_HEIGHT) == 0 && old_vy > 0) {
					int objOnMapBL = padTypeUnder(obj[0], obj[3] + 1);
					int objOnMapBR = padTypeUnder(obj[2], obj[3] + 1);
					padType = (objOnMapBL > 0) ? objOnMapBL : ((objOnMapBR > 0) ? objOnMapBR : 255);
					if (padType != 255) {
						if ((multiplyFixed(old_vx, old_vx) + multiplyFixed(old_vy, old_vy)) <= MAXSPEED_MIL_2) {
							vel[0] = vel[1] = 0;
							app_state = IN_GAME;
							return false;
						} else {
							go_anim = true;
						}
					}
				}
			}
			// Touching or crossing any map border crashes the ship; otherwise the tiles under the
			// box, at most 2 by 2, are queued for the quarter tests.
			if ((obj[0] <= 0) || (obj[1] <= 0) ||
					(obj[2] >= (mapTileWidth * MAP_WIDTH)) ||
					(obj[3] >= (mapTileHeight * MAP_HEIGHT))) {
				go_anim = true;
			} else {
				int obj_w0 = obj[0] / MAP_WIDTH;
				int obj_h0 = obj[1] / MAP_HEIGHT;
				int obj_w1 = obj[2] / MAP_WIDTH;
				int obj_h1 = obj[3] / MAP_HEIGHT;
				// Starts at 1, so more than 1 afterwards means at least one non-empty tile was
				// queued; the loop bounds allow at most four, within MAXOBJ.
				int cnt_collision = 1;
				clearCollisions();
				for (int t_h = obj_h0; t_h <= obj_h1 && cnt_collision < MAXOBJ; t_h++) {
					for (int t_w = obj_w0; t_w <= obj_w1 && cnt_collision < MAXOBJ; t_w++) {
						if (t_h < 0 || t_w < 0 || t_h >= mapTileHeight || t_w >= mapTileWidth) {
							continue;
						}
						int curType = tileMap[t_w + t_h * mapTileWidth];
						if (curType < 0 || curType >= TILE_COUNT) {
							continue;
						} else {
							addCollision(curType, t_w * MAP_WIDTH, t_h * MAP_HEIGHT);
							cnt_collision++;
						}
					}
				}
				// The test uses the size of frame 0, the idle ship, placed at the box's top-left.
				if (cnt_collision > 1 && tile_collision_AABB(imgShipMap[0], obj[0], obj[1])) {
					go_anim = true;
				}
			}
			if (go_anim) {
				setState(ANIM);
				return false;
			}
			// A held thruster restarts its animation only once it has stopped playing; otherwise
			// each animation advances by deltaTime.
			if (left && !animThrusters[0].playing) {
				animThrusters[0].reset();
			} else {
				animThrusters[0].update(deltaTime);
			}
			if (right && !animThrusters[1].playing) {
				animThrusters[1].reset();
			} else {
				animThrusters[1].update(deltaTime);
			}
			if (down && !animThrusters[2].playing) {
				animThrusters[2].reset();
			} else {
				animThrusters[2].update(deltaTime);
			}
			break;
		case ANIM:
			// Once the explosion's update returns true, a life is spent and the level restarts
			// without a transition, or the game ends at 0 lives. Starting from 3, the fourth crash
			// ends the game.
			if (animExplosion.update(deltaTime)) {
				resetInput();
				if (health > 0) {
					health--;
					loadLevel(currentLevel, false);
				} else {
					setState(ENDGAME);
				}
			}
			break;
		case ENDLEVEL:
			// After 4 seconds the next level loads with its welcome screen, up to level 13, or
			// level 2 in the demo; after the last one comes the DONE screen.
			if ((tmr += deltaTime) > 4000) {
				resetInput();
				if (currentLevel < (demoVersion ? 2 : 13)) {
					loadLevel(currentLevel + 1, true);
				} else {
					setState(DONE);
				}
			}
			break;
		case ENDGAME:
			// After 4 seconds the transition back to the title starts, and its end is handled by
			// the ENDGAME case above.
			if ((tmr += deltaTime) > 4000) {
				startTransition(faseW, faseH);
				resetInput();
			}
			break;
		case DONE:
			if (in != 0) {
				startTransition(faseW, faseH);
			}
			break;
		}
		return false;
	}

	/**
	 * Switches to smallFont and centres str horizontally at y.
	 */
	private void drawTextC(int y, String str, boolean anim) {
		currentFont = smallFont;
		drawText((faseW - measureText(str)) / 2, y, str);
	}

	/**
	 * Converts the ship centre to its top-left, draws the idle frame, then draws the thruster
	 * flames of the held keys at fixed offsets beside and below the hull.
	 */
	private void drawShip(int o_x, int o_y) {
		o_x -= SHIP_WIDTH_HALF;
		o_y -= SHIP_HEIGHT_HALF;
		drawImage(o_x, o_y, imgShipMap[0]);
		if (left) {
			animThrusters[1].draw(o_x + SHIP_WIDTH, o_y + SHIP_HEIGHT_HALF, g, false);
		}
		if (right) {
			animThrusters[0].draw(o_x - 11, o_y + SHIP_HEIGHT_HALF, g, false);
		}
		if (down) {
			animThrusters[2].draw(o_x + SHIP_WIDTH_HALF - 1, o_y + SHIP_HEIGHT - 1, g, false);
		}
	}

	/**
	 * Draws from the fields that update left: menu screens per state, then for play states the
	 * background, tiles, ship and HUD, then end texts and the transition box on top; it finishes
	 * with black as the current colour.
	 */
	public void render(Graphics g2D) {
		g = g2D;
		// txtY centres a 100-pixel block vertically, used by the instructions and the star field.
		int txtY = (faseH - 5 * 20) >> 1;
		switch (app_state) {
		case SPLASH_DEVELOPER:
			clearScreen(255, 255, 255);
			drawImageC(splashLogos[0]);
			break;
		case SPLASH_PUBLISHER:
			clearScreen(255, 255, 255);
			drawImageC(splashLogos[1]);
			break;
		case TITLE:
			String[] menuItems = new String[]{
					getLocalizedText(0),
					getLocalizedText(1),
					getLocalizedText(2),
					getLocalizedText(3)
				};
			// Top of the centred title image; menu items start 19 pixels below it and are spaced
			// 14 apart.
			int sDx = (faseH - splashLogos[2].getHeight()) >> 1;

			clearScreen(0, 0, 0);
			drawImageC(splashLogos[2]);
			if (demoVersion) {
				drawImage(0, faseH - 12, splashLogos[5]);
			}
			for (int i = 0; i < 4; i++) {
				// The selected line is hidden on odd blink steps, so it blinks every 500 ms while
				// the others stay lit.
				if (titleLine != i || ((titleBlink % 2) == 0)) {
					drawTextC(19 + sDx + i * MENU_ITEM_SPACING, menuItems[i], true);
				}
			}
			break;
		case CREDITS:
			final int credit_w = 40;
			clearScreen(0, 0, 0);
			// Everything is placed relative to creditsY, which update lowers, and credit_w centres
			// the small logos horizontally.
			drawImage((faseW - credit_w) / 2, creditsY, splashLogos[3]);
			drawTextC(creditsY + 32, "code & gfx", false);
			drawTextC(creditsY + 42, "paolo verdi", false);
			drawTextC(creditsY + 54, "sound", false);
			drawTextC(creditsY + 64, "anna bianchi", false);
			drawTextC(creditsY + 76, "producer", false);
			drawTextC(creditsY + 86, "marco neri", false);
			drawImage((faseW - credit_w) / 2, creditsY + 102, splashLogos[4]);
			drawTextC(creditsY + 124, "project manager", false);
			drawTextC(creditsY + 134, "giulia russo", false);
			drawTextC(creditsY + 156, "www.gamestudio", false);
			drawTextC(creditsY + 166, ".example", false);
			drawTextC(creditsY + 178, "support@gamestudio", false);
			drawTextC(creditsY + 188, ".example", false);
			drawTextC(creditsY + 202, "ver 1  3", false);
			break;
		case OPTIONS:
			// The off and on texts sit in adjacent rows, so adding 1 when a setting is on picks
			// the right one: vibration on shows text 15.
			String[] optItems = new String[]{
					getLocalizedText(24),
					getLocalizedText(14 + (vibra_ON ? 1 : 0)),
					getLocalizedText(16 + (sound_ON ? 1 : 0)),
					getLocalizedText(13)
				};
			int o_dx = (faseH - splashLogos[2].getHeight()) >> 1;

			clearScreen(0, 0, 0);
			drawImageC(splashLogos[2]);
			if (demoVersion) {
				drawImage(0, faseH - 12, splashLogos[5]);
			}
			for (int i = 0; i < 4; i++) {
				if (titleLine != i || ((titleBlink % 2) == 0)) {
					drawTextC(o_dx + 19 + i * MENU_ITEM_SPACING, optItems[i], true);
				}
			}
			break;
		case LEVEL_SELECT:
			// Levels are shown one-based: currentLevel 0 reads as level 1.
			String title = getLocalizedText(4) + (currentLevel + 1) + ">";
			int t_dx = (faseH - splashLogos[2].getHeight()) >> 1;

			clearScreen(0, 0, 0);
			drawImageC(splashLogos[2]);
			if (demoVersion) {
				drawImage(0, faseH - 12, splashLogos[5]);
			}
			drawTextC(t_dx + 34, title, true);
			break;
		case LOAD_GAME:
			clearScreen(0, 0, 0);
			drawTextC(txtY + 0, getLocalizedText(18), false);
			drawTextC(txtY + 10, getLocalizedText(19), false);
			drawTextC(txtY + 22, getLocalizedText(20), false);
			drawTextC(txtY + 40, getLocalizedText(21), false);
			drawTextC(txtY + 52, getLocalizedText(22), false);
			drawTextC(txtY + 64, getLocalizedText(23), false);
			if ((titleBlink % 2) == 0) {
				drawTextC(txtY + 80, getLocalizedText(5), false);
			}
			break;
		case WELCOME_TO_GAME:
			clearScreen(0, 0, 0);
			for (int i = 0; i < 20; i++) {
				setColor(200, 200, 200);
				drawLine(starPosition[i][0],
						 starPosition[i][1] + txtY,
						 starPosition[i][0] + 4,
						 starPosition[i][1] + txtY);
				setColor(100, 100, 200);
				drawLine(parallaxBG[i][0],
						 parallaxBG[i][1] + txtY,
						 parallaxBG[i][0] + 2,
						 parallaxBG[i][1] + txtY);
			}
			if ((titleBlink % 2) == 0) {
				drawTextC((faseH >> 1) + 20, getLocalizedText(5), true);
			}
			drawImageC(imgLoading);
			break;
		}
		if (app_state >= 0) {
			// sBounds is a screen-sized window centred on the ship, shifted back inside the map.
			// With a map 320 wide and a screen 128 wide, a ship at x 30 gives -34 to 94, shifted
			// by 34 to 0 to 128; a ship at 300 gives 236 to 364, shifted by -44 to 192 to 320.
			int c_x = fromFixed(pos[0]);
			int c_y = fromFixed(pos[1]);
			int[] sBounds = new int[]{
									 c_x - cx,
									 c_y - cy,
									 c_x + cx,
									 c_y + cy
								 };

			int o_sx = ((sBounds[0] < 0) ? (-(sBounds[0])) : ((sBounds[2] >= (mapTileWidth * MAP_WIDTH)) ? (-(sBounds[2] - (mapTileWidth * MAP_WIDTH))) : (0)));
			int o_sy = ((sBounds[1] < 0) ? (-(sBounds[1])) : ((sBounds[3] >= (mapTileHeight * MAP_HEIGHT)) ? (-(sBounds[3] - (mapTileHeight * MAP_HEIGHT))) : (0)));

			// Maps shorter than the screen are letterboxed. A 160-pixel map on a 176-pixel screen
			// gives 8, so the window's top is fixed at 8, and letterboxHeight is doubled to 16 so
			// that subtracting sBounds[1] still leaves the map 8 pixels down; it is halved again
			// for the black bars.
			int letterboxHeight = 0;
			if ((faseH + 2) > (mapTileHeight * MAP_HEIGHT)) {
				letterboxHeight = (faseH - (mapTileHeight * MAP_HEIGHT)) / 2;
			}
			sBounds[0] += o_sx;
			sBounds[1] += o_sy;
			sBounds[2] += o_sx;
			sBounds[3] += o_sy;
			if (letterboxHeight > 0) {
				sBounds[1] = letterboxHeight;
				sBounds[3] = faseH - letterboxHeight;
				letterboxHeight <<= 1;
			}

			// the background scrolls at half the speed of the map and is tiled horizontally
			int bgScrollX = (mapTileWidth * MAP_WIDTH / 2 + sBounds[0]) / 2;
			int o_dx = bgScrollX / BG_WIDTH * BG_WIDTH - bgScrollX;
			int o_dy = ((mapTileHeight * MAP_HEIGHT - BG_HEIGHT) >> 2) - sBounds[1];

			drawImage(o_dx, o_dy + letterboxHeight, backgroundImage);
			if (o_dx + BG_WIDTH < faseW) {
				o_dx += BG_WIDTH;
				drawImage(o_dx, o_dy + letterboxHeight, backgroundImage);
			}
			if (o_dx + BG_WIDTH < faseW) {
				drawImage(o_dx + BG_WIDTH, o_dy + letterboxHeight, backgroundImage);
			}
			// The two gradient colours fill the space above and below the background image,
			// clipped to the letterbox when there is one.
			if (letterboxHeight > 0) {
				setColor(gradientColours[0][0], gradientColours[0][1], gradientColours[0][2]);
				fillRect(0, letterboxHeight / 2, faseW, o_dy + letterboxHeight);
				setColor(gradientColours[1][0], gradientColours[1][1], gradientColours[1][2]);
				fillRect(0, o_dy +
						 BG_HEIGHT +
						 letterboxHeight, faseW, faseH);
			} else {
				if (o_dy > 0) {
					setColor(gradientColours[0][0], gradientColours[0][1], gradientColours[0][2]);
					fillRect(0, 0, faseW, o_dy);
				}
				if (o_dy + BG_HEIGHT < faseH) {
					setColor(gradientColours[1][0], gradientColours[1][1], gradientColours[1][2]);
					fillRect(0, o_dy + BG_HEIGHT, faseW, faseH);
				}
			}

			// Visible columns run from the window's left tile to its right tile inclusive, and
			// rows likewise; tiles outside the map and empty tiles are skipped.
			int o_dw0 = sBounds[0] / MAP_WIDTH;
			int o_dh0 = sBounds[1] / MAP_HEIGHT;
			int o_dw1 = (sBounds[2] / MAP_WIDTH) + 1;
			int o_dh1 = (sBounds[3] / MAP_HEIGHT) + 1;
			for (int h = o_dh0; h < o_dh1; h++) {
				for (int w = o_dw0; w < o_dw1; w++) {
					if (h < 0 || w < 0 || h >= mapTileHeight || w >= mapTileWidth) {
						continue;
					}
					int curType = tileMap[w + h * mapTileWidth];
					if (curType < 0 || curType >= TILE_COUNT) {
						continue;
					}
					drawImage(w * MAP_WIDTH -
							  sBounds[0], h * MAP_HEIGHT -
							  sBounds[1] + letterboxHeight, backgroundImages[curType]);
				}
			}
			c_x -= sBounds[0];
			c_y -= sBounds[1];

			// During a crash the explosion replaces the ship, and in ENDGAME nothing is drawn
			// there.
			if (app_state == ANIM) {
				animExplosion.draw(c_x, c_y + letterboxHeight, g, true);
			} else {
				if (app_state != ENDGAME) {
					drawShip(c_x, c_y + letterboxHeight);
				}
			}
			if (letterboxHeight > 0) {
				letterboxHeight /= 2;
				setColor(0, 0, 0);
				fillRect(0, 0, faseW, letterboxHeight);
				fillRect(0, faseH - letterboxHeight, faseW, faseH);
			}
			// The bar is fuel over capacity scaled to 55 pixels: green above two thirds, yellow
			// above one third, else red. With capacity 950 these turn yellow below 633 and red
			// below 317.
			int fuelThird = fuelCapacity / 3;
			int fuel_bar_w = fromFixed(multiplyFixed(divideFixed(toFixed(fuel), toFixed(fuelCapacity)), toFixed(55)));
			drawImage(0, faseH - 10 - letterboxHeight, imgHUD[0]);
			setColor(0, 0, 0);
			// A black rectangle one pixel larger on each side frames the coloured bar.
			fillRect(12, faseH - 7 - letterboxHeight, 14 + fuel_bar_w, faseH - 2 - letterboxHeight);
			if (fuel > 2 * fuelThird) {
				setColor(21, 255, 15);
			} else if (fuel > fuelThird) {
				setColor(252, 255, 0);
			} else {
				setColor(255, 0, 0);
			}
			fillRect(13, faseH - 6 - letterboxHeight, 13 + fuel_bar_w, faseH - 3 - letterboxHeight);
			// One ship icon per remaining life down the right edge, 10 pixels apart.
			for (int i = 0; i < health; i++) {
				drawImage(faseW - 12, i * 10 + 1 + letterboxHeight, imgHUD[1]);
			}
			if (quitPrompt) {
				int resumeY = (faseH - 36) / 2;
				drawTextC(resumeY, getLocalizedText(11), false);
				// The selected answer blinks while the other stays lit, the same as in the menus.
				if (titleLine == 1 || (titleBlink % 2) == 0) {
					drawTextC(resumeY + 12, getLocalizedText(25), false);
				}
				if (titleLine == 0 || (titleBlink % 2) == 0) {
					drawTextC(resumeY + 24, getLocalizedText(26), false);
				}
			}
		}

		switch (app_state) {
		case ENDLEVEL:
			drawTextC(35, getLocalizedText(6), true);
			break;
		case ENDGAME:
			drawTextC(35, getLocalizedText(7), true);
			break;
		case DONE:
			drawTextC(20, getLocalizedText(8), true);
			drawTextC(35, getLocalizedText(9), true);
			drawTextC(50, getLocalizedText(10), true);
			break;
		}
		// The transition box is centred on the screen with the current transitionSize, drawn last
		// so it covers everything.
		if (inTransition) {
			int o_x = transitionSize[0] / 2;
			int o_y = transitionSize[1] / 2;
			setColor(0, 0, 0);
			fillRect(cx - o_x, cy - o_y, cx + o_x, cy + o_y);
		}
		setColor(0, 0, 0);
	}

	/**
	 * Releases drive the menus through releasedKey and stop the matching thruster; UP drives the
	 * bottom thruster. GAME_C or GAME_D opens the quit prompt only in game states.
	 */
	public void onKeyReleaseAction(int action) {
		// Holds the canvas lock while writing the flags; events that arrive while paused are
		// dropped.
		synchronized (this) {
			if (!this.paused) {
				switch (action) {
				case Canvas.UP:
					releasedKey = IN_KEY_UP;
					down = false;
					break;
				case Canvas.LEFT:
					releasedKey = IN_KEY_LEFT;
					left = false;
					break;
				case Canvas.RIGHT:
					releasedKey = IN_KEY_RIGHT;
					right = false;
					break;
				case Canvas.DOWN:
					releasedKey = IN_KEY_DOWN;
					break;
				case Canvas.FIRE:
					releasedKey = IN_KEY_FIRE;
					break;
				case Canvas.GAME_C:
				case Canvas.GAME_D:
					if (app_state >= 0) {
						quitPrompt = true;
					}
					break;
				}
			}
		}
	}

	/**
	 * Presses only raise thruster flags, and each needs fuel left. RIGHT is refused while LEFT is
	 * held, and UP drives the bottom thruster.
	 */
	public void onKeyAction(int action) {
		synchronized (this) {
			if (!this.paused) {
				switch (action) {
				case Canvas.UP:
					if (fuel > 0) {
						down = true;
					}
					break;
				case Canvas.LEFT:
					if (fuel > 0) {
						left = true;
					}
					break;
				case Canvas.RIGHT:
					if (fuel > 0 && !left) {
						right = true;
					}
					break;
				}
			}
		}
	}
}
