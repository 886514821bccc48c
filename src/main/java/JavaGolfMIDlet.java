/*
 * Runs a golf game's application lifecycle, screen state machine and menu drawing. The constructor
 * reads three binary resource blocks and a string table from bundled resources, slices tables and
 * images out of them through one combined offset space, restores saved progress from the record
 * store, then schedules a GameLoopTask every 100 ms. setScreen switches screenState and rebuilds
 * the shared Panel array, and renderScreen draws whatever that screen left in items, menu panels
 * using the slide and scroll fields set by setMenuLayout. saveGame writes fields in exactly the
 * order and widths the constructor reads them back, so the two must change together. Much state
 * lives in public fields of the canvas, which both sides read and write.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * This is the main class of the midlet.
 */
public class JavaGolfMIDlet extends MIDlet {
	/**
	 * Final and assigned in the constructor before resetGame and the save loader run, because both
	 * write straight into its public arrays.
	 */
	public final GolfCanvas canvas;
	/**
	 * Scheduled every 100 ms; setScreen also calls its updateState and buildScoreImage directly.
	 */
	public GameLoopTask gameTask;
	public Timer timer;
	public Display display;

	/**
	 * Starts true so renderScreen draws nothing until startApp has put the canvas on the display.
	 */
	public boolean paused = true;
	/**
	 * Twelve key flags; consumeFlags reports whether any was set and clears them all.
	 */
	public boolean[] keysPressed;

	/**
	 * Id of the current screen, -1 before the first setScreen; stored as a byte, so ids must stay
	 * within 0 to 127.
	 */
	public byte screenState = -1;

	/** Resource data blocks */
	public byte[][] resourceData;
	/**
	 * All strings packed back to back; string i occupies textChars from textOffsets[i] up to
	 * textOffsets[i + 1].
	 */
	public char[] textChars;
	/**
	 * 200 offsets bound 199 strings, indices 0 to 198, because each string needs its own end
	 * offset.
	 */
	public short[] textOffsets;

	/**
	 * Index 0 small, 1 medium, 2 large; createText picks by this index.
	 */
	public Font fonts[];
	/**
	 * Ten reusable panels that setScreen clears and refills; entries 0 to itemCount - 1 are
	 * usually menu entries, and item 9 often holds the content shown above the menu.
	 */
	public Panel items[] = new Panel[10];

	/**
	 * Set by setMenuLayout: contentHeight is the height of the content above the menu, listHeight
	 * the summed entry heights with 1 pixel gaps, scrollOffset how far the content is scrolled up.
	 */
	public int contentHeight, listHeight, scrollOffset;
	/**
	 * menuTop and menuTarget are the divider y when the menu is closed and open; slideProgress
	 * runs 0 to 256 and interpolates between them, with slideTarget the value it is moving toward.
	 */
	public int menuTop, menuTarget, slideProgress, slideTarget;
	/**
	 * frameCounter grows by one per render and drives the pulsing highlight; selectionOffset
	 * rotates which panel appears first in the menu list.
	 */
	public int frameCounter, selectionOffset;
	public boolean showArrows;

	public Image spriteSheet, cardImage;
	/**
	 * animTimer is a per-screen counter that setScreen resets to 0; selectedIndex is reused as the
	 * chosen hole, the zoom step of the club panel and the club being upgraded; returnState keeps
	 * the screen that was left.
	 */
	public int animTimer, selectedIndex, returnState;

	/**
	 * scrollPos is fixed point with 8 fraction bits, so scrollPos >> 8 is the menu entry index;
	 * for example 1280 selects entry 5.
	 */
	public int hoverIndex, scrollPos, itemCount, focusIndex;

	/**
	 * Per-entry byte taken from layout data by loadLayout, reset to -1 on each screen change.
	 */
	public byte itemTargets[] = new byte[10];


	/**
	 * Seventeen entries each, indexed by club index 0 to 16, used to compute the swing range on
	 * the club screen.
	 */
	public byte minScale[], maxScale[];

	/**
	 * Thirty-six big-endian ints read from 144 resource bytes.
	 */
	public int courseTable[];

	/** Par values of the holes */
	public byte parTable[];

	/**
	 * Twenty-one pending flags paired with a 21-byte coin table; screen 24 shows and clears one
	 * per visit.
	 */
	public boolean bonusEvents[] = new boolean[21];

	/**
	 * Set when saved data changes; setScreen calls saveGame when entering screen 4 or 7 while this
	 * is set.
	 */
	public boolean dirty;
	public Image upArrow, downArrow;

	/**
	 * renderScreen spins while either is set, and holds drawing itself for the length of a render.
	 */
	public boolean busy, drawing;

	/**********************************************************************
	 * Saved game data
	 */

	// Option and progress bits
	public byte flags;

	/**
	 * Saved as three bytes, so only the low 24 bits survive a save; screen 31 compares it with the
	 * upgrade price.
	 */
	public int coinTotal;

	/**
	 * Saved as two bytes and sign-restored on load; screen 24 keeps it from going below 0.
	 */
	public int coins;

	/**
	 * Five rows of 18 holes; a value of 1 marks a hole counted by sumStrokeDiff, which reads the
	 * row of canvas.currentPlayer.
	 */
	public byte[] courseFlags = new byte[18 * 5];

	/**
	 * Current hole per player slot, 0 to 17, or -1.
	 */
	public byte[] holeIndex = new byte[5];

	/**
	 * Six rows of 18 stroke counts; row 4, starting at 12 * 6 = 72, receives the computed opponent
	 * scores on screen 24.
	 */
	public short holeScores[] = new short[18 * 6];

	public short parScores[] = new short[18];

	/**
	 * Statistics saved with the game and shown on screen 30.
	 */
	public int matchesLost, matchesWon, bestStrokes;
	public int holesInOne, longestShot, longestPutt;

	/** Loads the bundled resources and the saved game, then starts the game loop. */
	public JavaGolfMIDlet() {
		// Reused in turn as the resource block index, the string index and the loop counter of the
		// save parser.
		int i;

		// Collects garbage before the large buffers are allocated, as memory may be tight on the
		// target devices.
		System.gc();
		textChars = new char[9000];
		resourceData = new byte[3][];

		// Buffer sizes match the resource lengths; if a resource is shorter, readFully throws
		// EOFException, the catch below swallows it, and the data after that point stays unloaded.
		resourceData[0] = new byte[12962];
		resourceData[1] = new byte[7709];
		resourceData[2] = new byte[6216];
		textOffsets = new short[200];
		keysPressed = new boolean[12];
		fonts = new Font[3];
		fonts[0] = Font.getFont(Font.FACE_PROPORTIONAL, 0, Font.SIZE_SMALL);
		fonts[1] = Font.getFont(Font.FACE_PROPORTIONAL, 0, Font.SIZE_MEDIUM);
		fonts[2] = Font.getFont(Font.FACE_PROPORTIONAL, 0, Font.SIZE_LARGE);

		i = 0;

		try {
			// Load general resources
			InputStream is = getClass().getResourceAsStream("/gnrl");
			// i is incremented inside the length expression after the array has already been
			// selected, so block 0 is read whole and i becomes 1. readFully goes on until the
			// block is full, as a single read call may return fewer bytes than requested.
			new DataInputStream(is).readFully(resourceData[i], 0, resourceData[i++].length);
			is.close();

			// Load strings
			is = getClass().getResourceAsStream("/en");
			// Each string is a DataInputStream UTF entry: a two-byte length followed by modified
			// UTF-8.
			DataInputStream dis = new DataInputStream(is);

			// Loads strings 0 to 180; textOffsets[0] stays 0 and each pass stores the end of
			// string i, so the loop leaves i at 181.
			for (i = 0; i < 181; i++) {
				char[] data = dis.readUTF().toCharArray();
				System.arraycopy(data, 0, textChars, textOffsets[i], data.length);
				textOffsets[i + 1] = (short) (textOffsets[i] + data.length);
			}

			is.close();
			System.gc();
			is = getClass().getResourceAsStream("/crs");
			dis = new DataInputStream(is);
			dis.readFully(resourceData[1], 0, resourceData[1].length);
			dis.readFully(resourceData[2], 0, resourceData[2].length);
			// i is not reset, so this continues at 181 and loads strings 181 to 198, the 18 texts
			// that screens 34 and 35 pick with 181 + hole index.
			for (; i < 199; i++) {
				char[] data = dis.readUTF().toCharArray();
				System.arraycopy(data, 0, textChars, textOffsets[i], data.length);
				textOffsets[i + 1] = (short) (textOffsets[i] + data.length);
			}

			is.close();
		} catch (Exception ex) {
		}

		System.gc();
		// Offsets here and in every getImage or readBytes call address the three blocks as one
		// span: block 0 covers 0 to 12961, block 1 starts at 12962, block 2 at 12962 + 7709 =
		// 20671.
		minScale = readBytes(12694, 17);
		maxScale = readBytes(12711, 17);
		// 26689 falls in block 2 at offset 26689 - 20671 = 6018; 144 bytes give 36 ints.
		courseTable = readInts(26689, 144);
		parTable = readBytes(26833, 18);
		spriteSheet = getImage(3994, 1998);
		Image picture = getImage(24786, 1887);
		// Four pixels larger in each direction, leaving a 2 pixel frame around the picture drawn
		// at (2, 2).
		cardImage = createBlankImage(picture.getWidth() + 4, picture.getHeight() + 4);
		Graphics g = cardImage.getGraphics();
		// Layered fills build a bevelled frame: light gray everywhere, white inset from the top
		// left, then mid gray over all but the last row and column, and a black outline inside it.
		g.setColor(0xEEEEEE);
		g.fillRect(0, 0, cardImage.getWidth(), cardImage.getHeight());
		g.setColor(0xFFFFFF);
		g.fillRect(1, 1, cardImage.getWidth() - 1, cardImage.getHeight() - 1);
		g.setColor(0xBBBBBB);
		g.fillRect(0, 0, cardImage.getWidth() - 1, cardImage.getHeight() - 1);
		g.setColor(0x000000);
		g.drawRect(1, 1, cardImage.getWidth() - 3, cardImage.getHeight() - 3);
		g.drawImage(picture, 2, 2, Graphics.LEFT|Graphics.TOP);
		// A second image is overlaid near the top left of the framed picture.
		g.drawImage(getImage(11201, 1250), 7, 3, Graphics.LEFT|Graphics.TOP);
		upArrow = getImage(0, 226);
		downArrow = getImage(226, 234);
		System.gc();
		canvas = new GolfCanvas(this);

		// Defaults are set first so that a missing or unreadable save leaves them in place.
		resetGame();
		try {
			// With createIfNecessary false this throws when no save exists; the outer catch keeps
			// the defaults.
			RecordStore store = RecordStore.openRecordStore("TigerW", false);
			ByteArrayInputStream bytestream;
			try {
				bytestream = new ByteArrayInputStream(store.getRecord(1));
			} finally {
				store.closeRecordStore();
			}
			// The first byte is a format version; a save whose version is not 3 is ignored and
			// defaults stay.
			i = bytestream.read();
			if (i == 3) {
				flags = (byte) bytestream.read();
				canvas.playerIndex = (byte) bytestream.read();

				// Read coins
				coins = (bytestream.read() & 255) + ((bytestream.read() & 255) << 8);
				matchesLost = (bytestream.read() & 255) + ((bytestream.read() & 255) << 8);
				matchesWon = (bytestream.read() & 255) + ((bytestream.read() & 255) << 8);
				bestStrokes = (bytestream.read() & 255) + ((bytestream.read() & 255) << 8);
				holesInOne = (bytestream.read() & 255) + ((bytestream.read() & 255) << 8);
				// Three bytes, the same width saveGame writes.
				longestPutt = (bytestream.read() & 255) + ((bytestream.read() & 255) << 8) + ((bytestream.read() & 255) << 16);
				coinTotal = (bytestream.read() & 255) + ((bytestream.read() & 255) << 8) + ((bytestream.read() & 255) << 16);
				longestShot = (bytestream.read() & 255) + ((bytestream.read() & 255) << 8) + ((bytestream.read() & 255) << 16) + ((bytestream.read() & 255) << 24);
				// Each array is filled whole, in the order and sizes saveGame wrote them; changing
				// an array length breaks older saves.
				bytestream.read(courseFlags);
				bytestream.read(holeIndex);
				bytestream.read(canvas.clubLevels);
				bytestream.read(canvas.clubIndex);
				bytestream.read(canvas.wind);
				bytestream.read(canvas.greenSlope);
				for (i = 0; i < 18 * 6; i++)
					holeScores[i] = (short) ((bytestream.read() & 255) + ((bytestream.read() & 255) << 8));
				for (i = 0; i < 18; i++)
					parScores[i] = (short) ((bytestream.read() & 255) + ((bytestream.read() & 255) << 8));
				for (i = 0; i < 5; i++)
					canvas.aimAngle[i] = (short) ((bytestream.read() & 255) + ((bytestream.read() & 255) << 8));
				// Ball coordinates take a full four bytes each, x then y for each of six slots.
				for (i = 0; i < 6; i++) {
					canvas.ballX[i] = (bytestream.read() & 255) + ((bytestream.read() & 255) << 8) + ((bytestream.read() & 255) << 16) + ((bytestream.read() & 255) << 24);
					canvas.ballY[i] = (bytestream.read() & 255) + ((bytestream.read() & 255) << 8) + ((bytestream.read() & 255) << 16) + ((bytestream.read() & 255) << 24);
				}

				// Coins are stored as a signed 16-bit value
				if (coins > Short.MAX_VALUE)
					coins -= 65536;
			}
		} catch (Exception ex) {
		}

		// Panels are created after loading so setScreen(0) has ten to fill.
		for (i = 0; i < 10; i++)
			items[i] = new Panel(this, 0, 0);

		// Builds the first screen before the display and timer exist.
		setScreen(0);
		// startApp later uses this to show the canvas.
		display = Display.getDisplay(this);
		timer = new Timer();

		gameTask = new GameLoopTask(this);
		// The first run is immediate, the following ones every 100 ms until destroyApp cancels the
		// timer.
		timer.schedule(gameTask, 0L, 100L);
	}

