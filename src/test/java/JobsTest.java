/*
 * Drives each feature of the game end to end, as a player would. Every test builds a fresh Game,
 * which starts the MIDlet headless, stops its timer, deletes the saved record store and seeds the
 * canvas random, so runs repeat exactly. Steps go through Game's helpers in a fixed order: waitFor
 * reaches the main menu (screen 4), choose and back work its menus, newRound and toAim reach
 * aiming (screen 13), and shoot and result play a shot through. Assertions read screenState and
 * model fields after each step, and some steps set fields by hand to skip play. The last test runs
 * a separate JVM.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** One test for each job the program offers, driven through the MIDlet's keys and screens. */
public class JobsTest {

    @Test
    public void startShowsTheSplashScreensThenTheMainMenu() {
        // A new Game sits on screen 0. press sends FIRE and ticks twice, which reaches screen 1,
        // and each splash then ends within the 51 ticks given here, so changing the splash timing
        // means changing these counts.
        Game g = new Game();
        assertEquals(0, g.m.screenState);
        g.press(Game.FIRE);
        assertEquals(1, g.m.screenState);
        g.tick(51);
        assertEquals(2, g.m.screenState);
        g.tick(51);
        assertEquals(4, g.m.screenState);
        // The main menu has seven entries, with Play as item 0 and Help as item 5. This matches
        // the first layout MakeResources writes at 12868, where texts 1 and 11 are entries 0 and
        // 5.
        assertEquals(7, g.m.itemCount);
        assertEquals("Play", g.text(0));
        assertEquals("Help", g.text(5));
    }

    @Test
    public void mainMenuEntriesLeadToTheirScreens() {
        Game g = new Game();
        g.waitFor(4, 200);
        // Each entry and screen pair comes from that layout's targets: Game modes 7, Player 8,
        // Options 6, Help 100 and About 44. Entry 4, Exit, is left for the end because it leaves
        // the menu.
        int[] entries = {1, 2, 3, 5, 6};
        int[] screens = {7, 8, 6, 100, 44};
        for (int i = 0; i < entries.length; i++) {
            g.choose(entries[i]);
            assertEquals(screens[i], g.m.screenState);
            // Screen 44 is left with a bare FIRE key-down, one tick and a render instead of
            // back(); either way, the assertion below requires a return to screen 4.
            if (screens[i] == 44) {
                g.c.keyPressed(Game.FIRE);
                g.tick(1);
                g.render();
            } else {
                g.back();
            }
            assertEquals(4, g.m.screenState);
        }
        // back() picks the layout's focus entry 4, Exit, so screen 45 follows. The test then needs
        // a new Game to try entry 0.
        g.back();
        assertEquals(45, g.m.screenState);
        g = new Game();
        g.waitFor(4, 200);
        // Entry 0 has no fixed target in the layout (255), and here it leads to screen 12.
        g.choose(0);
        assertEquals(12, g.m.screenState);
    }

    @Test
    public void optionsToggleUnitsAndTipsAndShowTheCredits() {
        Game g = new Game();
        g.waitFor(4, 200);
        g.choose(3);
        // 256 * 40 is 40 course units, which is 100 yards on RulesTest's scale of 1024 units per
        // 10 yards. The yards text is kept so the test can show that the toggle changes it.
        String yards = g.m.formatDistance(256 * 40, 0, false);
        // Options entry 1 toggles bit 1 of flags and relabels itself, and entry 2 toggles bit 2.
        // Entry 3 runs the credit screens 40 to 43, each left by one FIRE key-down and a tick, and
        // then returns to the options screen (6).
        g.choose(1);
        assertEquals(1, g.m.flags & 1);
        assertEquals("Change to yards", g.text(1));
        assertNotEquals(yards, g.m.formatDistance(256 * 40, 0, false));
        g.choose(2);
        assertEquals(2, g.m.flags & 2);
        g.choose(3);
        for (int screen = 40; screen < 44; screen++) {
            assertEquals(screen, g.m.screenState);
            g.c.keyPressed(Game.FIRE);
            g.tick(1);
            g.render();
        }
        assertEquals(6, g.m.screenState);
        g.back();
        // back leaves options for the main menu, where newRound starts a career round (modes entry
        // 2) over 18 holes (holes entry 1), so a round is shown to follow the option changes.
        g.newRound(2, 1);
        assertEquals(13, g.m.screenState);
    }

