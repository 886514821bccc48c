/*
 * Builds the game's binary resources from tables held in this class. writeGeneral fills a
 * 12962-byte block 0 at fixed offsets with pictures, per-club tables, bonus coins, menu layouts
 * and surface drag. main writes the 181 texts as UTF strings. writeCourses fills the bytes that
 * follow, addressed by global offsets from 12962, with marker pictures, an index, the 18 records
 * that hole() builds, pars and a card picture, then appends each hole's note. Offsets are
 * hard-coded and chained end to end, so a table that grows must still fit its gap; put and the
 * checks in main and writeCourses throw when something does not fit.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's three class-path resources, /gnrl, /en and /crs, into src/main/resources.
 * Run from the project folder: java tools/MakeResources.java
 * The pictures are blank placeholders; the tables, menu layouts, texts and holes are the game's data.
 */
public class MakeResources {

    static final String OUT = "src/main/resources/";

    /** Surface types of the course shapes. */
    static final int ROUGH = 0, FAIRWAY = 1, BUNKER = 2, WATER = 3, PATH = 4, TREES = 5, CUP = 6, TEE = 7, GREEN = 8, BUSHES = 9;

    /** Par of holes 1..18. */
    static final int[] PARS = {4, 4, 3, 5, 4, 4, 3, 4, 5, 4, 3, 5, 4, 4, 3, 4, 4, 5};

    /**
     * One row per hole: length in course units (2.5 yards) from the tee to the cup, the dogleg
     * (half the sideways shift of the green, negative to the left) and the hazards: 1 fairway
     * bunker, 2 green bunkers, 4 water across the hole, 8 a pond beside the fairway, 16 trees on the
     * left, 32 trees on the right, 64 bushes, 128 a path.
     */
    static final int[][] HOLES = {
        {150, 0, 2 | 32 | 128},
        {160, 10, 1 | 16 | 64},
        {64, 0, 2 | 4},
        {200, -12, 1 | 2 | 8 | 32},
        {145, 0, 2 | 16 | 32},
        {172, -10, 1 | 8 | 64 | 128},
        {76, 0, 2 | 16},
        {155, 12, 2 | 4 | 32},
        {214, 0, 1 | 2 | 16 | 64},
        {165, -8, 2 | 8 | 32 | 128},
        {70, 0, 2 | 4 | 32},
        {196, 14, 1 | 2 | 16 | 128},
        {140, 0, 1 | 64},
        {176, 10, 2 | 4 | 16},
        {64, 0, 2 | 64},
        {158, -12, 1 | 2 | 32},
        {150, 0, 2 | 8 | 16 | 64},
        {222, -10, 1 | 2 | 4 | 32 | 128},
    };

