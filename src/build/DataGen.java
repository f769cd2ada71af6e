import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Build-time generator of the game's data (run by Maven before the classes are packaged):
 * usage: java src/build/DataGen.java <project dir> <output dir>.
 * Texts come from src/main/text/<language>.txt; the art is blank placeholders, flat colours in the sizes the
 * code draws; the levels, sprites, scripts and tunes are laid out below.
 */
public class DataGen {
    /**
     * Output directory for every write(); main sets it before the first file is written.
     */
    static File out;

    public static void main(String[] args) throws IOException {
        File project = new File(args[0]);
        out = new File(args[1]);
        out.mkdirs();
        String[] languages = {"en", "de"};
        // Language list: a short count, then each code by writeUTF (two-byte length, then modified
        // UTF-8).
        write("lang", d -> {
            d.writeShort(languages.length);
            for (String code : languages) {
                d.writeUTF(code);
            }
        });
        for (String code : languages) {
            texts(new File(project, "src/main/text/" + code + ".txt"), code);
            write("ti__" + code, d -> image(d, 150, 50, 0xE05A2A));
            write("lp__" + code, d -> image(d, 48, 28, code.equals("en") ? 0x2A4AE0 : 0xE0C02A));
        }
        write("lpok", d -> image(d, 16, 12, 0x30C030));
        write("br0", d -> image(d, 120, 60, 0x3060C0));
        int[] tutorialColours = {0x7FB8E0, 0x90D090, 0xE0B070};
        for (int i = 0; i < 3; i++) {
            int colour = tutorialColours[i];
            // The colour is copied into a local because a lambda can capture only effectively
            // final variables, which i is not.
            write("bgc" + i, d -> image(d, 176, 220, colour));
        }
        write("bg0", d -> tileset(d));
        write("l", DataGen::levelsFile);
        write("spr", DataGen::sprites);
        write("s", DataGen::scripts);
        layers();
    }

    interface Body {
        void write(DataOutputStream d) throws IOException;
    }

    /**
     * The body is built in memory first, so if it throws, the file is never opened and no partial
     * file is left.
     */
    static void write(String name, Body body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        body.write(d);
        d.flush();
        try (FileOutputStream f = new FileOutputStream(new File(out, name))) {
            f.write(bytes.toByteArray());
        }
    }

    // ---- texts: texts, labels, messages, extra (indexed), then the help and about pages (one string a line)

    static void texts(File source, String code) throws IOException {
        String[] sections = {"texts", "labels", "messages", "extra", "help", "about"};
        List<List<String>> arrays = new ArrayList<>();
        String section = null;
        TreeMap<Integer, String> indexed = new TreeMap<>();
        List<String> plain = new ArrayList<>();
        // "[end]" is a closing header that flushes the last real section; without it the final
        // section would never be added.
        List<String> lines = new ArrayList<>(Files.readAllLines(source.toPath(), StandardCharsets.UTF_8));
        lines.add("[end]");
        for (String line : lines) {
            if (line.startsWith("#") || line.isBlank()) {
                continue;
            }
            if (line.startsWith("[")) {
                // section is null only before the first header, so lines collected before it are
                // dropped by the clear below.
                if (section != null) {
                    List<String> array = new ArrayList<>(plain);
                    if (!indexed.isEmpty()) {
                        // An indexed section becomes an array of highest index + 1 strings, with
                        // gaps as empty strings: entries 0, 1 and 4 give five strings, of which 2
                        // and 3 are empty.
                        for (int i = 0; i <= indexed.lastKey(); i++) {
                            array.add(indexed.getOrDefault(i, ""));
                        }
                    }
                    arrays.add(array);
                }
                section = line.substring(1, line.length() - 1);
                // Sections must come in exactly the order of sections[]: the next one opened must
                // be the arrays.size()th. A file may stop early, and then fewer arrays are
                // written.
                if (!section.equals("end") && !section.equals(sections[arrays.size()])) {
                    throw new IOException(source + ": section " + section + " out of order");
                }
                indexed.clear();
                plain.clear();
            } else if (arrays.size() < 4) {
                int eq = line.indexOf('=');
                // The index before '=' is trimmed, and the text after it keeps its spaces. If an
                // index repeats, the later text wins.
                indexed.put(Integer.parseInt(line.substring(0, eq).trim()), line.substring(eq + 1));
            } else {
                plain.add(line);
            }
        }
        // Despite the .txt name the file is binary: per section a short count, then each string by
        // writeUTF, so one string may take at most 65535 encoded bytes.
        write("text__" + code + ".txt", d -> {
            for (List<String> array : arrays) {
                d.writeShort(array.size());
                for (String s : array) {
                    d.writeUTF(s);
                }
            }
        });
    }