    @Test
    public void careerRoundIsPlayedFromTheFirstTeeToItsResult() {
        Game g = new Game();
        g.waitFor(4, 200);
        // Game modes entry 2, Career, opens the holes menu (9), and its entry 2, Front nine,
        // starts the round on screen 12. One tick moves on to 34, and two FIRE presses pass
        // through 21 to aiming.
        g.choose(1);
        g.choose(2);
        assertEquals(9, g.m.screenState);
        g.choose(2);
        assertEquals(12, g.m.screenState);
        g.render();
        g.tick(1);
        assertEquals(34, g.m.screenState);
        g.press(Game.FIRE);
        assertEquals(21, g.m.screenState);
        g.press(Game.FIRE);
        assertEquals(13, g.m.screenState);
        // The tee shot starts with club 0. LEFT turns the aim by one step, DOWN lands on club 2
        // here, and key 1 scrolls the view by 512, which is two course units of 256.
        assertEquals(0, g.c.clubIndex[0]);
        short aim = g.c.aimAngle[0];
        g.render();
        g.press(Game.LEFT);
        assertEquals(aim - 1, g.c.aimAngle[0]);
        g.press(Game.DOWN);
        assertEquals(2, g.c.clubIndex[0]);
        g.press(Game.UP);
        int scrollY = g.c.scrollY;
        g.press('1');
        assertEquals(scrollY - 512, g.c.scrollY);

        // The swing: power charges until the second press, then the needle falls until the third.
        g.press(Game.FIRE);
        assertEquals(16, g.m.screenState);
        for (int i = 0; i < 8; i++) {
            g.render();
        }
        g.press(Game.FIRE);
        // animPhase counts the presses in the swing: it is 1 once the power is set and 2 once the
        // needle stops. Stopping the needle after 10 ticks gives a spin between 160 and 200, while
        // shoot() elsewhere sets 64 directly.
        assertEquals(1, g.m.gameTask.animPhase);
        g.tick(10);
        g.press(Game.FIRE);
        assertEquals(2, g.m.gameTask.animPhase);
        assertTrue(g.c.spin > 160 && g.c.spin < 200);
        g.press(Game.FIRE);
        // Flight is screen 17 and the result is screen 24. One stroke is counted, and the ball's y
        // has fallen by more than 40 course units (100 yards) up the hole.
        assertTrue(g.waitFor(17, 20));
        int startY = g.c.ballY[0];
        assertTrue(g.waitFor(24, 3000));
        assertEquals(1, g.m.holeScores[0]);
        assertTrue(startY - g.c.ballY[0] > 256 * 40);
        g.result();

        g.toAim();
        // holeOut putts from just short of the cup. After the result, a tick shows screen 46 with
        // holeIndex 1, and parScores[0] holds 2, which matches the drive and the putt.
        g.holeOut();
        g.result();
        g.tick(1);
        assertEquals(46, g.m.screenState);
        assertEquals(1, g.m.holeIndex[0]);
        assertEquals(2, g.m.parScores[0]);

        // The test sets the coins and jumps to the ninth hole (index 8), the last of the front
        // nine; setScreen(28) plus one tick sets that hole up. Holing out ends the round on screen
        // 38, where holeIndex -1 marks no round under way and coinTotal ends equal to the round's
        // coins, 30 or more.
        g.m.coins = 30;
        g.m.holeIndex[0] = 8;
        g.m.setScreen(28);
        g.tick(1);
        g.toAim();
        g.holeOut();
        g.result();
        assertEquals(38, g.m.screenState);
        assertEquals(-1, g.m.holeIndex[0]);
        assertTrue(g.m.coinTotal >= 30);
        assertEquals(g.m.coins, g.m.coinTotal);
        g.press(Game.FIRE);
        assertEquals(39, g.m.screenState);
        g.press(Game.FIRE);
        assertEquals(4, g.m.screenState);
    }

    @Test
    public void proRoundHasEverySkillAtItsTopAndMatchCountsWinsAndLosses() {
        Game g = new Game();
        // A pro round (modes entry 3) is played as player 1, and club 0 reaches its maximum range
        // without any upgrade.
        g.newRound(3, 1);
        assertEquals(1, g.c.currentPlayer);
        assertEquals(g.c.clubMaxRange[0], g.c.clubRange(0));

        g = new Game();
        // A match (modes entry 4) has no holes menu, hence the -1, and is played as player 2. The
        // jump to hole 18 leaves the opponent's score in row 4 of holeScores, within two strokes
        // of par.
        g.newRound(4, -1);
        assertEquals(2, g.c.currentPlayer);
        g.m.holeIndex[2] = 17;
        g.m.setScreen(28);
        g.tick(1);
        g.toAim();
        g.holeOut();
        int opponent = g.m.holeScores[4 * 18 + 17];
        assertTrue(Math.abs(opponent - g.m.parTable[17]) <= 2);
        g.result();
        g.press(Game.FIRE);
        assertEquals(39, g.m.screenState);
        // Only hole 18 is played, and the player holes out in one stroke, so the test counts a win
        // exactly when the opponent took more than one.
        boolean won = opponent > 1;
        assertEquals(won ? 1 : 0, g.m.matchesWon);
        assertEquals(won ? "You win!" : "You lose", g.text(1));
    }

