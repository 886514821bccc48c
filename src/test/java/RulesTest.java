/*
 * Checks the rules the features rest on by calling MIDlet and canvas methods directly instead of
 * going through keys. Each test takes its objects from a fresh Game, sets fields by hand, calls a
 * method and compares its result or the fields it changed. Several tests read holes through
 * courseTable and texts through getText from the resources MakeResources writes, so that tool's
 * offsets and text indices must stay in step with the numbers here.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the jobs rest on. */
public class RulesTest {

    @Test
    public void distancesAreShownInYardsOrMetersByTheirSize() {
        Game g = new Game();
        JavaGolfMIDlet m = g.m;
        // These assertions fix the scale: 1024 units are 10 yards, so one course unit of 256 is
        // 2.5 yards. Shorter distances drop to feet (200 units, 1.95 yards, give 5 feet), then to
        // inches (40 units give 14 inches), then to a fixed text. The third argument forces feet,
        // and both coordinates count, so (0, -0x1000) is 4096 units, or 40 yards.
        assertEquals("10 yards", m.formatDistance(1024, 0, false));
        assertEquals("30 feet", m.formatDistance(1024, 0, true));
        assertEquals("5 feet", m.formatDistance(200, 0, false));
        assertEquals("14 inches", m.formatDistance(40, 0, false));
        assertEquals("A few inches", m.formatDistance(4, 0, false));
        assertEquals("40 yards", m.formatDistance(0, -0x1000, false));
        m.flags |= 1;
        // Bit 1 of flags switches to meters, truncated like the other units: 40 units are 0.357 m
        // and show as 0.35, 1024 units are 9.14 m and show as 9, and 200 units fall on the fixed
        // "1 m" text.
        assertEquals("0.35 m", m.formatDistance(40, 0, false));
        assertEquals("1 m", m.formatDistance(200, 0, false));
        assertEquals("9 m", m.formatDistance(1024, 0, false));
    }

    @Test
    public void placeholderIsReplacedAnywhereAndMustBeThere() {
        JavaGolfMIDlet m = new Game().m;
        // %N may stand at the start, middle or end of a text. A text without it throws
        // StringIndexOutOfBoundsException, so every text passed to replacePlaceholder needs the
        // marker.
        assertEquals("Hole 3 - go", m.replacePlaceholder("Hole %N - go", "3"));
        assertEquals("12 yards", m.replacePlaceholder("%N yards", "12"));
        assertEquals("Par 4", m.replacePlaceholder("Par %N", "4"));
        try {
            m.replacePlaceholder("Par", "4");
            assertTrue(false);
        } catch (StringIndexOutOfBoundsException expected) {
            // a text without %N is a fault in the texts
        }
    }

    @Test
    public void textIsWrappedAtSpacesToItsWidth() {
        JavaGolfMIDlet m = new Game().m;
        Panel p = m.createText("one two three four five six seven eight nine ten", 0, 60);
        assertTrue(p.fontIndices.length > 1);
        for (int i = 0; i < p.fontIndices.length; i++) {
            assertTrue(p.lineWidths[i] <= 60);
            // Line i runs from one past lineOffsets[i] up to lineOffsets[i + 1], so each offset
            // marks the break before its line, and the stored width is font 0's width of exactly
            // those characters. A word wider than the limit is kept whole on one line.
            String line = new String(p.chars, p.lineOffsets[i] + 1, p.lineOffsets[i + 1] - p.lineOffsets[i] - 1);
            assertEquals(m.fonts[0].stringWidth(line), p.lineWidths[i]);
        }
        assertEquals(1, m.createText("unbreakablewordthatiswiderthanthewidth", 0, 30).fontIndices.length);
        assertEquals(1, m.createText("short", 0, 120).fontIndices.length);
    }