	public final String getText(int index) {
		// The length is the gap to the next offset; index must lie in 0 to 198, since textOffsets
		// holds 200 entries.
		return new String(textChars, textOffsets[index], textOffsets[index + 1] - textOffsets[index]);
	}

	public final void resetGame() {
		// All four club levels start at 1; isRoundOver checks for their sum reaching 16.
		for (int i = 0; i < 4; i++)
			canvas.clubLevels[i] = 1;
		// holeIndex entries of -1 mean no hole in progress; sumStrokeDiff treats -1 as a completed
		// 18-hole round.
		for (int i = 0; i < 4 + 1; i++)
			holeIndex[i] = -1;
		// All 18 entries of parScores are set to -1.
		for (int i = 0; i < 3 * 6; i++)
			parScores[i] = -1;
		matchesLost = 0;
		matchesWon = 0;
		holesInOne = 0;
		longestShot = 0;
		longestPutt = 0;
		// 999 lies above any real stroke total, so the first finished round replaces it.
		bestStrokes = 999;
	}

	/** Saves the game to a persistent storage. */
	public final void saveGame() {
		// The store is deleted first so that addRecord below writes record 1 into a fresh store,
		// the id the loader asks for; the exception when no store exists yet is ignored.
		try {
			RecordStore.deleteRecordStore("TigerW");
		} catch (Exception ex) {
		}

		try {
			ByteArrayOutputStream bytestream = new ByteArrayOutputStream();

			// Version byte checked by the loader.
			bytestream.write(3);
			bytestream.write(flags);
			bytestream.write(canvas.playerIndex);
			// ByteArrayOutputStream.write keeps only the low 8 bits, so writing the value and then
			// value >> 8 stores it little-endian; coins 300 gives bytes 44 and 1, and coins -1
			// gives 255 and 255.
			bytestream.write(coins);
			bytestream.write(coins >> 8);
			bytestream.write(matchesLost);
			bytestream.write(matchesLost >> 8);
			bytestream.write(matchesWon);
			bytestream.write(matchesWon >> 8);
			bytestream.write(bestStrokes);
			bytestream.write(bestStrokes >> 8);
			bytestream.write(holesInOne);
			bytestream.write(holesInOne >> 8);
			// Only three bytes are stored, so the loader sees longestPutt modulo 2 to the 24th.
			bytestream.write(longestPutt);
			bytestream.write(longestPutt >> 8);
			bytestream.write(longestPutt >> 16);
			bytestream.write(coinTotal);
			bytestream.write(coinTotal >> 8);
			bytestream.write(coinTotal >> 16);
			bytestream.write(longestShot);
			bytestream.write(longestShot >> 8);
			bytestream.write(longestShot >> 16);
			bytestream.write(longestShot >> 24);
			// Whole arrays in the same order the constructor reads them.
			bytestream.write(courseFlags);
			bytestream.write(holeIndex);
			bytestream.write(canvas.clubLevels);
			bytestream.write(canvas.clubIndex);
			bytestream.write(canvas.wind);
			bytestream.write(canvas.greenSlope);
			for (int j = 0; j < 18 * 6; j++) {
				bytestream.write(holeScores[j]);
				bytestream.write(holeScores[j] >> 8);
			}
			for (int j = 0; j < 18; j++) {
				bytestream.write(parScores[j]);
				bytestream.write(parScores[j] >> 8);
			}
			for (int j = 0; j < 5; j++) {
				bytestream.write(canvas.aimAngle[j]);
				bytestream.write(canvas.aimAngle[j] >> 8);
			}
			for (int j = 0; j < 6; j++) {
				bytestream.write(canvas.ballX[j]);
				bytestream.write(canvas.ballX[j] >> 8);
				bytestream.write(canvas.ballX[j] >> 16);
				bytestream.write(canvas.ballX[j] >> 24);
				bytestream.write(canvas.ballY[j]);
				bytestream.write(canvas.ballY[j] >> 8);
				bytestream.write(canvas.ballY[j] >> 16);
				bytestream.write(canvas.ballY[j] >> 24);
			}

			bytestream.close();
			byte[] bytes = bytestream.toByteArray();
			// Created anew because it was deleted above.
			RecordStore store = RecordStore.openRecordStore("TigerW", true);

			store.addRecord(bytes, 0, bytes.length);
			store.closeRecordStore();
		} catch (Exception ex) {
		}

		// Cleared after the attempt whether or not the write succeeded, since any exception is
		// swallowed above.
		dirty = false;
	}

	/**
	 * Used by setScreen to drop presses made on the previous screen, and by the splash screens to
	 * skip ahead on any key.
	 */
	public final boolean consumeFlags() {
		boolean any = false;

		// The loop does not stop at the first set flag, so every flag is cleared.
		for (int i = 0; i < keysPressed.length; i++) {
			any |= keysPressed[i];
			keysPressed[i] = false;
		}

		return any;
	}

	public final void startApp() {
		// The canvas becomes visible and rendering is enabled.
		display.setCurrent(canvas);
		paused = false;
	}

	public final void pauseApp() {
		paused = true;
	}

	public final void destroyApp(boolean force) {
		pauseApp();
		// Stopping the timer ends the game loop before the platform is told the MIDlet has ended.
		timer.cancel();
		notifyDestroyed();
	}

	/**
	 * Zero selects text 86; otherwise the magnitude fills the placeholder of text 87 for under par
	 * or 88 for over par, so -2 puts "2" into text 87.
	 */
	public final String formatPar(int stroke) {
		if (stroke == 0)
			return getText(86);
		if (stroke < 0)
			return replacePlaceholder(getText(87), String.valueOf(-stroke));
		return replacePlaceholder(getText(88), String.valueOf(stroke));
	}

	/**
	 * The hole count comes from holeIndex[p], with -1 meaning all 18; the strokes come from row b
	 * of holeScores, but the courseFlags row is that of canvas.currentPlayer, not p. With
	 * holeIndex[p] = 3, strokes 4, 5, 3, par 4, 4, 3 and all three holes flagged, the result is 0
	 * + 1 + 0 = 1.
	 */
	public final int sumStrokeDiff(int p, int b) {
		int sum = 0;

		int holes = holeIndex[p];
		if (holes == -1)
			holes = 18;
		for (int i = 0; i < holes; i++) {
			if (courseFlags[canvas.currentPlayer * 18 + i] == 1) {
				sum += holeScores[b * 18 + i] - parTable[i];
			}
		}

		return sum;
	}

	/** Loads a menu layout: entry count, start position, focus and the entry texts. */
	public final void loadLayout(int offset, int length) {
		byte[] bytes = readBytes(offset, length);
		// Layout bytes are entry count, start entry, focus, then one pair per entry of text id and
		// target; 17 bytes hold 3 + 2 * 7, so seven entries.
		itemCount = bytes[0];
		// Shifted into the high byte because scrollPos carries 8 fraction bits.
		scrollPos = bytes[1] << 8;
		focusIndex = bytes[2];

		for (int i = 0; i < itemCount; i++) {
			// A text id byte of -1 leaves that entry as the cleared panel.
			if (bytes[3 + (i << 1)] != -1) {
				// Masking turns the signed byte into a text index from 0 to 254.
				items[i].copyFrom(createTextById(0xFF & bytes[3 + (i << 1)], 0, 108));
				items[i].mode = Panel.MODE_TEXT_GRAY;
			}
			itemTargets[i] = bytes[4 + (i << 1)];
		}
	}