    @Test
    public void twoPlayersTakeTurnsAndTheBallFartherFromTheHolePlays() {
        Game g = new Game();
        g.waitFor(4, 200);
        g.choose(1);
        // Two players (modes entry 5) opens screen 11. After FIRE, # slides its panel back to the
        // menu, where entry 0 goes on toward the first turn.
        g.choose(5);
        assertEquals(11, g.m.screenState);
        g.tick(5);
        g.press(Game.FIRE);
        assertEquals(0, g.m.courseFlags[54]);
        g.press(Game.POUND);
        g.tick(5);
        g.choose(0);
        g.render();
        g.tick(1);
        g.press(Game.FIRE);
        // The turn screen 36 names the player. After the first tee shot, the turn passes to
        // playerIndex 1, shown as P2, while slot 3's ball still sits on the tee and so is farther
        // from the hole.
        assertEquals(36, g.m.screenState);
        assertEquals("P1 to play", g.text(0).trim());
        assertEquals(1, g.m.holeIndex[3]);
        g.press(Game.FIRE);
        g.press(Game.FIRE);
        g.shoot(256, 64);
        g.result();
        assertEquals(1, g.c.playerIndex);
        assertEquals(36, g.m.screenState);
        assertEquals("P2 to play", g.text(0).trim());
        assertEquals(g.c.teeX, g.c.ballX[3]);
    }

    @Test
    public void twoPlayerBallInTheWaterIsSettledBeforeTheTurnPasses() {
        Game g = new Game();
        // hitIntoWater plays slot 3 into the water on hole 3. The stroke and its penalty put 2 in
        // slot 3's row while slot 5's stays at 0, and P1 is still named because the water choice
        // on screen 25 comes before the turn passes.
        g.newRound(5, -1);
        g.hitIntoWater(3);
        assertEquals(3, g.c.surface);
        g.result();
        assertEquals("P1 to play", g.text(0).trim());
        assertEquals(2, g.m.holeScores[3 * 18 + 2]);
        assertEquals(0, g.m.holeScores[5 * 18 + 2]);
        g.press(Game.FIRE);
        assertEquals(25, g.m.screenState);
        g.choose(0);
        assertEquals(g.c.teeX, g.c.ballX[3]);
        assertEquals(g.c.teeX, g.c.ballX[5]);
    }

    @Test
    public void practiceHoleIsPlayedAndTriedAgain() {
        Game g = new Game();
        g.waitFor(4, 200);
        g.choose(1);
        // Practice (modes entry 1) opens hole choice 10. Two RIGHT presses and FIRE pick hole
        // index 2, a par 3, and slot 4 carries the practice ball.
        g.choose(1);
        assertEquals(10, g.m.screenState);
        g.tick(5);
        g.press(Game.RIGHT);
        g.press(Game.RIGHT);
        g.press(Game.FIRE);
        g.press(Game.POUND);
        g.tick(5);
        g.choose(0);
        g.tick(1);
        assertEquals(13, g.m.screenState);
        assertEquals(g.m.parTable[2], 3);
        // Holing out in practice goes to screen 18 and scores nothing. That screen's entry 1, Try
        // again, puts the ball back on the tee.
        g.holeOut();
        assertEquals(18, g.m.screenState);
        assertEquals(0, g.m.holeScores[4 * 18 + 2]);
        for (int i = 0; i < 52; i++) {
            g.render();
        }
        g.choose(1);
        assertEquals(13, g.m.screenState);
        assertEquals(g.c.teeX, g.c.ballX[4]);
        // Out of bounds in practice scores no hole.
        g.c.aimAngle[4] = -90;
        g.shoot(256, 64);
        g.result();
        assertEquals(0, g.m.holeScores[71]);
    }