    @Test
    public void courseRecordIsDecodedAndTellsTheSurfaceUnderTheBall() {
        Game g = new Game();
        GolfCanvas c = g.c;
        // Bounds 0..40 by 0..100, a rough, a green with relative steps, a cup, a tee, a waypoint.
        int[] record = {0, 0, 0, 0, 100, 0, 40, 0,
            4, 0, 0, 0, 0, 0, 136, 0, 0, 40, 0, 136, 100, 0, 40, 0, 136, 100, 0, 0, 0,
            4, 8, 80, 0, 10, 0, 0x8F, 0x08, 0x81,
            4, 6, 90, 0, 20, 0, 136, 90, 0, 21, 0, 136, 91, 0, 21, 0, 136, 91, 0, 20, 0,
            4, 7, 5, 0, 20, 0, 136, 5, 0, 24, 0, 136, 8, 0, 24, 0, 136, 8, 0, 20, 0,
            50, 0, 30, 0, 4};
        // The record follows MakeResources' layout. Shorts are little-endian with y before x, and
        // the header is 0, 0, 100, 40. Each shape has a point count, a type and a first point,
        // then the byte 136 before each further point, though the green uses three relative-step
        // bytes instead. The record ends with the waypoint (y 50, x 30) and then the shape count
        // 4. The cast keeps only the low 8 bits, so 136 and 0x8F become negative bytes.
        byte[] bytes = new byte[record.length];
        for (int i = 0; i < record.length; i++) {
            bytes[i] = (byte) record[i];
        }
        // Block 1 starts at global offset 12962, so a record copied 7000 bytes into
        // resourceData[1] is loaded from 12962 + 7000.
        System.arraycopy(bytes, 0, g.m.resourceData[1], 7000, bytes.length);
        c.loadCourse(12962 + 7000, bytes.length, true);
        assertEquals(4, c.course.length);
        // Loading negates y, so the bound 100 becomes courseMinY -100 and the waypoint's 50
        // becomes -50, while x keeps its sign.
        assertEquals(-100, c.courseMinY);
        assertEquals(40, c.courseMaxX);
        assertEquals(1, c.waypointCount);
        assertEquals(30, c.waypoints[0]);
        assertEquals(-50, c.waypoints[1]);
        short[] green = c.course[1];
        assertEquals(8, green[0]);
        assertEquals(17, green[7]);
        assertEquals(-80, green[8]);
        assertEquals(17, green[9]);
        assertEquals(-72, green[10]);
        assertEquals(10, green[11]);
        // The cup and the tee each give their corner with the largest x and the smallest y. The
        // cup square 20..21 by 90..91 gives (21, -90) and the tee 20..24 by 5..8 gives (24, -5),
        // both shifted left by 8, and the ball starts on the tee.
        assertEquals(21 << 8, c.cupX);
        assertEquals(-90 << 8, c.cupY);
        assertEquals(24 << 8, c.teeX);
        assertEquals(-5 << 8, c.teeY);
        assertEquals(c.teeX, c.ballX[0]);

        c.ballX[0] = 15 << 8;
        c.ballY[0] = -77 << 8;
        c.updateSurface();
        // (15, -77) lies inside the green, so the surface is 8. A ball height of 100 gives -1. Off
        // the green but inside the bounds gives 0, the rough. x = 40, on the edge of the bounds,
        // gives -2, out of bounds.
        assertEquals(8, c.surface);
        c.ballHeight = 100;
        c.updateSurface();
        assertEquals(-1, c.surface);
        c.ballHeight = 0;
        c.ballX[0] = 30 << 8;
        c.updateSurface();
        assertEquals(0, c.surface);
        c.ballX[0] = 40 << 8;
        c.updateSurface();
        assertEquals(-2, c.surface);
    }

    @Test
    public void everyHoleDecodesWithItsTeeCupAndGreenAndALengthForItsPar() {
        Game g = new Game();
        GolfCanvas c = g.c;
        int par = 0;
        for (int h = 0; h < 18; h++) {
            // courseTable holds one (offset, length) pair per hole, as writeCourses stores them.
            c.loadCourse(g.m.courseTable[h << 1], g.m.courseTable[(h << 1) + 1], true);
            int x = c.ballX[0] >> 8, y = c.ballY[0] >> 8;
            assertTrue(x > c.courseMinX && x < c.courseMaxX && y > c.courseMinY && y < c.courseMaxY);
            assertEquals(1, c.surface);
            // Each hole must start strictly inside its bounds on fairway (1), and its tee-to-cup
            // distanceOf, shifted right by 8, must fall in its par's yard range. For example, hole
            // 3's 64 course units come to about 160, inside 150 to 200.
            int yards = g.m.distanceOf(c.cupX - c.ballX[0], c.cupY - c.ballY[0]) >> 8;
            int p = g.m.parTable[h];
            int[] shortest = {0, 0, 0, 150, 350, 480};
            int[] longest = {0, 0, 0, 200, 450, 560};
            assertTrue(h + ": " + yards, yards >= shortest[p] && yards <= longest[p]);
            par += p;
            c.ballX[0] = c.cupX;
            c.ballY[0] = c.cupY;
            c.updateSurface();
            assertEquals(8, c.surface);
            g.m.holeIndex[0] = (byte) h;
            g.holeOut();
            assertEquals(c.cupY, c.ballY[0]);
            // Holing out from the cup leaves the ball there. Text 181 + h is hole h's note, which
            // begins with its number and par, and the 18 pars add up to 72.
            assertTrue(g.m.getText(181 + h).startsWith("Hole " + (h + 1) + ": par " + p));
        }
        assertEquals(72, par);
    }