    /**
     * A text's position is the index the game uses. Menu layouts name texts by number, bonus event
     * e shows text 61 + e, and help page p starts at 155 + 2p, so inserting a text shifts every
     * later one. Texts containing %N go through replacePlaceholder, which throws when the marker
     * is missing.
     */
    static final String[] TEXTS = {
        "Start", "Play", "Game modes", "Player", "Options", "Exit",
        "Distances in %N", "yards", "meters", "Change to %N", "Back", "Help", "Quit round", "About",
        "Practice", "Career", "Choose holes", "Golf for your pocket", "Tee off!", "Pro round",
        "Accuracy", "Putting", "Wood power", "Iron power",
        "Shaky", "Steady", "Sure", "Flawless", "Weak", "Fair", "Strong", "Mighty",
        "Match", "Upgrade", "Play hole", "Two players", "Stats", "18 holes", "Front nine", "Loading...",
        "%NW", "%NI", "PW", "SW", "PT", "Shot: %N", "Back nine",
        "%N yards", "%N feet", "%N inches", "A few inches", "%N m", "1 m", "Menu", "Try again",
        "Resume", "Main menu", "Hole %N", "Shot %N", "Par %N", "%N to the pin",
        // 61..81: the bonus events 0..20 of screen 24
        "Bad hole", "Out of bounds", "Ace with backspin", "Ace with topspin", "Splash", "In the sand",
        "Green in regulation", "Close to the pin", "Chip-in", "Perfect ace", "Par", "Long putt",
        "Birdie", "Holed from afar", "Eagles in a row", "6 birdies in a row", "Eagle",
        "12 birdies in a row", "Albatross", "18 birdies in a row", "Hole in one",
        "Bonus", "Out of bounds", "In the water", "In the hole!", "Level par", "%N under par",
        "%N over par", "Scorecard", "Hole tip", "Abandon", "Are you sure?", "Yes", "No", "",
        "Please wait", "Hole in one!", "Hole tips: %N", "on", "off", "", "Reset",
        "Reset sets every skill back to its first level and clears your records and any round under way.",
        "Best round: %N strokes", "Longest shot: %N", "Longest putt: %N", "Holes in one: %N",
        "Matches against the champion:", "%N lost", "%N won", "", "Coins: ",
        "This skill is at its top level.", "Cost:", "%N to play", "Tie", "wins by one stroke",
        "wins by %N strokes", "You win!", "You lose", "Round over. No coins this time.",
        "Round over. You won %N coins.", "", "Where do you play from?", "Drop at the edge",
        "Replay the shot", "%N coins will be lost", "", "Credits",
        "Game design and code: the golf team.", "Pictures: the art team.",
        "Courses: the course team.", "Thanks for playing!", "", "Lie: %N",
        "Rough", "Fairway", "Bunker", "Water", "Path", "Trees", "Cup", "Tee", "Green", "Bushes",
        "Off course", "Version 1.0", "Golf", "A golf game for small screens.", "", "", "Next",
        "Continue", "",
        // 155..180: help pages 0..12, a title and a body each
        "Keys", "Arrows or 2, 4, 6 and 8 move, 5 or fire chooses, * goes back, # opens the menu or slides the text.",
        "Aiming", "Left and right turn the aim, up and down change the club, 1 and 7 scroll the hole. 5 goes to the swing.",
        "The swing", "Press 5 to start the power meter and 5 again to set the power. Then press 5 when the falling needle is at the centre mark for a straight shot.",
        "Soft shots", "Before the swing, up and down make the shot softer, so the ball rolls less. * goes back to aiming.",
        "Lies", "The ball flies best from the fairway and the tee. Rough, trees and bushes slow it and spoil the aim; bunkers and water stop it; a path lets it run.",
        "Wind", "The arrows at the top right show the wind; on the green the top left shows the slope.",
        "Penalties", "Out of bounds or in the water costs a stroke. From the water you replay the shot or drop at the edge.",
        "Game modes", "A career round earns coins. A pro round gives every skill its top level. A match is played against the champion. Two players take turns: the ball farther from the hole plays.",
        "Practice", "Choose any hole and play it as often as you like. Nothing is scored.",
        "Coins", "Birdies, eagles, long putts and other feats earn coins; bad holes, water and sand cost them. At the end of a career round they go to your total.",
        "Skills", "Spend your coins on the player screen: accuracy, putting, wood power and iron power have four levels each.",
        "Pause menu", "Press # while aiming for the scorecard, the hole tip, help or to quit the round. A round left for the menu goes on from the game modes.",
        "Options", "Switch between yards and meters, and turn the hole tips on or off.",
    };

    public static void main(String[] args) throws Exception {
        // The game relies on exactly 181 texts, because the hole notes appended to crs are
        // numbered after them and RulesTest reads them as text 181 + hole.
        if (TEXTS.length != 181) throw new IllegalStateException("texts: " + TEXTS.length);
        writeGeneral();
        DataOutputStream en = new DataOutputStream(new FileOutputStream(OUT + "en"));
        // writeUTF stores each text as a two-byte length followed by modified UTF-8, so a text
        // longer than 65535 encoded bytes throws.
        for (String text : TEXTS) en.writeUTF(text);
        en.close();
        writeCourses();
    }

