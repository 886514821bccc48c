/*
 * Runs the game's per-tick logic as a timer task. Each run calls step, which switches on
 * midlet.screenState. Each screen handler reads key flags, updates game data kept in the midlet's
 * public fields and on the GolfCanvas, and moves to another screen through midlet.setScreen.
 * pollInput is the shared driver for the list menus: it animates scrolling in fixed point, with
 * 256 units per item, and reports the chosen item. drawHoleInfo and drawScoreTable paint into the
 * midlet's panel widgets. step waits until midlet.busy and midlet.rendering are both clear and
 * holds busy while it works, so its updates do not overlap with whatever else sets those flags.
 */
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Its only state of its own is phase and buffer; every other value it reads or writes lives on the
 * midlet or on its canvas.
 */
public class GolfTask extends TimerTask {
	
	/**
	 * Owner whose public fields hold the screen state, key flags, menu scroll values, score tables
	 * and panels that every handler below reads and writes directly.
	 */
	public JavaGolfMIDlet midlet;
	/**
	 * Canvas taken from midlet.gameCanvas once, in the constructor; it holds the ball, hole and
	 * swing values used here.
	 */
	public GolfCanvas course;
		
	/**
	 * Message bytes picked in screen 17 for how the shot ended, or null when no message applies;
	 * screen 37 uses its length to decide how long the message stays up.
	 */
	public byte[] buffer;
	
	/**
	 * Swing sub-state for screen 16: 0 aiming, 1 power meter rising, 2 accuracy meter falling, and
	 * any other value plays out the swing frames.
	 */
	public int phase;
	
	/**
	 * The midlet must already have built gameCanvas, because the reference is copied here and not
	 * looked up again.
	 */
	public GolfTask(JavaGolfMIDlet midlet) {
		this.midlet = midlet;
		this.course = midlet.gameCanvas;
	}
	
	/**
	 * The 25 ms sleep happens while the synchronized lock is held, so a second run on this task
	 * cannot start until both the step and the pause have finished; any exception from the sleep
	 * is ignored.
	 */
	synchronized public final void run() {
		step();
		try {
			Thread.sleep( 25 );
		} catch( Exception e ) {}
	}
	
	// returns the chosen menu item or -1
	public final int pollInput() {
		// Has three modes. While a panel slide is pending it only animates that slide. When the
		// panel is fully open (scrollAnimPos 256) the up and down keys scroll its text. Otherwise
		// the up and down keys move the menu, and select or back report an item. An item whose
		// itemFlags entry is not -1 is handled here by switching to that screen, so the caller
		// sees -1 for it.
		int ret = -1;
		
		// scrollAnimTarget is the distance still to travel; it moves 64 units per tick. For
		// example, a target of 256 takes four ticks to reach, with scrollAnimPos going up by 64 on
		// each.
		if( midlet.scrollAnimTarget != 0 ) {
			if( midlet.scrollAnimTarget > 0 ) {
				midlet.scrollAnimPos += 64;
				midlet.scrollAnimTarget -= 64;
			} else {
				midlet.scrollAnimPos -= 64;
				midlet.scrollAnimTarget += 64;
			}
		} else {
			// Key 10 opens or closes the panel. 256 - pos flips between 0 and 256. When min and
			// max are equal there is nothing to animate, so the toggle is immediate and the key is
			// cleared so it is not read again.
			if( midlet.keysPressed[10] && midlet.showScrollArrows ) {
				if( midlet.panelTopMax == midlet.panelTopMin ) {
					midlet.scrollAnimPos = 256 - midlet.scrollAnimPos;
					midlet.keysPressed[10] = false;
				} else
					midlet.scrollAnimTarget = 256 - ( midlet.scrollAnimPos << 1 );
			} else if( midlet.scrollAnimPos == 256 ) {
				// Panel top is interpolated between panelTopMin and panelTopMax by
				// scrollAnimPos/256; since this branch needs scrollAnimPos 256, it works out to
				// panelTopMax.
				final int panelTop = ( midlet.panelTopMin + ( ( midlet.scrollAnimPos * ( midlet.panelTopMax - midlet.panelTopMin ) ) >> 8 ) );
				// Up to four one-pixel steps per tick. Down stops at contentHeight - panelTop + 3,
				// up stops at 0, and holding both keys only scrolls down.
				for( int k = 0; k < 4; k++ ) {
					if( midlet.scrollOffset < midlet.contentHeight - panelTop + 3 && midlet.keysPressed[8] )
						midlet.scrollOffset++;
					else if( midlet.scrollOffset > 0 && midlet.keysPressed[2] )
						midlet.scrollOffset--;
				}
			} else {
				// The low 8 bits of scrollPos are the fraction between items; new moves and
				// selections are taken only when it is 0, that is, when the menu is settled on an
				// item.
				if( ( midlet.scrollPos & 255 ) == 0 ) {
					// With a = (item + layoutMode) mod visibleCount, the up test holds unless a is
					// 0 and the down test holds unless a is visibleCount-1, so the list does not
					// wrap at that seam. Example: visibleCount 4, layoutMode 0 blocks up at item 0
					// and down at item 3. Stepping up from item 2 (512) sets scrollPos to 480.
					if( midlet.keysPressed[2] && midlet.visibleCount != 1 && ( (int)( midlet.scrollPos >> 8 ) + midlet.layoutMode + midlet.visibleCount ) % midlet.visibleCount - 1 == ( (int)( midlet.scrollPos >> 8 ) - 1 + midlet.layoutMode + midlet.visibleCount ) % midlet.visibleCount )
						midlet.scrollPos = ( ( (int)( midlet.scrollPos ) + ( midlet.visibleCount << 8 ) - 32 ) % ( midlet.visibleCount << 8 ) );
					else if( midlet.keysPressed[8] && midlet.visibleCount != 1 && ( (int)( midlet.scrollPos >> 8 ) + midlet.layoutMode + midlet.visibleCount ) % midlet.visibleCount + 1 == ( (int)( midlet.scrollPos >> 8 ) + 1 + midlet.layoutMode + midlet.visibleCount ) % midlet.visibleCount )
						midlet.scrollPos += 32;
					else if( midlet.keysPressed[5] )
						ret = (byte)( midlet.scrollPos >> 8 );
					else if( midlet.keysPressed[11] )
						ret = (byte)( midlet.pendingFlag );
				} else {
					// Forward motion: 32 units per tick until the fraction reaches 128, then a
					// jump of 128 lands on the next item. Trace: 512 → 544 → 576 → 608 → 640, and
					// 640 has fraction 128, so it becomes 768, which is item 3.
					if( ( midlet.scrollPos & 255 ) < 128 ) {
						midlet.scrollPos += 32;
						
						// onto next item
						if( ( midlet.scrollPos & 255 ) >= 128 )
							midlet.scrollPos = ( ( midlet.scrollPos + 128 ) % ( midlet.visibleCount << 8 ) );
					} else {
						// Backward motion is the mirror: 480 → 448 → 416 → 384, and 384 has
						// fraction 128, so subtracting 128 gives 256, which is item 1.
						midlet.scrollPos -= 32;
						
						// onto next item
						if( ( midlet.scrollPos & 255 ) <= 128 )
							midlet.scrollPos -= 128;
					}
				}
			}
		}
		// ret holds an item index here, either from select (key 5) or from pendingFlag (key 11).
		// It is looked up in itemFlags to see whether the item jumps straight to a screen.
		if( ret != -1 ) {
			if( midlet.itemFlags[ ret ] != -1 ) {
				midlet.setScreen( midlet.itemFlags[ ret ] );
				ret = -1;
			}
		}
		return ret;
	}
	