	/** Switches to the given screen and builds its panels. */
	public final void setScreen(int screen) {
		// Saved before screenState changes, since the redirections below and several cases compare
		// against the screen being left.
		int previous = screenState;

		// These screens are skipped in the direction of travel
		if (screen == 105 || screen == 106 || screen == 65 || screen == 66) {
			// Skips a pair of ids in the direction of travel: from 104, asking for 105 recurses to
			// 106 and again to 107; from 107, asking for 106 ends on 104.
			setScreen(screen + (previous > screen ? -1 : 1));
			return;
		}
		// Entering 21 goes to 34 first unless coming from 17, 34, 25, 36 or 13, or from 24 with
		// strokes already on the current hole, and only while the round is not over, flag bit 2 is
		// clear and the current player is not 2.
		if (screen == 21 && previous != 17 && previous != 34 && previous != 25 && previous != 36 && previous != 13
				&& (previous != 24 || holeScores[canvas.currentPlayer * 18 + holeIndex[canvas.currentPlayer]] == 0)
				&& !isRoundOver() && (flags & 2) == 0 && canvas.currentPlayer != 2) {
			screen = 34;
		}
		// The checks run in order, so each later one overrides the earlier redirect; player 3 goes
		// to 36 unless arriving from 36.
		if (screen == 21 && previous != 36 && canvas.currentPlayer == 3) {
			screen = 36;
		}
		if ((screen == 21 || screen == 34) && canvas.surface == 3) {
			screen = 25;
		}
		if ((screen == 21 || screen == 34) && canvas.currentPlayer == 4) {
			screen = 13;
		}
		int i;
		// Clears every panel and target so nothing from the previous screen is drawn or selected.
		for (i = 0; i < 10; i++) {
			items[i].mode = 0;
			items[i].lineSpacing = 0;
			items[i].image = null;
			items[i].chars = null;
			items[i].lineWidths = null;
			items[i].fontIndices = null;
			itemTargets[i] = -1;
		}

		if (dirty) {
			if (screen == 7 || screen == 4) {
				saveGame();
			}
		}

		System.gc();
		// Presses made on the previous screen must not act on the new one.
		consumeFlags();
		screenState = (byte) screen;
		animTimer = 0;
		focusIndex = 0;
		itemCount = 0;
		selectionOffset = 0;

		switch (screen) {
		case 0:
			items[0].setImage(getImage(460, 1088));
			items[1].copyFrom(createTextById(17, 1, 120));
			break;

		case 1:
			items[0].setImage(getImage(2197, 1797));
			break;

		case 2:
			items[0].copyFrom(createTextById(18, 1, 120));
			items[1].setImage(getImage(1760, 437));
			break;
			
		case 3:
			// Redirects and returns at once, so screen 3 is never left as the state.
			setScreen(4);
			return;

		case 4:
			canvas.clearCourse();
			loadLayout(12868, 17);
			items[9].setImage(getImage(2197, 1797));
			// 1280 >> 8 = 5 starts the menu on entry 5 while flag bit 8 is clear.
			if ((flags & 8) == 0) scrollPos = 1280;
			setMenuLayout(items[9].getTextHeight(), true, 2);
			break;

		case 6:
			items[0].copyFrom(createTextById(10, 0, 108));
			// Text 9 carries a placeholder filled with text 7 or 8 depending on flag bit 1; the
			// next line does the same for bit 2 with texts 99 and 100.
			items[1].copyFrom(createText(replacePlaceholder(getText(9), getText((flags & 1) == 0 ? 8 : 7)), 0, 108));
			items[2].copyFrom(createText(replacePlaceholder(getText(9), getText((flags & 2) == 0 ? 100 : 99)), 0, 108));
			items[3].copyFrom(createTextById(129, 0, 108));
			for (i = 0; i < 4; i++) items[i].mode = Panel.MODE_TEXT_GRAY;
			// Starts on entry 1 when arriving from another screen, and keeps the position when
			// screen 6 is rebuilt after an option change.
			if (previous != 6) scrollPos = 256;
			itemCount = 4;
			// Both flags are released before updateState so renderScreen can draw again.
			drawing = busy = false;
			gameTask.updateState();
			setMenuLayout(items[0].getTextHeight(), true, -1);
			break;

		case 7:
			canvas.clearCourse();
			loadLayout(12885, 15);
			// Starts on entry 1 until the first shot has set flag bit 4.
			if ((flags & 4) == 0) scrollPos = 256;
			setMenuLayout(40, true, -1);
			busy = false;
			gameTask.updateState();
			break;

		case 8:
			loadLayout(12900, 17);
			setMenuLayout(48, true, -1);
			busy = false;
			gameTask.updateState();
			break;

		case 9:
			loadLayout(12917, 11);
			items[9].copyFrom(createTextById(16, 0, 120));
			setMenuLayout(items[9].getTextHeight(), true, -1);
			break;
		
		case 10:
		case 11:
			items[0].copyFrom(createTextById(screen == 11 ? 0 : 34, 0, 108));
			items[1].copyFrom(createTextById(10, 0, 108));
			items[0].mode = items[1].mode = Panel.MODE_TEXT_GRAY;
			scrollPos = 0;
			itemCount = 2;
			focusIndex = 1;
			int cx, cy;
			items[2].setImage(createBlankImage(106, 40));
			Graphics g = items[2].getGraphics();
			g.setColor(0xEEEEEE);
			g.fillRect(0, 0, 106, 40);
			// Draws an 18-hole grid in two rows of nine boxes, 12 pixels apart with rows 22 pixels
			// apart; the 7 pixel offset leaves room for the par digit above each box. Hole 10
			// lands at cx = 12, cy = 29.
			for(i = 0; i < 18; i++){
				cx = (i%9)*12;
				cy = (i/9)*22+7;
				g.setColor(0xBBBBBB);
				g.drawLine(cx, cy, cx+8, cy);
				g.drawLine(cx, cy, cx, cy+8);
				g.setColor(0xFFFFFF);
				g.drawLine(cx+1, cy+9, cx+9, cy+9);
				g.drawLine(cx+9, cy+1, cx+9, cy+9);
				// Par digit of the hole
				g.setClip(cx+3, cy-7, 4, 5);
				// spriteSheet holds a strip of digits 4 pixels wide; the clip exposes the one at
				// position par.
				g.drawImage(spriteSheet, cx+3-parTable[i]*4, cy-7, Graphics.LEFT|Graphics.TOP);
				// Restores the full panel clip after each digit.
				g.setClip(0, 0, 106, 40);
			}
			selectedIndex = 0;
			hoverIndex = 0;
			// wait is false, so the layout opens with the content slid into view.
			setMenuLayout(items[2].getTextHeight(), false, 0);
			break;

		case 12:
		case 29:
			// Screens 12, 29, 28 and 46 remember where they came from in returnState.
			returnState = previous;
			items[0].setImage(cardImage);
			items[1].copyFrom(createTextById(screen == 12 ? 39 : 96, 1, 120));
			busy = false;
			canvas.processKeys();
			break;

		case 13:
			canvas.updateViewMode((byte) 0);
			break;

		case 16: // Club menu

			// Index 16 is the club whose holed shots update longestPutt on screen 24; it starts
			// this screen with animTimer at 12.
			animTimer = (canvas.clubIndex[canvas.currentPlayer] == 16) ? 12 : 0;
			selectedIndex = 0;
			items[0].setImage(createBlankImage(60, 90));
			g = items[0].getGraphics();
			g.setColor(0xBBBBBB);
			g.fillRect(0, 0, 60, 90);
			g.setClip(14, 35, 33, 33);
			g.drawImage(spriteSheet, 14, 15, Graphics.LEFT|Graphics.TOP);
			g.setClip(0, 0, 60, 90);
			g.setColor(0xFFFFFF);
			g.drawLine(0, 0, 58, 0); // up
			g.drawLine(0, 0, 0, 88); // left
			g.setColor(0x777777);
			g.drawLine(1, 89, 59, 89); // down
			g.drawLine(59, 1, 59, 89); // right
			g.drawLine(6, 13, 13, 13);// up
			g.drawLine(5, 14, 5, 52);// left
			g.setColor(0xFFFFFF);
			g.drawLine(14, 14, 14, 47); // left2
			g.setColor(0xEEEEEE);
			g.drawLine(6, 23, 13, 23); // up2
			g.setColor(0xEE6666);
			g.fillRect(6, 14, 8, 9); // bar
			g.setColor(0xEEEEEE);
			g.fillRect(6, 24, 8, 30); // bar2
			int level;
			// Interpolates between the first two club levels by club index: with levels 1 and 2
			// and club index 8, 0 + 86 * 1 * 8 / 16 = 43. Player 1 uses the full 256.
			level = 86 * (canvas.clubLevels[0] - 1) + 86 * (canvas.clubLevels[1] - canvas.clubLevels[0]) * canvas.clubIndex[canvas.currentPlayer] / 16;
			if (canvas.currentPlayer == 1) level = 256;
			// Blends minScale toward maxScale by level / 256, halves it, adds 10 and rounds down
			// to a multiple of 4: min 40, max 80, level 128 give 60, then 30, then 40. A ball
			// still on the tee adds 8.
			canvas.swingRange = (10 + ((minScale[canvas.clubIndex[canvas.currentPlayer]] + ((maxScale[canvas.clubIndex[canvas.currentPlayer]] - minScale[canvas.clubIndex[canvas.currentPlayer]]) * level >> 8)) >> 1)) & ~3;
			if (canvas.ballX[canvas.currentPlayer] == canvas.teeX && canvas.ballY[canvas.currentPlayer] == canvas.teeY)
				canvas.swingRange += 8;

			canvas.backspin = 0;

			gameTask.animPhase = 0;
			// Starting point of the first arc segment; each pass draws from the previous angle's
			// point to the current one.
			int lineX = -1023;
			int lineY = 35;
			// Steps one degree at a time from 268 down to 180 - swingRange; the shifts divide the
			// sine and cosine by 1024 after scaling by the radius, and the final >> 1 halves the
			// coordinates into the 60 by 90 panel around (30, 51).
			for (int lineAngle = 268; lineAngle >= 180 - canvas.swingRange; lineAngle--) {
				int curSin = canvas.sinDeg(lineAngle);
				int curCos = canvas.cosDeg(lineAngle);
				g.setColor(0xEEEEEE);

				g.drawLine((61 + (lineX * 36 >> 10)) >> 1, (103 - (lineY * 36 >> 10)) >> 1, (61 + (curSin * 36 >> 10)) >> 1, (103 - (curCos * 36 >> 10)) >> 1);
				g.drawLine((61 + (lineX * 50 >> 10)) >> 1, (103 - (lineY * 50 >> 10)) >> 1, (61 + (curSin * 34 >> 10)) >> 1, (103 - (curCos * 34 >> 10)) >> 1);
				g.drawLine((61 + (curSin * 50 >> 10)) >> 1, (103 - (curCos * 50 >> 10)) >> 1, (61 + (lineX * 34 >> 10)) >> 1, (103 - (lineY * 34 >> 10)) >> 1);
				g.drawLine((61 + (lineX * 48 >> 10)) >> 1, (103 - (lineY * 48 >> 10)) >> 1, (61 + (curSin * 48 >> 10)) >> 1, (103 - (curCos * 48 >> 10)) >> 1);

				// Segments past 180 + swingRange are drawn darker than the rest of the arc.
				if (lineAngle > 180 + canvas.swingRange)
					g.setColor(0x777777);
				else
					g.setColor(0xEEEEEE);

				g.drawLine((61 + ((lineX * 50) >> 10)) >> 1, (103 - ((lineY * 50) >> 10)) >> 1, (61 + ((curSin * 50) >> 10)) >> 1, (103 - ((curCos * 50) >> 10)) >> 1);

				lineX = curSin;
				lineY = curCos;
			}
			g.setColor(0xEEEEEE);
			g.drawLine((61 + ((lineX * 50) >> 10)) >> 1, (103 - ((lineY * 50) >> 10)) >> 1, (61 + ((lineX * 34) >> 10)) >> 1, (103 - ((lineY * 34) >> 10)) >> 1);
			g.setColor(0xBBBBBB);
			g.drawLine((61 - ((lineX * 50) >> 10)) >> 1, (103 - ((lineY * 50) >> 10)) >> 1, (61 - ((lineX * 34) >> 10)) >> 1, (103 - ((lineY * 34) >> 10)) >> 1);
			g.drawLine(30, 76, 30, 68); // clubIndicator
			g.setColor(0x000000);
			break;

		case 17:
			canvas.startShot();
			if ((flags & 4) == 0) {
				// Flag bit 4 is set only once, marking the data dirty for the next save.
				flags = (byte) (flags | 4);
				dirty = true;
			}
			break;

		case 18:
			items[0].copyFrom(createTextById(53, 0, 108));
			items[1].copyFrom(createTextById(54, 0, 108));
			items[0].mode = items[1].mode = Panel.MODE_TEXT_GRAY;
			scrollPos = 256;
			itemCount = 2;
			// Reports the distance from the shot start to ball slot 4; renderScreen swaps item 4
			// in after 50 frames.
			items[3].copyFrom(createText(replacePlaceholder(getText(45), formatDistance(canvas.ballX[4] - canvas.shotStartX, canvas.ballY[4] - canvas.shotStartY, canvas.savedSurface == 8)), 0, 120));
			items[4].copyFrom(createTextById(85, 0, 120));
			setMenuLayout(items[4].getTextHeight(), true, 0);
			items[3].mode = items[4].mode = Panel.MODE_TEXT_OPAQUE;

			break;

		case 20:
			// Coming from 12 this returns with screenState 20 and every panel cleared.
			if (previous != 12) setScreen(12);
			return;

		case 21:
			canvas.updateSurface();
			String s[] = new String[3];
			s[0] = replacePlaceholder(getText(57), "" + (holeIndex[canvas.currentPlayer] + 1));
			s[0] += " - ";
			s[0] += replacePlaceholder(getText(59), "" + (parTable[holeIndex[canvas.currentPlayer]]));
			// Player 3 with playerIndex 1 reads row 5 instead of row 3; adding 1 shows the number
			// of the next stroke.
			s[1] = replacePlaceholder(getText(58), "" + (holeScores[(canvas.currentPlayer + (canvas.currentPlayer == 3 && canvas.playerIndex == 1 ? 2 : 0)) * 18 + holeIndex[canvas.currentPlayer]] + 1));
			s[1] += " - ";			
			s[1] += replacePlaceholder(getText(60), formatDistance(canvas.ballX[canvas.currentPlayer] - canvas.cupX, canvas.ballY[canvas.currentPlayer] - canvas.cupY, canvas.surface == 8));
			// Text 143 while the ball is on the tee, text 136 + surface for surfaces 0 to 9, text
			// 146 otherwise.
			s[2] = replacePlaceholder(getText(135), getText(
				(canvas.ballX[canvas.currentPlayer] == canvas.teeX && canvas.ballY[canvas.currentPlayer] == canvas.teeY)
					? 143
					: (canvas.surface >= 0 && canvas.surface <= 9)
						? (136 + canvas.surface)
						: 146
			));
			items[0].copyFrom(createMultiText(s, new int[3], 0x02));
			items[0].mode = Panel.MODE_TEXT_OPAQUE;
			canvas.updateViewMode((byte) 0);
			break;

		case 22:

			loadLayout(12928, 15);
			// Overrides the layout count: 3 entries for player 4, 5 for player 2 or a finished
			// round, 6 otherwise.
			itemCount = (canvas.currentPlayer != 4) ? ((canvas.currentPlayer == 2 || isRoundOver()) ? 5 : 6) : 3;

			if (canvas.currentPlayer == 4) {
				items[9].setImage(getImage(2197, 1797));
			} else {
				s = new String[3];
				s[0] = replacePlaceholder(getText(57), "" + (holeIndex[canvas.currentPlayer] + 1));
				s[0] += " - ";				
				s[0] += replacePlaceholder(getText(59), "" + (parTable[holeIndex[canvas.currentPlayer]]));
				s[1] = formatPar(sumStrokeDiff(canvas.currentPlayer, canvas.currentPlayer));
				s[2] = (canvas.currentPlayer == 0) ? (getText(112) + coins) : "";
				items[9].copyFrom(createMultiText(s, new int[3], 0x00));
			}

			setMenuLayout(items[9].getTextHeight(), true, -3);
			break;

		case 23:
		case 38:
			items[0].setImage(gameTask.buildScoreImage());
			break;

		case 24:
			// Coin amounts per bonus event, in the same order as bonusEvents.
			byte[] bonusCoins = readBytes(12728, 21);

			// Shows only the first pending event and returns, leaving animTimer at 0; later events
			// wait for another visit.
			for (i = 0; i < 21; i++) {
				if (bonusEvents[i]) {
					bonusEvents[i] = false;
					coins = coins + bonusCoins[i];
					if (coins < 0) {
						coins = 0;
					}

					s = new String[3];
					s[0] = getText(61 + i);
					s[1] = getText(82);
					s[2] = (bonusCoins[i] > 0 ? "+" : "") + bonusCoins[i];

					int[] st = new int[3];

					// Larger amounts get larger fonts: below -15 or above 40 use font 2, below -8
					// or above 12 font 1, so +20 gives font 1.
					if (bonusCoins[i] < -15 || bonusCoins[i] > 40) {
						st[2] = 2;
					} else if (bonusCoins[i] < -8 || bonusCoins[i] > 12) {
						st[2] = 1;
					}

					items[0].copyFrom(createMultiText(s, st, 0x02));
					items[0].mode = Panel.MODE_TEXT_OPAQUE;
					return;
				}
			}
			// 1 marks that no bonus event was pending.
			animTimer = 1;
			int[] st;
			if (canvas.ballX[canvas.currentPlayer] == canvas.cupX && canvas.ballY[canvas.currentPlayer] == canvas.cupY) {
				int h = holeIndex[canvas.currentPlayer];
				// Uses the same row choice as screen 21, so player 3 with playerIndex 1 reads row
				// 5.
				int overPar = holeScores[(canvas.currentPlayer + (canvas.currentPlayer == 3 && canvas.playerIndex == 1 ? 2 : 0)) * 18 + h] - parTable[h];

				s = new String[canvas.currentPlayer == 2 ? 4 : 2];
				st = new int[s.length];

				s[0] = getText(85);
				s[1] = formatPar(overPar);

				if (overPar != 0) {
					// Inside the over-par test, a single stroke replaces the par text and counts
					// toward holesInOne for players 0 and 2.
					if (holeScores[(canvas.currentPlayer + (canvas.currentPlayer == 3 && canvas.playerIndex == 1 ? 2 : 0)) * 18 + h] == 1) {
						// Hole in one
						s[1] = getText(97);
						if (canvas.currentPlayer == 0 || canvas.currentPlayer == 2)
							holesInOne++;
					}
					st[1] = 1;
				}

				if (canvas.currentPlayer == 2) {
					// Opponent's score for the hole
					holeScores[12 * 6 + h] = (short) parTable[h];
					if (GolfCanvas.randomBelow(256) == 100)
						holeScores[12 * 6 + h] += 2;
					else if (GolfCanvas.randomBelow(255) < parTable[h] * parTable[h] * 2 - 31)
						holeScores[12 * 6 + h] -= 2;
					else if (GolfCanvas.randomBelow(250) > 190)
						holeScores[12 * 6 + h]--;
					else if (GolfCanvas.randomBelow(190) < 16)
						holeScores[12 * 6 + h]++;

					s[2] = "Tiger Woods:";
					s[3] = formatPar(holeScores[12 * 6 + h] - parTable[h]);
				}
				if ((canvas.currentPlayer == 0 || canvas.currentPlayer == 2) && canvas.savedClub == 16) {

					// Two fifths of distanceOf; the same scale is used for longestShot below.
					int meters = (distanceOf(canvas.ballX[canvas.currentPlayer] - canvas.shotStartX, canvas.ballY[canvas.currentPlayer] - canvas.shotStartY)<<1)/5;

					if (meters > longestPutt) {
						longestPutt = meters;
					}
				}
			} else {
				s = new String[1];
				st = new int[1];
				if (canvas.currentPlayer == 0 || canvas.currentPlayer == 2) {
					int meters = (distanceOf(canvas.ballX[canvas.currentPlayer] - canvas.shotStartX, canvas.ballY[canvas.currentPlayer] - canvas.shotStartY)<<1)/5;
					
					if (meters > longestShot) {
						longestShot = meters;
					}
				}
				// Surface -2 selects text 83 and surface 3 text 84 instead of a distance.
				if (canvas.surface == -2)
					s[0] = getText(83);
				else if (canvas.surface == 3)
					s[0] = getText(84);
				else
					s[0] = replacePlaceholder(getText(45), formatDistance(canvas.ballX[canvas.currentPlayer] - canvas.shotStartX, canvas.ballY[canvas.currentPlayer] - canvas.shotStartY, canvas.savedSurface == 8));
			}

			items[0].copyFrom(createMultiText(s, st, 0x02));
			items[0].mode = Panel.MODE_TEXT_OPAQUE;

			break;

		case 25:
			items[0].copyFrom(createTextById(126, 0, 108));
			items[1].copyFrom(createTextById(125, 0, 108));
			items[0].mode = items[1].mode = Panel.MODE_TEXT_OPAQUE;
			scrollPos = 0;
			itemCount = 2;
			items[7].copyFrom(createTextById(84, 0, 120));
			items[8].copyFrom(createTextById(124, 0, 120));
			// The two texts stack with a 1 pixel gap, matching how renderScreen draws items 7 and
			// 8.
			setMenuLayout(items[7].getTextHeight() + items[8].getTextHeight() + 1, true, 0);
			break;

		case 26:
		case 33:
			items[0].copyFrom(createTextById(94, 0, 108));
			items[1].copyFrom(createTextById(93, 0, 108));
			items[0].mode = items[1].mode = Panel.MODE_TEXT_GRAY;
			scrollPos = 0;
			itemCount = 2;
			items[9].copyFrom(createText(getText(12) + " - " + getText(92), 2, 120));
			setMenuLayout(items[9].getTextHeight(), true, 0);
			break;

		case 27:
			items[0].copyFrom(createTextById(94, 0, 108));
			items[1].copyFrom(createTextById(93, 0, 108));
			items[0].mode = items[1].mode = Panel.MODE_TEXT_GRAY;
			scrollPos = 0;
			itemCount = 2;
			items[9].copyFrom(createText(getText(102) + " - " + getText(92), 2, 120));
			setMenuLayout(items[9].getTextHeight(), true, 0);
			break;

		case 28:
		case 46:
			returnState = previous;
			items[0].setImage(gameTask.buildScoreImage());
			// screenState already holds the new id here, so 46 selects text 153.
			items[1].copyFrom(screenState == 46 ? createTextById(153, 0, 120) : createTextById(39, 1, 120));
			busy = false;
			canvas.processKeys();
			break;

		case 30:
			items[0].copyFrom(createTextById(10, 0, 108));
			items[0].mode = Panel.MODE_TEXT_GRAY;
			scrollPos = 0;
			itemCount = 1;
			s = new String[6];
			s[0] = replacePlaceholder(getText(104), String.valueOf(bestStrokes));
			// Stored records are passed as an x offset with y 0; the putt uses the decimal form.
			s[1] = replacePlaceholder(getText(105), formatDistance(longestShot, 0, false));
			s[2] = replacePlaceholder(getText(106), formatDistance(longestPutt, 0, true));
			s[3] = replacePlaceholder(getText(107), String.valueOf(holesInOne));
			s[4] = getText(108);
			s[5] = replacePlaceholder(getText(109), String.valueOf(matchesLost)) + ", " + replacePlaceholder(getText(110), String.valueOf(matchesWon));
			items[9].copyFrom(createMultiText(s, new int[6], 0x00));
			items[9].lineSpacing = 3;
			setMenuLayout(items[9].getTextHeight(), true, 0);
			// When setMenuLayout shows arrows, the slide starts a quarter open and moves toward
			// three quarters.
			if (showArrows) {
				slideProgress = 64;
				slideTarget = 192;
			}
			break;

		case 31:
			items[0].copyFrom(createTextById(10, 0, 108));
			items[0].mode = Panel.MODE_TEXT_GRAY;
			// The price grows with level l as 50 * l * (l - 1) + 200: 200 at level 1, 300 at level
			// 2, 500 at level 3; level 4 cannot be upgraded.
			int threshold = 50 * (canvas.clubLevels[selectedIndex] * (canvas.clubLevels[selectedIndex] - 1)) + 200;
			if (canvas.clubLevels[selectedIndex] != 4 && coinTotal >= threshold) {
				items[1].copyFrom(createTextById(33, 0, 108));
				items[1].mode = Panel.MODE_TEXT_OPAQUE;
				scrollPos = 256;
				itemCount = 2;
			} else {
				scrollPos = 0;
				itemCount = 1;
			}

			if (canvas.clubLevels[selectedIndex] != 4) {
				Panel coinsText = createText(getText(112) + " " + String.valueOf(coinTotal), 0, 120);
				Panel thresholdText = createText(getText(114) + " " + String.valueOf(threshold), 0, 120);				
				Image upgradeBox = createBlankImage(58, 13);
				g = upgradeBox.getGraphics();
				g.setColor(0xEEEEEE);
				g.fillRect(0, 0, 58, 13);				
				// Four boxes 15 pixels apart; levels already reached are filled and raised, the
				// rest are outlined.
				for (cx = 0; cx < 4; cx++) {
					if (cx >= canvas.clubLevels[selectedIndex]) {
						g.setColor(0x77BBDD);
						g.drawLine(cx * 15, 0, cx * 15, 11);
						g.drawLine(cx * 15, 0, cx * 15 + 11, 0);
						g.setColor(0xFFFFFF);
						g.drawLine(cx * 15 + 12, 1, cx * 15 + 12, 12);
						g.drawLine(cx * 15 + 1, 12, cx * 15 + 12, 12);
					}
					else {
						g.setColor(0xBBBBBB);
						g.fillRect(cx * 15, 0, 13, 13);
						g.setColor(0xEEEEEE);
						g.drawLine(cx * 15, 0, cx * 15, 11);
						g.drawLine(cx * 15, 0, cx * 15 + 11, 0);
						g.setColor(0x777777);
						g.drawLine(cx * 15 + 12, 1, cx * 15 + 12, 12);
						g.drawLine(cx * 15 + 1, 12, cx * 15 + 12, 12);						
					}
				}
				// The two text heights plus 15 pixels leave room for the 13 pixel level box at the
				// bottom.
				items[9].setImage(createBlankImage(120, coinsText.getTextHeight() + thresholdText.getTextHeight() + 15));
				g = items[9].getGraphics();
				g.setColor(0xEEEEEE);
				g.fillRect(0, 0, 120, items[9].getTextHeight());							
				coinsText.draw(g, 0, 0, Graphics.LEFT|Graphics.TOP);
				thresholdText.draw(g, 0, coinsText.getTextHeight() + 1, Graphics.LEFT|Graphics.TOP);
				g.drawImage(upgradeBox, (120 - 58) >> 1, items[9].getTextHeight() - 13, Graphics.LEFT|Graphics.TOP);
			}
			else items[9].copyFrom(createTextById(113, 1, 120));

			setMenuLayout(items[9].getTextHeight(), true, -1);
			break;
			
		case 32:
			loadLayout(12943, 9);
			setMenuLayout(32, true, -1);
			busy = false;
			gameTask.updateState();
			break;

		case 34:
		case 35:
			// Texts 181 to 198, loaded from the course resource, one per hole.
			items[0].copyFrom(createTextById(181 + holeIndex[canvas.currentPlayer], 0, 120 - 4));
			items[1].setImage(getImage(11201, 1250));
			break;

		case 36:
			s = new String[1];
			s[0] = replacePlaceholder(getText(115), "P" + (canvas.playerIndex + 1));
			items[0].copyFrom(createMultiText(s, new int[1], 0x02));
			items[0].mode = Panel.MODE_TEXT_OPAQUE;
			canvas.updateViewMode((byte) 0);
			break;

		case 39:
			int diff;
			if (canvas.currentPlayer == 3) {
				// Compares row 5 with row 3; a positive difference names P1, zero shows text 116,
				// a margin of 1 text 117, larger margins text 118 with the margin filled in.
				diff = sumStrokeDiff(3, 5) - sumStrokeDiff(3, 3);
				items[0].setImage(cardImage);
				if (diff == 0)
					items[1].copyFrom(createTextById(116, 1, 120));
				else if (diff == -1 || diff == 1)
					items[1].copyFrom(createText("P" + (diff > 0 ? 1 : 2) + " " + getText(117), 1, 120));
				else
					items[1].copyFrom(createText("P" + (diff > 0 ? 1 : 2) + " " + replacePlaceholder(getText(118), String.valueOf(diff > 0 ? diff : -diff)), 1, 120));
			} else if (canvas.currentPlayer == 2) {
				// Row 4 holds the opponent's strokes, so a difference of 0 or less means the
				// player did not score worse.
				diff = sumStrokeDiff(2, 4) - sumStrokeDiff(2, 2);
				if (diff <= 0) {
					items[0].setImage(getImage(5992, 2582));
					if (diff == 0)
						items[1].copyFrom(createTextById(116, 1, 120));
					else
						items[1].copyFrom(createTextById(120, 1, 120));
				} else {
					items[0].setImage(getImage(8574, 2627));
					items[1].copyFrom(createTextById(119, 1, 120));
				}
			} else if (canvas.currentPlayer == 0) {
				items[0].copyFrom(createText("\"" + formatPar(sumStrokeDiff(0, 0)) + "\"", 1, 120));
				if (coins > 0)
					items[1].copyFrom(createText(replacePlaceholder(getText(122), String.valueOf(coins)), 1, 120));
				else
					items[1].copyFrom(createTextById(121, 1, 120));
			} else {
				// Summed over row 1 with hole count from slot 2.
				diff = sumStrokeDiff(2, 1);
				if (diff < 0)
					items[0].setImage(getImage(5992, 2582));
				else
					items[0].setImage(getImage(8574, 2627));
				items[1].copyFrom(createText(formatPar(diff), 1, 120));
			}
			break;

		case 40:
			items[0].copyFrom(createTextById(130, 0, 120));
			break;

		case 41:
			items[0].copyFrom(createTextById(131, 0, 120));
			break;

		case 42:
			items[0].copyFrom(createTextById(132, 0, 120));
			break;

		case 43:
			items[0].copyFrom(createTextById(133, 0, 120));
			break;

		case 44:
			items[1].setImage(getImage(1548, 212));
			items[2].copyFrom(createTextById(148, 0, 120));
			items[3].copyFrom(createTextById(147, 0, 120));
			items[4].copyFrom(createTextById(149, 0, 120));			
			// Three 4 pixel gaps between the four panels make the 12.
			int height =
			items[1].getTextHeight() + items[2].getTextHeight() + items[3].getTextHeight() + items[4].getTextHeight() + 12;
			items[0].setImage(createBlankImage(120, height));
			g = items[0].getGraphics();
			g.setColor(0xEEEEEE);
			g.fillRect(0, 0, 120, items[0].getTextHeight());			
			g.setColor(0);
			int y = 0;
			for (i = 1; i < 5; i++) {
				items[i].draw(g, (120 - items[i].getWidth()) >> 1, y, Graphics.LEFT|Graphics.TOP);
				y += items[i].getTextHeight() + 4;
			}
			// The four source panels were only needed to compose item 0 and are hidden again.
			items[1].mode = items[2].mode = items[3].mode = items[4].mode = 0;

			break;

		case 45:
			items[0].setImage(getImage(1760, 437));
			break;

		default:
			items[0].copyFrom(createTextById(152, 0, 120));
			items[1].copyFrom(createTextById(10, 0, 120));
			items[2].copyFrom(createTextById(53, 0, 120));
			items[0].mode = items[1].mode = items[2].mode = Panel.MODE_TEXT_GRAY;
			scrollPos = 0;
			itemCount = 3;
			focusIndex = 2;
			// Screens from 100 use text pairs from 155 + 2 * (id - 100), screens from 60 from 155
			// + 2 * (id - 60); screen 62 shows texts 159 and 160.
			if (screenState >= 100) {
				items[4].copyFrom(createTextById(155 + ((screenState - 100) << 1) + 1, 0, 120));
				items[3].copyFrom(createTextById(155 + ((screenState - 100) << 1), 0, 120));
				flags |= 8;
				dirty = true;
			} else if (screenState >= 60) {
				items[4].copyFrom(createTextById(155 + ((screenState - 60) << 1) + 1, 0, 120));
				items[3].copyFrom(createTextById(155 + ((screenState - 60) << 1), 0, 120));
				flags |= 8;
				dirty = true;
			}
			setMenuLayout(items[3].getTextHeight() + items[4].getTextHeight() + 4, true, 0);
			if (showArrows) {
				slideProgress = 64;
				slideTarget = 192;
			}
			break;
		} // end switch
	}

