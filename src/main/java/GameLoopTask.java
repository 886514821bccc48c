/*
 * Runs the golf game one timer tick at a time. `run` calls `updateState`, which switches on
 * `midlet.screenState`, reads `midlet.keysPressed`, changes fields shared with the MIDlet and the
 * canvas, and moves between screens with `setScreen`. `pollInput` handles the scrolling shared by
 * the menu screens and returns the chosen item. `showPlayerInfo` and `buildScoreImage` build the
 * panels and the scorecard image that those screens show. `updateState` waits until `midlet.busy`
 * and `midlet.drawing` are both false, then holds `busy` until it has finished.
 */
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameLoopTask extends TimerTask
{
    /**
     * Host object; nearly all game, menu and input state read and written here lives in its
     * fields.
     */
    public JavaGolfMIDlet midlet;
    /**
     * Taken once from `midlet.canvas` in the constructor, so the canvas must exist before this
     * task is built; a canvas assigned to the MIDlet later is not seen here.
     */
    public GolfCanvas screen;
    /**
     * Sized only through state 37, which counts ticks up to its length plus 14; state 17 sets it
     * to null just before choosing the next screen.
     */
    public byte[] buffer;
    /**
     * Swing step used by state 16: 0 aims and sets backspin, 1 charges power, 2 charges spin, and
     * any other value plays the swing frames.
     */
    public int animPhase;
    
    /**
     * Copies `midlet.canvas` into `screen`, so `midlet` must already have its canvas when this is
     * called.
     */
    public GameLoopTask(JavaGolfMIDlet midlet)
    {
        this.midlet = midlet;
        screen = midlet.canvas;
    }
    
    /**
     * Each tick does one state update and then sleeps 25 ms while still holding this object's
     * lock, which delays the next run on the same `Timer` thread by that much.
     */
    @Override
    public final synchronized void run() {
        updateState();

        try {
            Thread.sleep(25L);
        } catch (Exception e) {
            // Ignore interruption and continue the loop
        }
    }

    // Handles menu scrolling and returns the chosen item, or -1
    public final int pollInput() {
        // Stays -1 unless an item is chosen while the menu is at rest; the byte cast means item
        // indexes above 127 would not survive.
        byte selectedAction = -1;

        // A nonzero `slideTarget` is the distance the side panel still has to move. Each call
        // moves `slideProgress` 64 units toward it and takes 64 off the target, and no other input
        // is read meanwhile. For example, a target of 256 from progress 0 takes four calls to
        // reach 256.
        if (midlet.slideTarget != 0) {
            if (midlet.slideTarget > 0) {
                midlet.slideProgress += 64;
                midlet.slideTarget -= 64;
            } else {
                midlet.slideProgress -= 64;
                midlet.slideTarget += 64;
            }
            return -1;
        }

        // Key 10 toggles the panel when arrows are shown. If `menuTarget` equals `menuTop`,
        // progress flips at once between 0 and 256 and the key is consumed. Otherwise
        // `slideTarget` = 256 − 2·progress: from 0 that gives +256 and opens the panel, and from
        // 256 it gives −256 and closes it.
        if (midlet.keysPressed[10] && midlet.showArrows) {
            if (midlet.menuTarget == midlet.menuTop) {
                midlet.slideProgress = 256 - midlet.slideProgress;
                midlet.keysPressed[10] = false;
            } else {
                midlet.slideTarget = 256 - (midlet.slideProgress << 1);
            }
            return -1;
        }

        // Progress 256 means the panel is fully open. Keys 8 and 2 then scroll its text by up to 4
        // pixels per call instead of moving the menu.
        if (midlet.slideProgress == 256) {
            // Multiplying by 256 and shifting right by 8 cancel out, so `scrollLimit` equals
            // `menuTarget`.
            int scrollLimit = midlet.menuTop +
                    ((256 * (midlet.menuTarget - midlet.menuTop)) >> 8);

            for (int step = 0; step < 4; step++) {
                // Down (key 8) wins over up when both are held. `scrollOffset` stops below
                // `contentHeight` − `scrollLimit` + 3, and up stops at 0. Each state sets
                // `contentHeight` from the panel it just built.
                if ((midlet.scrollOffset < midlet.contentHeight - scrollLimit + 3) &&
                        midlet.keysPressed[8]) {
                    midlet.scrollOffset++;
                } else if (midlet.scrollOffset > 0 && midlet.keysPressed[2]) {
                    midlet.scrollOffset--;
                }
            }
            return -1;
        } else {
            // `scrollPos` is 8.8 fixed point: the high bits give the item index and the low byte
            // gives the progress toward the next item. New moves start only when the low byte is
            // 0, so a key press always completes a whole item step.
            if (((midlet.scrollPos & 0xFF) == 0)) {
                // The modular test fails only when the current item is the first, so up never
                // wraps. A single item (`itemCount` 1) never moves.
                if (midlet.keysPressed[2] && midlet.itemCount != 1 &&
                        ((midlet.scrollPos >> 8) + midlet.selectionOffset + midlet.itemCount) %
                                midlet.itemCount - 1 ==
                                ((midlet.scrollPos >> 8) - 1 + midlet.selectionOffset +
                                        midlet.itemCount) % midlet.itemCount) {
                    // Steps back 32 into the previous item, leaving a fraction of 224. From there
                    // the branch below walks down 32 per call. For example, 256 → 224 → 192 → 160
                    // → 128, which then snaps to 0, so the move takes four calls.
                    midlet.scrollPos = (midlet.scrollPos + (midlet.itemCount << 8) - 32) %
                            (midlet.itemCount << 8);
                } else if (midlet.keysPressed[8] && midlet.itemCount != 1 &&
                        ((midlet.scrollPos >> 8) + midlet.selectionOffset + midlet.itemCount) %
                                midlet.itemCount + 1 ==
                                ((midlet.scrollPos >> 8) + 1 + midlet.selectionOffset +
                                        midlet.itemCount) % midlet.itemCount) {
                    // A fraction of 32 is below 128, so the next branch keeps adding 32. For
                    // example, 0 → 32 → 64 → 96 → 128, which then jumps to 256 on the fourth call.
                    midlet.scrollPos += 32;
                } else if (midlet.keysPressed[5]) {
                    // Key 5 chooses the item at rest; key 11 chooses `focusIndex` wherever the
                    // cursor sits.
                    selectedAction = (byte) (midlet.scrollPos >> 8);
                } else if (midlet.keysPressed[11]) {
                    selectedAction = (byte) midlet.focusIndex;
                }
            } else if ((midlet.scrollPos & 0xFF) < 128) {
                // Forward motion: once the fraction reaches 128, adding 128 lands exactly on the
                // next item boundary, and the modulo keeps it within `itemCount` items.
                midlet.scrollPos += 32;
                if ((midlet.scrollPos & 0xFF) >= 128) {
                    midlet.scrollPos =
                            (midlet.scrollPos + 128) % (midlet.itemCount << 8);
                }
            } else {
                // Backward motion: once the fraction falls to 128 or below, subtracting 128 lands
                // on the current item's boundary.
                midlet.scrollPos -= 32;
                if ((midlet.scrollPos & 0xFF) <= 128) {
                    midlet.scrollPos -= 128;
                }
            }

            // A chosen item with a target screen in itemTargets jumps there and reports -1, so
            // callers only see items without a target.
            if (selectedAction != -1 && midlet.itemTargets[selectedAction] != -1) {
                midlet.setScreen(midlet.itemTargets[selectedAction]);
                selectedAction = -1;
            }
        }

        return selectedAction;
    }
    
    /**
     * Starts item 9 with the default image and replaces it with text only while `currentPlayer`
     * has a round in progress (`holeIndex` not -1). Player 0 gets the hole number, `holeScores` +
     * 1 and the coin count. Player 1 reads its scores from row 1 (offset 18). Other players get
     * the hole plus two `sumStrokeDiff` lines: the player's own row, and the row two above it
     * (`currentPlayer` + 2).
     */
    public final void showPlayerInfo() {
        midlet.items[9].setImage(midlet.getImage(2197, 1797));
        Panel panel;
        
        if (midlet.holeIndex[screen.currentPlayer] != -1) {
            if (screen.currentPlayer == 0) {
                // Hole numbers are shown 1-based. `holeScores` counts strokes already taken on the
                // hole, so the value shown is one more than that count.
                String[] lines = {
                    midlet.replacePlaceholder(midlet.getText(57), String.valueOf(midlet.holeIndex[screen.currentPlayer] + 1)) + " - " +
                    midlet.replacePlaceholder(midlet.getText(58), String.valueOf(midlet.holeScores[midlet.holeIndex[screen.currentPlayer]] + 1)),
                    midlet.getText(112) + String.valueOf(midlet.coins)
                };
                // One zero entry per text line is passed alongside the lines.
                panel = midlet.createMultiText(lines, new int[2], 0);
                midlet.items[9].copyFrom(panel);
            } else if (screen.currentPlayer == 1) {
                panel = midlet.createText(
                    midlet.replacePlaceholder(midlet.getText(57), String.valueOf(midlet.holeIndex[screen.currentPlayer] + 1)) + " - " +
                    midlet.replacePlaceholder(midlet.getText(58), String.valueOf(midlet.holeScores[18 + midlet.holeIndex[screen.currentPlayer]] + 1)),
                    0, 120);
                midlet.items[9].copyFrom(panel);
            } else {
                String[] lines2 = {
                    midlet.replacePlaceholder(midlet.getText(57), String.valueOf(midlet.holeIndex[screen.currentPlayer] + 1)),
                    "P1: " + midlet.formatPar(midlet.sumStrokeDiff(screen.currentPlayer, screen.currentPlayer)),
                    (screen.currentPlayer == 2 ? "TW: " : "P2: ") + midlet.formatPar(midlet.sumStrokeDiff(screen.currentPlayer, screen.currentPlayer + 2))
                };
                panel = midlet.createMultiText(lines2, new int[3], 0);
                midlet.items[9].copyFrom(panel);
            }
        }
    }

    /**
     * One tick of the screen state machine. Cases whose next screen loads a hole (states 28 and
     * 12) return early after clearing `busy`, which skips the `processKeys` call at the end.
     */
    public final void updateState() {
        int input;
        int lastScrollY;
        int selectedOption;
    
        // Paused ticks do nothing and leave `busy` untouched.
        if (midlet.paused) {
            return;
        }
    
        // Busy-wait until no update or drawing is in progress
        while (midlet.busy || midlet.drawing) {
            // Busy wait
        }
    
        // Held for the whole switch. Every early return below clears it first; if one did not, the
        // wait loop on the next tick would spin until some other thread cleared it.
        midlet.busy = true;
    
        switch (midlet.screenState) {
            // Timed intro screens
            case 0:
            case 1:
            case 2:
            case 3:
                // Each intro screen advances to the next state number after 50 ticks, or as soon
                // as `consumeFlags` reports true.
                if (++midlet.animTimer > 50 || midlet.consumeFlags()) {
                    midlet.setScreen(midlet.screenState + 1);
                }
                break;
    
            case 4:
                // Any chosen item starts or resumes player 0's round.
                input = pollInput();
                if (input != -1) {
                    screen.currentPlayer = 0;
                    // holeIndex of -1 means no round is in progress for this player, so a new full
                    // 18-hole round is set up.
                    if (midlet.holeIndex[screen.currentPlayer] == -1) {
                        // A new round zeroes the coins and, for all 18 holes, sets `courseFlags`
                        // to 1 and the score to 0, then goes to state 20.
                        midlet.coins = 0;
                        for (int hole = 0; hole < 18; hole++) {
                            midlet.courseFlags[screen.currentPlayer * 18 + hole] = 1;
                            midlet.holeScores[screen.currentPlayer * 18 + hole] = 0;
                        }
                        midlet.setScreen(20);
                    } else {
                        // Resuming goes straight to state 28, which reloads the current hole; the
                        // early return skips `processKeys`.
                        midlet.setScreen(28);
                        midlet.busy = false;
                        return;
                    }
                }
                break;
    
            case 6:
                // Menu
                lastScrollY = midlet.scrollPos;
                input = pollInput();
    
                // The description panel is rebuilt when item 9 is in mode 0, or when the cursor
                // has just come to rest (fraction nonzero before the poll and zero after it), not
                // on every tick.
                if (midlet.items[9].mode == 0 ||
                        ((lastScrollY & 0xFF) != 0 && (midlet.scrollPos & 0xFF) == 0)) {
    
                    selectedOption = midlet.scrollPos >> 8;
    
                    // Items 1 and 2 show a text with a placeholder filled according to flag bit 0
                    // or bit 1 (texts 7/8 and 99/100). Every other item shows the default image.
                    if (selectedOption == 1) {
                        midlet.items[9].copyFrom(
                                midlet.createText(
                                        midlet.replacePlaceholder(
                                                midlet.getText(6),
                                                midlet.getText((midlet.flags & 1) == 0 ? 7 : 8)
                                        ),
                                        0,
                                        120
                                )
                        );
                    } else if (selectedOption == 2) {
                        midlet.items[9].copyFrom(
                                midlet.createText(
                                        midlet.replacePlaceholder(
                                                midlet.getText(98),
                                                midlet.getText((midlet.flags & 2) == 0 ? 99 : 100)
                                        ),
                                        0,
                                        120
                                )
                        );
                    } else {
                        midlet.items[9].setImage(
                                midlet.getImage(2197, 1797)
                        );
                    }
    
                    // `pollInput` uses this height as the limit for scrolling the open panel.
                    midlet.contentHeight = midlet.items[9].getTextHeight();
                }
    
                // Items 1 and 2 toggle flag bits 0 and 1; −2 and −3 are masks that clear only that
                // bit. Setting `dirty` and re-entering state 6 rebuilds the menu with the new
                // value.
                switch (input) {
                    case 0:
                        midlet.setScreen(4);
                        break;
                    case 1:
                        if ((midlet.flags & 1) == 0) {
                            midlet.flags |= 1;
                        } else {
                            midlet.flags &= -2;
                        }
                        midlet.dirty = true;
                        midlet.setScreen(6);
                        break;
                    case 2:
                        if ((midlet.flags & 2) == 0) {
                            midlet.flags |= 2;
                        } else {
                            midlet.flags &= -3;
                        }
                        midlet.dirty = true;
                        midlet.setScreen(6);
                        break;
                    case 3:
                        midlet.setScreen(40);
                        break;
                }
                break;
    
            case 7:
                // Menu
                lastScrollY = midlet.scrollPos;
                input = pollInput();
    
                if (midlet.items[9].mode == 0 ||
                        ((lastScrollY & 0xFF) != 0 && (midlet.scrollPos & 0xFF) == 0)) {
    
                    // Highlighting changes `currentPlayer` before anything is chosen: item 1
                    // selects player 4, and items 2–5 select players 0–3, whose round info then
                    // appears. The choice handled below therefore acts on the highlighted player.
                    selectedOption = midlet.scrollPos >> 8;
                    midlet.items[9].setImage(midlet.getImage(2197, 1797));
    
                    if (selectedOption == 1) {
                        screen.currentPlayer = 4;
                    } else if (selectedOption >= 2 && selectedOption <= 5) {
                        screen.currentPlayer = (byte) (selectedOption - 2);
                        showPlayerInfo();
                    }
    
                    midlet.contentHeight = midlet.items[9].getTextHeight();
                }
    
                switch (input) {
                    // Items 2 and 3 start by choosing holes (state 9) when no round is in
                    // progress, otherwise they open the resume menu (state 32).
                    case 1:
                        midlet.setScreen(10);
                        break;
                    case 2:
                    case 3:
                        if (midlet.holeIndex[screen.currentPlayer] == -1) {
                            midlet.setScreen(9);
                        } else {
                            midlet.setScreen(32);
                        }
                        break;
                    case 4:
                    case 5:
                        // Items 4 and 5 always start a full 18-hole round when none is in
                        // progress.
                        if (midlet.holeIndex[screen.currentPlayer] == -1) {
                            for (int hole = 0; hole < 18; hole++) {
                                // `courseFlags` and `holeScores` are stored as rows of 18 holes,
                                // one row per player. For example, player 3 hole 4 is index 58.
                                int playerHoleIdx = screen.currentPlayer * 18 + hole;
                                midlet.courseFlags[playerHoleIdx] = 1;
                                midlet.holeScores[playerHoleIdx] = 0;
    
                                if (input == 5) {
                                    // Item 5 also clears the row two above the player; for player
                                    // 3 that is row 5 (indices 90–107).
                                    midlet.holeScores[(screen.currentPlayer + 2) * 18 + hole] = 0;
                                }
                            }
    
                            if (input == 4) {
                                midlet.setScreen(20);
                            } else {
                                // Item 5 goes to the hole picker (state 11) with `playerIndex`
                                // reset; item 4 starts at once.
                                screen.playerIndex = 0;
                                midlet.setScreen(11);
                            }
                        } else {
                            midlet.setScreen(32);
                        }
                        break;
                }
                break;
    
            case 8:
                // Menu
                lastScrollY = midlet.scrollPos;
                input = pollInput();
    
                if (input == -1) {
                    // `pollInput` may already have left this screen through `itemTargets`, so the
                    // `screenState` check keeps this code from drawing for a screen that is no
                    // longer shown.
                    if (midlet.items[7].mode != 0 &&
                            (((lastScrollY & 0xFF) == 0) || ((midlet.scrollPos & 0xFF) != 0)) ||
                            midlet.screenState != 8) {
                        break;
                    }
    
                    // Items 0 and 5 show the default image, item 6 shows text 103, and items 1–4
                    // describe clubs 0–3. Setting item 8's mode to 0 hides the level bar.
                    switch (midlet.scrollPos >> 8) {
                        case 0:
                        case 5:
                            midlet.items[7].setImage(midlet.getImage(2197, 1797));
                            midlet.items[8].mode = 0;
                            break;
                        case 6:
                            midlet.items[7].copyFrom(midlet.createText(midlet.getText(103), 2, 120));
                            midlet.items[8].mode = 0;
                            break;
                        default:
                            // Clubs 0–1 take their level name from texts starting at 24, and clubs
                            // 2–3 from texts starting at 28. For example, club 2 at level 3 uses
                            // text 30.
                            int clubIndex = (midlet.scrollPos >> 8) - 1;
                            midlet.items[7].copyFrom(
                                    midlet.createText(
                                            midlet.getText(20 + clubIndex) + ": " +
                                                    midlet.getText(
                                                            clubIndex < 2
                                                                    ? 24 + screen.clubLevels[clubIndex] - 1
                                                                    : 28 + screen.clubLevels[clubIndex] - 1
                                                    ),
                                            1,
                                            120
                                    )
                            );
                            // Level bar 58×13 pixels: four 13-pixel boxes at a 15-pixel pitch (x =
                            // 0, 15, 30, 45; 45 + 13 = 58).
                            midlet.items[8].setImage(midlet.createBlankImage(58, 13));
    
                            Graphics graphics = midlet.items[8].getGraphics();
                            graphics.setColor(0xEEEEEE);
                            graphics.fillRect(0, 0, 58, 13);
    
                            for (int level = 0; level < 4; level++) {
                                // Levels already owned are drawn as filled raised boxes, and the
                                // rest as empty sunken outlines. For example, `clubLevels` 2 fills
                                // boxes 0 and 1.
                                if (level >= screen.clubLevels[clubIndex]) {
                                    graphics.setColor(0x77BBDD);
                                    graphics.drawLine(level * 15, 0, level * 15, 11);
                                    graphics.drawLine(level * 15, 0, level * 15 + 11, 0);
                                    graphics.setColor(0xFFFFFF);
                                    graphics.drawLine(level * 15 + 12, 1, level * 15 + 12, 12);
                                    graphics.drawLine(level * 15 + 1, 12, level * 15 + 12, 12);
                                } else {
                                    graphics.setColor(0xBBBBBB);
                                    graphics.fillRect(level * 15, 0, 13, 13);
                                    graphics.setColor(0xEEEEEE);
                                    graphics.drawLine(level * 15, 0, level * 15, 11);
                                    graphics.drawLine(level * 15, 0, level * 15 + 11, 0);
                                    graphics.setColor(0x777777);
                                    graphics.drawLine(level * 15 + 12, 1, level * 15 + 12, 12);
                                    graphics.drawLine(level * 15 + 1, 12, level * 15 + 12, 12);
                                }
                            }
                            break;
                    }
    
                    if (midlet.items[8].mode == 0) {
                        midlet.contentHeight = midlet.items[7].getTextHeight();
                    } else {
                        // The extra pixel is the gap between the text panel and the level bar
                        // below it.
                        midlet.contentHeight = midlet.items[7].getTextHeight() + midlet.items[8].getTextHeight() + 1;
                    }
                } else {
                    // Item n maps to club index n − 1 for the upgrade confirmation in state 31.
                    midlet.selectedIndex = input - 1;
                    midlet.setScreen(31);
                }
                break;
    
            case 9:
                // Choose all holes, the front nine or the back nine
                input = pollInput();
                // Item 0 is ignored. Item 1 flags holes 0–17, item 2 flags holes 0–8, and item 3
                // flags holes 9–17. For example, item 2 gives hole ≥ 0 and hole < 9.
                if (input > 0) {
                    midlet.coins = 0;
                    for (int hole = 0; hole < 18; hole++) {
                        midlet.courseFlags[screen.currentPlayer * 18 + hole] = 
                                (byte) (hole >= ((input == 3) ? 9 : 0) && hole < ((input == 2) ? 9 : 18) ? 1 : 0);
                        midlet.holeScores[screen.currentPlayer * 18 + hole] = 0;
                    }
                    midlet.setScreen(20);
                }
                break;
    
            case 10:
            case 11:
                input = pollInput();
                // Item 1 returns to the play menu.
                if (input == 1) {
                    midlet.setScreen(7);
                } else if (input == 0) {
                    // From state 10, item 0 loads the hole in `hoverIndex` through state 12 and
                    // returns early.
                    if (midlet.screenState == 10) {
                        midlet.setScreen(12);
                        midlet.busy = false;
                        return;
                    }
    
                    // From state 11, play starts only if at least one hole is flagged in row 3
                    // (indices 54–71).
                    int enabledHolesCount = 0;
                    for (int hole = 0; hole < 18; hole++) {
                        enabledHolesCount += midlet.courseFlags[54 + hole];
                    }
                    if (enabledHolesCount != 0) {
                        midlet.setScreen(20);
                    }
                } else if (midlet.slideProgress == 256) {
                    if (midlet.keysPressed[2] || midlet.keysPressed[8]) {
                        midlet.selectedIndex = (midlet.selectedIndex + 9) % 18;
                    }
                    if (midlet.keysPressed[4]) {
                        midlet.selectedIndex = (midlet.selectedIndex + 17) % 18;
                    }
                    if (midlet.keysPressed[6]) {
                        midlet.selectedIndex = (midlet.selectedIndex + 1) % 18;
                    }
    
                    if (midlet.keysPressed[5]) {
                        // Key 5 toggles the hole in state 11 (1 − flag flips 0 and 1), and in
                        // state 10 it marks the hole to load.
                        if (midlet.screenState == 11) {
                            midlet.courseFlags[54 + midlet.selectedIndex] = (byte) (1 - midlet.courseFlags[54 + midlet.selectedIndex]);
                        } else {
                            midlet.hoverIndex = midlet.selectedIndex;
                        }
                    }
                    midlet.consumeFlags();
                }
                break;
    
            case 12:
                // Returning from the hole picker loads the hole chosen there.
                switch (midlet.returnState) {
                    case 10:
                    case 11:
                        // courseTable holds hole h's course record offset and size at 2h and 2h+1.
                        screen.loadCourse(
                                midlet.courseTable[midlet.hoverIndex << 1],
                                midlet.courseTable[(midlet.hoverIndex << 1) + 1],
                                true
                        );
                        break;
                    default:
                        // Otherwise loads the first hole flagged in the player's row and records
                        // it in `holeIndex`. Setting `hole` to 18 ends the loop after the first
                        // match; if no hole is flagged, nothing loads and `holeIndex` keeps its
                        // value.
                        for (int hole = 0; hole < 18; hole++) {
                            if (midlet.courseFlags[screen.currentPlayer * 18 + hole] == 1) {
                                screen.loadCourse(
                                        midlet.courseTable[hole << 1],
                                        midlet.courseTable[(hole << 1) + 1],
                                        true
                                );
                                midlet.holeIndex[screen.currentPlayer] = (byte) hole;
                                hole = 18;
                            }
                        }
                        break;
                }
    
                screen.renderView(true);
                midlet.setScreen(21);
                break;
            
            case 13:
                // Aiming screen: key 5 starts the swing, key 10 opens state 22, and key 11 goes to
                // state 21 except for player 4.
                screen.handleInput();
                if (midlet.keysPressed[5]) {
                    midlet.setScreen(16);
                } else if (midlet.keysPressed[10]) {
                    midlet.setScreen(22);
                } else if (screen.currentPlayer != 4 && midlet.keysPressed[11]) {
                    midlet.setScreen(21);
                }
                break;
    
            case 16:
                // The swing logic runs only while `selectedIndex` is 8 or more; otherwise the tick
                // leaves every swing value as it is.
                if (midlet.selectedIndex < 8) {
                    break;
                }
                
                // The animation frame is worked on in a local copy and written back once after the
                // phase branches.
                int animTimer = midlet.animTimer;
                
                if (animPhase == 0) {
                    // Handle Input
                    if ((midlet.keysPressed[2] || midlet.keysPressed[8]) && screen.clubIndex[screen.currentPlayer] != 16) {
                        int delta = (midlet.keysPressed[8] ? 1 : 0) - (midlet.keysPressed[2] ? 1 : 0);
                        int strength = screen.backspin + 8 * delta;
                        if (strength < 0) {
                            strength = 0;
                        } else if (strength > 64) {
                            strength = 64;
                        }
                        if (strength != screen.backspin) {
                            screen.backspin = strength;
                        }
                    }
    
                    if (midlet.keysPressed[11]) {
                        midlet.setScreen(13);
                    } else if (midlet.keysPressed[5]) {
                        animPhase = 1;
                        screen.swingPower = 0;
                        // The key is cleared so the same press cannot also end the power charge on
                        // the next tick.
                        midlet.keysPressed[5] = false;
                    }
    
                } else if (animPhase == 1) {
                    // Phase 1: Charge Power
                    if (screen.clubIndex[screen.currentPlayer] == 16) {
                        animTimer = 13;
                    } else {
                        // Frame rises with power: `swingPower` 0 gives frame 1, 128 gives 3, and
                        // 256 gives 5. Club 16 always uses frame 13.
                        animTimer = 1 + (4 * screen.swingPower >> 8);
                    }
    
                    // Power stops on key 5 or when it passes 280. At 16 per tick, starting from 0,
                    // it reads 288 at the start of the 19th tick and ends there.
                    if (screen.swingPower > 280 || midlet.keysPressed[5]) {
                        animPhase = 2;
                        screen.spin = screen.swingPower;
                        midlet.keysPressed[5] = false;
                    } else {
                        // Draw Power Arc
                        Graphics g = midlet.items[0].getGraphics();
                        g.setColor(0);
                        
                        // Four sub-steps of 4 make the gauge advance 16 per tick and draw each
                        // small segment.
                        for (int k = 0; k < 8; k += 2) {
                            screen.swingPower += 4;
                            if (screen.swingPower < 128) {
                                // Below 128 the mark follows an arc: angle = power × 90 / 128
                                // degrees, so 0–127 covers about a quarter turn. Two crossing
                                // lines are drawn between radii 41 and 43 around (61, 103), and
                                // the final right shift halves every coordinate.
                                int angleDeltaStart = (screen.swingPower - 2) * 90;
                                int sinStart = screen.sinDeg(angleDeltaStart >> 7);
                                int cosStart = screen.cosDeg(angleDeltaStart >> 7);
                                int angleDeltaEnd = screen.swingPower * 90;
                                int sinEnd = screen.sinDeg(angleDeltaEnd >> 7);
                                int cosEnd = screen.cosDeg(angleDeltaEnd >> 7);
    
                                g.drawLine(
                                        61 - (cosStart * 41 >> 10) >> 1,
                                        103 + (sinStart * 41 >> 10) >> 1,
                                        61 - (cosEnd * 43 >> 10) >> 1,
                                        103 + (sinEnd * 43 >> 10) >> 1
                                );
                                g.drawLine(
                                        61 - (cosStart * 43 >> 10) >> 1,
                                        103 + (sinStart * 43 >> 10) >> 1,
                                        61 - (cosEnd * 41 >> 10) >> 1,
                                        103 + (sinEnd * 41 >> 10) >> 1
                                );
                            } else {
                                // From 128 upward the gauge is a 2-pixel bar at x = 9 that grows
                                // upward. For example, power 130 gives y = 76 − 26 × 28 / 26 = 48.
                                int yPrev = 76 - (screen.swingPower - 2) / 5 * 28 / 26;
                                g.fillRect(9, yPrev, 2, 76 - screen.swingPower / 5 * 28 / 26 + 3 - yPrev);
                            }
                        }
                    }
    
                } else if (animPhase == 2) {
                    // Phase 2: Charge Spin
                    if (screen.clubIndex[screen.currentPlayer] != 16 && animTimer == 1) {
                        animTimer = 2;
                    }
    
                    // spinRange is swingRange converted from degrees to meter units, for example
                    // 45 * 128 / 90 = 64.
                    int spinRange = (screen.swingRange << 7) / 90;
                    // The spin needle falls one `spinStep` per tick. Above 256 power, the step is
                    // half the power minus 104 (288 → 40); otherwise it is power/32 + 16 (256 →
                    // 24, 128 → 20).
                    int spinStep = (screen.swingPower > 256) ? ((screen.swingPower >> 1) - 104) : ((screen.swingPower >> 5) + 16);
                    int savedSpin = screen.spin;
    
                    for (int step = 0; step < 16; step += 2) {
                        // Eight sub-steps of `spinStep` × (step + 2) / 16 end exactly one
                        // `spinStep` below `savedSpin`.
                        screen.spin = savedSpin - ((spinStep * (step + 2)) >> 4);
    
                        // The needle keeps falling while it is at or above −`spinRange`, and key 5
                        // is ignored until the needle drops below `spinRange` + 64.
                        if (screen.spin >= -spinRange && (!midlet.keysPressed[5] || screen.spin >= spinRange + 64)) {
                            Graphics g = midlet.items[0].getGraphics();
                            
                            if (screen.spin < 128) {
                                // As in the power gauge, the arc is drawn as crossing lines
                                // between radii 37 and 47, and values from 128 up are drawn as a
                                // 6-pixel bar at x = 7.
                                int angleStart = (savedSpin - ((spinStep * step) >> 4)) * 90;
                                int sinStart2 = screen.sinDeg(angleStart >> 7);
                                int cosStart2 = screen.cosDeg(angleStart >> 7);
                                int angleEnd = screen.spin * 90;
                                int sinEnd2 = screen.sinDeg(angleEnd >> 7);
                                int cosEnd2 = screen.cosDeg(angleEnd >> 7);
    
                                g.setColor(0);
                                g.drawLine(
                                        61 - (cosStart2 * 37 >> 10) >> 1,
                                        103 + (sinStart2 * 37 >> 10) >> 1,
                                        61 - (cosEnd2 * 47 >> 10) >> 1,
                                        103 + (sinEnd2 * 47 >> 10) >> 1
                                );
                                g.drawLine(
                                        61 - (cosStart2 * 47 >> 10) >> 1,
                                        103 + (sinStart2 * 47 >> 10) >> 1,
                                        61 - (cosEnd2 * 37 >> 10) >> 1,
                                        103 + (sinEnd2 * 37 >> 10) >> 1
                                );
                            } else {
                                int yPrev = 76 - (savedSpin - ((spinStep * step) >> 4)) / 5 * 28 / 26;
                                int yCurrent = 76 - screen.spin / 5 * 28 / 26;
                                g.setColor(0);
                                g.fillRect(7, yPrev, 6, yCurrent + 3 - yPrev);
                            }
                        } else {
                            if (midlet.keysPressed[5]) {
                                // Pressing key 5 gives back half a step, offsetting the needle's
                                // fall during the tick the press is caught.
                                screen.spin += spinStep >> 1;
                            }
    
                            // Maps the needle to 0–128. Above +`spinRange` it becomes 0, below
                            // −`spinRange` it becomes 128, and within half a step of zero it snaps
                            // to 64. Otherwise it is 128 − (spin + range) × 64 / range, so +range
                            // → 0, 0 → 64 and −range → 128.
                            if (screen.spin > spinRange) {
                                screen.spin = 0;
                            } else if (screen.spin < -spinRange) {
                                screen.spin = 128;
                            } else if (screen.spin <= (spinStep >> 1) && screen.spin >= -(spinStep >> 1)) {
                                screen.spin = 64;
                            } else {
                                screen.spin = 128 - (screen.spin + spinRange << 6) / spinRange;
                            }
    
                            // Cubic easing around 64 pulls values toward the centre but keeps the
                            // ends. For example, 32 gives t = 32 and 64 − 8 = 56, while 0 stays 0.
                            if (screen.spin < 64) {
                                int temp = 64 - screen.spin;
                                screen.spin = 64 - ((temp * temp >> 6) * temp >> 6);
                            } else {
                                int temp = screen.spin - 64;
                                screen.spin = 64 + ((temp * temp >> 6) * temp >> 6);
                            }
    
                            // Shots below full power (256) keep only half the distance from 64.
                            // For example, 0 becomes 32.
                            if (screen.swingPower < 256) {
                                screen.spin = 64 + (screen.spin - 64 >> 1);
                            }
                            animPhase = 3;
                        }
                    }
                } else {
                    // Phase 3: Execute Swing Animation
                    if (animTimer == 13) {
                        animTimer = 12;
                    } else if (animTimer == 12) {
                        animTimer = 14;
                    } else if (animTimer == 14) {
                        midlet.setScreen(17);
                    } else if (animTimer < 6) {
                        animTimer = 6;
                    } else if (animTimer < 9 + (2 * screen.swingPower >> 8)) {
                        animTimer++;
                    } else {
                        midlet.setScreen(17);
                    }
                }
                midlet.animTimer = animTimer;
                break;
    
            case 17:
                // `stepBall` returning true keeps this state running on later ticks; scoring
                // happens on the tick it returns false.
                if (screen.stepBall()) {
                    break;
                }
    
                // Player 4's ball in the cup ends the hole in state 18 with no stroke counted.
                if (screen.currentPlayer == 4 && screen.ballX[screen.currentPlayer] == screen.cupX && screen.ballY[screen.currentPlayer] == screen.cupY) {
                    midlet.setScreen(18);
                    break;
                }
    
                int currentHole = midlet.holeIndex[screen.currentPlayer];
                if (screen.currentPlayer != 4) {
                    // Player 3 counts strokes in row 3 or, when `playerIndex` is 1, in row 5. For
                    // example, hole 4 with `playerIndex` 1 is index (3 + 2) × 18 + 4 = 94.
                    int scoreIdx = (screen.currentPlayer + ((screen.currentPlayer == 3 && screen.playerIndex == 1) ? 2 : 0)) * 18 + currentHole;
                    midlet.holeScores[scoreIdx]++;
                }
    
                // Bonus events are only checked for player 0 while `isRoundOver` is false.
                if (screen.currentPlayer == 0 && !midlet.isRoundOver()) { 
                    if (screen.ballX[0] == screen.cupX && screen.ballY[0] == screen.cupY) {
                        // `diff` is strokes minus par: 1 stroke sets event 20, −3 sets 18, −2 sets
                        // 16, −1 sets 12, and 0 sets 10.
                        int diff = midlet.holeScores[0 * 18 + currentHole] - midlet.parTable[currentHole];
                        
                        if (midlet.holeScores[0 * 18 + currentHole] == 1) {
                            midlet.bonusEvents[20] = true;
                        } else if (diff == -3) {
                            midlet.bonusEvents[18] = true;
                        } else if (diff == -2) {
                            midlet.bonusEvents[16] = true;
                            // Event 14 also needs the previous hole's row-0 score to be two under
                            // par.
                            if (currentHole > 0 && (midlet.holeScores[currentHole - 1] - midlet.parTable[currentHole - 1] == -2)) {
                                midlet.bonusEvents[14] = true;
                            }
                        } else if (diff == -1) {
                            midlet.bonusEvents[12] = true;
                            if (currentHole != 0) {
                                // Counts back from the previous hole while each score is one under
                                // par. Only runs of exactly 6, 12 or 18 set events 15, 17 or 19.
                                // The walk ignores `courseFlags`, and setting `i` to −1 stops it.
                                int birdiesInARow = 1;
                                for (int i = currentHole - 1; i >= 0; i--) {
                                    if (midlet.holeScores[i] - midlet.parTable[i] == -1) {
                                        birdiesInARow++;
                                    } else {
                                        i = -1;
                                    }
                                }
                                if (birdiesInARow == 6) {
                                    midlet.bonusEvents[15] = true;
                                } else if (birdiesInARow == 12) {
                                    midlet.bonusEvents[17] = true;
                                } else if (birdiesInARow == 18) {
                                    midlet.bonusEvents[19] = true;
                                }
                            }
                        } else if (diff == 0) {
                            midlet.bonusEvents[10] = true;
                        } else if (diff > 5 - ((screen.clubLevels[0] + screen.clubLevels[1] + screen.clubLevels[2] + screen.clubLevels[3]) >> 2)) {
                            midlet.bonusEvents[0] = true;
                        }
    
                        // Distance from where the last shot started to the cup. With `savedClub`
                        // 16 above 5120 it sets event 11. Otherwise, unless event 20 is set, it
                        // sets event 13 above 15360 and event 8 below that.
                        int distOfFirstShot = midlet.distanceOf(screen.shotStartX - screen.cupX, screen.shotStartY - screen.cupY);
                        if (screen.savedClub == 16) {
                            if (distOfFirstShot > 5120) {
                                midlet.bonusEvents[11] = true;
                            }
                        } else if (!midlet.bonusEvents[20]) {
                            if (distOfFirstShot > 15360) {
                                midlet.bonusEvents[13] = true;
                            } else {
                                midlet.bonusEvents[8] = true;
                            }
                        }
                    } else if (screen.surface == -2) {
                        midlet.bonusEvents[1] = true;
                    } else if (screen.surface == 3) {
                        midlet.bonusEvents[4] = true;
                    } else if (screen.surface == 2) {
                        midlet.bonusEvents[5] = true;
                    } else if (screen.surface == 8) {
                        // On surface 8, reaching it at par − 2 strokes sets event 6, and arriving
                        // from another surface within 171 of the cup sets event 7.
                        if (midlet.holeScores[0 * 18 + currentHole] == midlet.parTable[currentHole] - 2) {
                            midlet.bonusEvents[6] = true;
                        }
                        if (screen.savedSurface != 8 && midlet.distanceOf(screen.ballX[0] - screen.cupX, screen.ballY[0] - screen.cupY) < 171) {
                            midlet.bonusEvents[7] = true;
                        }
                    }
    
                    // First-stroke shots: away from surfaces 8 and 1, full power with spin 0 or
                    // 128 sets event 3 or 2; on them, power above 256 with spin exactly 64 sets
                    // event 9.
                    if (midlet.holeScores[0 * 18 + currentHole] == 1) {
                        if (screen.surface != 8 && screen.surface != 1) {
                            if (screen.swingPower >= 256 && screen.spin == 0) {
                                midlet.bonusEvents[3] = true;
                            } else if (screen.swingPower >= 256 && screen.spin == 128) {
                                midlet.bonusEvents[2] = true;
                            }
                        } else if (screen.swingPower > 256 && screen.spin == 64) {
                            midlet.bonusEvents[9] = true;
                        }
                    }
                }
    
                // Only a ball still outside the cup gets a new shot set up.
                if (screen.ballX[screen.currentPlayer] != screen.cupX || screen.ballY[screen.currentPlayer] != screen.cupY) {
                    screen.chooseShot();
                }
    
                // The buffer is always null here, so state 24 follows
                buffer = null;
                midlet.setScreen((buffer == null) ? 24 : 37);
                break;
    
            case 18:
                // The menu only reacts after 50 ticks. Before that, `consumeFlags` returning true
                // sets the timer to 50.
                if (midlet.animTimer > 50) {
                    input = pollInput();
                    if (input == 0) {
                        midlet.setScreen(7);
                    } else if (input == 1) {
                        // Replaying practice puts ball 4 back on the tee and returns to aiming.
                        screen.ballX[4] = screen.teeX;
                        screen.ballY[4] = screen.teeY;
                        screen.chooseShot();
                        midlet.setScreen(13);
                    }
                } else if (midlet.consumeFlags()) {
                    midlet.animTimer = 50;
                }
                break;
    
            case 21:
                if (midlet.keysPressed[5]) {
                    midlet.setScreen(13);
                }
                break;
    
            case 22:
                // Any chosen item acts only through `itemTargets` inside `pollInput`; the result
                // is not used here.
                pollInput();
                break;
    
            case 23:
            case 38:
                if (midlet.keysPressed[11] || midlet.keysPressed[5]) {
                    // State 23 returns to 22, and state 38 goes on to 39.
                    midlet.setScreen((midlet.screenState == 23) ? 22 : 39);
                } else if (midlet.keysPressed[4] || midlet.keysPressed[6]) {
                    // Left adds and right subtracts one column of scroll offset. `buildScoreImage`
                    // clamps `animTimer` to the valid range before drawing.
                    midlet.animTimer += (midlet.keysPressed[4] ? 1 : 0) - (midlet.keysPressed[6] ? 1 : 0);
                    midlet.items[0].image = null;
                    midlet.items[0].setImage(buildScoreImage());
                    midlet.consumeFlags();
                }
                break;
    
            case 24:
                // The result screen acts only on key 5; every branch ends by setting `dirty`.
                if (midlet.keysPressed[5]) {
                    if (screen.currentPlayer == 3 && screen.surface != -2 && screen.surface != 3) {
                        int dist3 = midlet.distanceOf(screen.ballX[3] - screen.cupX, screen.ballY[3] - screen.cupY);
                        int dist5 = midlet.distanceOf(screen.ballX[5] - screen.cupX, screen.ballY[5] - screen.cupY);
                        // For player 3 the ball further from the hole moves into slot 3 and
                        // playerIndex flips to match; a ball out of bounds or in the water is
                        // settled first.
                        if (dist3 <= dist5) {
                            int tempX = screen.ballX[3];
                            screen.ballX[3] = screen.ballX[5];
                            screen.ballX[5] = tempX;
                            int tempY = screen.ballY[3];
                            screen.ballY[3] = screen.ballY[5];
                            screen.ballY[5] = tempY;
                            screen.playerIndex = (byte) (1 - screen.playerIndex);
                            screen.chooseShot();
                        }
                    }
    
                    // While `animTimer` is 0, the press only re-enters state 24.
                    if (midlet.animTimer == 0) {
                        midlet.setScreen(24);
                    } else if (screen.ballX[screen.currentPlayer] == screen.cupX && screen.ballY[screen.currentPlayer] == screen.cupY) {
                        int h = midlet.holeIndex[screen.currentPlayer];
                        
                        if (screen.currentPlayer == 0) {
                            // `parScores` keeps player 0's lowest stroke count per hole, with −1
                            // meaning no count recorded yet.
                            if (midlet.holeScores[h] < midlet.parScores[h] || midlet.parScores[h] == -1) {
                                midlet.parScores[h] = midlet.holeScores[h];
                            }
                        }
    
                        int nextHole;
                        // Finds the next flagged hole after the current one. Setting `nextHole` to
                        // 50 both ends the loop and marks success; a normal loop end leaves 18,
                        // below the test value of 30.
                        for (nextHole = midlet.holeIndex[screen.currentPlayer] + 1; nextHole < 18; nextHole++) {
                            if (midlet.courseFlags[screen.currentPlayer * 18 + nextHole] == 1) {
                                midlet.holeIndex[screen.currentPlayer] = (byte) nextHole;
                                nextHole = 50;
                            }
                        }
    
                        if (nextHole > 30) {
                            // For player 3, the last earlier hole where rows 3 and 5 differ
                            // decides `playerIndex`: 0 if row 3 was lower, 1 if it was higher, and
                            // 0 if all were equal.
                            if (screen.currentPlayer == 3) {
                                screen.playerIndex = 0;
                                for (int i = 0; i < midlet.holeIndex[3]; i++) {
                                    if (midlet.holeScores[3 * 18 + i] < midlet.holeScores[5 * 18 + i]) {
                                        screen.playerIndex = 0;
                                    } else if (midlet.holeScores[3 * 18 + i] > midlet.holeScores[5 * 18 + i]) {
                                        screen.playerIndex = 1;
                                    }
                                }
                            }
                            midlet.setScreen(28);
                            midlet.busy = false;
                            return;
                        }

                        // With no further flagged hole the round ends and the player's `holeIndex`
                        // becomes −1.
                        midlet.holeIndex[screen.currentPlayer] = -1;
    
                        if (screen.currentPlayer == 2) {
                            // Player 2 compares the totals from `sumStrokeDiff` for rows 4 and 2;
                            // a positive difference counts as a win and a negative one as a loss.
                            int scoreDiff = midlet.sumStrokeDiff(2, 4) - midlet.sumStrokeDiff(2, 2);
                            if (scoreDiff > 0) midlet.matchesWon++;
                            else if (scoreDiff < 0) midlet.matchesLost++;
                        } else if (screen.currentPlayer == 0 && midlet.coins > 0) {
                            midlet.coinTotal += midlet.coins;
                        }
    
                        if (screen.currentPlayer == 0 || screen.currentPlayer == 2) {
                            // Only rounds with all 18 holes flagged can lower `bestStrokes`.
                            int roundHoleCount = 0;
                            int courseScoreSum = 0;
                            for (int i = 0; i < 18; i++) {
                                if (midlet.courseFlags[screen.currentPlayer * 18 + i] == 1) {
                                    courseScoreSum += midlet.holeScores[screen.currentPlayer * 18 + i];
                                    roundHoleCount++;
                                }
                            }
                            if (roundHoleCount == 18 && courseScoreSum < midlet.bestStrokes) {
                                midlet.bestStrokes = courseScoreSum;
                            }
                        }
    
                        midlet.setScreen(38);
                        midlet.dirty = true;
                    } else if (screen.surface == -2) {
                        // A shot that ends on surface -2 costs a stroke, except in practice, and is
                        // replayed from where it was hit.
                        if (screen.currentPlayer != 4) midlet.holeScores[(screen.currentPlayer + ((screen.currentPlayer == 3 && screen.playerIndex == 1) ? 2 : 0)) * 18 + midlet.holeIndex[screen.currentPlayer]]++;
                        screen.ballX[screen.currentPlayer] = screen.shotStartX;
                        screen.ballY[screen.currentPlayer] = screen.shotStartY;
                        screen.chooseShot();
                        midlet.setScreen(21);
                    } else {
                        // A shot ending on surface 3 costs a stroke, except in practice, but the
                        // ball stays where it stopped.
                        if (screen.surface == 3 && screen.currentPlayer != 4) {
                            midlet.holeScores[(screen.currentPlayer + ((screen.currentPlayer == 3 && screen.playerIndex == 1) ? 2 : 0)) * 18 + midlet.holeIndex[screen.currentPlayer]]++;
                        }
                        midlet.setScreen(21);
                    }
                    midlet.dirty = true;
                }
                break;
    
            case 25:
                input = pollInput();
                if (input != -1) {
                    // Item 0 replays from where the shot started, and any other item from
                    // `lastBallX`/`lastBallY`. `updateSurface` runs before `chooseShot` so the new
                    // shot uses the surface at the new spot.
                    if (input == 0) {
                        screen.ballX[screen.currentPlayer] = screen.shotStartX;
                        screen.ballY[screen.currentPlayer] = screen.shotStartY;
                    } else {
                        screen.ballX[screen.currentPlayer] = screen.lastBallX;
                        screen.ballY[screen.currentPlayer] = screen.lastBallY;
                    }
                    screen.updateSurface();
                    screen.chooseShot();
                    midlet.setScreen(21);
                }
                break;
    
            case 26:
            case 33:
                // Generic Menu Input
                input = pollInput();
                // Item 0 goes back (state 26 to 22, state 33 to 32). Item 1 abandons the round by
                // clearing `holeIndex`, then marks the data dirty.
                if (input == 0) {
                    midlet.setScreen((midlet.screenState == 26) ? 22 : 32);
                } else if (input == 1) {
                    midlet.holeIndex[screen.currentPlayer] = -1;
                    midlet.dirty = true;
                    midlet.setScreen(7);
                }
                break;
    
            case 27:
                input = pollInput();
                if (input != -1) {
                    // Any choice returns to state 8, but only item 1 resets the game.
                    if (input == 1) {
                        midlet.resetGame();
                        midlet.dirty = true;
                    }
                    midlet.setScreen(8);
                }
                break;
    
            case 28:
                // Loads the player's current hole. The third argument is true only when the
                // previous screen was state 24. The save runs after `setScreen`, so every hole
                // loaded here is saved.
                screen.loadCourse(
                        midlet.courseTable[midlet.holeIndex[screen.currentPlayer] << 1],
                        midlet.courseTable[(midlet.holeIndex[screen.currentPlayer] << 1) + 1],
                        midlet.returnState == 24
                );
                screen.renderView(true);
                midlet.setScreen(46);
                midlet.saveGame();
                break;
    
            case 30:
                // Scrollable text page
                if (pollInput() == 0) {
                    midlet.setScreen(8);
                } else {
                    // Scrolls two pixels per tick, clamped to 0 and to text height + 31 − 128. For
                    // example, a height of 200 allows up to 103.
                    midlet.animTimer += (midlet.keysPressed[8] ? 2 : 0) - (midlet.keysPressed[2] ? 2 : 0);
                    if (midlet.animTimer < 0) {
                        midlet.animTimer = 0;
                    } else if (midlet.animTimer > midlet.items[9].getTextHeight() + 30 + 1 - 128) {
                        midlet.animTimer = midlet.items[9].getTextHeight() + 30 + 1 - 128;
                    }
                }
                break;
    
            case 31:
                // Confirm a club upgrade
                input = pollInput();
                if (input == 0) {
                    midlet.setScreen(8);
                } else if (input == 1) {
                    int level = screen.clubLevels[midlet.selectedIndex];
                    // Price is 200 + 50·level·(level − 1): level 1 costs 200, level 2 costs 300
                    // and level 3 costs 500. It is taken from `coinTotal` without a balance check
                    // here.
                    midlet.coinTotal -= 200 + 50 * (level * (level - 1));
                    screen.clubLevels[midlet.selectedIndex]++;
                    midlet.dirty = true;
                    midlet.setScreen(8);
                }
                break;
    
            case 32:
                lastScrollY = midlet.scrollPos;
                input = pollInput();
                if (midlet.items[9].mode == 0 || (((lastScrollY & 0xFF) != 0) && (midlet.scrollPos & 0xFF) == 0)) {
                    int menuIndex = midlet.scrollPos >> 8;
                    midlet.items[9].setImage(midlet.getImage(2197, 1797));
                    // Item 1, and item 2 for players other than 0, shows round info. For player 0,
                    // item 2 shows text 127 with the coins, shown as 0 when negative.
                    if (menuIndex == 1 || (menuIndex == 2 && screen.currentPlayer != 0)) {
                        showPlayerInfo();
                    } else if (menuIndex == 2) {
                        midlet.items[9].copyFrom(
                                midlet.createText(
                                        midlet.replacePlaceholder(midlet.getText(127), String.valueOf((midlet.coins > 0) ? midlet.coins : 0)),
                                        0,
                                        120
                                )
                        );
                    }
                    midlet.contentHeight = midlet.items[9].getTextHeight();
                }
                if (input == 1) {
                    // Item 1 resumes by reloading the hole in state 28.
                    midlet.setScreen(28);
                    midlet.busy = false;
                    return;
                }
                break;
    
            case 34:
            case 35:
                if (midlet.keysPressed[5]) {
                    midlet.setScreen((midlet.screenState == 34) ? 21 : 22);
                } else {
                    // Scrolls only when the two panels plus a 4-pixel gap exceed 128. For example,
                    // 100 + 60 + 4 = 164 allows offsets 0–36.
                    int totalHeight = midlet.items[0].getTextHeight() + midlet.items[1].getTextHeight() + 4;
                    if (totalHeight > 128) {
                        if (midlet.keysPressed[8] && midlet.animTimer < totalHeight - 128) midlet.animTimer++;
                        if (midlet.keysPressed[2] && midlet.animTimer > 0) midlet.animTimer--;
                    }
                }
                break;
    
            case 36:
                if (midlet.keysPressed[5]) {
                    midlet.setScreen(21);
                }
                break;
    
            case 37:
                if (++midlet.animTimer > buffer.length + 14) {
                    midlet.setScreen(24);
                }
                break;
    
            case 39:
                if (midlet.keysPressed[5]) {
                    midlet.setScreen(4);
                }
                break;
    
            case 45:
                if (++midlet.animTimer > 20 || midlet.consumeFlags()) {
                    midlet.destroyApp(true);
                }
                break;
    
            case 46:
                if (++midlet.animTimer > 50 || midlet.consumeFlags()) {
                    midlet.setScreen(21);
                }
                break;
    
            default:
                // States 60–72 and 100–112 are page sequences. Item 0 moves to the next page, item
                // 1 to the previous one, and item 2 leaves. Stepping past either end also leaves,
                // to state 4 for the 100 series and state 22 for the 60 series. For example, page
                // 72 with item 0 goes to 22.
                if (midlet.screenState >= 60) {
                    int baseState = (midlet.screenState >= 100) ? 100 : 60;
                    input = pollInput();
                    if (input == 0) {
                        midlet.setScreen((midlet.screenState < baseState + 12) ? (midlet.screenState + 1) : ((midlet.screenState >= 100) ? 4 : 22));
                    } else if (input == 1) {
                        midlet.setScreen((midlet.screenState != baseState) ? (midlet.screenState - 1) : ((midlet.screenState >= 100) ? 4 : 22));
                    } else if (input == 2) {
                        midlet.setScreen((midlet.screenState >= 100) ? 4 : 22);
                    }
                }
                break;
        }
    
        // `busy` is cleared before `processKeys`, which runs only on paths that reach the end of
        // the switch.
        midlet.busy = false;
        screen.processKeys();
    }

    // Builds the scorecard image for the current player
    public final Image buildScoreImage() {
        // A player with no round in progress (`holeIndex` −1) is drawn as if past hole 18, so
        // every flagged hole gets a complete column.
        int activeHole = midlet.holeIndex[screen.currentPlayer];
        int visibleCount = 0;
        // (128 − 34) / 13 = 7 hole columns fit on screen.
        int visibleHoles = (128 - 34) / 13;
        int glyphX;
        int glyphY;
        int glyphOffsetX;
        int glyphOffsetY;
        int value;
        
        if (activeHole == -1) {
            activeHole = 18;
        }

        // Count the columns to draw
        for (int i = 0; i < 18; i++) {
            // Counts the flagged holes reached so far. Players other than 3 also get a subtotal
            // column after holes 8 and 17 once play has reached that nine. A finished 18-hole
            // round gives 18 + 2 = 20 columns.
            if (midlet.courseFlags[screen.currentPlayer * 18 + i] == 1) {
                if (activeHole >= i) {
                    visibleCount++;
                }

                if ((i == 8 || i == 17) && screen.currentPlayer != 3 && activeHole > i - 9) {
                    visibleCount++;
                }
            }
        }

        Image headerImage = midlet.cardImage;
        int cellWidth = 13;
        int groupHeaderWidth = 12;
        int cellHeight = 9;
        int spriteStep = 10;
        // 34 + 13 × 7 = 125 pixels wide; the height is the header plus 60 pixels for the rows.
        int totalCellWidth = 34 + cellWidth * visibleHoles;
        Image scorecard = midlet.createBlankImage(totalCellWidth, 60 + headerImage.getHeight());
        Graphics g = scorecard.getGraphics();
        g.setColor(0xEEEEEE);
        g.fillRect(0, 0, totalCellWidth, scorecard.getHeight());
        // Draw the header
        g.drawImage(headerImage, (totalCellWidth - headerImage.getWidth()) >> 1, 0, Graphics.LEFT | Graphics.TOP);
        // Draw the row label icons
        g.translate(0, headerImage.getHeight());
        // Each label is cut from `spriteSheet` by clipping to the target cell and drawing the
        // sheet at a negative offset, so only the wanted region shows.
        g.setClip(1, 3, 7, 7);
        g.drawImage(midlet.spriteSheet, -(5 * 7 + 2), -(3 * 14 + 1), Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 15, 12, 7);
        g.drawImage(midlet.spriteSheet, -(4 * 12), -(3 * 13 + 1), Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 26, groupHeaderWidth, 9);
        g.drawImage(midlet.spriteSheet, -(screen.currentPlayer == 1 ? 24 : 0), -(2 * spriteStep + 8), Graphics.LEFT | Graphics.TOP);

        // Only players 2 and 3 have the second score row, so only they get its label.
        if (screen.currentPlayer == 3 || screen.currentPlayer == 2) {
            g.setClip(0, 38, groupHeaderWidth, 9);
            g.drawImage(midlet.spriteSheet, -(screen.currentPlayer == 2 ? 24 : 12), -(spriteStep + 6), Graphics.LEFT | Graphics.TOP);
        }

        g.setClip(0, 50, groupHeaderWidth, cellHeight);
        g.drawImage(midlet.spriteSheet, -36, -4, Graphics.LEFT | Graphics.TOP);
        // The 42-pixel clip covers the top part of the grid; box drawing below widens it to 60 and
        // restores it afterwards.
        g.setClip(0, 0, totalCellWidth, 42);

        // Scroll so that the latest columns stay visible
        int scrollStart = visibleHoles > visibleCount ? 0 : visibleHoles - visibleCount;

        if (midlet.animTimer < 0) {
            midlet.animTimer = 0;
        } else if (midlet.animTimer > -scrollStart) {
            midlet.animTimer = -scrollStart;
        }

        // Columns are laid out from `scrolledX`, and only those with `scrolledX` ≥ 0 are painted.
        // With `animTimer` 0 the first 13 of 20 columns are skipped, so the latest columns stay in
        // view.
        int scrolledX = scrollStart + midlet.animTimer;
        int draw;
        int nDigits;
        int charOffsetWidth;

        // One column per hole, plus nine-hole subtotals and the total
        for (int row = 0; row < 19; row++) {
            for (int col = 0; col < 2; col++) {
                draw = 0;
                // Cell rows: 0 is the hole number (negative for a subtotal), 1 is par, 2 is
                // strokes, 3 is the second score row, and 4 is `parScores`.
                int[] cells = new int[5];

                if (row == 18) {
                    if (col == 0) {
                        // The total sums only holes before the active one, so a hole in progress
                        // is left out.
                        for (int hole = 0; hole < activeHole; hole++) {
                            if (midlet.courseFlags[screen.currentPlayer * 18 + hole] == 1) {
                                cells[1] += midlet.parTable[hole];
                                cells[2] += midlet.holeScores[screen.currentPlayer * 18 + hole];

                                if (screen.currentPlayer == 3 || screen.currentPlayer == 2) {
                                    cells[3] += midlet.holeScores[(screen.currentPlayer + 2) * 18 + hole];
                                }
                            }
                        }

                        draw = 1;
                    }
                } else if (midlet.courseFlags[screen.currentPlayer * 18 + row] == 1) {
                    // Columns already past the visible width are neither built nor counted.
                    if (col == 0 && activeHole >= row && scrolledX < visibleHoles) {
                        cells[0] = row + 1;
                        cells[1] = midlet.parTable[row];

                        // The active hole shows par and best score but leaves its stroke rows
                        // blank.
                        if (row != activeHole) {
                            cells[2] = midlet.holeScores[screen.currentPlayer * 18 + row];
                        }

                        if ((screen.currentPlayer == 3 || screen.currentPlayer == 2) && row != activeHole) {
                            cells[3] = midlet.holeScores[(screen.currentPlayer + 2) * 18 + row];
                        }

                        cells[4] = midlet.parScores[row];
                        draw = 1;
                    } else if (col == 1 && (row == 8 || row == 17) && screen.currentPlayer != 3 && activeHole > row - 9 && scrolledX < visibleHoles) {
                        // A negative hole number marks a nine-hole subtotal
                        cells[0] = -(row + 1);

                        for (int hole = 0; hole < activeHole; hole++) {
                            // A subtotal sums the flagged holes of its own nine (`row` − 8 to
                            // `row`) played before the active hole. Only player 2 sums the second
                            // row here.
                            if (midlet.courseFlags[screen.currentPlayer * 18 + hole] == 1 && hole <= row && hole > row - 9) {
                                cells[1] += midlet.parTable[hole];
                                cells[2] += midlet.holeScores[screen.currentPlayer * 18 + hole];

                                if (screen.currentPlayer == 2) {
                                    cells[3] += midlet.holeScores[(screen.currentPlayer + 2) * 18 + hole];
                                }
                            }
                        }
                        draw = 1;
                    }
                }

                if (draw != 0) {
                    if (scrolledX >= 0) {
                        boolean holeRow = true;
                        // Holes show up to 99 and the total up to 999; larger values get the
                        // two-bar glyph instead.
                        nDigits = 99;

                        if (row == 18) {
                            holeRow = false;
                            nDigits = 999;
                            // The total always sits at the right edge (125 − 11 = 114); hole
                            // columns sit at 18 + 13·`scrolledX`, so `scrolledX` 2 gives 44.
                            charOffsetWidth = totalCellWidth - 11;
                        } else {
                            charOffsetWidth = 18 + scrolledX * cellWidth;
                        }

                        for (int cellIndex = 0; cellIndex < 5; cellIndex++) {
                            int digitX = charOffsetWidth;
                            // Digits are drawn right to left 5 pixels apart, so the start shifts
                            // right to centre the number. One digit sits at x, two digits at x + 2
                            // and x − 3, and three at x + 5, x and x − 5.
                            if (cells[cellIndex] > 99) {
                                digitX += 5;
                            } else if (cells[cellIndex] > 9) {
                                digitX += 2;
                            }

                            // Draw the cell box
                            if (scrolledX >= 0 && cellIndex != 0 && cells[cellIndex] != 0) {
                                int x = charOffsetWidth - (holeRow ? 5 : 8);
                                int y = 1 + 12 * cellIndex;
                                int boxWidth = holeRow ? cellWidth : 18;
                                // Stroke rows 2 and 3 use a dark sunken bevel, and subtotal
                                // columns (negative `cells[0]`) get rounded corners.
                                int shaded = (cellIndex == 2 || cellIndex == 3) ? 1 : 0;
                                int rounded = (cells[0] < 0) ? 1 : 0;

                                g.setClip(0, 0, totalCellWidth, 60);
                                g.setColor(shaded != 0 ? 0xBBBBBB : 0xEEEEEE);
                                g.fillRect(x + 1, y + 1, boxWidth - 2, cellHeight);
                                g.setColor(shaded != 0 ? 0xFFFFFF : 0xBBBBBB);
                                g.drawLine(x + (rounded << 1), y, x + boxWidth - 2 - rounded, y);
                                g.drawLine(x, y + (rounded << 1), x, y + cellHeight - rounded);
                                g.setColor(shaded != 0 ? 0x777777 : 0xFFFFFF);
                                g.drawLine(x + 1 + rounded, y + 1 + cellHeight, x + boxWidth - 1 - (rounded << 1), y + 1 + cellHeight);
                                g.drawLine(x + boxWidth - 1, y + 1 + rounded, x + boxWidth - 1, y + 1 + cellHeight - (rounded << 1));

                                // Rounded boxes put single corner pixels just inside the bevel;
                                // square boxes repaint two corner pixels in the fill colour.
                                if (rounded != 0) {
                                    g.setColor(shaded != 0 ? 0xFFFFFF : 0xBBBBBB);
                                    g.drawLine(x + boxWidth - 2, y + 1, x + boxWidth - 2, y + 1);
                                    g.drawLine(x + 1, y + 1, x + 1, y + 1);
                                    g.setColor(shaded != 0 ? 0x777777 : 0xFFFFFF);
                                    g.drawLine(x + boxWidth - 2, y + cellHeight, x + boxWidth - 2, y + cellHeight);
                                    g.drawLine(x + 1, y + cellHeight, x + 1, y + cellHeight);
                                } else {
                                    g.setColor(shaded != 0 ? 0xBBBBBB : 0xEEEEEE);
                                    g.drawLine(x + boxWidth - 1, y, x + boxWidth - 1, y);
                                    g.drawLine(x, y + 1 + cellHeight, x, y + 1 + cellHeight);
                                }
                            }

                            if (cells[cellIndex] > nDigits) {
                                // Value too large to show: draw two bars instead
                                g.setClip(digitX, 4 + 12 * cellIndex, 1, 4);
                                glyphOffsetX = -40;
                                // Rows 2 and 3 draw from glyphs 5 pixels lower in `spriteSheet`
                                // than the other rows.
                                glyphOffsetY = (cellIndex == 2 || cellIndex == 3) ? 5 : 0;
                                g.drawImage(midlet.spriteSheet, digitX + glyphOffsetX, 4 + 12 * cellIndex - glyphOffsetY, Graphics.LEFT | Graphics.TOP);
                                g.setClip(digitX + 3, 4 + 12 * cellIndex, 1, 4);
                                g.drawImage(midlet.spriteSheet, digitX + 3 + glyphOffsetX, 4 + 12 * cellIndex - glyphOffsetY, Graphics.LEFT | Graphics.TOP);
                            } else {
                                if (cellIndex != 0 || cells[cellIndex] >= 0) {
                                    // Draw the digits from right to left
                                    for (value = cells[cellIndex]; value > 0; value /= 10) {
                                        g.setClip(digitX, 4 + 12 * cellIndex, 4, 5);
                                        glyphOffsetY = (cellIndex == 2 || cellIndex == 3) ? 5 : 0;
                                        g.drawImage(midlet.spriteSheet, digitX - value % 10 * 4, 4 + 12 * cellIndex - glyphOffsetY, Graphics.LEFT | Graphics.TOP);
                                        digitX -= 5;
                                    }
                                } else if (cells[cellIndex] == -9) {
                                    // Label of the front nine subtotal
                                    g.setClip(digitX - 4, 3, 7, 7);
                                    glyphOffsetX = -49;
                                    glyphY = -43;
                                    g.drawImage(midlet.spriteSheet, digitX - 4 + glyphOffsetX, glyphY, Graphics.LEFT | Graphics.TOP);
                                    glyphX = -36;
                                    g.setClip(digitX + 3, 4, 4, 5);
                                    glyphX += digitX + 3;
                                    g.drawImage(midlet.spriteSheet, glyphX, 4, Graphics.LEFT | Graphics.TOP);
                                } else {
                                    // Label of the back nine subtotal
                                    g.setClip(digitX + 1, 3, 7, 7);
                                    glyphX = -49;
                                    glyphY = -43;
                                    g.drawImage(midlet.spriteSheet, digitX + 1 + glyphX, glyphY, Graphics.LEFT | Graphics.TOP);
                                    g.setClip(digitX - 4, 4, 4, 5);
                                    glyphX = -36;
                                    glyphX += digitX - 4;
                                    g.drawImage(midlet.spriteSheet, glyphX, 4, Graphics.LEFT | Graphics.TOP);
                                }
                            }
                        }
                    }

                    // `scrolledX` counts every built column, including skipped ones, so each
                    // painted column lands one cell to the right of the previous one.
                    g.setClip(0, 0, totalCellWidth, 42);
                    scrolledX++;
                }
            }
        }

        return scorecard;
    }
}