	/**
	 * Clears panel 9 to stageImage's size in background colour 15658734, then fills it with a
	 * summary of the current ball's round. Ball slot 0 and slot 1 read score rows 0 and 18 of
	 * scoreTable, and any other slot shows two totals from sumScores.
	 */
	public final void drawHoleInfo() {
		Graphics g = midlet.panels[9].getGraphics();
		g.setClip( 0, 0, midlet.stageImage.getWidth(), midlet.stageImage.getHeight() );
		g.setColor( 15658734 );
		g.fillRect( 0, 0, midlet.stageImage.getWidth(), midlet.stageImage.getHeight() );
		midlet.panels[9].setImage( midlet.stageImage );
		// holeIndex of -1 means the slot has no round in progress, and the panel is left blank.
		if( midlet.holeIndex[ course.currentBall ] != -1 ) {
			if( course.currentBall == 0 ) {
				
				// Hole numbers are shown 1-based (holeIndex + 1), and the stroke line shows the
				// stored count plus one. For example, hole index 4 with 2 strokes displays hole 5
				// and 3. The second line appends tigerBonus to text 112.
				midlet.panels[9].copyFrom( midlet.createMultiPanel( new String[] {
				
				midlet.substitute( midlet.getText( 57 ), String.valueOf( midlet.holeIndex[ course.currentBall ] + 1 ) ) + " - " + midlet.substitute( midlet.getText( 58 ), String.valueOf( midlet.scoreTable[ 0 + midlet.holeIndex[ course.currentBall ] ] + 1 ) ),
				
				midlet.getText( 112 ) + String.valueOf( midlet.tigerBonus ),
				
				}, new int[2], 0 ) );
				
			} else if( course.currentBall == 1 ) {
				
				// Slot 1 keeps its strokes in the second score row, starting at index 18, and
				// shows a single line.
				midlet.panels[9].copyFrom( midlet.createTextPanel( midlet.substitute( midlet.getText( 57 ), String.valueOf( midlet.holeIndex[ course.currentBall ] + 1 ) ) + " - " + midlet.substitute( midlet.getText( 58 ), String.valueOf( midlet.scoreTable[ 18 + midlet.holeIndex[ course.currentBall ] ] + 1 ) ), 0, 140 ) );
				
			} else {
				// The second total reads row currentBall + 2 through sumScores. It is labelled
				// "TW: " only for slot 2; every other slot reaching this branch uses "P2: ".
				midlet.panels[9].copyFrom( midlet.createMultiPanel( new String[] {
				
				midlet.substitute( midlet.getText( 57 ), String.valueOf( midlet.holeIndex[ course.currentBall ] + 1 ) ),
				
				"P1: " + midlet.formatScore( midlet.sumScores( course.currentBall, course.currentBall ) ),
				
				(( course.currentBall == 2 ) ? "TW: " : "P2: " ) + midlet.formatScore( midlet.sumScores( course.currentBall, (int)course.currentBall + 2) ),
				
				}, new int[3], 0 ) );
			}
		}
	}
	