	public final int distanceOf(int x, int y) {
		// Within plus or minus 0x800 the squares cannot overflow; larger values are shifted down
		// by 3 first and the result scaled back, so both branches give about 2.5 times the length.
		// For x = 3, y = 4 the square sum is 25, and with isqrt(25) = 5 the result is 12.
		if (x < 0x800 && x > -0x800 && y < 0x800 && y > -0x800) {
			return 5 * GolfCanvas.isqrt(x * x + y * y) >> 1;
		}
		return 5 * GolfCanvas.isqrt((x >> 3) * (x >> 3) + (y >> 3) * (y >> 3)) << 2;
	}

	public final String formatDistance(int x, int y, boolean decimal) {
		int meters = distanceOf(x, y);
		String str;
		if ((flags & 1) != 0) {
			// Multiplying by 2925 and shifting by 13 scales by about 0.357; below 100 the result
			// shows as 0.xy, below 200 as text 52, otherwise divided by 100.
			meters = meters * 2925 >> 13;
			if (meters < 100) {
				str = replacePlaceholder(getText(51), "0." + (meters / 10) + (meters % 10));
			}
			else if (meters < 200) {
				str = getText(52);
			}
			else {
				str = replacePlaceholder(getText(51), "" + (meters / 100));
			}
		} else {
			// 1024 or more without decimal uses text 47 with value >> 8; under 14 uses text 50;
			// under 256 text 49 with value / 7, so 100 shows 14; otherwise text 48 with value * 3
			// >> 8, so 512 shows 6.
			if (meters >= 1024 && !decimal)
				str = replacePlaceholder(getText(47), "" + (meters >> 8));
			else if (meters < 14)
				str = getText(50);
			else if (meters < 256)
				str = replacePlaceholder(getText(49), "" + (meters / 7));
			else
				str = replacePlaceholder(getText(48), "" + (meters * 3 >> 8));
		}
		return str;
	}