    /** Block 0: pictures, club tables, bonus coins, menu layouts and surface drag. */
    static void writeGeneral() throws Exception {
        byte[] b = new byte[12962];
        // The picture slots are contiguous, each offset being the previous one plus its slot size
        // (0 + 226 = 226 up to 11201 + 1250 = 12451). put throws if a picture outgrows its slot
        // and leaves zeros after a smaller one.
        put(b, 0, blank(7, 4), 226);        // up arrow
        put(b, 226, blank(7, 4), 234);      // down arrow
        put(b, 460, blank(100, 40), 1088);  // logo
        put(b, 1548, blank(40, 20), 212);   // small logo
        put(b, 1760, blank(60, 40), 437);   // splash and exit picture
        put(b, 2197, blank(120, 60), 1797); // title picture
        put(b, 3994, blank(70, 60), 1998);  // sprite sheet
        put(b, 5992, blank(80, 60), 2582);  // the opponent wins
        put(b, 8574, blank(80, 60), 2627);  // the player wins
        put(b, 11201, blank(60, 15), 1250); // banner
        // Clubs 0..16: woods 1..5, irons 1..9, pitching wedge, sand wedge, putter.
        int[] minRange = {230, 220, 210, 200, 190, 185, 175, 165, 155, 145, 135, 125, 115, 105, 90, 70, 25};
        int[] maxRange = {270, 258, 246, 234, 222, 215, 205, 195, 185, 175, 165, 155, 145, 135, 120, 100, 40};
        int[] minAccuracy = {60, 62, 64, 66, 68, 66, 68, 70, 72, 74, 76, 78, 80, 82, 84, 84, 90};
        int[] loft = {14, 14, 15, 15, 16, 16, 17, 17, 18, 18, 19, 20, 21, 22, 24, 26, 0};
        int[] air = {75, 75, 76, 76, 77, 78, 78, 79, 80, 81, 82, 83, 84, 85, 88, 90, 1};
        // The per-club tables sit back to back from 12456, with 17 entries each. Two-byte ranges
        // are at 12456 and 12490, byte tables at 12524 through 12591, shorts at 12592 and 12626,
        // and byte tables from 12660 to 12727. The second accuracy byte closes three quarters of
        // the gap to 100; for club 0 that is 60 + 40 * 3 / 4 = 90.
        for (int c = 0; c < 17; c++) {
            short2(b, 12456 + 2 * c, minRange[c]);
            short2(b, 12490 + 2 * c, maxRange[c]);
            b[12524 + c] = (byte) minAccuracy[c];
            b[12541 + c] = (byte) (minAccuracy[c] + (100 - minAccuracy[c]) * 3 / 4);
            b[12558 + c] = 40;
            b[12575 + c] = 100;
            short2(b, 12592 + 2 * c, c == 16 ? 0 : 20);
            short2(b, 12626 + 2 * c, c == 16 ? 0 : 14);
            b[12660 + c] = (byte) air[c];
            b[12677 + c] = (byte) loft[c];
            b[12694 + c] = (byte) (c == 16 ? 60 : 40);
            b[12711 + c] = (byte) (c == 16 ? 120 : 100);
        }
        // There is one signed coin change per bonus event, in the order of texts 61 to 81. Event
        // 12, Birdie, gives 5 and event 1, Out of bounds, takes 5, as RulesTest checks. Each value
        // must stay within -128..127.
        int[] bonus = {-10, -5, 50, 50, -5, -2, 5, 10, 10, 40, 2, 8, 5, 25, 40, 30, 15, 60, 50, 100, 100};
        for (int e = 0; e < 21; e++) b[12728 + e] = (byte) bonus[e];
        // Menu layouts: count, start entry, focus entry, then (text, target screen) per entry.
        int N = 255;
        // Each layout takes 3 + 2 * entries bytes and starts where the last one ends: 12868 + 17 =
        // 12885, + 15 = 12900, + 17 = 12917, + 11 = 12928, + 15 = 12943, + 9 = 12952, where the
        // drag table starts. N (255) marks an entry whose screen the game picks itself, such as
        // Play and the kinds of round.
        layout(b, 12868, 7, 0, 4, 1, N, 2, 7, 3, 8, 4, 6, 5, 45, 11, 100, 13, 44);
        layout(b, 12885, 6, 2, 0, 10, 4, 14, N, 15, N, 19, N, 32, N, 35, N);
        layout(b, 12900, 7, 1, 0, 10, 4, 20, N, 21, N, 22, N, 23, N, 36, 30, 102, 27);
        layout(b, 12917, 4, 1, 0, 10, 7, 37, N, 38, N, 46, N);
        layout(b, 12928, 6, 0, 0, 55, 13, 11, 60, 56, 4, 89, 23, 12, 26, 90, 35);
        layout(b, 12943, 3, 1, 0, 10, 7, 153, N, 91, 33);
        // There is one byte per surface code 0..9, in the order ROUGH to BUSHES, ending at 12961,
        // the last byte of block 0.
        int[] drag = {100, 60, 120, 0, 30, 110, 40, 60, 40, 110};
        for (int s = 0; s < 10; s++) b[12952 + s] = (byte) drag[s];
        FileOutputStream out = new FileOutputStream(OUT + "gnrl");
        out.write(b);
        out.close();
    }