	/**
	 * One logic tick. Returns early while paused, before busy is touched. Each handler may call
	 * setScreen, and any handler that returns early clears busy itself. Only the normal exit at
	 * the bottom goes on to course.applyKeys, so ticks that return early skip it.
	 */
	public final void step() {
		int k;
		
		if( midlet.paused )
			return;
		
		while( midlet.busy || midlet.rendering );
		midlet.busy = true;
		
		switch( midlet.screenState ) {
			case 0:
			case 1:
			case 2:
			case 3:
				// Screens 0 to 3 are timed screens: each moves on to the next number after 50
				// ticks, or at once when consumeKeys reports a key.
				if( ++midlet.animStep > 50 || midlet.consumeKeys() )
					midlet.setScreen( midlet.screenState + 1 );
				break;
			
			case 4: {
				// Any menu result not already redirected by itemFlags starts or resumes a round on
				// slot 0.
				if( ( k = pollInput() ) != -1 ) {
					course.currentBall = 0;
					// No round in progress: clear tigerBonus, mark all 18 holes of row 0 as
					// selected, zero their strokes, then go to screen 20.
					if( midlet.holeIndex[ course.currentBall ] == -1 ) {
						midlet.tigerBonus = 0;
						for( int z = 0; z < 18; z++ ) {
							midlet.courseFlags[ ( course.currentBall * 18 ) + z ] = 1;
							midlet.scoreTable[ ( course.currentBall * 18 ) + z ] = 0;
						}
						midlet.setScreen( 20 );
					} else {
						midlet.setScreen( 28 );
                        // Screen 28 loads the hole in progress; returning here skips applyKeys for
                        // this tick, so busy must be cleared by hand.
                        midlet.busy = false;
						return;
					}
				}
				break;
			}
			
			case 6: {
				final int prevScrollPos = midlet.scrollPos;
				k = pollInput();
				
				// The description panel is rebuilt when panel 9 has not been built yet (phase 0),
				// or on the tick the menu comes to rest. The comparison with prevScrollPos detects
				// a fraction that was nonzero before pollInput and is 0 after it.
				if( midlet.panels[9].phase == 0 || ( ( prevScrollPos & 255 ) != 0 && ( midlet.scrollPos & 255 ) == 0 ) ) {
					final int item = midlet.scrollPos >> 8;
					if( item == 1 ) {
						// Items 1, 2 and 3 describe settingsFlags bits 1, 2 and 16. Each picks one
						// of two texts by whether its bit is set, and substitutes it into a
						// template.
						midlet.panels[9].copyFrom( midlet.createTextPanel( midlet.substitute( midlet.getText( 6 ), midlet.getText( ( ( midlet.settingsFlags & 1 ) == 0 ) ? 7 : 8 ) ), 0, 140 ) );
					} else if( item == 2 ) {
						midlet.panels[9].copyFrom( midlet.createTextPanel( midlet.substitute( midlet.getText( 98 ), midlet.getText( ( ( midlet.settingsFlags & 2 ) == 0 ) ? 99 : 100 ) ), 0, 140 ) );
					} else if( item == 3 ) {
						midlet.panels[9].copyFrom( midlet.createTextPanel( midlet.substitute( midlet.getText( 154 ), midlet.getText( ( ( midlet.settingsFlags & 16 ) == 0 ) ? 99 : 100 ) ), 0, 140 ) );
					} else {
						final Graphics g = midlet.panels[9].getGraphics();
						g.setClip( 0, 0, midlet.stageImage.getWidth(), midlet.stageImage.getHeight() );
						g.setColor( 15658734 );
						g.fillRect( 0, 0, midlet.stageImage.getWidth(), midlet.stageImage.getHeight() );
						midlet.panels[9].setImage( midlet.stageImage );
					}
					// contentHeight bounds the text scroll in pollInput, so it is refreshed after
					// each panel rebuild.
					midlet.contentHeight = midlet.panels[9].getContentHeight();
				}
				// Items 1 to 3 toggle their bit and mark the settings for saving. They then
				// re-enter screen 6 so the menu is rebuilt with the new value.
				switch( k ) {
					case 1:
						if( ( midlet.settingsFlags & 1 ) == 0 )
							midlet.settingsFlags |= 1;
						else
							midlet.settingsFlags &= ~1;
						midlet.dirtySave = true;
						midlet.setScreen( 6 );
						break;
					case 2:
						if( ( midlet.settingsFlags & 2 ) == 0 )
							midlet.settingsFlags |= 2;
						else
							midlet.settingsFlags &= ~2;
						midlet.dirtySave = true;
						midlet.setScreen( 6 );
						break;
					case 3:
						if( ( midlet.settingsFlags & 16 ) == 0 )
							midlet.settingsFlags |= 16;
						else
							midlet.settingsFlags &= ~16;
						midlet.dirtySave = true;
						midlet.setScreen( 6 );
						break;
					case 4:
						midlet.setScreen( 40 );
						break;
					case 0:
						midlet.setScreen( 4 );
						break;
				}
				break;
			}
			
			case 7: {
				final int prevScrollPos = midlet.scrollPos;
				k = pollInput();
				// Same settle test as screen 6. Item 1 selects slot 4, and items 2 to 5 select
				// slots 0 to 3 and show their round summary. course.currentBall therefore always
				// matches the settled item before key 5 can pick it.
				if( midlet.panels[9].phase == 0 || ( ( prevScrollPos & 255 ) != 0 && ( midlet.scrollPos & 255 ) == 0 ) ) {
					final int item = midlet.scrollPos >> 8;
					
					final Graphics g = midlet.panels[9].getGraphics();
					g.setClip( 0, 0, midlet.stageImage.getWidth(), midlet.stageImage.getHeight() );
					g.setColor( 15658734 );
					g.fillRect( 0, 0, midlet.stageImage.getWidth(), midlet.stageImage.getHeight() );
					midlet.panels[9].setImage( midlet.stageImage );
					
					if( item == 1 ) {
						course.currentBall = 4;
					} else if( item >= 2 && item <= 5 ) {
						course.currentBall = (byte)( item - 2 );
						drawHoleInfo();
					}
					midlet.contentHeight = midlet.panels[9].getContentHeight();
				}
				// Items 2 and 3 go to hole-range choice (9) when no round is running, or to the
				// round menu (32) otherwise. Items 1, 4 and 5 lead to screens 10, 20 or 11.
				switch( k ) {
					case 1:
						midlet.setScreen( 10 );
						break;
					case 2:
					case 3:
						midlet.setScreen( ( midlet.holeIndex[ course.currentBall ] == -1 ) ? 9 : 32 );
						break;
					case 4:
					case 5:
						// Items 4 and 5 (slots 2 and 3) select all holes and zero their rows. Item
						// 5 also zeroes the row two slots up; for slot 3 that is row 5, starting
						// at 90. It resets holeNumber to 0 before going to hole picking on screen
						// 11.
						if( midlet.holeIndex[ course.currentBall ] == -1 ) {
							for( int z = 0; z < 18; z++ ) {
								midlet.courseFlags[ ( course.currentBall * 18 ) + z ] = 1;
								midlet.scoreTable[ ( course.currentBall * 18 ) + z ] = 0;
								if( k == 5 )
									midlet.scoreTable[ ( ( course.currentBall + 2 ) * 18 ) + z ] = 0;
							}
							if( k == 4 ) {
								midlet.setScreen( 20 );
							} else {
								course.holeNumber = 0;
								midlet.setScreen( 11 );
							}
						} else
							midlet.setScreen( 32 );
						break;
				}
				break;
			}
			
			case 8: {
				final int prevScrollPos = midlet.scrollPos;
				if( ( k = pollInput() ) == -1 ) {
					// pollInput may already have switched screens through itemFlags, so the panel
					// is only rebuilt if the tick is still on screen 8.
					if( ( midlet.panels[7].phase == 0 || ( ( prevScrollPos & 255 ) != 0 && ( midlet.scrollPos & 255 ) == 0 ) ) && midlet.screenState == 8 ) {
						final int item = midlet.scrollPos >> 8;
						
						switch( item ) {
							case 0:
							case 5: {
								final Graphics g = midlet.panels[7].getGraphics();
								g.setClip( 0, 0, midlet.stageImage.getWidth(), midlet.stageImage.getHeight() );
								g.setColor( 15658734 );
								g.fillRect( 0, 0, midlet.stageImage.getWidth(), midlet.stageImage.getHeight() );
								midlet.panels[7].setImage( midlet.stageImage );
								midlet.panels[8].phase = 0;
								break;
							}
							
							case 6: {
								// Items 0 and 5 show a blank panel and item 6 shows text 103. Both
								// set panel 8's phase to 0 so its height is left out of
								// contentHeight below.
								midlet.panels[7].copyFrom( midlet.createTextPanel( midlet.getText( 103 ), 2, 140 ) );
								midlet.panels[8].phase = 0;
								break;
							}
							
							default: {
								// Items 1 to 4 map to playerSkills index item-1. The label is text
								// 20+item-1. The level text is 24+level-1 for items 1 and 2 and
								// 28+level-1 for items 3 and 4. For example, item 3 at level 2
								// reads text 22 and text 29.
								midlet.panels[7].copyFrom( midlet.createTextPanel( midlet.getText( 20 + item - 1 ) + ": " + midlet.getText( ( item < 3 ) ? ( 24 + course.playerSkills[ item - 1 ] - 1 ) : ( 28 + course.playerSkills[ item - 1 ] - 1 ) ), 1, 140 ) );
								// draw badges
								midlet.panels[8].setImage( midlet.smallBarImage );
								
								final Graphics stampGraphics = midlet.panels[8].getGraphics();
								stampGraphics.setColor( 15658734 );
								// Panel 8 is repainted as a 58×13 strip holding four 13-pixel
								// boxes at a 15-pixel pitch: x = 0, 15, 30, 45.
								stampGraphics.fillRect( 0, 0, 58, 13 );
								
								for( k = 0; k < 4; k++ ) {
									// Boxes at index at or above the skill level are drawn empty.
									// The rest are filled, bevelled the other way and given a 7×7
									// piece of badgeImage. So level 2 fills boxes 0 and 1.
									if( k >= course.playerSkills[ item - 1 ] ) {
										stampGraphics.setColor( 7846877 );
										stampGraphics.drawLine( k * 15, 0, k * 15, 11 );
										stampGraphics.drawLine( k * 15, 0, k * 15 + 11, 0 );
										
										stampGraphics.setColor( 16777215 );
										stampGraphics.drawLine( k * 15 + 12, 1, k * 15 + 12, 12 );
										stampGraphics.drawLine( k * 15 + 1, 12, k * 15 + 12, 12 );
									} else {
										stampGraphics.setColor( 12303291 );
										stampGraphics.fillRect( k * 15, 0, 13, 13 );
										
										stampGraphics.setColor( 15658734 );
										stampGraphics.drawLine( k * 15, 0, k * 15, 11 );
										stampGraphics.drawLine( k * 15, 0, k * 15 + 11, 0 );
										
										stampGraphics.setColor( 7829367 );
										stampGraphics.drawLine( k * 15 + 12, 1, k * 15 + 12, 12 );
										stampGraphics.drawLine( k * 15 + 1, 12, k * 15 + 12, 12 );
										
										// draw badge
										stampGraphics.setClip( k * 15 + 3, 3, 7, 7 );
										stampGraphics.drawImage( midlet.badgeImage, ( k * 15 + 3 ) - 9, -2, Graphics.TOP | Graphics.LEFT );
										
										// Resets the clip to the whole strip so the next box's
										// lines are not cut to the previous badge window.
										stampGraphics.setClip( 0, 0, 58, 13 );
									}
								}
								break;
							}
						}
						// The two panels are stacked with one pixel between them when the badge
						// strip is in use.
						if( midlet.panels[8].phase == 0 )
							midlet.contentHeight = midlet.panels[7].getContentHeight();
						else
							midlet.contentHeight = midlet.panels[7].getContentHeight() + midlet.panels[8].getContentHeight() + 1;
					}
				} else {
					// Menu item k is skill index k-1, which screen 31 reads as selectedIndex when
					// pricing the upgrade.
					midlet.selectedIndex = k - 1;
					midlet.setScreen( 31 );
				}
				break;
			}
			
			case 9: {
				if( ( k = pollInput() ) > 0 ) {
					midlet.tigerBonus = 0;
					for( int z = 0; z < 18; z++ ) {
						// Item 2 selects holes 0 to 8 and item 3 selects 9 to 17; item 1 keeps
						// both bounds at 0 and 18 and selects all. Item 0 is ignored by the k > 0
						// test.
						midlet.courseFlags[ ( course.currentBall * 18 ) + z ] = (byte)( ( z >= ( ( k == 3 ) ? 9 : 0 ) && z < ( ( k == 2 ) ? 9 : 18 ) ) ? 1 : 0 );
						midlet.scoreTable [ ( course.currentBall * 18 ) + z ] = 0;
					}
					midlet.setScreen( 20 );
				}
				break;
			}
			
			case 10:
			case 11: {
				// pollInput returns items only when the grid panel is not fully open. The grid
				// keys below only act when scrollAnimPos is 256, the state in which pollInput
				// returns -1.
				if( ( k = pollInput() ) == 1 )
					midlet.setScreen( 7 );
				else if( k == 0 ) {
					if( midlet.screenState == 10 ) {
						midlet.setScreen( 12 );
	                    midlet.busy = false;
						return;
					} else {
						// Screen 11 edits row 54 to 71 of courseFlags (slot 3) and needs at least
						// one selected hole before starting.
						int selectedHoles = 0;
						for( k = 0; k < 18; k++ )
							selectedHoles += midlet.courseFlags[ 54 + k ];
						if( selectedHoles != 0 )
							midlet.setScreen( 20 );
					}
				} else {
					if( midlet.scrollAnimPos == 256 ) {
						// The 18 holes form two rows of nine. Up or down adds 9 mod 18, left adds
						// 17 (one back) and right adds 1. For example, index 0 goes left to 17 and
						// down to 9.
						if( midlet.keysPressed[2] || midlet.keysPressed[8] )
							midlet.selectedIndex = ( midlet.selectedIndex + 9 ) % 18;
						if( midlet.keysPressed[4] )
							midlet.selectedIndex = ( midlet.selectedIndex + 17 ) % 18;
						if( midlet.keysPressed[6] )
							midlet.selectedIndex = ( midlet.selectedIndex + 1 ) % 18;
						// Select toggles the hole's flag on screen 11 and records the highlighted
						// hole as hoverIndex on screen 10. consumeKeys makes each press move the
						// cursor only once.
						if( midlet.keysPressed[5] ) {
							if( midlet.screenState == 11 )
								midlet.courseFlags[ 54 + midlet.selectedIndex ] = (byte)( 1 - midlet.courseFlags[ 54 + midlet.selectedIndex ] );
							else
								midlet.hoverIndex = midlet.selectedIndex;
						}
						midlet.consumeKeys();
					}
				}
				break;
			}
			
			case 12:
				// dataInts holds two ints per hole, at 2·hole and 2·hole+1, which are handed to
				// loadCourse. Coming from the grid screens, the hovered hole is loaded.
				switch( midlet.returnState ) {
					case 10:
					case 11:
						course.loadCourse( midlet.dataInts[ midlet.hoverIndex << 1 ], midlet.dataInts[ ( midlet.hoverIndex << 1 ) + 1 ], true );
						break;
					default:
						// Otherwise the first selected hole of the current slot is loaded and
						// stored as holeIndex. Setting k to 18 ends the loop after that first
						// match.
						for( k = 0; k < 18; k++ ) {
							if( midlet.courseFlags[ ( course.currentBall * 18 ) + k ] == 1 ) {
								course.loadCourse( midlet.dataInts[ k << 1 ], midlet.dataInts[ ( k << 1 ) + 1 ], true );
								midlet.holeIndex[ course.currentBall ] = (byte)k;
								k = 18;
							}
						}
						break;
				}
				course.renderCourseImages( true );
				midlet.setScreen( 21 );
				break;
			
			case 13:
				course.handleInput();
				if( midlet.keysPressed[5] )
					midlet.setScreen( 16 );
				else if( midlet.keysPressed[10] )
					midlet.setScreen( 22 );
				else if( midlet.keysPressed[0] ) {
					// When the heading differs from the base heading, screen 29 is current while
					// renderPerspective runs, and only then is screen 14 set.
					if( course.baseHeading != course.ballHeading[ course.currentBall ] ) {
						midlet.setScreen( 29 );
						course.renderPerspective( true );
					}
					midlet.setScreen( 14 );
				} else if( course.currentBall != 4 ) {
					if( midlet.keysPressed[11] )
						midlet.setScreen( 21 );
				}
				
				break;
			
			case 14:
				course.handleInput();
				if( midlet.keysPressed[5] )
					midlet.setScreen( 16 );
				else if( midlet.keysPressed[11] || midlet.keysPressed[0] )
					midlet.setScreen( 13 );
				else if( midlet.keysPressed[10] )
					midlet.setScreen( 22 );
				break;
			
			case 16: {
				// The swing only advances when selectedIndex is at least 8; otherwise this tick
				// changes nothing here.
				if( midlet.selectedIndex >= 8 ) {
					int anim = midlet.animStep;
					
					if( phase == 0 ) {
						if( ( midlet.keysPressed[2] || midlet.keysPressed[8] ) && course.selectedClub[ course.currentBall ] != 16 ) {
							// Down adds 8 and up subtracts 8, clamped to 0..64. For example, 24
							// with down gives 32, and 64 with down stays 64. Club 16 has no drag
							// adjustment.
							int newDragFactor = course.dragFactor + ( ( ( midlet.keysPressed[8] ? 1 : 0 ) - ( midlet.keysPressed[2] ? 1 : 0 ) ) << 3 );
							if( newDragFactor < 0 )
								newDragFactor = 0;
							else if( newDragFactor > 64 )
								newDragFactor = 64;
							if( newDragFactor != course.dragFactor )
								course.dragFactor = newDragFactor;
						}
						
						// Back returns to whichever view is active (viewMode 2 maps to screen 14),
						// re-rendering the perspective first when going to 14.
						if( midlet.keysPressed[11] ) {
							if( course.viewMode == 2 ) {
								midlet.setScreen( 29 );
								course.renderPerspective( true );
							}
							midlet.setScreen( ( course.viewMode == 2 ) ? 14 : 13 );
						} else if( midlet.keysPressed[5] ) {
							phase = 1;
							course.swingPower = 0;
							// The select key is cleared when the meter starts, so the same press
							// does not also stop it in phase 1.
							midlet.keysPressed[5] = false;
						}
					} else if( phase == 1 ) {
						// Frame choice: club 16 uses frame 13, other clubs go from frame 1 to 5 as
						// power rises, since 1 + 4·power/256 is 5 at power 280.
						if( course.selectedClub[ course.currentBall ] == 16 )
							anim = 13;
						else
							anim = 1 + ( ( 4 * course.swingPower ) >> 8 );
						// Each tick adds 2 eight times, 16 in all, until power passes 280 or
						// select is pressed. Then phase 2 starts with swingOffset at the reached
						// power.
						if( course.swingPower <= 280 && !midlet.keysPressed[5] ) {
							final Graphics g = midlet.panels[0].getGraphics();
							g.setColor( 0 );
							int result;
							for( k = 0; k < 8; k++ ) {
								course.swingPower += 2;
								
								if( course.swingPower < 128 ) {
									final int sinA = course.sinDeg( ( ( course.swingPower - 2 ) * 90 ) >> 7 );
									final int cosA = course.cosDeg( ( ( course.swingPower - 2 ) * 90 ) >> 7 );
									final int sinB = course.sinDeg( ( course.swingPower * 90 ) >> 7 );
									final int cosB = course.cosDeg( ( course.swingPower * 90 ) >> 7 );
									// Below 128 the meter is an arc around (61,103) at radius 41
									// to 43, angle power·90/128 degrees. The two crossed lines
									// draw each 2-unit segment. The trailing >>1 applies to each
									// whole coordinate, because shifts bind looser than + and -,
									// so the dial is drawn at half scale.
									g.drawLine(
										61 - ( ( cosA * 41 ) >> 10 ) >> 1,
										103 + ( ( sinA * 41 ) >> 10 ) >> 1,
										61 - ( ( cosB * 43 ) >> 10 ) >> 1,
										103 + ( ( sinB * 43 ) >> 10 ) >> 1
									);
									g.drawLine(
										61 - ( ( cosA * 43 ) >> 10 ) >> 1,
										103 + ( ( sinA * 43 ) >> 10 ) >> 1,
										61 - ( ( cosB * 41 ) >> 10 ) >> 1,
										103 + ( ( sinB * 41 ) >> 10 ) >> 1
									);
								} else {
									// Above 128 the meter becomes a vertical bar rising from y 76.
									// For power 130: (128/5)·28/26 = 26 gives a top of 50,
									// (130/5)·28/26 = 28 gives 48, so the rect is 1 pixel tall.
									result = 76 - ( ( course.swingPower - 2 ) / 5 ) * 28 / 26;
									g.fillRect( 9, result, 2, 76 - ( course.swingPower / 5 ) * 28 / 26 + 3 - result );
								}
							}
						} else {
							phase = 2;
							course.swingOffset = course.swingPower;
							midlet.keysPressed[5] = false;
						}
					} else if( phase == 2 ) {
						int result;
						int thing;
						int offset;
						
						if( course.selectedClub[ course.currentBall ] != 16 && anim == 1 )
							anim = 2;
						// thing = elapsedTicks·128/90 is the half-width of the window around 0 in
						// which a second press counts as a hit.
						thing = course.elapsedTicks << 7;
						thing = thing / 90;
						// Per-tick fall of the needle. Power 272 gives 136 - 104 = 32, and power
						// 200 gives 200/32 + 16 = 22, so full swings fall faster.
						offset = ( ( course.swingPower > 256 ) ? ( ( course.swingPower >> 1 ) - 104 ) : ( ( course.swingPower >> 5 ) + 16 ) );
						final int tempSwingOffset = course.swingOffset;
						for( k = 0; k < 16; k++ ) {
							// Each tick is split into 16 sub-steps of offset/16, so the needle
							// drawing is smooth and a press or a window exit is found to within a
							// sixteenth of a tick.
							course.swingOffset = ( tempSwingOffset - ( ( offset * ( k + 1 ) ) >> 4 ) );
							// Drawing goes on while the needle is above -thing, and, once select
							// is pressed, while it is still at least thing+64 above zero.
							// Otherwise this sub-step settles the accuracy.
							if( course.swingOffset >= -thing && ( !midlet.keysPressed[5] || course.swingOffset >= thing + 64 ) ) {
								final Graphics g = midlet.panels[0].getGraphics();
								
								if( course.swingOffset < 128 ) {
									final int sinA = course.sinDeg( ( ( tempSwingOffset - ( ( offset * k ) >> 4 ) ) * 90 ) >> 7 );
									final int cosA = course.cosDeg( ( ( tempSwingOffset - ( ( offset * k ) >> 4 ) ) * 90 ) >> 7 );
									final int sinB = course.sinDeg( ( course.swingOffset * 90 ) >> 7 );
									final int cosB = course.cosDeg( ( course.swingOffset * 90 ) >> 7 );
									result = 0;
									
									g.setColor( 0 );
									g.drawLine(
										61 - ( ( cosA * ( 37 + result * 2 ) ) >> 10 ) >> 1,
										103 + ( ( sinA * ( 37 + result * 2 ) ) >> 10 ) >> 1,
										61 - ( ( cosB * ( 47 - result * 2 ) ) >> 10 ) >> 1,
										103 + ( ( sinB * ( 47 - result * 2 ) ) >> 10 ) >> 1
									);
									g.drawLine(
										61 - ( ( cosA * ( 37 + result * 2 ) ) >> 10 ) >> 1,
										103 + ( ( sinA * ( 37 + result * 2 ) ) >> 10 ) >> 1,
										61 - ( ( cosB * ( 37 + result * 2 ) ) >> 10 ) >> 1,
										103 + ( ( sinB * ( 37 + result * 2 ) ) >> 10 ) >> 1
									);
								} else {
									result = ( 76 - ( ( ( tempSwingOffset - ( ( offset * k ) >> 4 ) ) ) / 5 ) * 28 / 26 );
									final int offsetY = ( 76 - ( ( course.swingOffset ) / 5 ) * 28 / 26 ) - result + 3;
									g.setColor( 0 );
									g.fillRect( 7, result, 6, offsetY );
								}
							} else {
								// A press adds back half a step, centring the result in the
								// sub-step. The value is then scored: above the window 0, below it
								// 128, within ±offset/2 of zero exactly 64, and otherwise linear
								// from 128 at -thing to 0 at +thing.
								if( midlet.keysPressed[5] )
									course.swingOffset += offset >> 1;
								if( course.swingOffset > thing )
									course.swingOffset = 0;
								else if( course.swingOffset < -thing )
									course.swingOffset = 128;
								else if( course.swingOffset <= ( offset >> 1 ) && course.swingOffset >= -( offset >> 1 ) )
									course.swingOffset = 64;
								else
									course.swingOffset = 128 - ( ( thing + course.swingOffset ) << 6 ) / thing;
								// The distance from 64 is cubed over 4096, which pulls near misses
								// toward 64. For example, 32 gives r 32, then (32·32>>6)·32>>6 =
								// 8, so the result is 56. A distance of 64 stays 64.
								if( course.swingOffset < 64 ) {
									result = (int)( 64 - course.swingOffset );
									course.swingOffset = (int)( 64 - ( ( ( ( result * result ) >> 6 ) * result ) >> 6 ) );
								} else {
									result = (int)( course.swingOffset - 64 );
									course.swingOffset = (int)( 64 + ( ( ( ( result * result ) >> 6 ) * result ) >> 6 ) );
								}
								// Swings under full power halve the deviation, so for instance 56
								// becomes 60.
								if( course.swingPower < 256 )
									course.swingOffset = (int)( 64 + ( ( (int)course.swingOffset - 64 ) >> 1 ) );
								phase = 3;
							}
						}
					} else if( anim == 13 )
						anim = 12;
					else if( anim == 12 )
						anim = 14;
					else if( anim == 14 )
						midlet.setScreen( 17 );
					else if( anim < 6 )
						anim = 6;
					else if( anim < 9 + ( 2 * course.swingPower >> 8 ) )
						++anim;
					else
						midlet.setScreen( 17 );
					// animStep carries the swing frame between ticks. After phase 2, club 16 plays
					// frames 13, 12, 14. Other clubs jump to 6 and count up to 9 + 2·power/256,
					// which is 11 at power 280. After the last frame the screen becomes 17.
					midlet.animStep = anim;
				}
				break;
			}
			
			case 17: {
				
				// Acts once course.nextBall() reports false. Slot 4 holed goes to screen 18 and is
				// not scored.
				if( !course.nextBall() ) {
					if( course.currentBall == 4 && course.ballX[ course.currentBall ] == course.holeX && course.ballY[ course.currentBall ] == course.holeY ) {
						midlet.setScreen( 18 );
						break;
					}
					final byte hole = midlet.holeIndex[ course.currentBall ];
					// Slot 3 with holeNumber 1 scores into row 5 instead of row 3, so each team
					// keeps its own stroke row.
					k = course.currentBall + ( ( course.currentBall == 3 && course.holeNumber == 1 ) ? 2 : 0 );
					if( course.currentBall != 4 )
						++midlet.scoreTable[ ( ( k ) * 18 ) + hole ];
					// Achievement flags are only raised for slot 0 and only while hasAllStats is
					// false. difference is strokes minus baseCosts for the hole, so -1 is one
					// under.
					if( course.currentBall == 0 && !midlet.hasAllStats() ) {
						int difference;
						if( course.ballX[ 0 ] == course.holeX && course.ballY[ 0 ] == course.holeY ) {
							difference = midlet.scoreTable[ 0 + hole ] - midlet.baseCosts[ hole ];
							if( midlet.scoreTable[ 0 + hole ] == 1 ) {
								midlet.pickedFlags[ 20 ] = true;
							} else if( difference == -3 ) {
								midlet.pickedFlags[ 18 ] = true;
							} else if( difference == -2 ) {
								midlet.pickedFlags[ 16 ] = true;
								if( hole > 0 && midlet.scoreTable[ 0 + hole - 1 ] - midlet.baseCosts[ hole - 1 ] == -2 ) {
									midlet.pickedFlags[ 14 ] = true;
								}
							} else if( difference == -1 ) {
								midlet.pickedFlags[ 12 ] = true;
								if( hole != 0 ) {
									// find out streak of birdies
									k = 1;
									for( int z = hole - 1; z >= 0; z-- ) {
										if( midlet.scoreTable[ 0 + z ] - midlet.baseCosts[ z ] == -1 ) {
											++k;
										} else {
											z = -1;
										}
									}
									// The streak counts consecutive earlier holes at one under,
									// including this one, and only exact lengths 6, 12 and 18
									// raise a flag.
									if( k == 6 )
										midlet.pickedFlags[ 15 ] = true;
									else if( k == 12)
										midlet.pickedFlags[ 17 ] = true;
									else if( k == 18)
										midlet.pickedFlags[ 19 ] = true;
								}
							} else if( difference == 0 ) {
								midlet.pickedFlags[ 10 ] = true;
							} else if( difference > 5 - ( ( course.playerSkills[ 0 ] + course.playerSkills[ 1 ] + course.playerSkills[ 2 ] + course.playerSkills[ 3 ] ) >> 2 ) ) {
								midlet.pickedFlags[ 0 ] = true;
							}
							// Distance from the tee to the hole, measured with distanceScore. A
							// last shot with club 16 from beyond 5120 sets flag 11; other holed
							// shots set 13 beyond 15360 or 8 otherwise, unless flag 20 is set.
							k = midlet.distanceScore( course.startX - course.holeX, course.startY - course.holeY );
							if( course.lastClub == 16 ) {
								if( k > 5120 )
									midlet.pickedFlags[ 11 ] = true;
							} else if( !midlet.pickedFlags[ 20 ] )
								midlet.pickedFlags[ k > 15360 ? 13 : 8 ] = true;
						} else if( course.surfaceType == -2 )
							midlet.pickedFlags[ 1 ] = true;
						else if( course.surfaceType == 3 )
							midlet.pickedFlags[ 4 ] = true;
						else if( course.surfaceType == 2 )
							midlet.pickedFlags[ 5 ] = true;
						else if( course.surfaceType == 8 ) {
							if( midlet.scoreTable[ 0 + hole ] == midlet.baseCosts[ hole ] - 2 )
								midlet.pickedFlags[ 6 ] = true;
							// Flag 7 is raised when the ball lands within 171 of the hole on
							// surface 8, coming from a different surface.
							if( course.lastSurface != 8 && midlet.distanceScore( course.ballX[ 0 ] - course.holeX, course.ballY[ 0 ] - course.holeY ) < 171 )
								midlet.pickedFlags[ 7 ] = true;
						}
						// Only the first stroke of a hole is checked here. On surface 8 or 1 it
						// needs power over 256 with a dead-centre 64. Elsewhere, a full-power shot
						// whose accuracy hit either extreme sets flag 3 (0) or flag 2 (128).
						if( midlet.scoreTable[ 0 + hole ] == 1 ) {
							if( course.surfaceType == 8 || course.surfaceType == 1 ) {
								if( course.swingPower > 256 && course.swingOffset == 64 )
									midlet.pickedFlags[ 9 ] = true;
							} else {
								if( course.swingPower >= 256 && course.swingOffset == 0 )
									midlet.pickedFlags[ 3 ] = true;
								else if( course.swingPower >= 256 && course.swingOffset == 128 )
									midlet.pickedFlags[ 2 ] = true;
							}
						}
					}
					if( ( course.ballX[ course.currentBall ] != course.holeX || course.ballY[ course.currentBall ] != course.holeY ) )
						course.autoAim();
					// buffer is cleared first so it stays null when no message matches; screen 24
					// is then entered directly instead of through screen 37.
					buffer = null;
					if( course.ballX[ course.currentBall ] == course.holeX && course.ballY[ course.currentBall ] == course.holeY && midlet.scoreTable[ ( course.currentBall + ( ( course.currentBall == 3 && course.holeNumber == 1 ) ? 2 : 0 ) ) * 18 + hole ] == 1 ) {
						/* hole in one */
						buffer = midlet.readBytes( 37661, 15 );
					} else if( course.surfaceType == 5 )
						buffer = midlet.readBytes( 37613, 9 );
					else if( course.surfaceType == 2 )
						buffer = midlet.readBytes( 37622, 9 );
					else if( course.surfaceType == 3 )
						buffer = midlet.readBytes( 37631, 10 );
					else if( course.surfaceType == 0 )
						buffer = midlet.readBytes( 37641, 7 );
					else if( course.surfaceType == -2 )
						buffer = midlet.readBytes( 37648, 13 );
					midlet.setScreen(( buffer == null ) ? 24 : 37 );
				}
				break;
			}
			
			case 18:
				// The first 50 ticks only count up, and a key skips to the end. After that, item 0
				// leaves to screen 7 and item 1 puts slot 4 back at the flag position to play
				// again.
				if( midlet.animStep > 50 ) {
					if( ( k = pollInput() ) == 0 )
						midlet.setScreen( 7 );
					else if( k == 1 ) {
						course.ballX[ 4 ] = course.flagX;
						course.ballY[ 4 ] = course.flagY;
						course.autoAim();
						midlet.setScreen( 13 );
					}
				} else if( midlet.consumeKeys() )
					midlet.animStep = 50;
				break;
			
			case 21:
				if( midlet.keysPressed[5] )
					midlet.setScreen( 13 );
				break;
			
			case 22:
				// Item 3 switches to the other view, rendering the perspective when entering 14
				// with a changed heading. Item 2 resumes the view that was active.
				if( ( k = pollInput() ) == 3 ) {
					if( course.viewMode == 2 )
						midlet.setScreen( 13 );
					else {
						if( course.baseHeading != course.ballHeading[ course.currentBall ] ) {
							midlet.setScreen( 29 );
							course.renderPerspective( true );
						}
						midlet.setScreen( 14 );
					}
				} else if( k == 2 )
					midlet.setScreen( ( course.viewMode == 2 ) ? 14 : 13 );
				break;
			
			case 23:
			case 38:
				if( midlet.keysPressed[11] || midlet.keysPressed[5] )
					midlet.setScreen( ( midlet.screenState == 23 ) ? 22 : 39 );
				else if( midlet.keysPressed[4] || midlet.keysPressed[6] ) {
					// Left adds 1 and right subtracts 1, and drawScoreTable clamps the result into
					// the scrollable range before using it.
					midlet.animStep += ( midlet.keysPressed[4] ? 1 : 0 ) - ( midlet.keysPressed[6] ? 1 : 0 );
					drawScoreTable( 0 );
					midlet.consumeKeys();
				}
				break;
			
			case 24: {
				if( midlet.keysPressed[5] ) {
					// the team plays the ball lying farther from the hole
					if( course.currentBall == 3 && midlet.distanceScore( course.ballX[ 3 ] - course.holeX, course.ballY[ 3 ] - course.holeY ) <= midlet.distanceScore( course.ballX[ 5 ] - course.holeX, course.ballY[ 5 ] - course.holeY ) ) {
						// The swap keeps slot 3 as the ball to play, and flipping holeNumber keeps
						// screen 17's row choice (3 or 5) tied to the team that owns that ball.
						int swap = course.ballX[ 3 ];
						course.ballX[ 3 ] = course.ballX[ 5 ];
						course.ballX[ 5 ] = swap;
						swap = course.ballY[ 3 ];
						course.ballY[ 3 ] = course.ballY[ 5 ];
						course.ballY[ 5 ] = swap;
						course.holeNumber = (byte)( 1 - course.holeNumber );
						course.autoAim();
					}
					// animStep 0 re-enters screen 24 rather than acting on the press.
					if( midlet.animStep == 0 ) {
						midlet.setScreen( 24 );
					} else if( course.ballX[ course.currentBall ] == course.holeX && course.ballY[ course.currentBall ] == course.holeY ) {
						k = midlet.holeIndex[ course.currentBall ];
						// parScores keeps slot 0's best stroke count per hole, with -1 meaning no
						// score yet.
						if( course.currentBall == 0 && ( midlet.scoreTable[ 0 + k ] < midlet.parScores[ k ] || midlet.parScores[ k ] == -1 ) )
							midlet.parScores[ k ] = midlet.scoreTable[ 0 + k ];
						
						// advance to the next selected hole
						for( k = midlet.holeIndex[ course.currentBall ] + 1; k < 18; k++ ) {
							// k is set to 50 as a sentinel when a later selected hole is found, so
							// k > 30 afterwards means there is a next hole and k 18 means the
							// round is over.
							if( midlet.courseFlags[ ( course.currentBall * 18 ) + k ] == 1 ) {
								midlet.holeIndex[ course.currentBall ] = (byte)k;
								k = 50;
							}
						}
						if( k > 30 ) {
							if( course.currentBall == 3 ) {
								// is team one better?
								course.holeNumber = 0;
								// Walks the holes already played. holeNumber ends as the team with
								// fewer strokes on the latest hole where rows 3 (54) and 5 (90)
								// differ, or 0 if all were tied.
								for( k = 0; k < midlet.holeIndex[ 3 ]; k++ ) {
									if( midlet.scoreTable[ 54 + k ] < midlet.scoreTable[ 90 + k ] )
										course.holeNumber = 0;
									else if( midlet.scoreTable[ 54 + k ] > midlet.scoreTable[ 90 + k ] )
										course.holeNumber = 1;
								}
							}
							midlet.setScreen( 28 );
							midlet.busy = false;
							return;
						}
						// Round over: holeIndex -1 marks the slot free, and the result is counted
						// before the score screen 38.
						midlet.holeIndex[ course.currentBall ] = -1;
						if( course.currentBall == 2 ) {
							// For slot 2, the row 4 total minus the row 2 total: positive adds to
							// wins, negative to gamesPlayed, and a tie changes neither.
							k = midlet.sumScores( 2, 4 ) - midlet.sumScores( 2, 2 );
							if( k > 0 )
							{
								++midlet.wins;
							}
							else if( k < 0 )
							{
								++midlet.gamesPlayed;
							}
						} else if( course.currentBall == 0 && midlet.tigerBonus > 0 ) {
							midlet.moneyTotal += midlet.tigerBonus;
						}

						// best full round
						if ((course.currentBall == 0) || (course.currentBall == 2))
						{
							int sc = 0; //score
							int n = 0; //holes played
							
							for (int x=0; x<18; x++)
							{
								if (midlet.courseFlags[(course.currentBall * 18)+x] == 1)
								{
									sc += midlet.scoreTable[(course.currentBall * 18)+x];
									n++;
								}
							}
							// bestRound is only updated for a round in which all 18 holes were
							// selected.
							if (n == 18 && sc < midlet.bestRound)
							{
								midlet.bestRound = sc;
							}
						}

						midlet.setScreen( 38 );
						midlet.dirtySave = true;
					} else {
						// Surfaces −2 and 3 cost a stroke except for ball 4; −2 also returns the
						// ball to the start.
						if( course.surfaceType == -2 ) {
							if( course.currentBall != 4 )
								++midlet.scoreTable[ ( course.currentBall * 18 ) + midlet.holeIndex[ course.currentBall ] ];
							// The ball goes back to the tee coordinates, and autoAim runs for the
							// new position before play resumes on screen 21.
							course.ballX[ (int)course.currentBall ] = course.startX;
							course.ballY[ (int)course.currentBall ] = course.startY;
							course.autoAim();
							midlet.setScreen( 21 );
						} else {
							if( course.surfaceType == 3 && course.currentBall != 4 )
								++midlet.scoreTable[ ( course.currentBall * 18 ) + midlet.holeIndex[ course.currentBall ] ];
							midlet.setScreen( 21 );
						}
					}
					midlet.dirtySave = true;
				}
				break;
			}
			
			case 25:
				if( ( k = pollInput() ) != -1 ) {
					if( k == 0 ) {
						// Item 0 puts the ball on the tee and any other item on the saved safe
						// spot. resetShot then clears the shot before aiming again.
						course.ballX[ course.currentBall ] = course.startX;
						course.ballY[ course.currentBall ] = course.startY;
					} else {
						course.ballX[ course.currentBall ] = course.safeX;
						course.ballY[ course.currentBall ] = course.safeY;
					}
					course.resetShot();
					course.autoAim();
					midlet.setScreen( 21 );
				}
				break;
			
			case 26:
			case 33:
				if( ( k = pollInput() ) == 0 )
					midlet.setScreen( ( midlet.screenState == 26 ) ? 22 : 32 );
				else if( k == 1 ) {
					// Item 1 abandons the round by freeing the slot and saving; item 0 returns to
					// the pause menu (26) or the round menu (33).
					midlet.holeIndex[ course.currentBall ] = -1;
					midlet.dirtySave = true;
					midlet.setScreen( 7 );
				}
				break;
			
			case 27: {
				if( ( k = pollInput() ) != -1 ) {
					if( k == 1 ) {
						midlet.resetState();
						midlet.dirtySave = true;
					}
					midlet.setScreen( 8 );
				}
				break;
			}
			
			case 28:
				// The third argument is true only when the load comes from the post-shot screen
				// 24, that is, when moving on to a new hole.
				course.loadCourse( midlet.dataInts[ ( midlet.holeIndex[ course.currentBall ] << 1 ) ], midlet.dataInts[ ( midlet.holeIndex[ course.currentBall ] << 1 ) + 1 ], midlet.returnState == 24 );
				course.renderCourseImages( true );
				midlet.setScreen( 46 );
				midlet.startHole();
				break;
			
			case 30:
				if( pollInput() == 0 ) {
					midlet.setScreen( 8 );
					break;
				}
				// Down scrolls by 2 and up by 2, clamped to 0..contentHeight+31-208. For example,
				// a 300-pixel panel allows up to 123.
				midlet.animStep += ( midlet.keysPressed[8] ? 2 : 0 ) - ( midlet.keysPressed[2] ? 2 : 0 );
				if( midlet.animStep < 0 )
					midlet.animStep = 0;
				else if( midlet.animStep > midlet.panels[9].getContentHeight() + 30 + 1 - 208 )
					midlet.animStep = midlet.panels[9].getContentHeight() + 30 + 1 - 208;
				break;
			
			case 31:
				// Cost of raising level L is 200 + 50·L·(L−1): 200 from level 1, 300 from level 2
				// and 500 from level 3.
				if( ( k = pollInput() ) == 0 )
					midlet.setScreen( 8 );
				else if( k == 1 ) {
					// pay for the next skill level
					midlet.moneyTotal -= 200 + 50 * ( course.playerSkills[ midlet.selectedIndex ] * ( course.playerSkills[ midlet.selectedIndex ] - 1 ) );
					course.playerSkills[ midlet.selectedIndex ]++;
					midlet.dirtySave = true;
					midlet.setScreen( 8 );
				}
				break;
			
			case 32: {
				final int prevScrollPos = midlet.scrollPos;
				k = pollInput();
				// Item 1 shows the round summary. Item 2 shows the same summary for slots other
				// than 0, and for slot 0 shows text 127 with tigerBonus, or 0 when it is not
				// positive.
				if( midlet.panels[9].phase == 0 || ( ( prevScrollPos & 255 ) != 0 && ( midlet.scrollPos & 255 ) == 0 ) ) {
					final int item = midlet.scrollPos >> 8;
					
					final Graphics g = midlet.panels[9].getGraphics();
					g.setClip( 0, 0, midlet.stageImage.getWidth(), midlet.stageImage.getHeight() );
					g.setColor( 15658734 );
					g.fillRect( 0, 0, midlet.stageImage.getWidth(), midlet.stageImage.getHeight() );
					midlet.panels[9].setImage( midlet.stageImage );
					
					if( item == 1 ) {
						drawHoleInfo();
						
					} else if( item == 2 ) {
						if( course.currentBall != 0 )
							drawHoleInfo();
						else
							midlet.panels[9].copyFrom( midlet.createTextPanel( midlet.substitute( midlet.getText( 127 ), String.valueOf( ( midlet.tigerBonus > 0 ) ? midlet.tigerBonus : 0 ) ), 0, 140 ) );
					}
					midlet.contentHeight = midlet.panels[9].getContentHeight();
				}
				if( k == 1 ) {
	                midlet.setScreen( 28 );
	                midlet.busy = false;
					return;
				}
				break;
			}
			
			case 34:
			case 35:
				if( midlet.keysPressed[5] )
					midlet.setScreen( ( midlet.screenState == 34 ) ? 21 : 22 );
				else if( midlet.panels[ 0 ].getContentHeight() + midlet.panels[ 1 ].getContentHeight() + 4 > 208 ) {
					if( midlet.keysPressed[8] && midlet.animStep < midlet.panels[ 0 ].getContentHeight() + midlet.panels[ 1 ].getContentHeight() + 4 - 208 )
						++midlet.animStep;
					if( midlet.keysPressed[2] && midlet.animStep > 0 )
						--midlet.animStep;
				}
				break;
			
			case 36:
				if( midlet.keysPressed[5] )
					midlet.setScreen( 21 );
				break;
			
			// buffer is non-null here, because screen 17 only selects 37 after setting it. A
			// 9-byte message stays for 24 ticks.
			case 37:
				// give time to read the message
				if( ++midlet.animStep > buffer.length + 14 )
					midlet.setScreen( 24 );
				break;
			
			case 39:
				if( midlet.keysPressed[5] )
					midlet.setScreen( 4 );
				break;
			
			case 45:
				// The exit screen closes the MIDlet after 20 ticks or on a key.
				if( ++midlet.animStep > 20 || midlet.consumeKeys() )
					midlet.destroyApp( true );
				break;
			
			case 46:
				if( ++midlet.animStep > 50 || midlet.consumeKeys() )
					midlet.setScreen( 21 );
				break;
			
			default:
				// paged help screens: pages start at 60 and at 100
				if( midlet.screenState >= 60 ) {
					k = pollInput();
					// Each help set covers 13 pages, firstPage to firstPage+12. Item 0 goes
					// forward and item 1 back, and either one leaves the set at its ends. Item 2
					// always leaves, to 4 for the 100 set and 22 for the 60 set. For example, 72
					// with item 0 goes to 22.
					final int firstPage = ( midlet.screenState >= 100 ) ? 100 : 60;
					final int exitScreen = ( midlet.screenState >= 100 ) ? 4 : 22;
					if( k == 0 )
						midlet.setScreen( ( midlet.screenState < firstPage + 12 ) ? ( midlet.screenState + 1 ) : exitScreen );
					else if( k == 1 )
						midlet.setScreen( ( midlet.screenState != firstPage ) ? ( midlet.screenState - 1 ) : exitScreen );
					else if( k == 2 )
						midlet.setScreen( exitScreen );
				}
				break;
		}
		
		// busy is released before applyKeys, so the key handling at the end runs outside the
		// exclusive section.
		midlet.busy = false;
		
		course.applyKeys();
		
	}
	