	/** Draws the current screen. */
	public final void renderScreen(Graphics g) {
		if (paused)
			return;				

		// Wait until no screen change or other drawing is in progress
		while (busy || drawing) {
		}

		// Lets setScreen and the other drawing paths see that a render is under way.
		drawing = true;

		// Every screen is drawn within a 128 by 128 area.
		g.setClip(0, 0, 128, 128);
		g.setColor(0);
		g.setFont(fonts[0]);

		frameCounter++;

		switch (screenState) {
		case 0:
		case 2:
		case 3:
		case 12:
		case 28:
		case 29:
		case 39:
		case 46: {
			// The result and card screens use a light gray background, the others white.
			if (screenState != 12 && screenState != 29 && screenState != 28 && screenState != 46 && screenState != 39)
				g.setColor(0xFFFFFF);
			else
				g.setColor(0xEEEEEE);
			g.fillRect(0, 0, 128, 128);
			int height0 = items[0].getTextHeight();
			int height1 = items[1].getTextHeight();
			// If both panels fit, they are centered with a 1 pixel gap; heights 40 and 20 give top
			// 33, putting item 1 at 74. Taller content is aligned to the bottom, and firstTop
			// halves a negative top for item 0.
			int top = 128 < height0 + height1 + 1 ? 128 - height0 - height1 - 1 : (128 - height0 - 1 - height1) >> 1;
			int firstTop = top > 0 ? top : top >> 1;
			items[0].draw(g, (128 - items[0].getWidth()) >> 1, firstTop, Graphics.LEFT|Graphics.TOP);
			items[1].draw(g, (128 - items[1].getWidth()) >> 1, top + height0 + 1, Graphics.LEFT|Graphics.TOP);
			break;
		}

		case 1:
		case 23:
		case 38:
		case 45:
			g.setColor(screenState != 1 && screenState != 45 ? 0xEEEEEE : 0xFFFFFF);
			g.fillRect(0, 0, 128, 128);
			items[0].draw(g, (128 - items[0].getWidth()) >> 1, (128 - items[0].getTextHeight()) >> 1, Graphics.LEFT|Graphics.TOP);
			break;

		case 4:
		case 6:
		case 7:
		case 9:
		case 22:
		case 26:
		case 27:
		case 31:
		case 32:
		case 33:
			drawBackground(g);
			drawItem(g, items[9], 0);
			break;

		case 8:
		case 25: {
			drawBackground(g);
			if (items[8] == null) {
				drawItem(g, items[7], 0);
				break;
			}
			int height7 = items[7].getTextHeight();
			drawItem(g, items[7], 0);
			drawItem(g, items[8], height7 + 1);
			break;
		}

		case 10:
		case 11: {
			drawBackground(g);
			drawItem(g, items[2], 0);
			// slideProgress / 256 of the way from menuTop to menuTarget: menuTop 60, target 96 and
			// progress 128 give 78.
			int maxtop = menuTop + (slideProgress * (menuTarget - menuTop) >> 8);
			int space = maxtop - 2 - contentHeight;
			int top = (space < 0 ? 0 : space >> 1) - scrollOffset;
			for (int i = 0; i < 18; i++) {
				int x = ((128 - items[2].getWidth()) >> 1) + i % 9 * 12;
				int y = top + i / 9 * 22 + 7;
				// Mark played holes or the hovered hole
				if (screenState == 11 && courseFlags[54 + i] == 1 || screenState == 10 && i == hoverIndex) {
					g.setClip(0, 0, 128, maxtop - 2);
					g.clipRect(x, y, 10, 10);
					g.drawImage(spriteSheet, x - 31, y - 10, Graphics.LEFT|Graphics.TOP);
				}
				// Only once the content is fully slid open; frameCounter & 7 folds to 0, 1, 2, 3,
				// 4, 3, 2, 1, and the blue part of the yellow frame runs from 161 at pulse 0 to 91
				// at pulse 3.
				if (i == selectedIndex && slideProgress == 256) {
					int pulse = frameCounter & 7;
					if (pulse >= 4) {
						pulse = 8 - pulse;
					}
					g.setClip(0, 0, 128, maxtop - 2);
					g.clipRect(x - 1, y - 1, 12, 12);
					g.setColor(0xFFFF00 | 255 + (-187 * (4 + pulse) >> 3));
					g.drawRect(x, y, 9, 9);
					g.drawRect(x - 1, y - 1, 11, 11);
				}
			}
			break;
		}

		case 13:
			canvas.drawScene(g, false, false, true);
			break;

		case 16: {
			int clipX = 0;
			int clipY = 0;
			int clipWidth = 128;
			int clipHeight = 128;

			// Zoom-in of the club panel
			if (++selectedIndex <= 8) {
				// selectedIndex grows by one per frame, and for steps up to 8 the clip is a
				// centered square growing by 16 pixels per step; step 4 gives x and y of 32 and
				// size 64.
				clipX = 128 * (8 - selectedIndex) >> 4;
				clipY = 128 * (8 - selectedIndex) >> 4;
				clipWidth = 128 * selectedIndex >> 3;
				clipHeight = 128 * selectedIndex >> 3;
			}

			if (selectedIndex <= 8) {
				g.setClip(clipX, clipY, clipWidth, clipHeight);
				g.setColor(0xEEEEEE);
				g.fillRect(0, 0, 128, 128);
			}

			int barTop = 128 - 42;
			int areaHeight = 128;
			int clubpanelX = 128 - 60 >> 1;
			// With barTop 86 and areaHeight 128 this comes to 6.
			int clubpanelY = ((128 + barTop - 86 - areaHeight) >> 1) + 6;

			items[0].draw(g, clubpanelX, clubpanelY, Graphics.LEFT|Graphics.TOP);

			if (selectedIndex <= 8)
				g.setClip(128 * (8 - selectedIndex) >> 4, 128 * (8 - selectedIndex) >> 4, 128 * selectedIndex >> 3, 128 * selectedIndex >> 3);
			else
				g.setClip(0, 0, 128, 128);
			// The aim cross is drawn at panel offset (30, 51), shifted down by backspin * 3 / 16.
			if (gameTask.animPhase == 0 && canvas.clubIndex[canvas.currentPlayer] != 16) {
				clubpanelX = clubpanelX + 30;
				clubpanelY = clubpanelY + 51 + (canvas.backspin * 3 >> 4);
				g.setColor(0x999999);
				g.drawLine(clubpanelX - 4, clubpanelY, clubpanelX + 4, clubpanelY);
				g.drawLine(clubpanelX, clubpanelY - 4, clubpanelX, clubpanelY + 4);
				g.setColor(0x777777);
				g.drawLine(clubpanelX - 1, clubpanelY - 1, clubpanelX + 1, clubpanelY + 1);
				g.drawLine(clubpanelX - 1, clubpanelY + 1, clubpanelX + 1, clubpanelY - 1);
				g.drawLine(clubpanelX - 3, clubpanelY, clubpanelX + 3, clubpanelY);
				g.drawLine(clubpanelX, clubpanelY - 3, clubpanelX, clubpanelY + 3);
				g.setColor(0x000000);
				g.drawLine(clubpanelX - 2, clubpanelY, clubpanelX + 2, clubpanelY);
				g.drawLine(clubpanelX, clubpanelY - 2, clubpanelX, clubpanelY + 2);
				g.setColor(0xFFFFFF);
				g.drawLine(clubpanelX, clubpanelY, clubpanelX, clubpanelY);
			}
			// Picks a ball sprite cell: 0 on the tee, 11 for surfaces 8, 1 and 7, 22 for 4, 44 for
			// 2, 33 otherwise. The column is (frame % 22) / 11 and the row is frame / 22, so 33
			// gives x offset 41 + 12 = 53 and y offset 15.
			int ballAnimFrame = 33;
			if (canvas.ballX[canvas.currentPlayer] == canvas.teeX && canvas.ballY[canvas.currentPlayer] == canvas.teeY) ballAnimFrame = 0;
			else if (canvas.surface != 8 && canvas.surface != 1 && canvas.surface != 7) {
				if (canvas.surface == 4) ballAnimFrame = 22;
				else if (canvas.surface == 2) ballAnimFrame = 44;
			}
			else ballAnimFrame = 11;

			int baseY = ((128 - areaHeight) >> 1) + areaHeight - 16;

			// Draw ball image inside the frame
			g.setColor(0x999999);
			g.drawRect((128 >> 1) + 64 - 15, baseY - 9, 13, 16);
			g.setColor(0x000000);
			g.drawRect((128 >> 1) + 64 - 16, baseY - 10, 15, 18);
			g.clipRect((128 >> 1) + 64 - 14, baseY - 8, 12, 15);
			g.drawImage(spriteSheet, (128 >> 1) + 64 - 14 - (41 + ((ballAnimFrame % 22) / 11) * 12), baseY - 8 - 15 * (ballAnimFrame / 22), Graphics.LEFT|Graphics.TOP);
			g.setClip(clipX, clipY, clipWidth, clipHeight);	
			g.clipRect((128 >> 1) - 8, baseY, 5, 7);
			// Sprite x offset 10 for club 16, 0 for clubs below 5, 5 for the rest.
			int clubType = canvas.clubIndex[canvas.currentPlayer] == 16 ? 10 : (canvas.clubIndex[canvas.currentPlayer] < 5 ? 0 : (5));
			g.drawImage(spriteSheet, ((128 >> 1) - 8)  - clubType, baseY - 12, Graphics.LEFT | Graphics.TOP);
			g.setClip(clipX, clipY, clipWidth, clipHeight);	
			int meters = canvas.clubRange(canvas.clubIndex[canvas.currentPlayer]);

			// Scales by 2925 / 3200 in the alternative unit; 100 gives 9140, then 91.
			if ((flags & 1) != 0) meters = ((meters * 2925) >> 5) / 100;

			g.drawString(":" + String.valueOf(meters), (128 >> 1) - 8 + 7, baseY - 1 - 2, Graphics.LEFT|Graphics.TOP);
			g.clipRect((128 >> 1) - 64, baseY, 5, 7);
			g.drawImage(spriteSheet, ((128 >> 1) - 64) - 15, baseY - 12, Graphics.LEFT|Graphics.TOP);

			g.setClip(clipX, clipY, clipWidth, clipHeight);				
			// Distance from the ball to the cup, shown after dropping the low 8 bits.
			meters = distanceOf(canvas.cupX - canvas.ballX[canvas.currentPlayer], canvas.cupY - canvas.ballY[canvas.currentPlayer]);
			if ((flags & 1) != 0)
				meters = ((meters * 2925) >> 5) / 100;		
			g.drawString(":" + String.valueOf(meters >> 8), (128 >> 1) - 64 + 7, baseY - 1 - 2, Graphics.LEFT|Graphics.TOP);

			// A border outlines the growing square until the zoom completes.
			if (selectedIndex < 8) {
				g.setColor(0);
				g.drawRect(clipX, clipY, clipWidth-1, clipHeight-1);			
			}			
			break;
		}

		case 17:
			canvas.drawScene(g, false, true, false);
			break;

		case 18: {
			// After 50 frames item 4 is copied over item 3, if not already done, and only that
			// single panel is drawn from then on.
			if (++animTimer > 50) {
				if (items[4].mode != 0) {
					items[3].copyFrom(items[4]);
				}
				items[4].mode = 0;
				drawBackground(g);
			}
			if (items[4].mode == 0) {
				drawItem(g, items[3], 0);
				break;
			}
			int height3 = items[3].getTextHeight();
			int height4 = items[4].getTextHeight();
			items[3].draw(g, (128 - 120) >> 1, (128 - height3 - 1 - height4) >> 1, Graphics.LEFT|Graphics.TOP);
			items[4].draw(g, (128 - 120) >> 1, ((128 - height3 - 1 - height4) >> 1) + height3 + 1, Graphics.LEFT|Graphics.TOP);
			break;
		}

		case 21:
		case 36:
			canvas.drawScene(g, false, false, false);
			items[0].draw(g, (128 - 120) >> 1, (128 - items[0].getTextHeight()) >> 1, Graphics.LEFT|Graphics.TOP);
			break;

		case 24:
			canvas.drawScene(g, false, true, false);
			items[0].draw(g, (128 - 120) >> 1, (128 - items[0].getTextHeight()) >> 1, Graphics.LEFT|Graphics.TOP);
			break;

		case 30:
			drawBackground(g);
			drawItem(g, items[9], 0);
			break;

		case 34:
		case 35: {
			g.setColor(0xEEEEEE);
			g.fillRect(0, 0, 128, 128);
			g.setColor(0);
			// Content taller than the screen scrolls up one pixel per animTimer tick; shorter
			// content is centered.
			int top = -animTimer;
			int total = items[0].getTextHeight() + items[1].getTextHeight() + 4;
			if (total < 128) {
				top = (128 - total) >> 1;
			}
			items[1].draw(g, 8 + ((128 - 120) >> 1), top, Graphics.LEFT|Graphics.TOP);
			items[0].draw(g, 2 + ((128 - 120) >> 1), items[1].getTextHeight() + 2 + top, Graphics.LEFT|Graphics.TOP);
			g.drawRect((128 - 120) >> 1, items[1].getTextHeight() + top, 120 - 1, items[0].getTextHeight() + 3);
			break;
		}

		case 40:
		case 41:
		case 42:
		case 43:
		case 44: {
			int splashHeight;
			splashHeight = items[0].getTextHeight();
			g.setColor(0xEEEEEE);
			g.fillRect(0, 0, 128, 128);
			animTimer++;
			// Scroll long texts upwards
			items[0].draw(g, (128 - 120) >> 1, splashHeight < 128 ? ((128 - splashHeight) >> 1) : (animTimer < (128 >> 1) ? 0 : (animTimer < splashHeight - (128 >> 1) ? -(animTimer - (128 >> 1)) : (-(splashHeight - 128)))), Graphics.LEFT|Graphics.TOP);
			// Any key or a timer past the text height moves on: 43 goes to 6, 44 to 4, the others
			// to the next id.
			if (consumeFlags() || animTimer > splashHeight) {
				if (screenState == 43)
					setScreen(6);
				else if (screenState == 44)
					setScreen(4);
				else {
					setScreen(screenState + 1);
				}
			}
			break;
		}

		default:
			// Screens numbered 60 and above are the two-text pages built by the default case of
			// setScreen.
			if (screenState >= 60) {
				drawBackground(g);
				int headerHeight = items[3].getTextHeight();
				drawItem(g, items[3], 0);
				drawItem(g, items[4], headerHeight + 4);
			}
			break;
		}

		// Released last so that a waiting render or screen change can proceed.
		drawing = false;
	}