    // ---- images: a short length and then PNG bytes

    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    /**
     * TYPE_INT_RGB has no alpha, so every placeholder is opaque.
     */
    static byte[] flat(int w, int h, int colour) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, colour);
            }
        }
        return png(image);
    }

    /**
     * The length goes out as a short, so a record must stay under 32768 bytes; Backlight.load
     * reads it back with the signed readShort.
     */
    static void record(DataOutputStream d, byte[] data) throws IOException {
        d.writeShort(data.length);
        d.write(data);
    }

    static void image(DataOutputStream d, int w, int h, int colour) throws IOException {
        record(d, flat(w, h, colour));
    }

    // tiles of 16 by 16 side by side, each a flat colour: 0 sky, 1 ground, 2 hills, 3 road, 4 hazard, 5-7 ramps
    static final int[] TILE_COLOURS = {0x9CD3F0, 0x8B5A2B, 0x3C8C3C, 0x8C8C8C, 0xD03030, 0xF0E060, 0xD0C040, 0xB0A020};

    static void tileset(DataOutputStream d) throws IOException {
        // Eight tiles make a strip 128 by 16; tile t covers x = 16t to 16t + 15.
        BufferedImage image = new BufferedImage(16 * TILE_COLOURS.length, 16, BufferedImage.TYPE_INT_RGB);
        for (int t = 0; t < TILE_COLOURS.length; t++) {
            for (int y = 0; y < 16; y++) {
                for (int x = 0; x < 16; x++) {
                    image.setRGB(t * 16 + x, y, TILE_COLOURS[t]);
                }
            }
        }
        record(d, png(image));
    }

    // ---- /l: the images that GMIDlet keeps by index, the tunes, then the level tables

    static void levelsFile(DataOutputStream d) throws IOException {
        // index: width, height, colour (0 is replaced by the title, 2, 6, 11 and 12 are not drawn, 8 by /bgc<N>)
        int[][] images = {
            {1, 1, 0}, {100, 40, 0x3060C0}, {1, 1, 0}, {8, 8, 0x40D040}, {8, 8, 0x205020},
            {10, 12, 0xFFFFFF}, {1, 1, 0}, {12, 12, 0xFFE040}, {176, 220, 0x7FB8E0}, {8, 6, 0x6B3A7B},
            {16, 12, 0x40C040}, {1, 1, 0}, {1, 1, 0}, {16, 12, 0x40C040}, {16, 12, 0xE0E0E0},
            {24, 24, 0xF08030}, {24, 24, 0x30A0F0}
        };
        // The count is one byte; here there are 17 images.
        d.writeByte(images.length);
        d.writeByte(0);
        for (int[] image : images) {
            image(d, image[0], image[1], image[2]);
        }
        d.writeByte(0);
        tunes(d);
        levelTables(d);
    }

    // tune 0 menus, 1 a level, 2 and 3 the jingles of a level's two ending events: MIDI files of a few notes
    static void tunes(DataOutputStream d) throws IOException {
        int[][] tunes = {
            {60, 64, 67, 72, 67, 64, 60, 55},
            {57, 60, 64, 60, 62, 65, 69, 65},
            {72, 76, 79, 84},
            {60, 56, 53}
        };
        d.writeByte(tunes.length);
        for (int[] notes : tunes) {
            record(d, midi(notes));
        }
    }

    /**
     * A format 0 MIDI file with one track at 96 ticks a quarter note. Each note sounds for 48
     * ticks, an eighth, with no rest between notes. Tune 0's eight notes give a 71-byte track (3 +
     * 8 × 8 + 4) and a 93-byte file.
     */
    static byte[] midi(int[] notes) throws IOException {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        track.write(new byte[] {0, (byte) 0xC0, 11});
        for (int note : notes) {
            // Each delta time is a single byte, which the variable-length format allows only below
            // 128. The note-off has velocity 0, and notes must be 0 to 127.
            track.write(new byte[] {0, (byte) 0x90, (byte) note, 100, 48, (byte) 0x80, (byte) note, 0});
        }
        // The end-of-track meta event, which closes the track.
        track.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeBytes("MThd");
        // Header chunk: length 6, then format, track count and division.
        d.writeInt(6);
        d.writeShort(0);
        d.writeShort(1);
        d.writeShort(96);
        d.writeBytes("MTrk");
        d.writeInt(track.size());
        d.write(track.toByteArray());
        return bytes.toByteArray();
    }

    // header byte K names sprite template K - 1; GameWorld2.loadLevelData reads them in this order, with one byte unused
    static final int[] HEADER_ORDER = {1, 2, 3, 4, 5, 6, 9, 0, 10, 11, 12, 13, 8, 14, 15, 16, 7, 17, 18, 19, 20, 21, 22,
        23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42};

    static void levelTables(DataOutputStream d) throws IOException {
        for (int header : HEADER_ORDER) {
            // Headers 0 and 1 both write 0, so the unused byte reads as template 0.
            d.writeByte(header == 0 ? 0 : header - 1);
        }
        // scene 1: layers, grid top, shift, hop delay (x100 ms), rows, columns, targets hopping at once, gap,
        // an unused byte, points for a hit, points lost for a miss, then per stage: targets, their animation, speed
        d.writeShort(14);
        for (int level = 0; level < 14; level++) {
            int rows = level < 4 ? 2 : 3;
            int cols = level < 2 ? 2 : 3;
            // Hop delay goes from 16 at levels 0-1 down to 10 at levels 12-13. Levels 0-1 get a 2
            // by 2 grid, 2-3 a 2 by 3, the rest 3 by 3, so SceneOne's key mapping stays inside the
            // keypad. Targets hopping at once are 1 up to level 4, 2 from level 5 and 3 from level
            // 10.
            d.write(new byte[] {4, 5, 30, 0, (byte) (16 - level / 2), (byte) rows, (byte) cols, (byte) (1 + level / 5), 6, 0});
            d.writeShort(100);
            d.writeShort(20);
            // Level 0 gets 3 stages, level 13 gets 7.
            int stages = 3 + level / 3;
            d.writeShort(stages);
            for (int s = 0; s < stages; s++) {
                // Targets are capped one below the cell count because SceneOne.freeCell never
                // returns when every cell is taken. The largest value, 8 on a 3 by 3 grid, also
                // fills SceneOne's eight targets. Level 0, stage 2: min(3, 3) = 3. Animation s % 4
                // stays within template 1's four animations, and s / 2 divides the hop delay by 1
                // + s / 2.
                d.write(new byte[] {(byte) Math.min(1 + s + level / 4, rows * cols - 1), (byte) (s % 4), (byte) (s / 2)});
            }
        }
        // scene 2: layers, then the obstacles and pickups (kind, node), then the moving tiles (kind, node)
        d.writeShort(14);
        for (int level = 0; level < 14; level++) {
            d.write(new byte[] {2, 3});
            d.writeShort(RUNNER_SPRITES.length);
            for (int i = 0; i < RUNNER_SPRITES.length; i++) {
                d.writeByte(RUNNER_SPRITES[i][2]);
                // The node index is the sprite's own position, since runnerTrack writes the sprite
                // nodes first.
                d.writeShort(i);
            }
            d.writeShort(RUNNER_TILES.length);
            for (int i = 0; i < RUNNER_TILES.length; i++) {
                d.writeByte(RUNNER_TILES[i][2]);
                // Tile nodes follow the 17 sprite nodes in runnerTrack, hence the offset.
                d.writeShort(RUNNER_SPRITES.length + i);
            }
        }
        // scene 0: layers, then cells, items and actors (kind, node)
        d.writeShort(14);
        for (int level = 0; level < 14; level++) {
            d.write(new byte[] {0, 1});
            for (int[][] table : new int[][][] {JUMP_CELLS, JUMP_ITEMS, JUMP_ACTORS}) {
                d.writeShort(table.length);
                for (int[] entry : table) {
                    d.writeByte(entry[0]);
                    // Node indices point into JUMP_NODES, in the order jumpPlayfield writes them.
                    d.writeShort(entry[1]);
                }
            }
        }
    }

    // ---- scene 0 (GameWorld): a course on ground row 13 with a plateau on row 10

    static final int GROUND = 13;
    // nodes: column, row, kind (1 exit, 2 checkpoint, 3 teleporter, 4 crumbling, 5 collapsing, 6 launcher, 7 push),
    // blocking, half width, half height, neighbours
    static final int[][] JUMP_NODES = {
        {1, 13, 0, 0, 0, 0},            // 0 start
        {5, 13, 0, 0, 0, 0},            // 1 gem
        {9, 13, 0, 0, 0, 0},            // 2 flag A (script 3)
        {13, 13, 2, 0, 0, 0},           // 3 checkpoint
        {7, 11, 5, 1, 0, 0},            // 4 hidden platform over the first pit, collapses 3 s after landing
        {16, 10, 0, 0, 0, 0},           // 5 flag C (script 5)
        {18, 9, 0, 1, 0, 0},            // 6 creature that script 5 wakes
        {20, 10, 0, 0, 0, 0},           // 7 flag B (script 4)
        {22, 5, 0, 0, 0, 0},            // 8 block that script 4 drops
        {23, 9, 0, 0, 0, 0},            // 9 creature that script 6 sends away
        {24, 10, 7, 0, 0, 0, 11},       // 10 push, flag D (script 6)
        {24, 7, 0, 0, 0, 0},            // 11 above the push
        {28, 13, 0, 0, 0, 0},           // 12 gem
        {32, 13, 0, 0, 32, 0},          // 13 moving platform over the second pit
        {40, 13, 3, 0, 0, 0, 15},       // 14 teleporter, with 35 and 36 beside it (the moving platform lands one a column either way)
        {48, 13, 0, 0, 0, 0},           // 15 where the teleporter leads
        {39, 9, 0, 0, 0, 0, 17},        // 16 patrol
        {45, 9, 0, 0, 0, 0, 16},        // 17 patrol
        {52, 13, 6, 0, 0, 0, 19},       // 18 launcher
        {56, 7, 4, 0, 0, 0},            // 19 crumbling platform that the launcher reaches
        {56, 13, 0, 0, 16, 16},         // 20 chaser's zone
        {60, 13, 1, 0, 0, 0},           // 21 exit
        {62, 13, 0, 0, 0, 0},           // 22 jumper
        {50, 9, 0, 0, 0, 0},            // 23 falling block
        {3, 9, 0, 0, 0, 0},             // 24 creature
        {10, 8, 0, 0, 0, 0},            // 25 platform
        {43, 5, 0, 0, 32, 0},           // 26 moving platform
        {34, 10, 0, 0, 0, 0},           // 27 creature
        {61, 11, 0, 0, 0, 0},           // 28 creature
        {57, 13, 1, 0, 0, 0},           // 29 to 34: the exit spans the last columns
        {58, 13, 1, 0, 0, 0},
        {59, 13, 1, 0, 0, 0},
        {61, 13, 1, 0, 0, 0},
        {62, 13, 1, 0, 0, 0},
        {63, 13, 1, 0, 0, 0},
        {39, 13, 3, 0, 0, 0, 15},       // 35 teleporter
        {41, 13, 3, 0, 0, 0, 15},       // 36 teleporter
    };
    // cells (kind, node): -1 an unseen trigger on the ground, 0 and 5 moving platforms, 3 and 8 still until revealed or
    // launched, 6 flags, 7 a flag or a crumbling platform, the others platforms and markers
    static final int[][] JUMP_CELLS = {
        {-1, 3}, {7, 3}, {-1, 18}, {8, 18}, {-1, 21}, {4, 21}, {-1, 29}, {-1, 30}, {-1, 31}, {-1, 32}, {-1, 33}, {-1, 34}, {-1, 10}, {9, 10}, {6, 10},
        {0, 13}, {-1, 14}, {-1, 35}, {-1, 36}, {1, 14}, {2, 25}, {3, 4}, {5, 26}, {6, 2}, {6, 7}, {6, 5}, {7, 19}
    };
    // items (kind, node): 0 patrols, 1 jumps about, 2 chases (with the actor of kind 4 on its node)
    static final int[][] JUMP_ITEMS = {{0, 16}, {1, 22}, {2, 20}};
    // actors (kind, node): 6 gems, 0-2 falling blocks, 4 a chaser's zone, 7-11 creatures
    static final int[][] JUMP_ACTORS = {
        {6, 1}, {6, 12}, {0, 24}, {1, 8}, {2, 23}, {4, 20}, {7, 11}, {8, 6}, {9, 9}, {10, 27}, {11, 28}
    };
    // flags: column, row, script started when the player lands there
    static final int[][] JUMP_FLAGS = {{9, 13, 3}, {20, 10, 4}, {16, 10, 5}, {24, 10, 6}};

    static void jumpPlayfield(DataOutputStream d) throws IOException {
        int cols = 64;
        int rows = 16;
        byte[] tiles = new byte[cols * rows];
        for (int c = 0; c < cols; c++) {
            // Pits have no ground in any row; columns 16 to 24 form the plateau whose top is row
            // 10.
            boolean pit = (c >= 6 && c <= 8) || (c >= 29 && c <= 34) || (c >= 42 && c <= 47);
            int top = c >= 16 && c <= 24 ? 10 : GROUND;
            for (int r = 0; r < rows; r++) {
                // Row-major, one byte a tile: 1 is ground, -1 empty.
                tiles[r * cols + c] = (byte) (!pit && r >= top ? 1 : -1);
            }
        }
        // Attributes are per tile kind: kinds 1 and 2 get attribute 1.
        layer(d, cols, rows, new byte[] {0, 1, 1, 0, 0, 0, 0, 0}, tiles);
        nodes(d, JUMP_NODES, 0);
        d.writeByte(0);
        d.writeShort(JUMP_FLAGS.length);
        for (int[] flag : JUMP_FLAGS) {
            // The script goes in the top byte, the row in bits 12-23 and the column in bits 0-11,
            // so row and column must be under 4096. Flag {9, 13, 3} packs to 3 << 24 | 13 << 12 |
            // 9 = 50384905.
            d.writeInt(flag[2] << 24 | flag[1] << 12 | flag[0]);
        }
    }

    // ---- scene 2 (GameLevel): a track of five lanes on rows 8 to 12

    // column, lane, kind (0-5 pickups, 6-11 pickups taken while ducking, 12 a barrier over two lanes, 13 an obstacle)
    static final int[][] RUNNER_SPRITES = {
        {30, 2, 0}, {40, 1, 1}, {45, 2, 12}, {50, 3, 2}, {60, 0, 3}, {70, 4, 4}, {75, 3, 13}, {80, 2, 5},
        {90, 1, 6}, {100, 3, 7}, {105, 1, 12}, {110, 2, 8}, {120, 0, 9}, {130, 4, 10}, {135, 3, 13},
        {140, 2, 11}, {160, 2, 13}
    };
    // column, lane, kind (0 rolls away, 1 hops between its node and the next), index of the next node
    static final int[][] RUNNER_TILES = {{65, 1, 0, 0}, {150, 3, 0, 1}, {95, 0, 1, 3}, {95, 4, 1, 2}, {170, 1, 1, 5}, {170, 3, 1, 4}};

    static void runnerTrack(DataOutputStream d) throws IOException {
        int cols = 220;
        int rows = 14;
        byte[] tiles = new byte[cols * rows];
        for (int c = 0; c < cols; c++) {
            for (int r = 0; r < rows; r++) {
                // Row 13 is ground, rows 8 to 12 are the five lanes of road, and the rows above
                // are empty.
                tiles[r * cols + c] = (byte) (r == 13 ? 1 : r >= 8 ? 3 : -1);
            }
        }
        // hazards (attribute 1) and ramps (48 lifts, 32 lifted, 34 lowers)
        int[][] marks = {{55, 4, 4}, {115, 0, 4}, {175, 2, 4}, {84, 2, 7}, {85, 2, 5}, {86, 2, 6}};
        for (int[] mark : marks) {
            // Lane l lies on row l + 8: {55, 4, 4} sets index 12 × 220 + 55 = 2695. Lane 2 gets
            // lift, lifted and lower at columns 84, 85 and 86, in that order.
            tiles[(mark[1] + 8) * cols + mark[0]] = (byte) mark[2];
        }
        // The attribute index is the tile kind: 4 is the hazard, and 5, 6 and 7 are the ramp parts
        // marked above.
        layer(d, cols, rows, new byte[] {0, 0, 0, 0, 1, 32, 34, 48}, tiles);
        int[][] nodes = new int[RUNNER_SPRITES.length + RUNNER_TILES.length][];
        for (int i = 0; i < nodes.length; i++) {
            int[] o = i < RUNNER_SPRITES.length ? RUNNER_SPRITES[i] : RUNNER_TILES[i - RUNNER_SPRITES.length];
            boolean tile = i >= RUNNER_SPRITES.length;
            // A hopping tile (kind 1) gets one neighbour, its partner's node: {95, 0, 1, 3} links
            // to node 17 + 3 = 20, which links back. Rolling tiles get none.
            nodes[i] = tile && o[2] == 1 ? new int[] {o[0], o[1] + 8, 0, 0, 0, 0, RUNNER_SPRITES.length + o[3]}
                : new int[] {o[0], o[1] + 8, 0, 0, 0, 0};
        }
        // dx -8 moves x from a column's centre to its left edge, so column 30 becomes 480.
        nodes(d, nodes, -8);
        d.writeByte(0);
        d.writeShort(0);
    }

    // ---- layers: background image, columns, rows, first row, tile attributes, tiles, then nodes, a byte and the flags

    static void layer(DataOutputStream d, int cols, int rows, byte[] attributes, byte[] tiles) throws IOException {
        d.writeByte(0);
        d.writeShort(cols);
        d.writeShort(rows);
        d.writeShort(rows);
        d.writeByte(attributes.length);
        d.write(attributes);
        // Tiles have no length prefix; the reader has to take cols × rows bytes.
        d.write(tiles);
    }

    // x is the centre of the column (shifted by dx), y the top of the row; positions are steps from the node before
    static void nodes(DataOutputStream d, int[][] nodes, int dx) throws IOException {
        d.writeShort(nodes.length);
        int lastX = 0;
        int lastY = 0;
        for (int[] n : nodes) {
            // The first node is stored relative to (0, 0). JUMP_NODES 0 at column 1, row 13 gives
            // (24, 208); node 1 at column 5 then writes (64, 0).
            int x = n[0] * 16 + 8 + dx;
            int y = n[1] * 16;
            d.writeShort(x - lastX);
            d.writeShort(y - lastY);
            lastX = x;
            lastY = y;
            d.writeByte(n[2]);
            d.writeBoolean(n[3] != 0);
            d.writeByte(n[4]);
            d.writeByte(n[5]);
            // Every entry past the sixth is a neighbour index, written as a short after their
            // count.
            d.writeByte(n.length - 6);
            for (int i = 6; i < n.length; i++) {
                d.writeShort(n[i]);
            }
        }
    }

    static void plain(DataOutputStream d, int cols, int rows, int fill, int lowFill, int lowFrom) throws IOException {
        byte[] tiles = new byte[cols * rows];
        for (int i = 0; i < tiles.length; i++) {
            // Rows from lowFrom down take lowFill. b5 has lowFrom equal to its row count, so it is
            // all -1.
            tiles[i] = (byte) (i / cols >= lowFrom ? lowFill : fill);
        }
        layer(d, cols, rows, new byte[] {0, 0, 0, 0, 0, 0, 0, 0}, tiles);
        // This is the same tail as the other layers: no nodes, the byte, no flags.
        d.writeShort(0);
        d.writeByte(0);
        d.writeShort(0);
    }

    static void layers() throws IOException {
        write("b0", d -> plain(d, 28, 20, 0, 2, 16));
        write("b1", DataGen::jumpPlayfield);
        write("b2", d -> plain(d, 12, 14, 0, 2, 9));
        write("b3", DataGen::runnerTrack);
        write("b4", d -> plain(d, 11, 14, 0, 2, 11));
        write("b5", d -> plain(d, 11, 14, -1, -1, 14));
    }

    // ---- /s: scripts; each: repeat count, result, then (op, frames to wait, argument): 57 dialog (extra text),
    // 58 reveal the cell of a node, 59 set off the actor of a node, 60 and 61 show and hide the actor of a node

    static void scripts(DataOutputStream d) throws IOException {
        // Scripts 3 to 6 are the ones JUMP_FLAGS starts. Each shows a dialog text; then 58 reveals
        // node 4's hidden platform, 59 sets off node 8's block, 60 shows node 6's creature and 61
        // hides node 9's.
        int[][] scripts = {
            {1, 0, 57, 1, 0, 57, 0, 7},
            {1, 0, 57, 0, 1},
            {1, 0, 57, 0, 2},
            {1, 0, 57, 0, 3, 58, 0, 4},
            {1, 0, 57, 0, 4, 59, 0, 8},
            {1, 0, 57, 0, 5, 60, 0, 6},
            {1, 0, 57, 0, 6, 61, 0, 9},
        };
        d.writeShort(scripts.length);
        for (int[] script : scripts) {
            // The length is in bytes, two per short, so the first script's 8 values give 16.
            d.writeShort(script.length * 2);
            for (int v : script) {
                d.writeShort(v);
            }
        }
    }

    // ---- /spr: one image group per template (a flat colour as wide as its widest cell times its versions),
    // then the templates: group, animations (loops, cells: width, height, left, top, ticks, flags)

    record Cell(int w, int h, int left, int top, int ticks) {
    }

    record Anim(boolean loops, Cell[] cells) {
    }

    record Template(int colour, int versions, Anim[] anims) {
    }

    // n cells of w by h around the sprite's point, every other one a pixel lower so that the animation shows
    static Anim anim(boolean loops, int n, int w, int h, int left, int top, int ticks) {
        Cell[] cells = new Cell[n];
        for (int i = 0; i < n; i++) {
            // Odd cells are a pixel shorter with their top a pixel lower, so the bottom edge stays
            // put: height 16 at top -16 alternates with height 15 at top -15.
            cells[i] = new Cell(w, h - i % 2, left, top + i % 2, ticks);
        }
        return new Anim(loops, cells);
    }

    /**
     * Every slot holds the same Anim object, not a copy.
     */
    static Anim[] same(int count, Anim a) {
        Anim[] anims = new Anim[count];
        for (int i = 0; i < count; i++) {
            anims[i] = a;
        }
        return anims;
    }

    static Anim[] list(Anim... anims) {
        return anims;
    }

    static Anim still(Cell... cells) {
        return new Anim(true, cells);
    }

    static Template[] templates() {
        Anim[] player = same(21, anim(true, 2, 12, 16, -6, -16, 3));
        boolean[] playerLoops = new boolean[21];
        for (int a : new int[] {0, 2, 7, 8, 14, 15, 16, 20}) {
            playerLoops[a] = true;
        }
        // This overwrites every slot from same(). Animation 6 has 8 cells, 9 has 3 and the rest 2;
        // animations 10 to 13 and 19 run at 1 tick a cell.
        for (int a = 0; a < 21; a++) {
            player[a] = anim(playerLoops[a], a == 6 ? 8 : a == 9 ? 3 : 2, 12, 16, -6, -16, a >= 10 && a <= 13 || a == 19 ? 1 : 2);
        }
        Anim[] hero = list(anim(true, 2, 16, 20, -8, -14, 2), anim(true, 2, 16, 20, -8, -14, 2), anim(true, 2, 16, 20, -8, -14, 1),
            anim(false, 4, 16, 10, -8, -4, 2), anim(false, 4, 16, 20, -8, -14, 3), anim(true, 2, 16, 20, -8, -14, 3),
            anim(true, 1, 16, 20, -8, -14, 2), anim(true, 2, 16, 20, -8, -20, 4));
        Anim[] badge = new Anim[16];
        // Only slots 0 to 14 are filled here; slot 15 is set below.
        for (int a = 0; a < 15; a++) {
            badge[a] = anim(true, 2, 60, 40, -30, -20, 4);
        }
        Cell[] badges = new Cell[14];
        for (int i = 0; i < 14; i++) {
            badges[i] = new Cell(24, 24, -12, -12, 1);
        }
        badge[15] = still(badges);
        // static platforms are a cell wide: the player grabs a cell beside it and lands on one below
        Anim moving = anim(true, 1, 32, 8, -16, 0, 4);
        Anim platform = anim(true, 1, 16, 8, -8, 0, 4);
        Anim[] jumper = same(10, anim(false, 3, 12, 12, -6, -14, 2));
        jumper[0] = anim(true, 2, 12, 12, -6, -14, 4);
        return new Template[] {
            /* 1 scene 1 target */ new Template(0xE04040, 1, same(4, anim(true, 3, 20, 20, -10, -26, 2))),
            /* 2 menu status */ new Template(0xF0F040, 1, list(anim(true, 2, 12, 12, -6, -6, 3))),
            /* 3 scene 1 mallet */ new Template(0x805020, 1, list(anim(true, 2, 16, 16, -8, -40, 4), anim(false, 3, 16, 16, -8, -28, 1),
                anim(true, 2, 16, 16, -8, -40, 4), anim(true, 2, 16, 16, -8, -16, 4))),
            /* 4 scene 1 cell */ new Template(0x303030, 1, list(anim(true, 1, 32, 6, -16, -6, 4))),
            /* 5 menu pointer */ new Template(0xFFFF80, 1, list(anim(true, 1, 8, 8, -4, -8, 4), anim(true, 2, 8, 8, -66, -14, 3),
                anim(true, 2, 16, 8, -8, 2, 3))),
            /* 6 runner hero */ new Template(0x2060E0, 1, hero),
            /* 7 jumper player */ new Template(0x2080F0, 1, player),
            /* 8 runner pickups */ new Template(0xF0C000, 6, list(anim(true, 2, 16, 10, -8, 3, 3), anim(true, 2, 16, 10, -8, 3, 3),
                anim(false, 3, 16, 10, -8, 3, 1), anim(false, 3, 16, 10, -8, 3, 1))),
            /* 9 hidden platform */ new Template(0xA0A0FF, 1, list(anim(false, 3, 16, 8, -8, 0, 2))),
            /* 10 moving platform */ new Template(0x60C060, 1, list(moving)),
            /* 11 platform */ new Template(0x70A070, 1, list(platform)),
            /* 12 platform, and the unseen cells at nodes (GameWorld.initLevel sets 1 on a checkpoint's cells) */
            new Template(0x709070, 1, list(platform, platform)),
            /* 13 patroller */ new Template(0xC02020, 1, list(anim(true, 2, 12, 12, -6, -14, 3))),
            /* 14 jumper */ new Template(0xC04080, 1, jumper),
            /* 15 chaser and its zone */ new Template(0xA02060, 1, list(anim(false, 3, 12, 12, -6, -14, 2), anim(true, 2, 12, 12, -6, -14, 2),
                anim(true, 2, 12, 12, -6, -14, 2), anim(true, 1, 12, 12, -6, -14, 4))),
            /* 16 falling blocks */ new Template(0x806040, 1, list(anim(false, 6, 16, 16, -8, -16, 4), anim(false, 4, 16, 16, -8, -16, 1),
                anim(true, 2, 16, 16, -8, -16, 2), anim(false, 3, 16, 16, -8, -16, 2))),
            /* 17 runner hero */ new Template(0x2040C0, 1, hero),
            /* 18 gems */ new Template(0x40F0F0, 4, list(anim(true, 2, 10, 10, -5, -12, 3), anim(true, 2, 6, 6, -3, -20, 2))),
            /* 19 roller */ new Template(0x604020, 1, list(anim(false, 10, 16, 16, 0, 0, 4), anim(false, 3, 16, 16, 0, 0, 1),
                anim(true, 2, 16, 16, 0, 0, 2))),
            /* 20 hopper */ new Template(0x402060, 1, list(anim(false, 8, 16, 16, 0, 0, 3), anim(false, 8, 16, 16, 0, 0, 3),
                anim(false, 2, 16, 16, 0, 0, 2), anim(false, 2, 16, 16, 0, 0, 2))),
            /* 21 finish posts */ new Template(0xFFFFFF, 1, list(still(new Cell(8, 16, 0, 0, 1)), still(new Cell(8, 120, 0, 0, 1)),
                still(new Cell(8, 8, 0, -8, 1)))),
            /* 22 level complete */ new Template(0xF0A0F0, 1, badge),
            /* 23 launcher */ new Template(0xF08000, 1, list(anim(false, 3, 16, 8, -8, -8, 2))),
            /* 24 door */ new Template(0x400080, 1, list(anim(true, 2, 16, 24, -8, -24, 4))),
            /* 25 flag */ new Template(0xFF4080, 1, list(anim(true, 1, 4, 24, -2, -24, 4), anim(false, 3, 12, 24, -2, -24, 2),
                anim(true, 2, 12, 24, -2, -24, 4))),
            /* 26 checkpoint, crumbling */ new Template(0x40A0A0, 1, list(anim(true, 1, 16, 8, -8, 0, 4), anim(true, 1, 16, 4, -8, 0, 4))),
            /* 27 tutorial */ new Template(0xF0A040, 1, list(anim(true, 2, 24, 24, -12, -24, 4))),
            /* 28 push marker */ new Template(0x808000, 1, list(anim(true, 2, 12, 6, -6, -6, 4))),
            /* 29 scene 1 hit */ new Template(0xFFFFA0, 1, list(anim(false, 3, 28, 28, -14, -30, 1))),
            /* 30 runner puff */ new Template(0xE0E0E0, 1, list(anim(false, 3, 16, 16, 0, 0, 2))),
            /* 31 runner barrier */ new Template(0x800000, 1, list(new Anim(true, new Cell[] {new Cell(16, 28, -8, -4, 1),
                new Cell(16, 28, -8, -4, 1)}))),
            /* 32 runner obstacle */ new Template(0xA00000, 1, list(anim(true, 2, 16, 14, -8, 2, 3))),
            /* 33 teleport */ new Template(0xFFFFFF, 1, list(anim(false, 3, 16, 20, -8, -20, 2), anim(false, 3, 16, 20, -8, -20, 2))),
            /* 34 menu top */ new Template(0x5078B0, 1, list(anim(true, 1, 90, 100, -89, -100, 4))),
            /* 35 menu bottom */ new Template(0x5078B0, 1, list(anim(true, 1, 90, 110, -89, -10, 4))),
            /* 36 footer */ new Template(0x6B3A7B, 1, list(still(new Cell(40, 20, -40, -20, 1), new Cell(50, 20, -50, -20, 1)))),
            /* 37 menu side */ new Template(0x90B0D0, 1, list(still(new Cell(12, 12, -12, 0, 1), new Cell(12, 12, 0, 0, 1),
                new Cell(12, 12, -12, 0, 1)))),
            /* 38 panel corners */ new Template(0xB08040, 1, list(still(new Cell(8, 8, 0, 0, 1), new Cell(8, 8, 0, -8, 1)))),
            /* 39 runner cursor */ new Template(0xFF80C0, 1, list(anim(true, 2, 20, 20, -10, -20, 4))),
            /* 40 creatures */ new Template(0x20A020, 1, same(4, anim(true, 2, 14, 14, -7, -14, 3))),
            /* 41 creature */ new Template(0x208020, 1, list(anim(true, 2, 14, 14, -7, -14, 3))),
            /* 42 hint */ new Template(0xFFFFFF, 1, list(anim(true, 2, 10, 10, 0, -10, 4))),
        };
    }

    static void sprites(DataOutputStream d) throws IOException {
        Template[] templates = templates();
        // The template count is one byte; there are 42 here.
        d.writeByte(templates.length);
        for (Template t : templates) {
            int w = 1;
            int h = 1;
            for (Anim a : t.anims()) {
                for (Cell c : a.cells()) {
                    w = Math.max(w, c.w());
                    h = Math.max(h, c.h());
                }
            }
            // The image is as wide as the widest cell times the versions and as tall as the
            // tallest cell: runner pickups give 16 × 6 by 10, that is 96 by 10.
            record(d, flat(w * t.versions(), h, t.colour()));
        }
        d.writeShort(templates.length);
        for (int i = 0; i < templates.length; i++) {
            // Template i uses image group i.
            d.writeByte(i);
            d.writeByte(templates[i].anims().length);
            for (Anim a : templates[i].anims()) {
                d.writeBoolean(a.loops());
                d.writeByte(a.cells().length);
                for (Cell c : a.cells()) {
                    // Each field is cast to one byte, so negative offsets go out in two's
                    // complement; the last byte, flags, is always 0.
                    d.write(new byte[] {(byte) c.w(), (byte) c.h(), (byte) c.left(), (byte) c.top(), (byte) c.ticks(), 0});
                }
            }
        }
    }
}