    @Test
    public void clubIsChosenForTheLieAndTheAimFollowsTheDogleg() {
        Game g = new Game();
        GolfCanvas c = g.c;
        // Entries 2 and 3 of courseTable load hole 2, whose green is shifted by its dogleg. The
        // aim from the tee stays within one step of straight while the cup lies more than 3 steps
        // off it.
        c.loadCourse(g.m.courseTable[2], g.m.courseTable[3], true);
        assertEquals(0, c.clubIndex[0]);
        assertTrue(Math.abs(c.aimAngle[0]) <= 1);
        int toCup = c.angleOf(c.cupX - c.ballX[0], c.cupY - c.ballY[0]);
        assertTrue(toCup > 3);
        c.loadCourse(g.m.courseTable[0], g.m.courseTable[1], true);
        c.ballX[0] = c.cupX;
        c.ballY[0] = c.cupY + 256 * 3;
        // Three units from the cup, chooseShot picks club 16, the putter. Forty units (100 yards)
        // short, it picks a club from 4 to 15 whose range is within 16 of the distance left.
        c.chooseShot();
        assertEquals(16, c.clubIndex[0]);
        c.ballX[0] = 30 << 8;
        c.ballY[0] = c.cupY + 256 * 40;
        c.chooseShot();
        int remaining = g.m.distanceOf(0, 256 * 40) >> 8;
        assertTrue(c.clubIndex[0] > 3 && c.clubIndex[0] < 16);
        assertTrue(Math.abs(c.clubRange(c.clubIndex[0]) - remaining) < 16);
    }

    @Test
    public void clubRangeGrowsWithTheWoodOrIronSkill() {
        GolfCanvas c = new Game().c;
        c.currentPlayer = 0;
        // Player 0 at level 1 gets each club's minimum range. Wood level 4 (clubLevels[2]) gives
        // club 0 its maximum but leaves club 9 alone. Iron level 2 (clubLevels[3]) adds a third of
        // the gap, so club 9 gets 145 + 30 / 3 = 155. Player 1 gets the maximum whatever the
        // level.
        assertEquals(c.clubMinRange[0], c.clubRange(0));
        c.clubLevels[2] = 4;
        assertEquals(c.clubMaxRange[0], c.clubRange(0));
        assertEquals(c.clubMinRange[9], c.clubRange(9));
        c.clubLevels[3] = 2;
        assertEquals(c.clubMinRange[9] + (c.clubMaxRange[9] - c.clubMinRange[9]) / 3, c.clubRange(9));
        c.clubLevels[3] = 1;
        c.currentPlayer = 1;
        assertEquals(c.clubMaxRange[9], c.clubRange(9));
    }

    @Test
    public void menuScrollsWithinItsEntriesAndGoesToTheirTargets() {
        Game g = new Game();
        JavaGolfMIDlet m = g.m;
        m.setScreen(9);
        // Screen 9's menu starts on entry 1, so scrollPos is 1 << 8. Game.choose treats a nonzero
        // low byte as a scroll still under way.
        assertEquals(256, m.scrollPos);
        // UP on entry 1 neither moves nor selects (-1). DOWN starts a move that four more polls
        // finish at entry 2 (512), and FIRE then returns that entry. keysPressed[11] takes the
        // focus entry 0, whose target is screen 7.
        m.keysPressed[2] = true;
        assertEquals(-1, m.gameTask.pollInput());
        assertEquals(256, m.scrollPos);
        m.keysPressed[2] = false;
        m.keysPressed[8] = true;
        m.gameTask.pollInput();
        m.keysPressed[8] = false;
        for (int i = 0; i < 4; i++) {
            m.gameTask.pollInput();
        }
        assertEquals(512, m.scrollPos);
        m.keysPressed[5] = true;
        assertEquals(2, m.gameTask.pollInput());
        m.keysPressed[5] = false;
        m.keysPressed[11] = true;
        assertEquals(-1, m.gameTask.pollInput());
        assertEquals(7, m.screenState);
    }

    @Test
    public void screensAreRedirectedByTheirRules() {
        Game g = new Game();
        JavaGolfMIDlet m = g.m;
        // screenState is set first so setScreen has a previous screen to redirect from. Going from
        // 104 to 105 skips to 107, going to 106 from 104 stays on 104, and 65 after 64 becomes 67.
        m.screenState = 104;
        m.setScreen(105);
        assertEquals(107, m.screenState);
        m.setScreen(106);
        assertEquals(104, m.screenState);
        m.screenState = 64;
        m.setScreen(65);
        assertEquals(67, m.screenState);

        m.setScreen(4);
        g.newRound(2, 1);
        m.setScreen(12);
        // After screen 12, screen 21 becomes 34 while flags bit 2 is clear. Player 3 gets the turn
        // screen 36, and player 4 goes straight to aiming. A water surface (3) sends even player 4
        // to the choice screen 25.
        m.setScreen(21);
        assertEquals(34, m.screenState);
        m.flags |= 2;
        m.setScreen(12);
        m.setScreen(21);
        assertEquals(21, m.screenState);
        g.c.currentPlayer = 3;
        m.setScreen(12);
        m.setScreen(21);
        assertEquals(36, m.screenState);
        g.c.currentPlayer = 4;
        m.setScreen(21);
        assertEquals(13, m.screenState);
        g.c.surface = 3;
        m.setScreen(21);
        assertEquals(25, m.screenState);
    }