	public final boolean isRoundOver() {
		// Each of the four levels tops out at 4 in the upgrade screen, so 16 means all are at the
		// top.
		return (canvas.clubLevels[0] + canvas.clubLevels[1] + canvas.clubLevels[2] + canvas.clubLevels[3]) == 16;
	}

	/**
	 * Sets the menu layout, including the top coordinate.
	 * 
	 * @param totalHeight Height of the content above the menu
	 * @param wait False to start with the content area slid open
	 * @param selection Rotation of the menu entries
	 */
	public final void setMenuLayout(int totalHeight, boolean wait, int selection) {		
		selectionOffset = selection;
		contentHeight = totalHeight;
		scrollOffset = 0;

		// Starting at -1 counts one gap fewer than entries, so n entries total their heights plus
		// n - 1.
		listHeight = -1;
		for (int i = 0; i < itemCount; i++)
			listHeight += items[i].getTextHeight() + 1;
		
		// Room for three menu lines at the bottom
		menuTop = 128 - (fonts[0].getHeight() + 1 + 4) * 3;
		menuTarget = menuTop;
		if (contentHeight > menuTop) {
			// Opens far enough to show the content plus 5 pixels, but never lower than 96.
			menuTarget = contentHeight + 5;
			if (menuTarget > 128 - 32)
				menuTarget = 128 - 32;
		}
		slideProgress = 0;
		slideTarget = 0;
		if (!wait) {
			if (menuTarget != menuTop) {
				slideProgress = 64;
				slideTarget = 192;
			} else {
				// With nothing to slide, wait false shows the content fully open at once.
				slideProgress = 256;
			}
		}

		// Arrows appear when the menu can slide, when the content nearly fills the space above it,
		// or when it opened straight away.
		showArrows = (menuTop != menuTarget) | (contentHeight > menuTop - 3) | (!wait);
	}