    static void layout(byte[] b, int offset, int... values) {
        // Every value is cut to a byte, so text indices and screens above 255 cannot be stored,
        // and 255 itself is taken by the N mark.
        for (int i = 0; i < values.length; i++) b[offset + i] = (byte) values[i];
    }

    /** Blocks 1 and 2, then the 18 hole descriptions. */
    static void writeCourses() throws Exception {
        // crs covers global offsets from 12962 on: block 1 is 7709 bytes (up to 20670) and block 2
        // is 6216 bytes (20671 to 26886). An index into the array is the global offset minus
        // 12962.
        byte[] crs = new byte[7709 + 6216];
        int block2 = 20671 - 12962;
        int[] index = new int[4];
        int at = block2;
        // Two marker pictures open block 2, and their global offsets and lengths make up the four
        // big-endian ints of the index at 26673.
        for (int m = 0; m < 2; m++) {
            byte[] marker = blank(5, 8);
            System.arraycopy(marker, 0, crs, at, marker.length);
            index[2 * m] = at + 12962;
            index[2 * m + 1] = marker.length;
            at += marker.length;
        }
        for (int i = 0; i < 4; i++) int4(crs, 26673 - 12962 + 4 * i, index[i]);
        // The fixed tail runs as follows: the card picture at 24786 in a 1887-byte slot up to
        // 26673, the index up to 26689, 18 (offset, length) pairs up to 26833, then 18 par bytes
        // up to 26850.
        put(crs, 24786 - 12962, blank(116, 26), 1887); // card picture
        String[] notes = new String[18];
        int free = 0;
        for (int h = 0; h < 18; h++) {
            StringBuilder note = new StringBuilder();
            byte[] record = hole(h, note);
            // A record never crosses a block: it goes in block 1 while it fits, else in block 2.
            if (free + record.length > 7709 && free <= 7709) free = at;
            System.arraycopy(record, 0, crs, free, record.length);
            int4(crs, 26689 - 12962 + 8 * h, free + 12962);
            int4(crs, 26689 - 12962 + 8 * h + 4, record.length);
            free += record.length;
            // Records in block 2 must end before the card picture.
            if (free > 24786 - 12962) throw new IllegalStateException("courses do not fit");
            crs[26833 - 12962 + h] = (byte) PARS[h];
            notes[h] = note.toString();
        }
        DataOutputStream out = new DataOutputStream(new FileOutputStream(OUT + "crs"));
        out.write(crs);
        // The notes follow the fixed bytes as one UTF string per hole, in hole order.
        for (String note : notes) out.writeUTF(note);
        out.close();
    }

