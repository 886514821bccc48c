/*
 * Runs a golf game on a 128x128 full-screen canvas. loadCourse unpacks a course of typed polygon
 * shapes from packed bytes. renderView rasterizes those shapes into one 64-pixel-wide off-screen
 * image, as either the whole course or a close-up, and drawScene places that image on screen with
 * the ball, the aim arrow, the wind and slope indicators and the HUD. Ball and target positions
 * are kept in 8.8 fixed point, with 256 per course unit, and per-player state is read through
 * currentPlayer. A shot runs as startShot once, then stepBall repeatedly until it returns false,
 * and updateSurface reclassifies the ground under the ball after each move. Key events are latched
 * by setKeyState, copied into midlet.keysPressed by processKeys and consumed by handleInput.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GolfCanvas extends FullCanvas {
    public JavaGolfMIDlet midlet;
    /**
     * Shared by every instance; randomBelow is the only reader shown.
     */
    public static Random random = new Random();

    // definitions for screen view coordinates and simulation parameters
    public byte viewMode;
    /**
     * Each shape is a short array: [0] type, [1..4] bounding box minX, minY, maxX, maxY, then
     * vertex (x, y) pairs from index 5, with the last pair repeating the first so the polygon is
     * closed. All values are in course units, with y negated on load.
     */
    public short[][] course;
    public byte waypointCount;
    /**
     * Holds two (x, y) pairs in course units, filled by loadCourse from the bytes after the
     * shapes.
     */
    public short[] waypoints = new short[4];
    public int cupX, cupY;
    /**
     * loadCourse sets teeX to -1000 first, so that value means the course has no type 7 shape.
     */
    public int teeX, teeY;
    /**
     * Zero while the ball is on the ground; updateSurface and drawScene both treat any non-zero
     * value as airborne.
     */
    public int ballHeight;

    /**
     * Course bounds in course units; both Y bounds are negated on load, like every Y coordinate.
     */
    public int courseMinX, courseMinY;
    public int courseMaxX, courseMaxY;
    /**
     * Top-left of the close-up view in course units, set from the type 8 shape.
     */
    public int cameraX, cameraY;
    /**
     * Both are 8.8 scale factors: pixels = units * zoom >> 8, so 256 draws one pixel per course
     * unit. zoom serves the close-up and baseZoom the whole-course view.
     */
    public int zoom, baseZoom;
    /**
     * Top of the whole-course window in 8.8 units; clampScroll keeps it inside the course.
     */
    public int scrollY;

    // rendering buffers allocated in constructor
    public int frame;
    /**
     * 176 rows of 65 bytes. Byte 0 of a row is how many of its pixel bytes may be set, and the
     * other 64 are marker codes: 1 or 2 pick markerImages[code - 1] and 3 is the flag. renderView
     * fills the rows and zeroes them again while drawing them.
     */
    public byte[] pixelBuffer;
    /**
     * X positions, doubled, where the current scanline crosses the current shape's edges.
     */
    public int[] crossings;
    /**
     * Vertices of the shape being filled, relative to its clipped box, with doubled coordinates
     * and odd offsets so no vertex ever lands exactly on a scanline.
     */
    public int[] edgeBuffer;

    /**
     * Only element 0 is allocated; it is 64x176 so the same image serves both the 176-row
     * whole-course view and the 64-row close-up.
     */
    public Image[] viewImage;
    public Image[] markerImages;

    // game stats tabulated by club index 0-16
    public short[] clubMinRange, clubMaxRange;
    public byte[] clubMinAccuracy, clubMaxAccuracy;
    public byte[] clubMinDamping, clubMaxDamping;
    public short[] clubMinRoll, clubMaxRoll;
    public byte[] clubDamping;
    public byte[] clubLoft;
    /**
     * Indexed by the surface value from updateSurface; stepBall only reads it when surface is not
     * negative.
     */
    public byte[] surfaceDrag; // tabulated by surface index
    public int swingRange;

    /**
     * Read by stepBall only while the ball rolls; zero turns the backspin drag off.
     */
    public int backspin;
    /**
     * startShot turns it into a move count as clubRange * swingPower / 160. For example, range 200
     * at power 160 gives 200 moves, before the tee bonus.
     */
    public int swingPower;
    /**
     * 64 means no spin. The distance from 64 sets both the random aim error in startShot and the
     * sideways curve in stepBall.
     */
    public int spin;

    /**
     * -1 asks drawScene to start the preview scroll, 1 and 2 are its up and down phases, and 0
     * means no preview is running.
     */
    public byte previewState;
    /**
     * Scroll position that the preview restores when it ends.
     */
    public int savedScrollY;

    /**
     * Index into every per-player array. Player 1 gets maximum club stats, and player 3 also
     * writes ball slot 5 and shows the P label.
     */
    public byte currentPlayer;
    /**
     * [0] and [1] blend accuracy, damping and roll across the club range; [2] sets range for clubs
     * 0..4 and [3] for the other clubs. A level of 1 gives the min values and 4 gives the max.
     */
    public byte[] clubLevels = new byte[4];
    /**
     * Shown as "P" + (playerIndex + 1) when currentPlayer is 3.
     */
    public byte playerIndex;

    // player state table indexed by currentPlayer
    public short[] aimAngle = new short[5];
    public byte[] wind = new byte[10]; // speed, angle
    public byte[] greenSlope = new byte[10];
    public byte[] clubIndex = new byte[5];
    /**
     * Ball positions in 8.8 course units, one slot per player; slot 5 mirrors player 3's tee
     * position.
     */
    public int[] ballX = new int[6];
    public int[] ballY = new int[6];

    /**
     * True when viewImage[0] holds the whole course and false when it holds the close-up;
     * updateViewMode compares it against viewMode.
     */
    public boolean overview;

    // communicated between startShot() and stepBall()
    public int savedSurface;
    public int savedClub;
    /**
     * Last position at which the ball was still moving and not in type 3, kept for the caller
     * after the shot ends.
     */
    public int lastBallX, lastBallY;
    public int rollDecel;
    public int shotStartX, shotStartY;
    /**
     * Ball velocity, where 65536 moves the ball a quarter of a course unit per move (65536 * 1 >>
     * 10 = 64 in 8.8).
     */
    public int velX, velY;
    public int surface;
    /**
     * movesLeft counts down the moves still to simulate in the shot; totalMoves keeps its start
     * value so stepBall can tell the flight phase from the roll.
     */
    public int movesLeft;
    public int totalMoves;

    // key states recorded by setKeyState() and applied in processKeys()
    public boolean[] keyHeld;
    public boolean[] keyPressedEvent;

    public GolfCanvas(JavaGolfMIDlet midlet) {
        this.midlet = midlet;

        // Sixteen ints whose first two (offset, length) pairs locate the two marker images.
        int[] array = midlet.readInts(0x6831, 16);

        {
            // The tables below are read at fixed offsets from the midlet's data, in the sizes the
            // rest of the class indexes: 17 clubs, with shorts read as 34 bytes, and 10 surfaces.
            midlet.readBytes(0x30a3, 5);
            clubMinRange = midlet.readShorts(0x30a8, 34);
            clubMaxRange = midlet.readShorts(0x30ca, 34);
            clubMinAccuracy = midlet.readBytes(0x30ec, 17);
            clubMaxAccuracy = midlet.readBytes(0x30fd, 17);
            clubMinDamping = midlet.readBytes(0x310e, 17);
            clubMaxDamping = midlet.readBytes(0x311f, 17);
            clubMinRoll = midlet.readShorts(0x3130, 34);
            clubMaxRoll = midlet.readShorts(0x3152, 34);
            clubDamping = midlet.readBytes(0x3174, 17);
            clubLoft = midlet.readBytes(0x3185, 17);
            surfaceDrag = midlet.readBytes(0x3298, 10);
        }
        // Collecting between the table reads and the large buffer allocations below lets the freed
        // temporary arrays be reclaimed first.
        System.gc();

        // 176 rows x 65 bytes, matching the tallest view.
        pixelBuffer = new byte[11440];
        viewImage = new Image[2];
        viewImage[0] = midlet.createBlankImage(64, 176);
        System.gc();
        edgeBuffer = new int[1024];
        crossings = new int[32];
        markerImages = new Image[2];
        int i;
        for (i = 0; i < 2; i++) {
            // array[2i] and array[2i + 1] are passed as the location of marker image i.
            markerImages[i] = midlet.getImage(array[i << 1], array[(i << 1) + 1]);
        }

        keyHeld = new boolean[12];
        keyPressedEvent = new boolean[12];
    }

    /**
     * Parses one course record and resets the view to it. The record holds four 16-bit
     * little-endian header bounds, then the shapes, then waypoints, with the shape count in the
     * final byte. With placeBall set it also puts the current player's ball on the tee, or at a
     * random spot, and rolls that player's wind and slope.
     */
    public final void loadCourse(int offset, int size, boolean placeBall) {
        byte[] array = midlet.readBytes(offset, size);

        // The last byte of the record is the shape count, so a record must be at least that long.
        course = new short[array[size - 1]][];
        waypointCount = 0;
        int i = 0;
        // Each Y value is negated as it is read, so the stored maximum becomes courseMaxY's
        // negative and vice versa. Every Y below is negated the same way.
        courseMaxY = -(array[i++] & 0xFF) - ((array[i++] & 0xFF) << 8);
        courseMinX = (array[i++] & 0xFF) + ((array[i++] & 0xFF) << 8);
        courseMinY = -(array[i++] & 0xFF) - ((array[i++] & 0xFF) << 8);
        courseMaxX = (array[i++] & 0xFF) + ((array[i++] & 0xFF) << 8);
        int j;
        for (int shape = 0; shape < course.length; shape++) {
            // The count byte n gives 7 + 2n shorts: type, bounding box, n distinct vertices and
            // the closing copy of the first.
            course[shape] = new short[7 + ((array[i++] & 0xFF) << 1)];
            course[shape][0] = (short) (array[i++] & 0xFF);
            course[shape][6] = (short) (-(array[i++] & 0xFF) - ((array[i++] & 0xFF) << 8));
            course[shape][5] = (short) ((array[i++] & 0xFF) + ((array[i++] & 0xFF) << 8));
            for (j = 7; j < course[shape].length - 2; j += 2) {
                // A code of 136 (0x88) would be a zero delta, so it is used instead to escape to
                // an absolute vertex. Any other code packs dy in the high nibble and dx in the low
                // nibble, each biased by 8.
                int code = array[i++] & 0xFF;
                if (code == 136) {
                    course[shape][j + 1] = (short) (-(array[i++] & 0xFF) - ((array[i++] & 0xFF) << 8));
                    course[shape][j] = (short) ((array[i++] & 0xFF) + ((array[i++] & 0xFF) << 8));
                } else {
                    // Delta example: code 154 (0x9A) gives y = prevY - 9 + 8 = prevY - 1 and x =
                    // prevX + 10 - 8 = prevX + 2.
                    course[shape][j + 1] = (short) (course[shape][j - 1] - (code >> 4) + 8);
                    course[shape][j] = (short) (course[shape][j - 2] + (code & 0xF) - 8);
                }
            }
            // The first vertex is copied to the end so every edge loop can take vertex j to vertex
            // j + 2 without wrapping.
            course[shape][course[shape].length - 2] = course[shape][5];
            course[shape][course[shape].length - 1] = course[shape][6];
        }
        // Every 4-byte group left before the count byte is one waypoint, y first and then x.
        while (i != size - 1) {
            waypoints[(waypointCount << 1) + 1] = (short) (-(array[i++] & 0xFF) - ((array[i++] & 0xFF) << 8));
            waypoints[waypointCount << 1] = (short) ((array[i++] & 0xFF) + ((array[i++] & 0xFF) << 8));
            waypointCount++;
        }

        // Sentinels that a later type 8 or type 7 shape overwrites; the zoom of 256 stays in use
        // if no type 8 shape exists.
        cameraX = -1000;
        teeX = -1000;
        zoom = 256;

        for (int shape = 0; shape < course.length; shape++) {
            i = course[shape].length - 2;
            // The box starts at the first vertex, so a value below the minimum can never also
            // exceed the maximum, and the else-if chains are enough.
            course[shape][1] = course[shape][3] = course[shape][5];
            course[shape][2] = course[shape][4] = course[shape][6];
            // Stops before the closing vertex, which duplicates the first one.
            for (j = 7; j < i; j += 2) {
                if (course[shape][j] < course[shape][1]) {
                    course[shape][1] = course[shape][j];
                } else if (course[shape][j] > course[shape][3]) {
                    course[shape][3] = course[shape][j];
                }
                if (course[shape][j + 1] < course[shape][2]) {
                    course[shape][2] = course[shape][j + 1];
                } else if (course[shape][j + 1] > course[shape][4]) {
                    course[shape][4] = course[shape][j + 1];
                }
            }

            // Type 8 fits the close-up camera to the shape, with 2 units of margin per side: zoom
            // = 16384/extent maps it onto 64 pixels in 8.8 fixed point. Type 7 sets teeX/teeY
            // and type 6 sets cupX/cupY, both in 8.8 units.
            if (course[shape][0] == 8) {
                // The larger of the two padded extents decides the zoom, so the whole shape fits
                // the 64-pixel square. For example, a width of 60 gives 16384 / 64 = 256, which is
                // one pixel per unit.
                if ((course[shape][3] - course[shape][1] + 4) * 64 > (course[shape][4] - course[shape][2] + 4) * 64) {
                    zoom = 16384 / (course[shape][3] - course[shape][1] + 4);
                } else {
                    zoom = 16384 / (course[shape][4] - course[shape][2] + 4);
                }
                // (max + min) << 7 is the shape's centre in 8.8, and 2097152 / zoom is 32 pixels
                // in 8.8 units, so the camera sits half a view left of the centre. The Y form adds
                // one extra unit before dropping the fraction.
                cameraX = (course[shape][3] + course[shape][1] << 7) - 2097152 / zoom >> 8;
                cameraY = ((course[shape][4] + course[shape][2] << 7) - 2097152 / zoom + 256) >> 8;
            } else if (course[shape][0] == 7) {
                teeX = course[shape][3] << 8;
                teeY = course[shape][4] << 8;
            } else if (course[shape][0] == 6) {
                cupX = course[shape][3] << 8;
                cupY = course[shape][4] << 8;
            }
        }

        // maximize zoom
        baseZoom = 1024;
        if ((courseMaxX - courseMinX) * baseZoom > 16384) {
            baseZoom = 16384 / (courseMaxX - courseMinX);
        }
        if ((courseMaxY - courseMinY) * baseZoom > 45056) {
            baseZoom = 45056 / (courseMaxY - courseMinY);
        }

        if (placeBall) {
            // Only the tee path runs chooseShot; a randomly placed ball keeps its previous club
            // and aim.
            if (teeX != -1000) {
                ballX[currentPlayer] = teeX;
                ballY[currentPlayer] = teeY;
                if (currentPlayer == 3) {
                    // Player 3 also writes slot 5 with the same tee position.
                    ballX[5] = teeX;
                    ballY[5] = teeY;
                }
                chooseShot();
            } else {
                // Without a tee the ball lands uniformly inside the course bounds. randomBelow
                // needs a positive span, so the bounds must differ.
                ballX[currentPlayer] = (courseMinX + randomBelow(courseMaxX - courseMinX)) << 8;
                ballY[currentPlayer] = (courseMinY + randomBelow(courseMaxY - courseMinY)) << 8;
            }
            // Each player gets a wind and a green slope, each stored as a (speed, angle) pair. The
            // angle byte is later multiplied by 4, so 0..89 covers 0..356 degrees.
            wind[currentPlayer << 1] = (byte) (randomBelow(16) + 1); // +1 avoids 0 speed
            wind[(currentPlayer << 1) + 1] = (byte) (randomBelow(90));
            greenSlope[currentPlayer << 1] = (byte) (randomBelow(16) + 1);
            greenSlope[(currentPlayer << 1) + 1] = (byte) (randomBelow(90));
        }

        // Runs even when placeBall is false, so surface always matches the newly loaded shapes.
        updateSurface();
    }

    /**
     * Releases the shape arrays. After this, renderView and updateSurface must not run until
     * loadCourse runs again.
     */
    public final void clearCourse() {
        if (course != null) {
            for (int i = 0; i < course.length; i++) {
                if (course[i] != null) {
                    course[i] = null;
                }
            }
            course = null;
        }
    }

    /**
     * Draws the course into viewImage[0] in three passes: even-odd scanline fills per shape, black
     * outlines of type 6 shapes, then the markers queued in pixelBuffer. Shapes are filled in
     * array order, so later shapes cover earlier ones.
     */
    public final void renderView(boolean overview) {
        Graphics graphics;
        int zoom;
        int offsetX;
        int offsetY;
        this.overview = overview;
        int mode = overview ? 0 : 1;
        // 6291456 / baseZoom is 96 pixels in 8.8 units, so the window is positioned with the ball
        // 96 pixels below its top.
        scrollY = ballY[currentPlayer] - 6291456 / baseZoom;
        clampScroll();
        graphics = viewImage[0].getGraphics();

        // The 176-row whole-course view (mode 0) needs the full image height; the close-up (mode
        // 1) only uses 64 rows.
        graphics.setClip(0, 0, 64, (mode == 0) ? 176 : 64);
        graphics.setColor(0x326507);
        graphics.fillRect(0, 0, 64, (mode == 0) ? 176 : 64);
        if (mode == 1) {
            zoom = this.zoom;
            offsetX = cameraX;
            offsetY = cameraY;
        } else {
            zoom = baseZoom;
            offsetX = courseMinX;
            offsetY = courseMinY;
        }

        // the first byte of each 65-byte row of pixelBuffer holds how far that row contains markers
        for (int i = 0; i < course.length; i++) {
            // The bounding box is mapped to pixels in the current view; the shape is skipped below
            // when it falls wholly outside.
            int left = (course[i][1] - offsetX) * zoom >> 8;
            int top = (course[i][2] - offsetY) * zoom >> 8;
            int right = (course[i][3] - offsetX) * zoom >> 8;
            int bottom = (course[i][4] - offsetY) * zoom >> 8;

            // Type 6 is not filled. Its top-left pixel is queued for a flag, and the row's marker
            // extent is raised to cover it. Setting right to -1 makes the fill test below fail.
            if (course[i][0] == 6 && left < 64 && right >= 0) {
                pixelBuffer[top * 65 + left + 1] = 3;
                if (left + 1 > (pixelBuffer[top * 65] & 0xFF)) {
                    pixelBuffer[top * 65] = (byte) (left + 1);
                }
                right = -1;
            }

            if (left < 64 && top < ((mode == 0) ? 176 : 64) && right >= 0 && bottom >= 0) {
                if (left < 0) {
                    left = 0;
                }
                if (top < 0) {
                    top = 0;
                }
                if (right >= 64) {
                    right = 63;
                }
                if (bottom >= ((mode == 0) ? 176 : 64)) {
                    bottom = ((mode == 0) ? 176 : 64) - 1;
                }

                int end = course[i].length - 2;

                // edge preparation loop
                for (int j = 3; j < end; j += 2) {
                    // Doubling and subtracting 1 from x, or adding 1 to y, keeps every value odd.
                    // Vertex k lands in edgeBuffer[2k + 2] and edgeBuffer[2k + 3], starting from
                    // the shape's first vertex.
                    edgeBuffer[j - 1] = ((((course[i][j + 2] - offsetX) * zoom >> 8) - left) << 1) - 1;
                    edgeBuffer[j] = ((((course[i][j + 3] - offsetY) * zoom >> 8) - top) << 1) + 1;
                }

                // scanline rasterization loop
                int row = top;
                int rowOffset = top * 65;
                while (row <= bottom) {
                    int index = rowOffset + left + 1;
                    int min = 999;
                    int count = 0;
                    // Each row lowers every stored y by 2, so the values hold 2 * (vertexY - row)
                    // - 1. A sign change between neighbouring values then marks an edge that
                    // crosses this row, and an odd value can never be exactly zero.
                    edgeBuffer[3] -= 2;
                    for (int j = 5; j < end; j += 2) {
                        edgeBuffer[j] -= 2;

                        // The product is negative only when the edge straddles the scanline. Edges
                        // with both ends at or left of the box's left side are ignored.
                        if (edgeBuffer[j - 2] * edgeBuffer[j] < 0) {
                            if (edgeBuffer[j - 3] > 0 || edgeBuffer[j - 1] > 0) {
                                // Linear interpolation of the doubled x where the edge meets the
                                // row, still relative to the box's left side.
                                int crossing = edgeBuffer[j - 3] - (edgeBuffer[j - 1] - edgeBuffer[j - 3]) * edgeBuffer[j - 2] / (edgeBuffer[j] - edgeBuffer[j - 2]);
                                if (crossing > 0) {
                                    crossings[count] = crossing;
                                    count++;
                                    if (crossing < min) {
                                        min = crossing;
                                    }
                                }
                            }
                        }
                    }
                    // count holds the crossings to the right of x, so an odd count means x is
                    // inside the shape under the even-odd rule. min is the doubled distance to the
                    // nearest crossing, so a span is min >> 1 pixels long.
                    if (count != 0) {
                        int total = count;
                        int x = left;
                        while (x <= right) {
                            int savedMin = min;
                            int savedX = x;
                            if ((count & 1) == 1) {
                                switch (course[i][0]) {
                                case 5:
                                case 9:
                                    graphics.setColor(0x285000);
                                    // Types 5 and 9 first get a darker underlay across the span;
                                    // type 5 then scatters markers over it below.
                                    graphics.drawLine(x, row, x + (min >> 1), row);
                                    break;
                                default:
                                    break;
                                }
                                switch (course[i][0]) {
                                case 0:
                                    graphics.setColor(0x326507);
                                    graphics.drawLine(x, row, x + (min >> 1), row);
                                    break;
                                case 1: {
                                    // step is course units per pixel in 8.8, so the stripe toggles
                                    // every 512, which is every 2 course units, at any zoom. At
                                    // zoom 256 the stripes are 2 pixels wide.
                                    int step = 65536 / zoom;
                                    int stripe = x * step;
                                    while (min > 0 && x < 64 && x <= right) {
                                        if ((stripe & 1023) < 512) {
                                            graphics.setColor(0x74b22c);
                                        } else {
                                            graphics.setColor(0x64a21b);
                                        }
                                        graphics.drawLine(x, row, x, row);
                                        index++;
                                        x++;
                                        min -= 2;
                                        stripe += step;
                                    }
                                    break;
                                }
                                case 2:
                                    graphics.setColor(0xf4e6b4);
                                    graphics.drawLine(x, row, x + (min >> 1), row);
                                    break;
                                case 3:
                                    // The water span starts one pixel further left and runs 2
                                    // pixels wider (min += 4 in doubled units), then gets random
                                    // lighter pixels at random gaps of 0..7.
                                    index--;
                                    x--;
                                    min += 4;
                                    graphics.setColor(0x2989ff);
                                    graphics.drawLine(x, row, x + (min >> 1), row);
                                    while (min > 0 && x < 64 && x <= right) {
                                        // A random shade picks a pixel colour between two fixed
                                        // colours and the gap to the next pixel; shade & 7 can be
                                        // 0, which repaints the same pixel.
                                        int shade = randomBelow(256);
                                        graphics.setColor(41 + (87 * shade >> 8) << 16 | 137 + (55 * shade >> 8) << 8 | 0xFF);
                                        graphics.drawLine(x, row, x, row);
                                        index += shade & 7;
                                        x += shade & 7;
                                        min -= (shade & 7) << 1;
                                    }
                                    break;
                                case 4:
                                    graphics.setColor(0x7f7f7f);
                                    graphics.drawLine(x, row, x + (min >> 1), row);
                                    while (min > 0 && x < 64 && x <= right) {
                                        int shade = randomBelow(256);
                                        graphics.setColor(128 + (-64 * shade >> 8) << 16 | 128 + (-64 * shade >> 8) << 8 | 128 + (-64 * shade >> 8));
                                        graphics.drawLine(x, row, x, row);
                                        index += shade & 7;
                                        x += shade & 7;
                                        min -= (shade & 7) << 1;
                                    }
                                    break;
                                case 5:
                                    // scatter marker images over the shape
                                    if (mode == 0 && row >= 0) {
                                        while (min > 0 && x < 64 && x <= right) {
                                            if (randomBelow(15) == 7) {
                                                pixelBuffer[index] = (byte) (randomBelow(2) + 1);
                                                if (x + 1 > (pixelBuffer[rowOffset] & 0xFF)) {
                                                    pixelBuffer[rowOffset] = (byte) (x + 1);
                                                }
                                            }
                                            index++;
                                            x++;
                                            min -= 2;
                                        }
                                    }
                                    break;
                                case 8:
                                    graphics.setColor(0xaeff21);
                                    graphics.drawLine(x, row, x + (min >> 1), row);
                                    break;
                                default:
                                    break;
                                }
                            }
                            // Skips the rest of the span. Types that step pixel by pixel have
                            // already reduced min, so only what is left is skipped.
                            index += min + 1 >> 1;
                            x += min + 1 >> 1;
                            // After moving, the nearest crossing still ahead is found again. Every
                            // crossing passed in this step lowers count, so the inside/outside
                            // parity stays right. With only one crossing left, the row is
                            // finished.
                            if (count != 1) {
                                min = 999;
                                for (int j = 0; j < total; j++) {
                                    int distance = crossings[j] - (x + 1 - left << 1);
                                    if (distance > 0 && distance < min) {
                                        min = distance;
                                    } else if (distance <= 0 && distance >= savedMin + (savedX - x - 1 << 1)) {
                                        count--;
                                    }
                                }
                            } else {
                                x = right;
                            }
                            x++;
                            index++;
                        }
                    }
                    row++;
                    rowOffset += 65;
                }
            }
        }

        graphics.setClip(0, 0, 64, (mode == 0) ? 176 : 64);
        graphics.setColor(0);
        int style;
        for (int shape = 0; shape < course.length; shape++) {
            style = -1;
            // Only type 6 shapes get an outline, drawn solid in black over the fill.
            switch (course[shape][0]) {
            case 6:
                style = 0;
                break;
            default:
                break;
            }
            if (style != -1) {
                graphics.setStrokeStyle(style);
                // j walks from the first vertex up to the one before the closing copy, so each
                // edge, including the one back to the start, is drawn once.
                for (int end = course[shape].length - 2, j = 5; j < end; j += 2) {
                    graphics.drawLine((course[shape][j] - offsetX) * zoom >> 8, (course[shape][j + 1] - offsetY) * zoom >> 8, (course[shape][j + 2] - offsetX) * zoom >> 8, (course[shape][j + 3] - offsetY) * zoom >> 8);
                }
                graphics.setStrokeStyle(0);
            }
        }

        int index = 1;
        graphics.setClip(0, 0, 64, mode == 0 ? 176 : 64);
        for (int row = 0; row < ((mode == 0) ? 176 : 64); row++) {
            // Only the first extent bytes of a row can hold markers. Reading the extent resets it,
            // and each marker byte is cleared once drawn, so the buffer is empty for the next
            // render.
            int extent = pixelBuffer[index - 1] & 0xFF;
            pixelBuffer[index - 1] = 0;
            for (int x = 0; x < extent; x++) {
                if (pixelBuffer[index] > 0) {
                    if (pixelBuffer[index] == 3) {
                        // The pole is 3 units tall but never under 8 pixels, and the flag is a
                        // quarter of the pole but at least 2 rows. At zoom 256 that gives an
                        // 8-pixel pole and a flag with rows of widths 1 and 3.
                        int poleSize = 3 * zoom >> 8;
                        int poleHeight = (poleSize < 8) ? 8 : poleSize;
                        graphics.setColor(0x808080);
                        graphics.drawLine(x, row, x, row - poleHeight);

                        int flagSize = poleHeight >> 2;
                        int flagHeight = (flagSize < 2) ? 2 : flagSize;

                        graphics.setColor(0xd00000);
                        int flagWidth;
                        for (int k = 0; k < flagHeight; k++) {
                            flagWidth = k <= flagHeight >> 1 ? (k * 5 >> 1) : ((flagHeight - 1 - k) * 5 >> 1);
                            graphics.drawLine(x, row - poleHeight + k, x + flagWidth + 1, row - poleHeight + k);
                        }
                    } else {
                        if (mode != 3) {
                            // The marker image is centred on the pixel with its bottom edge on the
                            // row.
                            graphics.drawImage(markerImages[pixelBuffer[index] - 1], x - (markerImages[pixelBuffer[index] - 1].getWidth() >> 1), row - markerImages[pixelBuffer[index] - 1].getHeight(), Graphics.LEFT | Graphics.TOP);
                        }
                    }
                    pixelBuffer[index] = 0;
                }
                index++;
            }
            // Jumps to the first pixel byte of the next 65-byte row, whatever extent was.
            index = index + (65 - extent);
        }

        // Makes the next drawScene in the whole-course view start the preview scroll again.
        previewState = -1;

    }

    /**
     * Picks the aim direction and the club for the current ball position.
     */
    public final void chooseShot() {
        int targetX = cupX;
        int targetY = cupY;
        int best = 0;
        int remaining = midlet.distanceOf(cupX - ballX[currentPlayer], cupY - ballY[currentPlayer]);
        // aim at the waypoint farthest from the target that is still well ahead of the ball
        for (int i = 0; i < waypointCount; i++) {
            int distance = midlet.distanceOf((waypoints[i << 1] << 8) - cupX, (waypoints[(i << 1) + 1] << 8) - cupY);
            if (distance < remaining - 12800 && distance > best) {
                targetX = waypoints[i << 1] << 8;
                targetY = waypoints[(i << 1) + 1] << 8;
                best = distance;
            }
        }

        // From 8.8 down to whole course units, the unit clubRange works in.
        remaining >>= 8;
        aimAngle[currentPlayer] = (short) angleOf(targetX - ballX[currentPlayer], targetY - ballY[currentPlayer]);

        ballHeight = 0;
        scrollY = ballY[currentPlayer] - 6291456 / baseZoom;
        clampScroll();
        // The scoring below reads surface, so it must describe the ball's current lie.
        updateSurface();
        int bestScore = -1000000;
        int score;
        int range;
        for (int i = 0; i < 17; i++) { // choose club
            if ((i == 5 || i == 1 || i == 3)) {
                continue;
            }
            range = clubRange(i);
            // Overshooting costs half as much per unit as falling short. With 100 units to go, a
            // 120-unit club and a 90-unit club both score -10.
            if (range > remaining) { // club goes too far
                score = remaining - range >> 1;
            } else { // club doesn't go far enough
                score = range - remaining;
            }

            // On lies 0 and 2 each point of missing accuracy costs 2.5; on 5 and 9 it costs 1.25.
            if (surface == 0 || surface == 2) {
                score -= (100 - clubAccuracy(i)) * 5 >> 1;
            } else if (surface == 5 || surface == 9) {
                score -= (100 - clubAccuracy(i)) * 5 >> 2;
            }
            if ((i == 16 && surface != 8) || (i == 15 && surface == 1)) {
                score -= 32;
            }
            // Clubs 0..3 are heavily penalised unless the ball sits on the tee.
            if ((ballX[currentPlayer] != teeX || ballY[currentPlayer] != teeY) && i <= 3) {
                score -= 196;
            }
            if (score > bestScore) {
                clubIndex[currentPlayer] = (byte) i;
                bestScore = score;
            }
        }
    }

    /**
     * Switches the view, turning a request for mode 0 into the close-up when the ball lies inside
     * the close-up square (4194304 / zoom is 64 pixels in 8.8 units). When the rendered image no
     * longer matches the mode, midlet.setScreen(29) runs while items[0] and screenState are saved
     * and restored around it, and then the course is rendered again.
     */
    public final void updateViewMode(byte viewMode) {
        this.viewMode = viewMode;
        if (this.viewMode == 0) {
            if (ballX[currentPlayer] > cameraX << 8 && ballX[currentPlayer] < (cameraX << 8) + 4194304 / zoom && ballY[currentPlayer] > cameraY << 8 && ballY[currentPlayer] < (cameraY << 8) + 4194304 / zoom) {
                this.viewMode = 1;
            }
        }
        if (overview != (this.viewMode != 1)) {
            byte savedState = midlet.screenState;
            Panel panel = new Panel(midlet, 0, 0);
            panel.copyFrom(midlet.items[0]);
            midlet.setScreen(29);
            midlet.items[0].copyFrom(panel);
            panel = null;
            midlet.screenState = savedState;
            // overview still holds the old mode, and its flip is the mode that viewMode now asks
            // for.
            renderView(!overview);
        }
    }

    /**
     * Reads one tick of midlet.keysPressed. Keys 4 and 6 turn the aim by one degree each, any key
     * ends the preview scroll, 2 and 8 change the club, and 1 and 7 scroll the whole-course view.
     */
    public final void handleInput() {
        if (midlet.keysPressed[4]) {
            aimAngle[currentPlayer]--;
        }
        if (midlet.keysPressed[6]) {
            aimAngle[currentPlayer]++;
        }

        if (previewState != 0) { // stop the scroll animation when a key is pressed
            for (int i = 0; i < 12; i++) {
                if (midlet.keysPressed[i]) {
                    previewState = 0;
                    scrollY = savedScrollY;
                }
            }
        }

        if (surface != 8) {
            // Key 8 moves to the next club and key 2 to the previous one; both flags are cleared
            // so one press changes the club by one.
            int direction = ((midlet.keysPressed[8]) ? 1 : 0) - ((midlet.keysPressed[2]) ? 1 : 0);
            if (direction != 0) {
                midlet.keysPressed[8] = false;
                midlet.keysPressed[2] = false;
                do {
                    // Adding 17 keeps the modulo positive when stepping back from club 0 to 16.
                    // The loop skips clubs 1, 3 and 5, so from club 6 one step back lands on 4.
                    clubIndex[currentPlayer] = (byte) ((clubIndex[currentPlayer] + 17 + direction) % 17);
                } while (clubIndex[currentPlayer] == 1 || clubIndex[currentPlayer] == 3 || clubIndex[currentPlayer] == 5);
            }
        }

        if (viewMode == 0 && (midlet.keysPressed[1] || midlet.keysPressed[7])) {
            // One press scrolls by 512, which is 2 course units.
            scrollY = scrollY + 512 * (((midlet.keysPressed[7]) ? 1 : 0) - ((midlet.keysPressed[1]) ? 1 : 0));
            clampScroll();
        }
    }

    /**
     * When half the course height is under 64 pixels (4194304 / baseZoom), that is, the course is
     * shorter than the 128-pixel screen, the view is centred on it. Otherwise scrollY is kept
     * between 8 units above the course top and 8 units past its bottom less one screen of 128
     * pixels (8388608 / baseZoom).
     */
    public final void clampScroll() {
        if (0 > (courseMaxY - courseMinY << 7) - 4194304 / baseZoom) {
            scrollY = (courseMaxY + courseMinY << 7) - 4194304 / baseZoom;
        } else if (scrollY < courseMinY - 8 << 8) {
            scrollY = courseMinY - 8 << 8;
        } else if (scrollY > (courseMaxY + 8 << 8) - 8388608 / baseZoom) {
            scrollY = (courseMaxY + 8 << 8) - 8388608 / baseZoom;
        }
    }

    /**
     * Paints one frame: the prerendered course, the ball or an aiming cross, the aim arrow with
     * its flight arc, and the HUD with wind, green slope, club name, lie icon and the player
     * label. Each call also advances frame and the preview scroll.
     */
    public final void drawScene(Graphics graphics, boolean aimMode, boolean hideHud, boolean hudMoving) {
        frame++;

        graphics.setColor(0xbbbbbb);
        graphics.fillRect(0, 0, 128, 128);

        int zoom = this.zoom;
        // The close-up image sits at screen x 32, so the origin is shifted 32 pixels to keep
        // course x mapping onto it.
        int originX = (cameraX * zoom >> 8) - 32;
        int originY = cameraY * zoom >> 8;

        if (viewMode == 0) {
            zoom = baseZoom;
            if (hudMoving) {
                // previewState cycles through -1 (start), 1 (scrolling up until clamped), 2
                // (scrolling back down) and 0 (done). The saved scroll position is restored at the
                // end, and any key press ends the cycle early in handleInput.
                if (previewState == -1) {
                    savedScrollY = scrollY;
                    previewState = 1;
                } else if (previewState == 1) {
                    // The scroll moves 2 units per frame. When clampScroll changes the requested
                    // value, an end of the course has been reached.
                    int sy = scrollY - 512;
                    scrollY = sy;
                    clampScroll();
                    if (scrollY != sy) {
                        previewState = 2;
                    }
                } else if (previewState == 2) {
                    int sy = scrollY + 512;
                    scrollY = sy;
                    clampScroll();
                    if (scrollY != sy || scrollY >= savedScrollY) {
                        previewState = 0;
                        scrollY = savedScrollY;
                    }
                }
            }

            // In the whole-course view, baseZoom and the scroll position set the origin; scrollY
            // is 8.8, hence >> 16.
            originX = (courseMinX * zoom >> 8) - 32;
            originY = scrollY * zoom >> 16;
            int viewHeight = (courseMaxY - courseMinY) * baseZoom >> 8;
            // Screen row of the course's top edge. The image is drawn there and clipped to the
            // course's height.
            int viewTop = -((scrollY - (courseMinY << 8)) * zoom >> 16);
            graphics.setClip(32, viewTop, 64, viewHeight);
            graphics.drawImage(viewImage[0], 32, viewTop, Graphics.LEFT | Graphics.TOP);

            graphics.setClip(0, 0, 128, 128);
            graphics.setColor(0x777777);
            graphics.drawRect(30, viewTop - 2, 66, viewHeight + 2);
            graphics.setColor(0xeeeeee);
            graphics.drawRect(31, viewTop - 1, 66, viewHeight + 2);
            graphics.setColor(0);
            graphics.drawRect(31, viewTop - 1, 65, viewHeight + 1);
        } else if (viewMode == 1) {
            graphics.setClip(32, 32, 64, 64);
            graphics.drawImage(viewImage[0], 32, 32, Graphics.LEFT | Graphics.TOP);

            graphics.setClip(0, 0, 128, 128);
            graphics.setColor(0x777777);
            graphics.drawRect(30, 30, 66, 66);
            graphics.setColor(0xeeeeee);
            graphics.drawRect(31, 31, 66, 66);
            graphics.setColor(0);
            graphics.drawRect(31, 31, 65, 65);

            previewState = 0;
        }

        // Ball position in screen pixels. The close-up image starts 32 rows down, so Y is shifted
        // to match.
        int screenX = (ballX[currentPlayer] * zoom >> 16) - originX;
        int screenY = (ballY[currentPlayer] * zoom >> 16) - originY;
        if (viewMode == 1) {
            screenY += 32;
        }

        if (!aimMode && !hideHud) {
            int sin = sinDeg(aimAngle[currentPlayer]);
            int cos = cosDeg(aimAngle[currentPlayer]);

            // The arrow is 2/5 of the club's range at the current scale. Range 200 at zoom 256
            // gives 200 * 256 >> 7 = 400, then / 5 = 80 pixels.
            int reach = (clubRange(clubIndex[currentPlayer]) * zoom >> 7) / 5;
            int tipX = screenX + (reach * sin >> 10);
            int tipY = screenY - (reach * cos >> 10);

            // A triangle wave from 0 to 8 and back. The colour scales between half and full
            // brightness as (pulse + 8) / 16.
            int pulse = midlet.frameCounter & 15;
            if (pulse >= 8) {
                pulse = 16 - pulse;
            }
            graphics.setColor((244 * (pulse + 8) >> 4 << 16) | (224 * (pulse + 8) >> 4 << 8) | (85 * (pulse + 8) >> 4));
            graphics.drawLine(screenX, screenY, tipX, tipY);
            // The two arrowhead strokes are the direction turned about 135 degrees each way, about
            // 2 pixels long at each axis.
            graphics.drawLine(tipX, tipY, tipX - (sin - cos >> 9), tipY + (cos + sin >> 9));
            graphics.drawLine(tipX, tipY, tipX - (sin + cos >> 9), tipY + (cos - sin >> 9));

            int loft = (clubLoft[clubIndex[currentPlayer]] * zoom >> 5) / 5;
            // A dash one sixteenth of the arrow long moves along it each frame, lifted by loft *
            // sin(angle). The angle is step * sqrt(16 * step) * 180 / 256, rising faster late in
            // the path and reaching 180 at step 16, where the arc comes back down.
            int step = frame & 15;
            graphics.setColor(0xc0c0c0);
            graphics.setStrokeStyle(1);
            graphics.drawLine(screenX + ((tipX - screenX) * step >> 4),
                    screenY + ((tipY - screenY) * step >> 4) - (loft * sinDeg(step * isqrt(step << 4) * 180 >> 8) >> 12) - 1,
                    screenX + ((tipX - screenX) * (step + 1) >> 4),
                    screenY + ((tipY - screenY) * (step + 1) >> 4) - (loft * sinDeg((step + 1) * isqrt(step + 1 << 4) * 180 >> 8) >> 12) - 1);
            graphics.setStrokeStyle(0);
        }

        if (aimMode) {
            // The aiming cross blinks, shown in frames where bit 2 of frame is clear.
            if ((frame & 4) == 0) {
                graphics.drawLine(screenX - 3, screenY, screenX + 3, screenY);
                graphics.drawLine(screenX, screenY - 3, screenX, screenY + 3);
            }
        } else if (surface != -2 && (surface != 3 || ballHeight != 0) && (ballX[currentPlayer] != cupX || ballY[currentPlayer] != cupY)) {
            graphics.setColor(0);
            graphics.drawLine(screenX, screenY - 3, screenX + 1, screenY - 3);
            graphics.drawLine(screenX - 1, screenY - 2, screenX + 2, screenY - 2);
            graphics.drawLine(screenX, screenY - 1, screenX + 1, screenY - 1);

            // A dark shadow is drawn at ground level and the ball is drawn ballHeight * zoom >> 14
            // pixels higher, so the gap shows height.
            int liftedY = screenY - (ballHeight * zoom >> 14);
            graphics.drawLine(screenX, liftedY - 3, screenX + 1, liftedY - 3);
            graphics.drawLine(screenX - 1, liftedY - 2, screenX - 1, liftedY - 1);
            graphics.drawLine(screenX + 2, liftedY - 2, screenX + 2, liftedY - 1);
            graphics.drawLine(screenX, liftedY, screenX + 1, liftedY);

            graphics.setColor(0xffffff);
            graphics.drawLine(screenX, liftedY - 2, screenX + 1, liftedY - 2);
            graphics.drawLine(screenX, liftedY - 1, screenX + 1, liftedY - 1);
        }

        if (!hideHud) {
            // The wind box, top right, is hidden on type 8. The slope box, top left, shows in the
            // close-up or on type 8.
            if (surface != 8) {
                graphics.setColor(0x20aaff);
                graphics.fillRect(111, 0, 17, 17);
                graphics.setColor(0xdcf0ff);
                graphics.drawRect(111, 0, 16, 16);
            }
            if (viewMode == 1 || surface == 8) {
                graphics.setColor(0x548c00);
                graphics.fillRect(0, 0, 17, 17);
                graphics.setColor(0xaeff21);
                graphics.drawRect(0, 0, 16, 16);
            }

            if (surface != 8) {
                graphics.setColor(0xdcf0ff);
                graphics.setClip(113, 2, 13, 13);
                // The stored angle byte times 4 is in degrees. The extra 45 turns the arrow so
                // dirX/dirY form its diagonal strokes, each about 3 pixels.
                int dirX = cosDeg((wind[(currentPlayer << 1) + 1] << 2) + 45) * 3 >> 9;
                int dirY = sinDeg((wind[(currentPlayer << 1) + 1] << 2) + 45) * 3 >> 9;
                // The chevrons slide by frame * speed, wrapping at 128, so stronger wind animates
                // faster. Four chevrons and the clip keep the box filled as they wrap.
                int phase = frame * wind[currentPlayer << 1] & 0x7f;
                int startX = 119 - ((dirX - dirY) * phase >> 6);
                int startY = 8 - ((dirY + dirX) * phase >> 6);
                for (int i = -1; i < 3; i++) {
                    graphics.drawLine(startX + (dirX - dirY) * i, startY + (dirY + dirX) * i, startX + (dirX - dirY) * i + dirX, startY + (dirY + dirX) * i + dirY);
                    graphics.drawLine(startX + (dirX - dirY) * i, startY + (dirY + dirX) * i, startX + (dirX - dirY) * i - dirY, startY + (dirY + dirX) * i + dirX);
                }
            }
            if (viewMode == 1 || surface == 8) {
                graphics.setColor(0xaeff21);
                graphics.setClip(2, 2, 13, 13);
                int dirX = cosDeg((greenSlope[(currentPlayer << 1) + 1] << 2) + 45) * 3 >> 9;
                int dirY = sinDeg((greenSlope[(currentPlayer << 1) + 1] << 2) + 45) * 3 >> 9;
                int phase = frame * greenSlope[currentPlayer << 1] & 0x7f;
                int startX = 8 - ((dirX - dirY) * phase >> 6);
                int startY = 8 - ((dirY + dirX) * phase >> 6);
                for (int i = -1; i < 3; i++) {
                    graphics.drawLine(startX + (dirX - dirY) * i, startY + (dirY + dirX) * i, startX + (dirX - dirY) * i + dirX + dirY, startY + (dirY + dirX) * i + dirY - dirX);
                    graphics.drawLine(startX + (dirX - dirY) * i, startY + (dirY + dirX) * i, startX + (dirX - dirY) * i - dirY - dirX, startY + (dirY + dirX) * i + dirX - dirY);
                }
            }
            graphics.setClip(0, 0, 128, 128);

            int fontHeight = midlet.fonts[0].getHeight();

            graphics.setColor(0);
            graphics.drawRect(106, 128 - fontHeight - 5, 21, fontHeight + 4);
            graphics.setColor(0x999999);
            graphics.drawRect(107, 128 - fontHeight - 4, 19, fontHeight + 2);
            graphics.setColor(0xeeeeee);
            graphics.fillRect(108, 128 - fontHeight - 3, 18, fontHeight + 1);
            graphics.setColor(0);
            if (!aimMode) {
                String string;
                // Clubs 0..4 show text 40 numbered 1..5 and clubs 5..13 show text 41 numbered
                // 1..9; clubs 14, 15 and 16 each have their own text.
                if (clubIndex[currentPlayer] < 5) {
                    string = midlet.replacePlaceholder(midlet.getText(40), String.valueOf(clubIndex[currentPlayer] + 1));
                } else if (clubIndex[currentPlayer] < 14) {
                    string = midlet.replacePlaceholder(midlet.getText(41), String.valueOf(clubIndex[currentPlayer] + 1 - 5));
                } else if (clubIndex[currentPlayer] == 14) {
                    string = midlet.getText(42);
                } else if (clubIndex[currentPlayer] == 15) {
                    string = midlet.getText(43);
                } else {
                    string = midlet.getText(44);
                }
                graphics.drawString(string, 125, 126, Graphics.BOTTOM | Graphics.RIGHT);
            }

            // Icon 33 is the default. With the mapping below, 33 picks column 1 of row 1 and 44
            // picks column 0 of row 2.
            int icon = 33;
            if (ballX[currentPlayer] == teeX && ballY[currentPlayer] == teeY) {
                icon = 0;
            } else if (surface == 8 || surface == 1 || surface == 7) {
                icon = 11;
            } else if (surface == 4) {
                icon = 22;
            } else if (surface == 2) {
                icon = 44;
            }

            graphics.setColor(0x999999);
            graphics.drawRect(113, 128 - fontHeight - 24, 13, 16);
            graphics.setColor(0);
            graphics.drawRect(112, 128 - fontHeight - 25, 15, 18);

            graphics.setClip(114, 128 - fontHeight - 23, 12, 15);
            // The icon value selects a 12x15 cell in spriteSheet: icon%22/11 picks the column and
            // icon/22 picks the row.
            graphics.drawImage(midlet.spriteSheet, 114 - (41 + (icon % 22 / 11) * 12), 128 - fontHeight - 23 - 15 * (icon / 22), Graphics.LEFT | Graphics.TOP);
        }

        graphics.setClip(0, 0, 128, 128);
        if (currentPlayer == 3) {
            int fontHeight = midlet.fonts[0].getHeight();
            graphics.setColor(0);
            graphics.drawRect(0, 128 - fontHeight - 5, 21, fontHeight + 4);
            graphics.setColor(0x999999);
            graphics.drawRect(1, 128 - fontHeight - 4, 19, fontHeight + 2);
            graphics.setColor(0xeeeeee);
            graphics.fillRect(2, 128 - fontHeight - 3, 18, fontHeight + 1);
            graphics.setColor(0);
            graphics.drawString("P" + String.valueOf(playerIndex + 1), 3, 126, Graphics.LEFT | Graphics.BOTTOM);
        }
    }

    /**
     * Blends linearly from min to max range. Player 1 uses the full max; other players use
     * clubLevels[2] for clubs 0..4 and clubLevels[3] for the rest, minus 1, over 3. With min 100,
     * max 160 and level 2: 100 + 60 * 1 / 3 = 120.
     */
    public final int clubRange(int n) {
        return clubMinRange[n] + (clubMaxRange[n] - clubMinRange[n]) * ((currentPlayer == 1) ? 3 : clubLevels[n < 5 ? 2 : 3] - 1) / 3;
    }

    /**
     * The blend weight out of 256 goes from clubLevels[0] at club 0 to clubLevels[1] at club 16,
     * 86 per level step. Levels 1 and 4 at club 8 give 129, about half of max - min. At club 16
     * they give 258, slightly past max.
     */
    public final int clubAccuracy(int n) {
        return clubMinAccuracy[n] + ((clubMaxAccuracy[n] - clubMinAccuracy[n]) * ((currentPlayer == 1) ? 256 : ((clubLevels[0] - 1) * 86 + ((clubLevels[1] - clubLevels[0]) * 86 * n / 16))) >> 8);
    }

    /**
     * Sets surface to the type of the topmost shape containing the ball's point, -2 outside the
     * course bounds, or 0 (on the ground) or -1 (in the air) over no shape. An airborne ball only
     * meets type 3 at any height, type 5 between heights 64 and 320, and type 9 up to 128.
     */
    public final void updateSurface() {
        int x = ballX[currentPlayer] >> 8;
        int y = ballY[currentPlayer] >> 8;

        if (x < courseMinX || y < courseMinY || x >= courseMaxX || y >= courseMaxY) {
            surface = -2;
            return;
        }

        // iterate up through the course records, most recent rendered on top
        for (int i = course.length - 1; i >= 0; i--) {
            // most shapes are not touching the ball, so use bounding box to simplify calculations
            if (x < course[i][1] || y < course[i][2] || x > course[i][3] || y > course[i][4]) {
                continue;
            }

            if (ballHeight != 0) {
                if (course[i][0] != 5 || ballHeight < 64 || ballHeight > 320) {
                    if (course[i][0] != 9 || ballHeight > 128) {
                        if (course[i][0] != 3) {
                            continue;
                        }
                    }
                }
            }

            int end = course[i].length - 2;
            // Y differences are doubled minus 1, as in renderView, so a vertex never lies exactly
            // on the test row and each crossing counts once.
            int prevY = (course[i][6] - y << 1) - 1;
            int inside = 0;
            for (int j = 5; j < end; j += 2) {
                int nextY = (course[i][j + 3] - y << 1) - 1;

                // The edge straddles the ball's row. The cross-product sign, taken with the edge
                // oriented downward, tells whether the crossing lies right of the ball, and each
                // such crossing flips the even-odd inside flag.
                if (prevY * nextY < 0) {
                    if (prevY > 0) {
                        if ((((course[i][j] - x << 1) - 1) * (prevY - nextY) - (prevY * (course[i][j] - course[i][j + 2] << 1))) > 0) {
                            inside = ((inside == 0) ? 1 : 0);
                        }
                    } else {
                        if ((((course[i][j + 2] - x << 1) - 1) * (nextY - prevY) - (nextY * (course[i][j + 2] - course[i][j] << 1))) > 0) {
                            inside = ((inside == 0) ? 1 : 0);
                        }
                    }
                }
                prevY = nextY;
            }
            if (inside != 0) {
                surface = course[i][0];
                return;
            }
        }

        surface = ballHeight > 0 ? -1 : 0;
    }

    /**
     * Freezes the lie, club and start point for stepBall. Before the shot it adds a random aim
     * error that grows with spin distance from 64 and shrinks with level, jitters swingPower by
     * -4..4, and shortens the shot on rough lies after a random accuracy roll.
     */
    public final void startShot() {
        shotStartX = ballX[currentPlayer];
        shotStartY = ballY[currentPlayer];
        savedSurface = surface;
        savedClub = clubIndex[currentPlayer];

        if (savedClub == 16) {
            // With spin 96, level 1 and a club other than 16: 32 * 3 * r >> 10, where r < 64,
            // gives up to 5 degrees of error. Level 4 gives none. Club 16 uses clubLevels[1] and a
            // random value up to three times larger.
            aimAngle[currentPlayer] += (spin - 64) * (4 - clubLevels[1]) * randomBelow((4 - 1) * 64) >> 10;
        } else {
            aimAngle[currentPlayer] += (spin - 64) * (4 - clubLevels[0]) * randomBelow(64) >> 10;
        }

        swingPower += randomBelow(9) - 4;
        movesLeft = (clubRange(savedClub) * swingPower / 5) >> 5;

        rollDecel = (clubLoft[savedClub] * swingPower) >> 10;

        // A unit vector in the aim direction with 1024 = 1.0, shifted to 65536 per unit, which is
        // a quarter course unit per move in stepBall.
        velX = sinDeg(aimAngle[currentPlayer]) << 6;
        velY = -cosDeg(aimAngle[currentPlayer]) << 6;

        // 269/256 is about 5% extra distance when shooting from the teeX/teeY start position.
        if (shotStartX == teeX && shotStartY == teeY) {
            movesLeft = (movesLeft * 269) >> 8;
        }

        if (savedSurface == 0 || savedSurface == 5 || savedSurface == 9 || savedSurface == 2) {
            // A roll from 0 to 100 minus half the accuracy. With accuracy 80 a miss can reach 60,
            // cutting speed to 40%, while the move count stays the same.
            int miss = randomBelow(100 + 1) - (clubAccuracy(savedClub) >> 1);
            if (miss > 0) {
                int factor = 100 - miss;
                velX = velX * factor / 100;
                velY = velY * factor / 100;
                rollDecel = rollDecel * factor / 100;
            }
        }

        lastBallX = shotStartX;
        lastBallY = shotStartY;
        totalMoves = movesLeft;
        // Requests the whole-course view, which becomes the close-up if the ball is in the
        // close-up square.
        updateViewMode((byte) 0);
    }

    /**
     * Advances the current shot by about sqrt(totalMoves) / 4 + 2 moves per call, so longer shots
     * take fewer calls per unit. For example, 400 total moves gives 7 per call. It moves the ball,
     * applies wind, spin and hazards in the air and the landing effects on the ground, and returns
     * whether moves remain.
     */
    public final boolean stepBall() {
        boolean landed = false;
        boolean rolling = false;
        int steps = (isqrt(totalMoves) >> 2) + 2;
        int move = 0;
        while (move < steps && movesLeft > 0) {
            // The ball is in the air for the first clubDamping% of totalMoves and rolls after
            // that.
            if ((100 - clubDamping[savedClub]) * totalMoves > 100 * movesLeft) {
                rolling = true;
            } else {
                rolling = false;
            }

            if (rolling && move == 0) {
                // The roll runs at half the moves per call, making it slower on screen than the
                // flight.
                steps >>= 1;
            }

            int stepSize;
            // On types 8 and 6 a rolling ball moves one unit step at a time, so the cup test below
            // runs at every step.
            if ((surface == 8 || surface == 6) && rolling) {
                stepSize = 1;
            } else {
                stepSize = steps - move;
                if (stepSize > movesLeft) {
                    stepSize = movesLeft;
                }
                if (stepSize > 4) {
                    stepSize = 4;
                }
            }

            ballX[currentPlayer] += velX * stepSize >> 10;
            ballY[currentPlayer] += velY * stepSize >> 10;

            // While rolling with backspin, the ball is pulled back along its velocity by surface
            // drag times backspin times the club's blended damping.
            if (backspin != 0 && rolling) {
                int drag = surface >= 0 ? surfaceDrag[surface] : 0;
                int backspinFactor = (drag * backspin * 3) >> 9;

                int damping = clubMinDamping[savedClub] + ((clubMaxDamping[savedClub] - clubMinDamping[savedClub]) * ((currentPlayer == 1) ? 256 : ((clubLevels[0] - 1) * 86 + ((clubLevels[1] - clubLevels[0]) * 86 * savedClub / 16))) >> 8);

                damping = backspinFactor * damping >> 8;

                ballX[currentPlayer] -= velX * stepSize * damping >> 12;
                ballY[currentPlayer] -= velY * stepSize * damping >> 12;
            }

            movesLeft -= stepSize;
            move += stepSize;
            // At or past the air/roll boundary the ball counts as landed. With >= here and > in
            // the rolling test above, the exact boundary move counts as landed while still flying.
            if ((100 - clubDamping[savedClub]) * totalMoves >= 100 * movesLeft) {
                landed = true;
                ballHeight = 0;
            } else {
                // progress runs 0..256 across the air phase, and angle = p * sqrt(256p) * 180 >>
                // 16 reaches 180 at p = 256. Below 90 degrees height rises linearly as 6.5p; both
                // forms give about 1024 near p = 161, so the curve stays continuous.
                int progress = (((totalMoves - movesLeft) * 25600 / (clubDamping[savedClub] * totalMoves)));
                int angle = progress * isqrt(progress << 8) * 180 >> 16;
                ballHeight = ((angle > 90) ? sinDeg(angle) : (13 * progress >> 1)) * clubLoft[savedClub] * swingPower / 5 >> 11;
                landed = false;
            }

            updateSurface();

            if (surface == -2) {
                movesLeft = 0;
            } else {
                if (landed) {
                    // Landing on type 3 or 2 ends the shot at once.
                    if (surface == 3 || surface == 2) {
                        movesLeft = 0;
                    } else if (surface == 4) {
                        // Type 4 adds a quarter of each step back, so the ball rolls farther.
                        movesLeft += stepSize >> 2;
                    } else if (surface == 0 || surface == 5 || surface == 9) {
                        // Types 0, 5 and 9 keep 3/8 to 7/8 of the remaining moves after each step.
                        movesLeft = (movesLeft * (3 + randomBelow(5))) >> 3;
                    } else {
                        int dx = cupX - ballX[currentPlayer] >> 4;
                        int dy = cupY - ballY[currentPlayer] >> 4;
                        // dx and dy are in sixteenths of a unit, so at level 1 the test radius is
                        // sqrt(80) / 16, about 0.56 course units, and it widens with
                        // clubLevels[1].
                        if (dx * dx + dy * dy < 64 + (clubLevels[1] << 4)) { // fall in
                            // A slow or nearly spent ball drops onto cupX/cupY. Otherwise it is
                            // deflected by a small random rotation.
                            if (randomBelow(totalMoves) < 4 || movesLeft < 4 + randomBelow(4 + 1)) {
                                movesLeft = 0;
                                ballX[currentPlayer] = cupX;
                                ballY[currentPlayer] = cupY;
                            } else {
                                // Adds a perpendicular component of up to the full speed either
                                // way, turning the ball by up to about 45 degrees and speeding it
                                // up slightly. It also takes off up to 7 more moves.
                                int deflection = randomBelow(512);
                                int newVelX = velX - (velY >> 8) * (deflection - 256);
                                int newVelY = velY + (velX >> 8) * (deflection - 256);
                                velX = newVelX;
                                velY = newVelY;
                                movesLeft -= randomBelow(8);
                            }
                        } else {
                            if (surface == 8) {
                                // On type 8 each landed step pushes the ball along the slope
                                // direction, scaled by the slope speed.
                                velX += greenSlope[currentPlayer << 1] * sinDeg(greenSlope[(currentPlayer << 1) + 1] << 2) >> 3;
                                velY -= greenSlope[currentPlayer << 1] * cosDeg(greenSlope[(currentPlayer << 1) + 1] << 2) >> 3;
                            }
                        }
                    }
                } else {
                    // Wind acts more the higher the ball is: 16 * sqrt(height) + 32. A ball at
                    // height 0 still feels 32.
                    int offset = (isqrt(ballHeight) << 4) + 32;
                    velX += wind[currentPlayer << 1] * ((sinDeg(wind[(currentPlayer << 1) + 1] << 2) * offset) >> 8) * stepSize >> 8;
                    velY -= wind[currentPlayer << 1] * ((cosDeg(wind[(currentPlayer << 1) + 1] << 2) * offset) >> 8) * stepSize >> 8;

                    if (spin != 64) {
                        // Spin away from 64 rotates the velocity a little each step, scaled by the
                        // club's blended roll value, so the flight curves.
                        int curve = (64 - spin) * (clubMinRoll[savedClub] + ((clubMaxRoll[savedClub] - clubMinRoll[savedClub]) * ((currentPlayer == 1) ? 256 : ((clubLevels[0] - 1) * 86 + ((clubLevels[1] - clubLevels[0]) * 86 * savedClub / 16))) >> 8));
                        int newVelX = velX + (curve * (velY >> 8) >> 13);
                        int newVelY = velY - (curve * (velX >> 8) >> 13);
                        velX = newVelX;
                        velY = newVelY;
                    }

                    // Over type 5 the ball loses 1..3 moves per step and may hit something. The
                    // chance is 1 in 4, or 1 in 16 when the shot started on type 5.
                    if (surface == 5) {
                        movesLeft -= randomBelow(3) + 1;
                        if (randomBelow(savedSurface == 5 ? 16 : 4) == 3) {
                            // Values 0..3 turn the ball 90 degrees, with signs picked by bits 0
                            // and 1. Value 4 reverses it, 5 negates only velY and 6 negates only
                            // velX.
                            int bounce = randomBelow(7);
                            if (bounce < 4) {
                                int oldVelX = velX;
                                int oldVelY = velY;
                                if ((bounce & 1) == 1) {
                                    velY = -oldVelX;
                                }
                                else
                                {
                                    velY = oldVelX;
                                }
                                if ((bounce & 2) == 2)
                                {
                                    velX = -oldVelY;
                                }
                                else
                                {
                                    velX = oldVelY;
                                }
                            } else {
                                if ((bounce & 1) == 0) {
                                    velX = -velX;
                                }
                                if ((bounce & 2) == 0) {
                                    velY = -velY;
                                }
                            }
                        }
                    } else if (surface == 9) {
                        // Over type 9 the ball loses 1..6 moves per step and its direction is
                        // turned by a random amount.
                        movesLeft -= randomBelow(6) + 1;
                        int curve = (64 - randomBelow(128)) << 6;
                        int newVelX = velX + (curve * (velY >> 8) >> 13);
                        int newVelY = velY - (curve * (velX >> 8) >> 13);
                        velX = newVelX;
                        velY = newVelY;
                    }
                }
            }

            if (movesLeft > 0 && surface != 3) {
                lastBallX = ballX[currentPlayer];
                lastBallY = ballY[currentPlayer];
            }
        }

        // At the end of the shot the ball is put on the ground and its lie recomputed, so
        // drawScene and chooseShot see where it rests.
        if (movesLeft <= 0) {
            ballHeight = 0;
            updateSurface();
        }

        // Keeps the moving ball 96 pixels below the top of the whole-course window, as renderView
        // does.
        scrollY = ballY[currentPlayer] - 6291456 / baseZoom;
        clampScroll();

        return movesLeft > 0;
    }

    /**
     * Newton's method starting from n itself, stopping once the estimate stops shrinking, which
     * gives floor(sqrt(n)). For example, 10 goes 5, 3, 3, giving 3. Zero and negative inputs are
     * returned unchanged.
     */
    public static int isqrt(int n) {
        int root = n;
        int previous;
        if (n > 0) {
            do {
                previous = root;
                root = previous + n / previous >> 1;
            } while (root < previous && root > 0);
        } else {
            root = n;
        }
        return root;
    }

    /**
     * Returns the aim angle in degrees, in the same convention as aimAngle (0 = negative Y, 90 =
     * positive X), and 0 for a zero vector.
     */
    public final int angleOf(int dx, int dy) {
        if (dx == 0 && dy == 0) {
            return 0;
        }
        // Scaling the vector so its larger axis lies in 2048..4096 keeps dx * dx + dy * dy within
        // int range and gives the ratio enough precision.
        while (dx < 2048 && dy < 2048 && dx > -2048 && dy > -2048) {
            dx <<= 1;
            dy <<= 1;
        }

        while (dx > 4096 || dy > 4096 || dx < -4096 || dy < -4096) {
            dx >>= 1;
            dy >>= 1;
        }

        int length = isqrt(dx * dx + dy * dy);
        int absX = dx > 0 ? dx : -dx;
        int absY = dy > 0 ? dy : -dy;
        // The angle is measured from whichever axis is nearer. ratio is the sine of the small
        // offset, in 1024 units, from that axis.
        int angle = absY > absX ? 0 : -90;
        int ratio = ((absY > absX ? dx : dy) << 10) / length;
        if (absY > absX) {
            if (dy > 0) {
                angle += 180;
            } else {
                ratio = -ratio;
            }
        } else {
            if (dx > 0) {
                angle += 180;
            } else {
                ratio = -ratio;
            }
        }

        // ratio + ratio^3 / 6 (171 / 2^30 is about 1 / 6 / 2^20) approximates arcsin in 1024
        // units, and * 8 / 143 turns it into degrees. For (1, 0) the ratio is 0 and the result is
        // -90 + 180 = 90.
        return angle + (absY > absX ? -1 : 1) * (ratio + ((ratio * (ratio * ratio >> 8) >> 10) * 171 >> 12) << 3) / 143;
    }

    /**
     * Returns sin(n) with 1024 = 1.0 for any whole number of degrees. It wraps n into -180..180
     * and folds it to -45..45, where the series stays accurate.
     */
    public final int sinDeg(int n) {
        while (n > 180) {
            n -= 360;
        }
        while (n < -180) {
            n += 360;
        }
        if (n > 135) {
            return sinDeg(180 - n);
        }
        if (n > 45) {
            return cosDeg(n - 90);
        }
        if (n < -135) {
            return -sinDeg(n + 180);
        }
        if (n < -45) {
            return -cosDeg(n + 90);
        }
        // Taylor series, 1024 = 1.0
        int radians = n * 143 >> 3;
        int term3 = (radians * radians >> 11) * radians / 3 >> 10;
        int term5 = (term3 * radians >> 12) * radians / 5 >> 10;
        return radians - term3 + term5 - ((term5 * radians / 6 >> 10) * radians / 7 >> 10);
    }

    /**
     * Returns cos(n) with 1024 = 1.0, folding into -45..45 like sinDeg and switching to it where
     * the fold needs sine.
     */
    public final int cosDeg(int n) {
        while (n > 180) {
            n -= 360;
        }
        while (n < -180) {
            n += 360;
        }
        if (n > 135) {
            return -cosDeg(180 - n);
        }
        if (n > 45) {
            return sinDeg(90 - n);
        }
        if (n < -135) {
            return -cosDeg(n + 180);
        }
        if (n < -45) {
            return sinDeg(90 + n);
        }
        // Taylor series, 1024 = 1.0
        int radians = n * 143 >> 3;
        // r^2 / 2 in 1024 units, since dividing by 2048 halves the 1024 scale.
        int term2 = radians * radians >> 11;
        int term4 = (term2 * radians / 3 >> 10) * radians >> 12;
        return 1024 - term2 + term4 - ((term4 * radians / 5 >> 10) * radians / 6 >> 10);
    }

    /**
     * Takes the low 24 bits so the value is non-negative before the modulo; n must be positive.
     */
    public static int randomBelow(int n) {
        return ((random.nextInt() & 0xFFFFFF) % n);
    }

    public final void paint(Graphics graphics) {
        // All painting is delegated to the midlet.
        midlet.renderScreen(graphics);
    }

    /**
     * Runs once per tick. A latched press sets midlet.keysPressed for this tick, while a released
     * key clears it; a key that is still down and not newly pressed keeps its last value.
     */
    public final void processKeys() {
        for (int i = 0; i < 12; i++) {
            if (keyPressedEvent[i]) {
                keyPressedEvent[i] = false;
                midlet.keysPressed[i] = true;
            } else if (keyHeld[i]) {
                midlet.keysPressed[i] = false;
            }
        }
        this.repaint();
    }

    /**
     * Maps a device key to one of 12 slots. Digits map to their own number, * to 11 and # to 10.
     * Key code -7 and FIRE map to 5, and UP, LEFT, RIGHT and DOWN map to 2, 4, 6 and 8, the keypad
     * digits in the same positions. Digits are checked first, so pressing 2 and pressing UP land
     * in the same slot.
     */
    public final void setKeyState(int keyCode, boolean pressed) {
        int vKey = -1;

        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            vKey = keyCode - Canvas.KEY_NUM0;
        }
        else if (keyCode == Canvas.KEY_STAR) {
            vKey = 11;
        }
            // # maps to 10
        else if (keyCode == Canvas.KEY_POUND) {
            vKey = 10;
        }

        else if (keyCode == -7) {
            vKey = 5;
        }
        else
        {
            int gameAction = this.getGameAction(keyCode);

            if (gameAction == Canvas.UP) {
                vKey = 2;
            } else if (gameAction == Canvas.LEFT) {
                vKey = 4;
            } else if (gameAction == Canvas.RIGHT) {
                vKey = 6;
            } else if (gameAction == Canvas.DOWN) {
                vKey = 8;
            } else if (gameAction == Canvas.FIRE) {
                vKey = 5;
            }
        }

        if (vKey != -1) {
            keyHeld[vKey] = !pressed;
            if (pressed) {
                keyPressedEvent[vKey] = true;
            }
        }
    }

    // Canvas override.
    public final void keyPressed(int keyCode) {
        setKeyState(keyCode, true);
    }

    public final void keyReleased(int keyCode) {
        setKeyState(keyCode, false);
    }

    public final void hideNotify() {
        // Saves the game whenever the canvas leaves the screen.
        midlet.saveGame();
    }
}