    @Test
    public void shotsAreScoredWithBonusCoinsThatNeverGoBelowZero() {
        Game g = new Game();
        g.newRound(2, 1);
        g.m.holeScores[0] = 2;
        g.holeOut();
        // Three strokes on the par-4 first hole make a birdie worth 5 coins, bonus event 12 in
        // MakeResources' table. Out of bounds costs 5 (event 1), and from 3 coins the total stops
        // at 0. The penalty stroke is not counted yet, before result.
        assertEquals(3, g.m.holeScores[0]);
        assertEquals("Birdie", g.text(0).substring(0, 6));
        assertEquals(5, g.m.coins);
        g.result();

        g.tick(1);
        g.toAim();
        g.m.coins = 3;
        g.c.aimAngle[0] = -90;
        g.shoot(256, 64);
        assertEquals(-2, g.c.surface);
        assertEquals(0, g.m.coins);
        assertEquals(1, g.m.holeScores[18 * 0 + 1]);

        // In a two-player round the second player's penalty is theirs.
        g = new Game();
        g.newRound(5, -1);
        // With playerIndex 1 and slot 5's ball on the cup, slot 3's ball is aimed out of bounds.
        // The 2 strokes land in slot 5's row and none in slot 3's.
        g.c.playerIndex = 1;
        g.c.ballX[5] = g.c.cupX;
        g.c.aimAngle[3] = -90;
        g.shoot(256, 64);
        g.result();
        assertEquals(2, g.m.holeScores[5 * 18]);
        assertEquals(0, g.m.holeScores[3 * 18]);
    }

    @Test
    public void upgradesCost200Then300Then500() {
        Game g = new Game();
        JavaGolfMIDlet m = g.m;
        m.coinTotal = 1000;
        m.selectedIndex = 2;
        // Buying skill 2 three times from 1000 coins raises it from level 1 to 4. At level 4 the
        // screen has one entry and shows text 113, the top-level notice, and with 199 coins a
        // level-1 skill also shows one entry, since the first cost is 200.
        int[] costs = {200, 300, 500};
        for (int cost : costs) {
            int before = m.coinTotal;
            m.setScreen(31);
            g.choose(1);
            assertEquals(before - cost, m.coinTotal);
        }
        assertEquals(4, g.c.clubLevels[2]);
        m.setScreen(31);
        assertEquals(1, m.itemCount);
        assertEquals(m.getText(113), g.text(9));
        m.coinTotal = 199;
        m.selectedIndex = 0;
        m.setScreen(31);
        assertEquals(1, m.itemCount);
    }

    @Test
    public void saveIsReadBackAndAnotherFormatLeavesTheDefaults() throws Exception {
        Game g = new Game();
        JavaGolfMIDlet m = g.m;
        // These values are past byte and short range (300, 70000, -40000, 123456789) or negative,
        // so each field must be saved at full width and sign to read back equal. A record that
        // begins with 2 instead of 3 is ignored, which leaves the defaults: flags 0, best round
        // 999 and skill level 1.
        m.flags = 9;
        m.coins = -7;
        m.coinTotal = 70000;
        m.longestShot = 123456789;
        m.bestStrokes = 71;
        m.holeScores[107] = 300;
        m.parScores[17] = 5;
        g.c.clubLevels[3] = 3;
        g.c.ballY[5] = -40000;
        g.c.aimAngle[4] = -20;
        m.saveGame();
        JavaGolfMIDlet loaded = new JavaGolfMIDlet();
        loaded.timer.cancel();
        assertEquals(9, loaded.flags);
        assertEquals(-7, loaded.coins);
        assertEquals(70000, loaded.coinTotal);
        assertEquals(123456789, loaded.longestShot);
        assertEquals(71, loaded.bestStrokes);
        assertEquals(300, loaded.holeScores[107]);
        assertEquals(5, loaded.parScores[17]);
        assertEquals(3, loaded.canvas.clubLevels[3]);
        assertEquals(-40000, loaded.canvas.ballY[5]);
        assertEquals(-20, loaded.canvas.aimAngle[4]);

        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("TigerW", false);
        store.setRecord(1, new byte[] {2, 9, 0, 50}, 0, 4);
        store.closeRecordStore();
        loaded = new JavaGolfMIDlet();
        loaded.timer.cancel();
        assertEquals(0, loaded.flags);
        assertEquals(999, loaded.bestStrokes);
        assertEquals(1, loaded.canvas.clubLevels[3]);
    }
}
