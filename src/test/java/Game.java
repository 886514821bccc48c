import java.util.Random;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator's headless host and steps it from the test thread. */
public class Game {
    static final int UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5', STAR = '*', POUND = '#';

    final JavaGolfMIDlet m;
    final GolfCanvas c;
    final Image screen;

    /** A new MIDlet with a new in-memory record store, its timer stopped. */
    Game() {
        Headless.main(new String[] {"--appclassloader", "system", "JavaGolfMIDlet"});
        m = (JavaGolfMIDlet) MIDletBridge.getCurrentMIDlet();
        c = m.canvas;
        screen = Image.createImage(128, 128);
        // The test thread alone steps and paints the game from here on: the timer stops and the
        // host shows another screen, so it paints the canvas no more.
        m.timer.cancel();
        m.display.setCurrent(new Form(""));
        try {
            Thread.sleep(100);
            RecordStore.deleteRecordStore("TigerW");
        } catch (Exception e) {
            // no game saved yet
        }
        GolfCanvas.random = new Random(7);
        synchronized (m.gameTask) {
            m.busy = m.drawing = false;
        }
    }

    void tick(int n) {
        for (int i = 0; i < n; i++) {
            m.gameTask.updateState();
        }
    }

    void render() {
        m.renderScreen(screen.getGraphics());
    }

    /** One key press and release, then one tick to take it in and one to act on it. */
    void press(int key) {
        c.keyPressed(key);
        c.keyReleased(key);
        tick(2);
    }

    /** Ticks until the screen is the given one, for at most n ticks, rendering as the host does. */
    boolean waitFor(int screen, int n) {
        for (int i = 0; i < n && m.screenState != screen; i++) {
            render();
            tick(1);
        }
        return m.screenState == screen;
    }

    /** Waits for a slide to end and slides an open text panel back to its menu. */
    void toMenu() {
        for (int i = 0; i < 20 && (m.slideTarget != 0 || m.slideProgress == 256); i++) {
            if (m.slideTarget != 0) {
                tick(1);
            } else {
                press(POUND);
            }
        }
    }

    /** Scrolls the menu of the current screen to the entry and selects it. */
    void choose(int entry) {
        toMenu();
        for (int i = 0; i < 200 && m.scrollPos != entry << 8; i++) {
            int n = m.itemCount, s = m.selectionOffset;
            if ((m.scrollPos & 255) != 0) {
                tick(1);
            } else {
                press(((entry + s + n) % n) > (((m.scrollPos >> 8) + s + n) % n) ? DOWN : UP);
            }
        }
        press(FIRE);
    }

    /** Picks the menu's focus entry with the back key. */
    void back() {
        toMenu();
        press(STAR);
    }

    /** From the main menu to a new round of the player on game modes entry 2..5, at the first tee. */
    void newRound(int modeEntry, int holesEntry) {
        waitFor(4, 200);
        choose(1);
        choose(modeEntry);
        if (holesEntry >= 0) {
            choose(holesEntry);
        }
        if (m.screenState == 11) {
            choose(0);
        }
        toAim();
    }

    /** Goes on from the loading, intro, tip and turn screens to aiming. */
    void toAim() {
        for (int i = 0; i < 400 && m.screenState != 13; i++) {
            int s = m.screenState;
            if (s == 21 || s == 34 || s == 36) {
                press(FIRE);
            } else {
                render();
                tick(1);
            }
        }
    }

    /** Plays a shot of the given power and spin with the club and aim chosen, up to its result. */
    void shoot(int power, int spin) {
        c.swingPower = power;
        c.spin = spin;
        m.setScreen(17);
        waitFor(24, 3000);
    }

    /** Takes the given ball slot to hole 3 and hits it into the water there. */
    void hitIntoWater(int ball) {
        m.holeIndex[ball] = 2;
        m.setScreen(28);
        tick(1);
        toAim();
        c.clubIndex[ball] = 12;
        shoot(256, 64);
    }

    /** Puts the ball just short of the cup and putts it in. */
    void holeOut() {
        c.ballX[c.currentPlayer] = c.cupX;
        c.ballY[c.currentPlayer] = c.cupY + 100;
        c.chooseShot();
        shoot(16, 64);
    }

    /** Goes through the bonus events and the result of a shot. */
    void result() {
        for (int i = 0; i < 30 && m.screenState == 24; i++) {
            press(FIRE);
        }
    }

    String text(int item) {
        return new String(m.items[item].chars);
    }
}