    @Test
    public void hazardsCostStrokesAndChangeTheBallsPath() {
        Game g = new Game();
        g.newRound(2, 1);
        // Out of bounds: a stroke, and the shot is played again from where it was hit.
        int startX = g.c.ballX[0];
        // An aim of -90 sends a full shot out of bounds (surface -2). After the result, the hole
        // shows 2 strokes and the ball is back where it was hit.
        g.c.aimAngle[0] = -90;
        g.shoot(256, 64);
        assertEquals(-2, g.c.surface);
        g.result();
        assertEquals(2, g.m.holeScores[0]);
        assertEquals(startX, g.c.ballX[0]);

        // Water: a stroke, then replay or drop at the edge.
        g.hitIntoWater(0);
        assertEquals(3, g.c.surface);
        // The water result leads to the choice screen 25. There, entry 1 replays the shot from
        // lastBallX and lastBallY, off the water.
        g.result();
        assertEquals(25, g.m.screenState);
        assertEquals(2, g.m.holeScores[2]);
        g.choose(1);
        assertEquals(g.c.lastBallX, g.c.ballX[0]);
        assertEquals(g.c.lastBallY, g.c.ballY[0]);
        assertNotEquals(3, g.c.surface);

        // The same shot off the fairway, over rough, a bunker, bushes and trees.
        int[] types = {0, 2, 9, 5};
        int[] ends = new int[4];
        for (int t = 0; t < 4; t++) {
            // course[0][0] is the type of shape 0, the rough rectangle over the whole hole that
            // MakeResources writes first, so each pass makes every unshaped spot rough, bunker,
            // bushes or trees. The same club, aim, power and random seed then end in a different
            // spot for each lie, packed as x * 7 + y so the ends can be compared.
            g.c.course[0][0] = (short) types[t];
            g.c.ballX[0] = g.c.teeX;
            g.c.ballY[0] = g.c.teeY;
            g.c.clubIndex[0] = 14;
            g.c.aimAngle[0] = -90;
            GolfCanvas.random = new java.util.Random(3);
            g.shoot(100, 64);
            ends[t] = g.c.ballX[0] * 7 + g.c.ballY[0];
            assertEquals(types[t], g.c.surface);
            g.result();
        }
        assertNotEquals(ends[0], ends[1]);
        assertNotEquals(ends[0], ends[2]);
        assertNotEquals(ends[0], ends[3]);
    }

    @Test
    public void pauseMenuReachesScorecardTipHelpAndQuit() {
        Game g = new Game();
        g.newRound(2, 1);
        g.press(Game.POUND);
        // # while aiming opens the pause menu (22) with six entries, in the order of the layout at
        // 12928: Resume 13, Help 60, Main menu 4, Scorecard 23, Quit round 26 and Hole tip 35.
        assertEquals(22, g.m.screenState);
        assertEquals(6, g.m.itemCount);
        g.choose(3);
        assertEquals(23, g.m.screenState);
        g.press(Game.LEFT);
        assertEquals(0, g.m.animTimer);
        g.press(Game.FIRE);
        g.choose(5);
        assertEquals(35, g.m.screenState);
        // The hole tip shows text 181, the note for hole 1, which MakeResources writes after the
        // 181 fixed texts.
        assertEquals(g.m.getText(181), g.text(0));
        g.press(Game.FIRE);
        g.choose(1);
        assertEquals(60, g.m.screenState);
        g.back();
        assertEquals(22, g.m.screenState);
        g.choose(0);
        assertEquals(13, g.m.screenState);
        g.press(Game.POUND);
        g.choose(4);
        // Quit round asks again on screen 26, and its entry 1 ends the round, setting holeIndex to
        // -1 and returning to game modes (7).
        assertEquals(26, g.m.screenState);
        g.choose(1);
        assertEquals(7, g.m.screenState);
        assertEquals(-1, g.m.holeIndex[0]);
    }

    @Test
    public void roundUnderWayIsContinuedOrAbandoned() {
        Game g = new Game();
        g.newRound(2, 1);
        g.shoot(256, 64);
        g.result();
        g.toAim();
        int ballY = g.c.ballY[0];
        g.press(Game.POUND);
        // After one shot, the game is left through the pause menu's Main menu entry. Career then
        // opens screen 32 instead of the holes menu, and its entry 1, Continue, resumes with the
        // ball where it lay and the stroke kept. Entry 2, Abandon, leads to 33, whose entry 1
        // drops the round.
        g.choose(2);
        assertEquals(4, g.m.screenState);
        g.choose(1);
        g.choose(2);
        assertEquals(32, g.m.screenState);
        g.choose(1);
        assertEquals(28, g.m.screenState);
        g.tick(1);
        assertEquals(46, g.m.screenState);
        g.toAim();
        assertEquals(ballY, g.c.ballY[0]);
        assertEquals(1, g.m.holeScores[0]);
        g.m.setScreen(7);
        g.choose(2);
        g.choose(2);
        assertEquals(33, g.m.screenState);
        g.choose(1);
        assertEquals(7, g.m.screenState);
        assertEquals(-1, g.m.holeIndex[0]);
    }