	/**
	 * Paints the scorecard for the current slot into panels[scrollMode]. It has one column per
	 * played hole, a subtotal column after holes 9 and 18 except for slot 3, and a fixed totals
	 * column. Each column has rows for hole number, par, strokes, second player's strokes and best
	 * score, drawn with digit glyphs clipped from arrowImage. animStep is clamped here and chooses
	 * which columns are visible.
	 */
	public final void drawScoreTable( int scrollMode ) {
		byte hole = midlet.holeIndex[ (int)course.currentBall ];
		int count = 0;
		// (176-34)/13 = 10 hole columns fit before the totals column.
		final int maxHoles = ( 176 - 34 ) / 13;
		// With no round in progress every hole counts as played, so 18 makes the comparisons below
		// include all holes.
		if( hole == -1 )
			hole = 18;
		
		// count is the number of columns to show: selected holes up to the current one, plus a
		// subtotal column once any hole of that nine has been passed.
		for( int p = 0; p < 18; p++ ) {
			if( midlet.courseFlags[ ( course.currentBall * 18 ) + p ] == 1 ) {
				if( hole >= p )
					++count;
				if( ( p == 8 || p == 17 ) && course.currentBall != 3 && hole > p - 9 )
					++count;
			}
		}
		
		final Image headerImage = midlet.boxImage;
		// Drawing width: a 34-pixel margin plus ten 13-pixel columns, 164 in all.
		final int left = 34 + maxHoles * 13;
		
		final Widget template = midlet.panels[ scrollMode ];
		template.fillColor( left, 60 + headerImage.getHeight(), 15658734 );
		final Graphics g = template.getGraphics();
		g.setColor( 0 );
		g.drawImage( headerImage, ( left - headerImage.getWidth() ) >> 1, 0, Graphics.TOP | Graphics.LEFT );
		
		// row icons
		g.translate( 0, headerImage.getHeight() );
		// Each clip window exposes one icon of the arrowImage sheet, and the negative draw offset
		// chooses which icon appears in it.
		g.setClip( 1, 3, 7, 7 );
		g.drawImage( midlet.arrowImage, -37, -43, Graphics.TOP | Graphics.LEFT );
		g.setClip( 0, 15, 12, 7 );
		g.drawImage( midlet.arrowImage, -48, -40, Graphics.TOP | Graphics.LEFT );
		g.setClip( 0, 26, 12, 9 );
		g.drawImage( midlet.arrowImage, -( ( course.currentBall == 1 ) ? 24 : 0 ), -28, Graphics.TOP | Graphics.LEFT );
		if( course.currentBall == 3 || course.currentBall == 2 ) {
			g.setClip( 0, 38, 12, 9 );
			g.drawImage( midlet.arrowImage, -( ( course.currentBall == 2 ) ? 24 : 12 ), -16, Graphics.TOP | Graphics.LEFT );
		}
		g.setClip( 0, 50, 12, 9 );
		g.drawImage( midlet.arrowImage, -36, -4, Graphics.TOP | Graphics.LEFT );
		g.setClip( 0, 0, left, 42 );
		
		// scrollLimit is 0 when everything fits, and otherwise minus the overflow. With 14 columns
		// it is -4, animStep is clamped to 0..4, and pos starts at -4 + animStep. So animStep 0
		// hides the first four columns and shows the latest ones.
		final int scrollLimit = ( maxHoles > count ) ? 0 : maxHoles - count;
		if( midlet.animStep < 0 )
			midlet.animStep = 0;
		else if( midlet.animStep > -scrollLimit )
			midlet.animStep = -scrollLimit;
		
		int pos = scrollLimit + midlet.animStep;// measured in columns
		
		// Rows 0 to 17 are holes and row 18 is the totals. Column 0 is the hole itself and column
		// 1 the subtotal slot. A fresh data array per cell means unused rows stay 0 and draw
		// nothing.
		for( int row = 0; row < 19; row++ ) {
			for( int col = 0; col < 2; col++ ) {
				boolean line = false;
				final int[] data = new int[ 5 ];
				if( row == 18 ) {
					// totals
					if( col == 0 ) {
						// Totals only add holes before the current one, so the hole being played
						// is not counted.
						for( int k2 = 0; k2 < hole; k2++ ) {
							if( midlet.courseFlags[ ( course.currentBall * 18 ) + k2 ] == 1 ) {
								data[ 1 ] += midlet.baseCosts   [ k2 ];
								data[ 2 ] += midlet.scoreTable[ ( course.currentBall * 18 ) + k2 ];
								if( course.currentBall == 3 || course.currentBall == 2 )
									data[ 3 ] += midlet.scoreTable[ ( ( course.currentBall + 2 ) * 18 ) + k2 ];
							}
						}
						line = true;
					}
				} else if( midlet.courseFlags[ ( course.currentBall * 18 ) + row ] == 1 ) {
					
					// The current hole's column shows its number, par and best score, but leaves
					// the stroke rows blank until it is finished.
					if( col == 0 && hole >= row && pos < maxHoles ) {
						data[ 0 ] = row + 1;
						data[ 1 ] = midlet.baseCosts[ row ];
						if( row != hole )
							data[ 2 ] = midlet.scoreTable[ ( course.currentBall * 18 ) + row ];
						if( ( course.currentBall == 3 || course.currentBall == 2 ) && row != hole )
							data[ 3 ] = midlet.scoreTable[ ( ( course.currentBall + 2 ) * 18 ) + row ];
						data[ 4 ] = midlet.parScores[ row ];
						line = true;
					} else if( col == 1 && ( row == 8 || row == 17 ) && course.currentBall != 3 && hole > row - 9 && pos < maxHoles ) {
						// subtotal of the last nine holes
						data[ 0 ] = -( row + 1 );
						for( int k2 = 0; k2 < hole; k2++ ) {
							if( midlet.courseFlags[ ( course.currentBall * 18 ) + k2 ] == 1 && k2 <= row && k2 > row - 9 ) {
								data[ 1 ] += midlet.baseCosts   [ k2 ];
								data[ 2 ] += midlet.scoreTable[ ( course.currentBall * 18 ) + k2 ];
								if( course.currentBall == 2 )
									data[ 3 ] += midlet.scoreTable[ ( ( course.currentBall + 2 ) * 18 ) + k2 ];
							}
						}
						line = true;
					}
				}
				if( line ) {
					// Columns with negative pos are scrolled out: they are not drawn but still
					// advance pos.
					if( pos >= 0 ) {
						int tx;
						int rolloverLimit;
						// Totals sit at a fixed x near the right edge with three-digit room. Hole
						// columns sit 13 pixels apart from x 18.
						if( row == 18 ) {
							tx = left - 11;
							rolloverLimit = 999;
						} else {
							tx = 18 + pos * 13;
							rolloverLimit = 99;
						}
						
						for( int k3 = 0; k3 < 5; k3++ ) {
							int tx2 = tx;
							// Digits are drawn from the last one leftwards, 5 pixels each, so the
							// start moves right by 2 or 5 to keep 2- and 3-digit values roughly
							// centred.
							if( data[ k3 ] > 99 )
								tx2 += 5;
							else if( data[ k3 ] > 9 )
								tx2 += 2;
							
							// Every nonzero value except the hole number gets a bevelled box. A
							// best score of -1 therefore shows an empty box, since the digit loop
							// draws nothing for it.
							if( pos >= 0 && k3 != 0 && data[ k3 ] != 0 ) {
								final int px = tx - ( row == 18 ? 8 : 5 );
								final int py = 1 + k3 * 12;
								
								final int rw = row == 18 ? 18 : 13;
								
								// The two stroke rows use a darker fill and a reversed bevel.
								// Subtotal columns, marked by a negative hole number, get rounded
								// corners.
								final boolean isHighlight = ( k3 == 2 || k3 == 3 );
								final boolean negativeLeft = ( data[ 0 ] < 0 );
								
								g.setClip( 0, 0, left, 60 );
								
								// fill
								g.setColor( isHighlight ? 12303291 : 15658734 );
								g.fillRect( px + ( 1 ), py + ( 1 ), rw - 2, 9 );
								
								// top
								g.setColor( isHighlight ? 16777215 : 12303291 );
								g.drawLine( px + ( negativeLeft ? 2 : 0 ), py, px + rw - 2 - ( negativeLeft ? 1 : 0 ), py );
								
								// left
								g.drawLine( px, py + ( negativeLeft ? 2 : 0 ), px, py + 9 - ( negativeLeft ? 1 : 0 ) );
								
								// bottom
								g.setColor( isHighlight ? 7829367 : 16777215 );
								g.drawLine( px + ( negativeLeft ? 1 : 0 ) + ( 1 ), py + 10, px + rw - ( 1 ) - ( negativeLeft ? 2 : 0 ), py + 10 );
								
								// right
								g.drawLine( px + rw - 1, py + ( negativeLeft ? 1 : 0 ) + ( 1 ), px + rw - 1, py + 10 - ( negativeLeft ? 2 : 0 ) );
								
								// corners
								if( negativeLeft ) {
									g.setColor( isHighlight ? 16777215 : 12303291 );
									g.drawLine( px + rw - 2, py + 1, px + rw - 2, py + 1 );
									g.drawLine( px + 1, py + 1, px + 1, py + 1 );
									
									g.setColor( isHighlight ? 7829367 : 16777215 );
									g.drawLine( px + rw - 2, py + 9, px + rw - 2, py + 9 );
									g.drawLine( px + 1, py + 9, px + 1, py + 9 );
								} else {
									g.setColor( isHighlight ? 12303291 : 15658734 );
									g.drawLine( px + rw - 1, py, px + rw - 1, py );
									g.drawLine( px, py + 10, px, py + 10 );
								}
							}
							
							// Values above the limit (99 per hole, 999 in the totals) draw two
							// one-pixel slices instead of digits.
							if( data[ k3 ] > rolloverLimit ) {
								g.setClip( tx2, 4 + k3 * 12, 1, 4 );
								g.drawImage( midlet.arrowImage, tx2 - 40, 4 + k3 * 12 - ( ( k3 == 2 || k3 == 3 ) ? 5 : 0 ), Graphics.TOP | Graphics.LEFT );
								
								g.setClip( tx2 + 3, 4 + k3 * 12, 1, 4 );
								g.drawImage( midlet.arrowImage, ( tx2 + 3 ) - 40, 4 + k3 * 12 - ( ( k3 == 2 || k3 == 3 ) ? 5 : 0 ), Graphics.TOP | Graphics.LEFT );
							} else {
								if( k3 != 0 || data[ k3 ] >= 0 ) {
									// Each pass clips a 4×5 window and shifts the sheet so digit
									// d's glyph, at x offset 4·d, lands in it. The stroke rows
									// read glyphs 5 pixels higher in the sheet. For example, 23
									// draws 3 and then 2, 5 pixels to its left.
									while( data[ k3 ] > 0 ) {
										g.setClip( tx2, 4 + k3 * 12, 4, 5 );
										g.drawImage( midlet.arrowImage, tx2 - ( data[ k3 ] % 10 ) * 4, 4 + k3 * 12 - ( ( k3 == 2 || k3 == 3 ) ? 5 : 0 ), Graphics.TOP | Graphics.LEFT );
										
										tx2 -= 5;
										data[ k3 ] /= 10;
									}
								} else {
									// A negative hole number labels a subtotal column: -9 and -18
									// draw their two label pieces in opposite order.
									if( data[ k3 ] == -9 ) {
										g.setClip( tx2 - 4, 3, 7, 7 );
										g.drawImage( midlet.arrowImage, tx2 - 4 - 49, -43, Graphics.TOP | Graphics.LEFT );
										
										g.setClip( tx2 + 3, 4, 4, 5 );
										g.drawImage( midlet.arrowImage, ( tx2 + 3 ) - 36, 4, Graphics.TOP | Graphics.LEFT );
									} else {
										g.setClip( tx2 + 1, 3, 7, 7 );
										g.drawImage( midlet.arrowImage, tx2 + 1 - 49, -43, Graphics.TOP | Graphics.LEFT );
										
										g.setClip( tx2 - 4, 4, 4, 5 );
										g.drawImage( midlet.arrowImage, tx2 - 4 - 36, 4, Graphics.TOP | Graphics.LEFT );
									}
								}
							}
						}
					}
					
					// Restores the table clip after the per-box clips, before the next cell is
					// drawn.
					g.setClip( 0, 0, left, 42 );
					pos++;
				}
			}
		}
		// Undoes the header translation so the panel's Graphics is back at its original origin for
		// later drawing.
		g.translate( 0, -headerImage.getHeight() );
		
	}
}