	/** Draw the panel with a scroller. */
	public final void drawItem(Graphics g, Panel o, int padding) {
		int width = 128;
		int maxtop = menuTop + ((slideProgress * (menuTarget - menuTop)) >> 8);

		// Content that fits is centered above the divider; taller content starts at the top and
		// moves up by scrollOffset, with padding added after.
		int miny = ((maxtop - 2) - contentHeight);
		miny = (miny < 0) ? 0 : (miny >> 1);
		miny = (miny - scrollOffset);
		miny = miny + padding;

		g.setClip(0, 0, width, maxtop - 2);
		o.draw(g, (width - o.getWidth()) >> 1, miny, Graphics.LEFT|Graphics.TOP);
		g.setClip(0, 0, 128, 128);

		if (showArrows) {
			// The up arrow shows only while fully closed, the down arrow only while fully open.
			if (slideProgress == 0) {
				g.drawImage(upArrow, (128 - upArrow.getWidth()) >> 1, maxtop - 2 - upArrow.getHeight() + 4, Graphics.LEFT|Graphics.TOP);			
			} else if (slideProgress == 256) {
				g.drawImage(downArrow, (128 - downArrow.getWidth()) >> 1, maxtop - 2 + 1, Graphics.LEFT|Graphics.TOP);
			}
		}
	}

	/** Draws the option background and items. */
	public final void drawBackground(Graphics g) {
		int maxtop = menuTop + ((slideProgress * (menuTarget - menuTop)) >> 8);

		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, 128, 128);

		// Background label
		g.setColor(0xEEEEEE);
		g.fillRect(0, 0, 128, maxtop - 1);

		// The three divider lines swap from a raised to a sunken look once slideProgress reaches
		// 100.
		g.setColor(slideProgress < 100 ? 0x333333 : 0xEEEEEE);
		g.drawLine(0, maxtop - 1, 128, maxtop - 1);
		g.setColor(slideProgress < 100 ? 0xDDDDDD : 0xCCCCCC);
		g.drawLine(0, maxtop, 128, maxtop);
		g.setColor(slideProgress < 100 ? 0xFFFFFF : 0x333333);
		g.drawLine(0, maxtop + 1, 128, maxtop + 1);