    @Test
    public void playerUpgradesSkillsShowsStatsAndResets() {
        Game g = new Game();
        g.waitFor(4, 200);
        g.m.coinTotal = 450;
        g.choose(2);
        assertEquals(8, g.m.screenState);
        // The 450 coins buy one upgrade at 200. Player entry 1 opens screen 31, whose entry 1
        // raises clubLevels[0] to 2. With 250 coins left and the next level costing 300, that
        // screen then offers a single entry.
        g.choose(1);
        assertEquals(31, g.m.screenState);
        g.choose(1);
        assertEquals(8, g.m.screenState);
        assertEquals(2, g.c.clubLevels[0]);
        assertEquals(250, g.m.coinTotal);
        g.choose(1);
        assertEquals(1, g.m.itemCount);
        g.back();
        // Stats (entry 5) shows 999 as the best round, the default until a round is finished.
        // Reset (entry 6, screen 27) uses entry 1 to put the skill back to level 1.
        g.choose(5);
        assertEquals(30, g.m.screenState);
        assertTrue(g.text(9).startsWith("Best round: 999 strokes"));
        g.back();
        g.choose(6);
        assertEquals(27, g.m.screenState);
        g.choose(1);
        assertEquals(8, g.m.screenState);
        assertEquals(1, g.c.clubLevels[0]);
    }

    @Test
    public void helpPagesGoForwardBackAndOut() {
        Game g = new Game();
        g.waitFor(4, 200);
        g.choose(5);
        int[] pages = {100, 101, 102, 103, 104, 107};
        for (int page : pages) {
            assertEquals(page, g.m.screenState);
            // Page p shows title text 155 + 2 * (p - 100), so page 107 shows text 169, "Game
            // modes". Pages 105 and 106 are skipped, as RulesTest's redirects show.
            assertEquals(g.m.getText(155 + 2 * (page - 100)), g.text(3));
            g.choose(0);
        }
        // Entry 1 goes back one page, and two steps back from 107 land on 104. Entry 2 leaves for
        // the main menu and sets bit 8 of flags.
        g.choose(1);
        g.choose(1);
        assertEquals(104, g.m.screenState);
        g.choose(2);
        assertEquals(4, g.m.screenState);
        assertEquals(8, g.m.flags & 8);
    }

    @Test
    public void gameIsSavedAndLoadedBack() throws Exception {
        Game g = new Game();
        g.waitFor(4, 200);
        g.choose(3);
        g.choose(1);
        g.back();
        // Leaving the options writes the save, so dirty is false again and record 1 of TigerW
        // begins with 3, the format byte; RulesTest shows that a record beginning with 2 is
        // ignored.
        assertEquals(4, g.m.screenState);
        assertTrue(!g.m.dirty);
        byte[] saved = RecordStore.openRecordStore("TigerW", false).getRecord(1);
        assertEquals(3, saved[0]);
        // Each new JavaGolfMIDlet reads the store when it is built, and its timer is cancelled so
        // it does not run alongside the test. The coin total read back shows that hideNotify saves
        // as well.
        JavaGolfMIDlet loaded = new JavaGolfMIDlet();
        loaded.timer.cancel();
        assertEquals(g.m.flags, loaded.flags);

        g.m.coinTotal = 1234;
        g.c.hideNotify();
        loaded = new JavaGolfMIDlet();
        loaded.timer.cancel();
        assertEquals(1234, loaded.coinTotal);
    }

    @Test
    public void exitScreenEndsTheMidlet() {
        Game g = new Game();
        g.waitFor(4, 200);
        // Main menu entry 4, Exit, shows screen 45, which pauses the MIDlet within 21 ticks.
        g.choose(4);
        assertEquals(45, g.m.screenState);
        g.tick(21);
        assertTrue(g.m.paused);
    }

    @Test
    public void jtPrints529AndExitsWith17() throws Exception {
        // The class JT runs from target/classes in a new JVM found through java.home, so it needs
        // a prior build and the project folder as the working directory. Only the first line of
        // output and the exit code are checked.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process p = new ProcessBuilder(java, "-cp", "target/classes", "JT").start();
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
        assertEquals("529", out.readLine());
        assertEquals(17, p.waitFor());
    }
}