    /** A course record and its description. Points are (x, y) with y growing toward the green. */
    static byte[] hole(int h, StringBuilder note) {
        // Coordinates are course units of 2.5 yards on a strip 60 wide. The tee sits dog left of
        // centre and the cup dog right, and a negative dog swaps them. The fairway runs straight
        // for 3/5 of the length to bendY, then diagonally, and rise makes the straight part plus
        // the diagonal equal the length. For hole 2 (160, 10): bendY is 104, 64 units are left,
        // rise is round(sqrt(4096 - 400)) = 61, the cup is at (40, 165) and the height is 183. A
        // dog of half the remaining length or more makes rise 0, and frontX then divides by zero.
        int length = HOLES[h][0], dog = HOLES[h][1], hazards = HOLES[h][2], par = PARS[h];
        int width = 60, teeX = 30 - dog, teeY = 8;
        int bendY = teeY + length * 3 / 5;
        int rise = (int) Math.round(Math.sqrt(Math.pow(length - (bendY - teeY), 2) - 4 * dog * dog));
        int cupX = 30 + dog, cupY = bendY + rise, height = cupY + 18;
        // frontY is 10 units short of the cup, and frontX is the point at that height on the line
        // from the bend to the cup, where the fairway ends.
        int frontY = cupY - 10, frontX = teeX + (cupX - teeX) * (frontY - bendY) / rise;
        List<int[]> shapes = new ArrayList<int[]>();
        // Shape 0 is always a rough rectangle over the whole area, so every point inside the
        // bounds has a surface. RulesTest relies on this shape being first.
        shapes.add(rect(ROUGH, 0, 0, width, height));
        // The path runs at x 4 on the left, or at x 54 when trees stand on the left.
        int pathX = (hazards & 16) == 0 ? 4 : width - 6;
        if ((hazards & 128) != 0) shapes.add(rect(PATH, pathX, 4, pathX + 2, height - 4));
        if ((hazards & 16) != 0) shapes.add(rect(TREES, 1, 20, 9, height - 20));
        if ((hazards & 32) != 0) shapes.add(rect(TREES, width - 9, 20, width - 1, height - 20));
        int hw = par == 3 ? 6 : 8;
        // The fairway is six points, half-width 6 on a par 3 and 8 otherwise. It starts 4 units
        // behind the tee, goes up the left edge to the bend and the front, and comes back down the
        // right edge.
        shapes.add(new int[] {FAIRWAY, teeX - hw, teeY - 4, teeX - hw, bendY, frontX - hw, frontY,
                frontX + hw, frontY, teeX + hw, bendY, teeX + hw, teeY - 4});
        if ((hazards & 64) != 0) {
            shapes.add(blob(BUSHES, teeX - hw - 3, teeY + length / 3, 3, 3));
            shapes.add(blob(BUSHES, frontX + hw + 3, frontY - 12, 3, 3));
        }
        if ((hazards & 8) != 0) {
            // The pond goes on the side the green shifts toward, or on the right with no dogleg.
            // It sits 6 units clear of the fairway edge, halfway along the length.
            int side = teeX > 30 ? -1 : 1;
            shapes.add(blob(WATER, teeX + side * (hw + 6), teeY + length / 2, 5, 12));
        }
        if ((hazards & 4) != 0) {
            // Water across the hole is 8 units deep and stops 6 units from each side. On a par 3
            // it starts 22 units before the cup; otherwise it starts 3/10 of the length from the
            // tee.
            int y = par == 3 ? cupY - 22 : teeY + length * 3 / 10;
            shapes.add(rect(WATER, 6, y, width - 6, y + 8));
        }
        // The fairway bunker sits near the right edge of the straight part, no more than 92 units
        // from the tee.
        if ((hazards & 1) != 0) shapes.add(blob(BUNKER, teeX + hw - 2, teeY + Math.min(length / 2, 92), 4, 3));
        shapes.add(blob(GREEN, cupX, cupY, 8, 7));
        if ((hazards & 2) != 0) {
            // The two green bunkers sit 11 units to either side of the cup, one slightly short of
            // it and one slightly long.
            shapes.add(blob(BUNKER, cupX - 11, cupY - 2, 3, 4));
            shapes.add(blob(BUNKER, cupX + 11, cupY + 3, 3, 4));
        }
        // The cup's far corner is the target and the tee's far corner is where the ball starts.
        int pinX = cupX + (h * 7 % 9) - 4, pinY = cupY + (h * 5 % 7) - 3;
        // The pin moves off the green's centre by a per-hole amount, -4..4 in x and -3..3 in y
        // (hole 1 gets -4, -3). The corner the loader picks, largest x and smallest y, is then
        // (pinX, pinY) for the cup and (teeX, teeY) for the tee.
        shapes.add(rect(CUP, pinX - 1, pinY, pinX, pinY + 1));
        shapes.add(rect(TEE, teeX - 6, teeY, teeX, teeY + 3));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The header is four little-endian shorts: 0, 0, height, width. RulesTest's record shows
        // height becoming courseMinY after negation and width becoming courseMaxX.
        short2(out, 0);
        short2(out, 0);
        short2(out, height);
        short2(out, width);
        for (int[] s : shapes) {
            // n is the point count, 4 for rect and 8 for blob. Points are written y first, and
            // each one after the first is preceded by the byte 136, the form RulesTest's hand-made
            // record follows.
            int n = (s.length - 1) / 2;
            out.write(n);
            out.write(s[0]);
            short2(out, s[2]);
            short2(out, s[1]);
            for (int p = 1; p < n; p++) {
                out.write(136);
                short2(out, s[2 + 2 * p]);
                short2(out, s[1 + 2 * p]);
            }
        }
        // Only a dogleg gets the waypoint, the bend on the tee's line. The shape count, written
        // last, closes the record.
        if (dog != 0) {
            short2(out, bendY);
            short2(out, teeX);
        }
        out.write(shapes.size());

        // The note gives 2.5 yards per unit of tee-to-pin distance. Hole 3 runs from (30, 8) to
        // (31, 72), 64.0 units, so it reads 160 yards.
        double yards = 2.5 * (Math.hypot(pinX - teeX, pinY - teeY));
        note.append("Hole ").append(h + 1).append(": par ").append(par).append(", ")
                .append(Math.round(yards)).append(" yards.");
        if (dog != 0) note.append(" It bends to the ").append(dog > 0 ? "right" : "left").append('.');
        if ((hazards & 4) != 0) note.append(" Water crosses the hole.");
        if ((hazards & 8) != 0) note.append(" A pond lies beside the fairway.");
        // Bits 1 and 2 are the bunkers and bits 16 and 32 the trees (48 means both), and each pair
        // gives at most one sentence.
        if ((hazards & 3) == 3) note.append(" Bunkers by the fairway and the green.");
        else if ((hazards & 2) != 0) note.append(" Bunkers guard the green.");
        else if ((hazards & 1) != 0) note.append(" A bunker waits by the fairway.");
        if ((hazards & 48) == 48) note.append(" Trees on both sides.");
        else if ((hazards & 48) != 0) note.append(" Trees on the ").append((hazards & 16) != 0 ? "left." : "right.");
        if ((hazards & 64) != 0) note.append(" Mind the bushes.");
        if ((hazards & 128) != 0) note.append(" A path runs along the hole.");
        return out.toByteArray();
    }