		int width = 128;
		int height = 128 - maxtop - 3;
		int marquees = 0;

		// Sums the heights of the entries shown before the current one, so the current entry can
		// be centered in the menu area below the divider.
		for (int i = 0; i < itemCount; i++) {
			if (i < ((scrollPos >> 8) + selectionOffset + itemCount) % itemCount)
				marquees += items[(i - selectionOffset + itemCount) % itemCount].getTextHeight() + 1;
		}

		int retainMarquee = items[(scrollPos >> 8) % itemCount].getTextHeight();
		int advanceMarquee = items[((scrollPos >> 8) + 1) % itemCount].getTextHeight();
		// The fractional part of scrollPos sets how far the list has moved toward the next entry.
		int remapScrollPos = scrollPos & 255;

		if (remapScrollPos > 128)
			remapScrollPos -= 128;

		int marqueeTop = ((128 + maxtop + 3) >> 1) - marquees - (retainMarquee >> 1);
		marqueeTop = marqueeTop - ((remapScrollPos * (retainMarquee + advanceMarquee + 2)) >> 8);

		g.setClip(0, maxtop + 3, width, height);
		for (int i = 0; i < itemCount; i++) {
			int idx = (i - selectionOffset + itemCount) % itemCount;
			// The entry nearest scrollPos, rounded by adding 128, is drawn red while the menu is
			// mostly closed.
			items[idx].mode = idx == ((scrollPos + 128) >> 8) % itemCount && slideProgress < 128 ? Panel.MODE_TEXT_RED : Panel.MODE_TEXT_GRAY;
			items[idx].draw(g, (width - items[idx].getWidth()) >> 1, marqueeTop, Graphics.LEFT|Graphics.TOP);
			marqueeTop += items[idx].getTextHeight() + 1;
		}

		g.setClip(0, 0, 128, 128);
		if (contentHeight > maxtop - 3) {
			// Scroll bar
			int thumb;
			g.setColor(0xCCCCCC);
			g.fillRect(width - 4, 0, 4, maxtop - 2);
			// The thumb shrinks as content grows: a visible height of 80 with 160 pixels of
			// content gives 6400 * 3 / 160 >> 2 = 30.
			thumb = (maxtop - 3) * (maxtop - 3) * 3 / contentHeight >> 2;
			int thumbTop = scrollOffset * (maxtop - 2 - thumb) / (contentHeight - maxtop + 3);
			g.setColor(0x777777);
			g.fillRect(width - 4, thumbTop, 4, thumb);
			g.setColor(0xAAAAAA);
			g.drawLine(width - 4, thumbTop, width - 2, thumbTop);
			g.drawLine(width - 4, thumbTop, width - 4, thumbTop + thumb - 2);
			g.setColor(0x333333);
			g.drawLine(width - 1, thumbTop + 1, width - 1, thumbTop + thumb - 1);
			g.drawLine(width - 1, thumbTop + thumb - 1, width - 3, thumbTop + thumb - 1);
		}
	}

	public final Image getImage(int offset, int length) {		
		// Maps the combined offset to its block; 24786 lands in block 2 at 4115.
		if (offset >= 20671)
			return Image.createImage(resourceData[2], offset - 20671, length);
		if (offset >= 12962)
			return Image.createImage(resourceData[1], offset - 12962, length);
		return Image.createImage(resourceData[0], offset, length);
	}

	/**
	 * Copies out a fresh array using the same block mapping as getImage; the range must not cross
	 * a block boundary.
	 */
	public final byte[] readBytes(int offset, int length) {
		byte[] data = new byte[length];
		if (offset >= 20671) {
			System.arraycopy(resourceData[2], offset - 20671, data, 0, length);
		} else if (offset >= 12962) {
			System.arraycopy(resourceData[1], offset - 12962, data, 0, length);
		} else {
			System.arraycopy(resourceData[0], offset, data, 0, length);
		}
		return data;
	}

	public final short[] readShorts(int offset, int length) {
		byte[] data = readBytes(offset, length);
		short[] shorts = new short[length >> 1];
		for (int i = 0; i < length; i += 2)
			shorts[i >> 1] = (short) (((data[i] & 255) << 8) + (data[i + 1] & 255));
		return shorts;
	}

	public final int[] readInts(int offset, int length) {
		byte[] data = readBytes(offset, length);
		int[] ints = new int[length >> 2];
		for (int i = 0; i < length; i += 4)
			ints[i >> 2] = ((data[i] & 255) << 24) + ((data[i + 1] & 255) << 16) +
			((data[i + 2] & 255) << 8) + (data[i + 3] & 255);
		return ints;
	}

	/**
	 * Creates a text panel from a string. Font index: 0 - small, 1 - medium, 2 - large
	 * @param fontIndex the index of font to use [0,2]
	 * @param textWidth width for the text. If less than the text width, then wrapping will take place
	 */
	public final Panel createText(String string, int fontIndex, int textWidth) {
		Font font = fonts[fontIndex];
		int stringWidth = font.stringWidth(string);
		char[] chars = string.toCharArray();
		int[] offsets, lineWidths;
		byte[] fontIndices;

		// Only text wider than textWidth is wrapped; the rest becomes a single line.
		if (stringWidth > textWidth) {
			int line = -1;
			int spaceWidth = font.charWidth(' ');
			int charCount = string.length();
			// Guesses a line capacity from the width ratio with spare slots.
			offsets = new int[(3 * stringWidth / textWidth) + 3];
			lineWidths = new int[offsets.length - 1];
			// A line's characters start one past the previous offset, so -1 puts the first line at
			// index 0.
			offsets[0] = -1;
			int wordWidth = 0;

			// Break the text into lines at spaces
			for (int i = 0; i < charCount; i++) {
				if (chars[i] != ' ')
					wordWidth += font.charWidth(chars[i]);
				if (i == charCount - 1 || chars[i] == ' ') {
					// A word joins the current line with one space if it fits, otherwise starts a
					// new line; with widths 50, 40, 30, space 3 and limit 100, the first two share
					// a line of width 93 and the third starts a line of width 30.
					if (line == -1 || lineWidths[line] + wordWidth + spaceWidth > textWidth)
						line++;
					else
						lineWidths[line] += spaceWidth;
					lineWidths[line] += wordWidth;
					// A line ends at its space, or one past the last character so that character
					// is kept.
					offsets[line + 1] = (i == charCount - 1) ? (i + 1) : i;
					wordWidth = 0;
				}
			}

			// One font entry per line; its length is the line count createMultiText relies on.
			fontIndices = new byte[line + 1];

			for (int i = 0; i <= line; i++) {
				fontIndices[i] = (byte) fontIndex;
			}

			Panel o = new Panel(this, 0, 0);
			o.textWidth = textWidth;
			o.chars = chars;
			o.lineOffsets = offsets;
			o.lineWidths = lineWidths;
			o.fontIndices = fontIndices;
			o.mode = Panel.MODE_TEXT;
			return o;
		}

		// The single line spans all characters, from offset -1 to the string length.
		offsets = new int[2];
		offsets[0] = -1;
		offsets[1] = string.length();
		fontIndices = new byte[1];
		fontIndices[0] = (byte) fontIndex;
		lineWidths = new int[1];
		lineWidths[0] = stringWidth;

		Panel o = new Panel(this, 0, 0);
		o.textWidth = textWidth;
		o.chars = chars;
		o.lineOffsets = offsets;
		o.lineWidths = lineWidths;
		o.fontIndices = fontIndices;
		o.mode = Panel.MODE_TEXT;
		return o;
	}

	/**
	 * Creates a text panel from the string with the given index. Font index: 0 - small, 1 - medium, 2 - large
	 * @param fontIndex the index of font to use [0,2]
	 * @param textWidth width for the text. If less than the text width, then wrapping will take place
	 */
	public final Panel createTextById(int index, int fontIndex, int textWidth) {
		return createText(getText(index), fontIndex, textWidth);
	}

	/**
	 * Creates a text panel from multiple lines of text.
	 * 
	 * @param strings The list of strings
	 * @param fontIndices The font index for each string in strings
	 * @param textAlign not used
	 */
	public final Panel createMultiText(String strings[], int fontIndices[], int textAlign) {
		Panel item[] = new Panel[strings.length];
		int i, j;
		int lineCount, charCount;

		System.gc();
		// Empty strings get no panel and add no lines.
		for (i = 0; i < strings.length; i++) {
			if (strings[i].length() != 0) {
				item[i] = createText(strings[i], fontIndices[i], 120);
			}
		}

		Panel o = new Panel(this, 0, 0);

		o.mode = Panel.MODE_TEXT;
		o.textWidth = 120;
		// Reserves one separator slot per string; the separators stay as the zero character of a
		// new array.
		charCount = strings.length - 1;
		lineCount = 0;
		for (i = 0; i < strings.length; i++) {
			if (strings[i].length() != 0) {
				charCount = charCount + item[i].chars.length;
				lineCount = lineCount + item[i].fontIndices.length;
			}
		}
		o.chars = new char[charCount];
		o.lineOffsets = new int[lineCount + 1];
		o.lineWidths = new int[lineCount];
		o.fontIndices = new byte[lineCount];
		o.lineOffsets[0] = -1;
		charCount = 0;
		lineCount = 0;
		for (i = 0; i < strings.length; i++) {
			if (strings[i].length() != 0) {
				System.arraycopy(item[i].chars, 0, o.chars, charCount, item[i].chars.length);
				for (j = 0; j < item[i].fontIndices.length; j++) {
					// Shifts each line end by where that string's characters begin in the combined
					// array.
					o.lineOffsets[lineCount + 1] = charCount + item[i].lineOffsets[j + 1];
					o.lineWidths[lineCount] = item[i].lineWidths[j];
					o.fontIndices[lineCount] = item[i].fontIndices[j];
					lineCount++;
				}
				// Skips the separator so the next string's first line starts one past the previous
				// end.
				charCount = charCount + item[i].chars.length + 1;
			}
		}

		return o;
	}

	/**
	 * Returns a white image of the given width and height.
	 */
	public final Image createBlankImage(int width, int height) {
		// Image.createImage with a size gives a mutable image, so setScreen can draw into it
		// through getGraphics.
		Image image = Image.createImage(width, height);
		Graphics g = image.getGraphics();
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, width, height);
		g.setColor(0x000000);
		return image;
	}

	public final String replacePlaceholder(String format, String value) {
		// Replaces only the first %N; format must contain it, since indexOf returns -1 otherwise
		// and substring(0, -1) throws. "Hole %N" with "3" gives "Hole 3".
		int i = format.indexOf("%N");
		String message = format.substring(0, i) + value;
		// When %N ends the format, nothing follows it to append.
		if (i != format.length() - 2)
			message = message + format.substring(i + 2);
		return message;
	}
}