    static int[] rect(int type, int x0, int y0, int x1, int y1) {
        // The corners go (x0, y0), (x1, y0), (x1, y1), (x0, y1), so the first point has the
        // smallest x and y.
        return new int[] {type, x0, y0, x1, y0, x1, y1, x0, y1};
    }

    /** An octagon around (x, y). */
    static int[] blob(int type, int x, int y, int rx, int ry) {
        // 7/10 approximates cos 45 degrees and puts the diagonal points near the ellipse. Integer
        // division truncates, so rx 8 gives dx 5 and ry 3 gives dy 2.
        int dx = rx * 7 / 10, dy = ry * 7 / 10;
        return new int[] {type, x - rx, y, x - dx, y + dy, x, y + ry, x + dx, y + dy,
                x + rx, y, x + dx, y - dy, x, y - ry, x - dx, y - dy};
    }

    /** A transparent PNG with nothing drawn on it. */
    static byte[] blank(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A new TYPE_INT_ARGB image has every pixel zero, so only the size differs from one
        // picture to another.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", out);
        return out.toByteArray();
    }

    static void put(byte[] b, int offset, byte[] data, int slot) {
        if (data.length > slot) throw new IllegalStateException("image too large for " + offset);
        System.arraycopy(data, 0, b, offset, data.length);
    }

    /** Big-endian, as readShorts reads. */
    static void short2(byte[] b, int offset, int value) {
        // The high byte comes first, and values outside -32768..65535 lose their top bits.
        b[offset] = (byte) (value >> 8);
        b[offset + 1] = (byte) value;
    }

    static void int4(byte[] b, int offset, int value) {
        // The four bytes are written high byte first.
        for (int i = 0; i < 4; i++) b[offset + i] = (byte) (value >> (24 - 8 * i));
    }

    /** Little-endian and unsigned, as loadCourse reads. */
    static void short2(ByteArrayOutputStream out, int value) {
        // ByteArrayOutputStream.write keeps only the low 8 bits, so a negative value comes out as
        // 16-bit two's complement, low byte first.
        out.write(value);
        out.write(value >> 8);
    }
}
