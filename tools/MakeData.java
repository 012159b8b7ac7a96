/*
 * main runs the steps in a fixed order: strings from the tab-separated txt/ru.txt, then the sprite
 * table, placeholder images and font, then the world map with its minimap, then two battle maps,
 * then three empty MIDI tracks. The order matters, because sprites() writes a blank image for
 * sprite 57 that worldMap() later replaces with the minimap. Every file is a big-endian byte
 * layout built with DataOutputStream or raw byte arrays. Map sizes, cells and counts are each cast
 * to a single byte.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Writes the data the game reads into src/main/resources: the string table
 * (from txt/ru.txt), the maps, the sprite table with its placeholder images
 * and the font, and the silent MIDI tracks.
 * Run from the project's top folder: java tools/MakeData.java
 */
public class MakeData {
    static final File OUT = new File("src/main/resources");
    /**
     * Sprite ids run from 0 to 101, and each id gets one 4-byte row in sprites.dat, left at zero
     * for ids with no entry.
     */
    static final int SPRITE_COUNT = 102;
    /**
     * Pixel size of a map cell and of one tile in the tile set images.
     */
    static final int CELL = 16;

    public static void main(String[] args) throws IOException {
        strings();
        sprites();
        worldMap();
        battleMap("1", 1);
        battleMap("2", 1);
        for (String track : new String[]{"menu", "dialog", "battle"}) {
            // Each track is a minimal Standard MIDI File: a header chunk (length 6, format 0, one
            // track, 96 ticks per quarter note) and a 4-byte track holding only an end-of-track
            // meta event at delta 0.
            write("snd/" + track + ".mid", new byte[]{'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                    'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0});
        }
    }

    static void write(String path, byte[] bytes) throws IOException {
        File file = new File(OUT, path);
        // Parent folders are created first, because Files.write does not create them; an existing
        // file is replaced.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    // The string table: a count, then per entry one string (a byte count, then per string its length and UTF-8 bytes).
    static void strings() throws IOException {
        // The TreeMap keeps ids sorted, so lastKey gives the highest one. A later line with the
        // same id replaces an earlier one, and a file with no entries makes lastKey throw.
        TreeMap<Integer, String> table = new TreeMap<>();
        List<String> lines = Files.readAllLines(new File(OUT, "txt/ru.txt").toPath(), StandardCharsets.UTF_8);
        for (String line : lines) {
            int tab = line.indexOf('\t');
            // Blank lines, lines starting with # and lines without a tab are skipped. The id
            // before the first tab must parse as an int or parseInt throws, and the text after it
            // is kept as is, including further tabs.
            if (line.isEmpty() || line.startsWith("#") || tab < 0) {
                continue;
            }
            table.put(Integer.parseInt(line.substring(0, tab)), line.substring(tab + 1));
        }
        // Ids are dense from 0: with ids 0, 1 and 5 the count is 6, and ids 2 to 4 are written as
        // empty strings.
        int count = table.lastKey() + 1;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(count);
        for (int id = 0; id < count; id++) {
            byte[] text = table.getOrDefault(id, "").getBytes(StandardCharsets.UTF_8);
            // Each entry starts with its string count, always 1 here, then a 2-byte length in
            // UTF-8 bytes. A text must therefore stay within 65535 bytes.
            out.writeByte(1);
            out.writeShort(text.length);
            out.write(text);
        }
        write("txt/ru.mo", bytes.toByteArray());
    }

    // sprite id, frame width, height, frame count, drawing offset x, y, colour (0: transparent)
    static final int[][] SPRITES = {
        {0, 16, 16, 4, -8, -8, 0x3050C0}, {1, 16, 16, 4, -8, -8, 0x3060D0},
        {2, 16, 16, 4, -8, -8, 0x4070E0}, {3, 16, 16, 4, -8, -8, 0x5080F0},
        {100, 16, 16, 4, -8, -8, 0x6090F0}, {101, 16, 16, 4, -8, -8, 0x70A0FF},
        {4, 4, 4, 8, 0, 0, 0xD0C080}, {6, 16, 16, 11, -8, -8, 0x806040},
        {8, 16, 16, 10, 0, 0, 0xC0C0C0}, {9, 16, 16, 20, 0, 0, 0x907050},
        {10, 14, 8, 3, 0, 0, 0xFFE40B}, {11, 24, 24, 1, 0, 0, 0},
        {12, 8, 8, 15, -4, -4, 0xFF6020}, {18, 16, 16, 10, -8, -8, 0xC03030},
        {20, 16, 16, 11, -8, -8, 0xE0D0A0}, {21, 12, 12, 2, -6, -6, 0xF0F000},
        {45, 60, 16, 1, 0, 0, 0x312100}, {52, 176, 20, 1, 0, 0, 0x312100},
        {55, 24, 24, 5, 0, 0, 0x312100}, {85, 64, 64, 1, 0, 0, 0x312100},
        {57, 100, 100, 1, 0, 0, 0}, // the minimap, drawn from the terrain by worldMap()
    };

    // The sprite table (frame size and offset of every id), the placeholder images and the font.
    static void sprites() throws IOException {
        // Every row starts as four zeros and is filled, for each listed sprite, with width,
        // height, x offset and y offset. The frame count and colour go only into the image.
        int[][] table = new int[SPRITE_COUNT][4];
        for (int[] s : SPRITES) {
            table[s[0]] = new int[]{s[1], s[2], s[4], s[5]};
            // Frames sit side by side in one strip: sprite 6 with 11 frames 16 wide gives a 176 by
            // 16 image. Each frame keeps a one-pixel transparent border. A colour of 0 leaves the
            // whole image transparent, as for sprite 57, which worldMap later overwrites.
            BufferedImage image = new BufferedImage(s[1] * s[3], s[2], BufferedImage.TYPE_INT_ARGB);
            for (int f = 0; f < s[3]; f++) {
                for (int y = 1; y < s[2] - 1; y++) {
                    for (int x = 1; x < s[1] - 1; x++) {
                        image.setRGB(f * s[1] + x, y, s[6] == 0 ? 0 : 0xFF000000 | s[6]);
                    }
                }
            }
            png("img/" + s[0] + ".png", image);
        }
        // the font: white glyphs, sixteen to a row
        StringBuilder chars = new StringBuilder();
        // The font holds printable ASCII 32 to 126 (95 characters), then Ё and ё, then А to я
        // (64), 161 in all. Any other character has no cell.
        for (char c = 32; c < 127; c++) {
            chars.append(c);
        }
        chars.append('\u0401').append('\u0451');
        for (char c = '\u0410'; c <= '\u044F'; c++) {
            chars.append(c);
        }
        int fw = 7, fh = 12;
        // Sixteen 7 by 12 cells per row: 161 characters need (161 + 15) / 16 = 11 rows, so the
        // image is 112 by 132.
        BufferedImage font = new BufferedImage(fw * 16, fh * ((chars.length() + 15) / 16), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = font.createGraphics();
        // Antialiasing is off so the glyphs are solid white. The baseline sits 9 pixels into each
        // 12-pixel cell. The font family is looked up on the machine running the tool, and AWT
        // substitutes another font if it is absent.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(new Font("DejaVu Sans Mono", Font.PLAIN, 11));
        g.setColor(Color.WHITE);
        for (int k = 0; k < chars.length(); k++) {
            g.drawString(String.valueOf(chars.charAt(k)), (k % 16) * fw, (k / 16) * fh + 9);
        }
        png("img/14.png", font);
        // Id 14 has no entry in SPRITES, so the font's row is written here with zero offsets.
        table[14] = new int[]{fw, fh, 0, 0};
        ByteArrayOutputStream list = new ByteArrayOutputStream();
        // writeUTF stores a 2-byte length and then modified UTF-8, in the same order as the cells,
        // so a character's index in this list is its cell number.
        new DataOutputStream(list).writeUTF(chars.toString());
        write("img/14.chr", list.toByteArray());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int[] row : table) {
            for (int v : row) {
                // ByteArrayOutputStream.write keeps only the low 8 bits, so the offset -8 is
                // stored as 0xF8, and 176 for sprite 52 still fits in a byte. The file is 102 × 4
                // = 408 bytes.
                bytes.write(v);
            }
        }
        write("img/sprites.dat", bytes.toByteArray());
        // tile sets: flat colours, tile 1 first
        tiles("img/t0.png", new int[]{0x50A040, 0x3060C0, 0x206020, 0xA08050, 0x707030, 0x808080});
        // Two tiles, numbered 1 and 2, which are the two the battle maps use.
        tiles("img/t1.png", new int[]{0x806A40, 0x6A5A38});
    }

    static void tiles(String path, int[] colours) throws IOException {
        // Tiles sit in one row, each CELL pixels square and fully opaque.
        BufferedImage image = new BufferedImage(CELL * colours.length, CELL, BufferedImage.TYPE_INT_ARGB);
        for (int t = 0; t < colours.length; t++) {
            for (int y = 0; y < CELL; y++) {
                for (int x = 0; x < CELL; x++) {
                    image.setRGB(t * CELL + x, y, 0xFF000000 | colours[t]);
                }
            }
        }
        png(path, image);
    }

    static void png(String path, BufferedImage image) throws IOException {
        File file = new File(OUT, path);
        file.getParentFile().mkdirs();
        ImageIO.write(image, "png", file);
    }

    // The world: '.' grass, '~' water, 'f' forest (3), 'h' hills (4), 's' swamp (5), '^' mountains;
    // on grass: '1'..'6' the cities, 'A' the main army, 'R' the reserve army, 'K' the camp, 'W' the walker.
    static final String[] WORLD = {
        "^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^",
        "^.......fff.........~~~~.....^",
        "^...1...fff...hhh...~~~~..2..^",
        "^.......fff...hhh...~~~~.....^",
        "^...A.........hhh............^",
        "^.W..........................^",
        "^....~~~~..........fff..sssss^",
        "^....~~~~....3.....fff..ssKss^",
        "^....~~~~..........fff..sssss^",
        "^.......................sssss^",
        "^..hhhh..........^^^.........^",
        "^..hhhh...ffff...^^^....4....^",
        "^.........ffff...^^^.........^",
        "^..5......ffff...............^",
        "^.................~~~~~......^",
        "^.......hhh.......~~~~~..R...^",
        "^.......hhh.......~~~~~......^",
        "^..ffff..............f.......^",
        "^..ffff.......f.6...fff..f...^",
        "^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^",
    };
    /**
     * A character's index here plus one is its terrain tile number. Characters not found here are
     * objects standing on grass.
     */
    static final String TERRAIN = ".~fhs^";

    // city kind (0: the player's side), cost, income, name id, six target levels
    static final int[][] CITIES = {
        {0, 300, 5, 120, 4, 3, 2, 1, 0, 2}, {1, 250, 4, 121, 2, 4, 1, 0, 3, 1},
        {0, 400, 6, 122, 5, 2, 3, 2, 1, 0}, {2, 350, 5, 123, 1, 1, 4, 3, 2, 2},
        {3, 200, 3, 124, 3, 2, 1, 4, 1, 3}, {1, 150, 2, 125, 2, 2, 2, 2, 2, 2},
    };

    static void worldMap() throws IOException {
        // Every row must be as long as the first, or the tool stops and names the row. The world
        // is 30 by 20 cells.
        int w = WORLD[0].length(), h = WORLD.length;
        for (int y = 0; y < h; y++) {
            if (WORLD[y].length() != w) {
                throw new IllegalStateException("row " + y);
            }
        }
        byte[][] terrain = new byte[h][w];
        byte[][] ground = new byte[h][w];
        int[][] cityAt = new int[CITIES.length][];
        // Each marker must appear on the map. A missing city digit or army letter leaves its cell
        // null, and writing that object then throws.
        int[] army = null, reserve = null, camp = null, walker = null;
        BufferedImage minimap = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
        int[] colours = {0x50A040, 0x3060C0, 0x206020, 0xA08050, 0x707030, 0x808080};
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                char c = WORLD[y].charAt(x);
                // Object markers count as grass (tile 1), except the camp 'K', which stands on
                // swamp (tile 5). A marker that appears twice keeps its last position in reading
                // order.
                int t = TERRAIN.indexOf(c);
                if (t < 0) {
                    t = 0;
                    int[] cell = {x, y};
                    if (c >= '1' && c <= '6') {
                        cityAt[c - '1'] = cell;
                    } else if (c == 'A') {
                        army = cell;
                    } else if (c == 'R') {
                        reserve = cell;
                    } else if (c == 'K') {
                        camp = cell;
                        t = 4;
                    } else if (c == 'W') {
                        walker = cell;
                    }
                }
                // Terrain tiles are stored from 1, so grass is 1 and mountains 6. The ground layer
                // is 1 under water and mountains and 0 elsewhere, until the object cells are
                // written over it.
                terrain[y][x] = (byte) (t + 1);
                ground[y][x] = (byte) (c == '~' || c == '^' ? 1 : 0);
            }
        }
        // the objects: the cities, then the main army, the reserve army, the camp and the walker; ids are 7 + slot
        ByteArrayOutputStream objects = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(objects);
        for (int k = 0; k < CITIES.length; k++) {
            int[] d = CITIES[k];
            // A city's 11 data bytes are its kind, its cost as two bytes with the high byte first
            // (300 becomes 1 and 44), its income, its name id and its six target levels. Its
            // ground cell becomes 7 plus its index, 7 to 12 for the six cities.
            object(out, 0, cityAt[k], 20, new byte[]{(byte) d[0], (byte) (d[1] >> 8), (byte) d[1], (byte) d[2],
                    (byte) d[3], (byte) d[4], (byte) d[5], (byte) d[6], (byte) d[7], (byte) d[8], (byte) d[9]});
            ground[cityAt[k][1]][cityAt[k][0]] = (byte) (7 + k);
        }
        // The main army and the walker get only object records. The reserve army and the camp, in
        // slots 7 and 8, also mark their ground cells with 14 and 15.
        object(out, 1, army, 0, new byte[]{0, 0});
        object(out, 1, reserve, 1, new byte[]{1, 1});
        ground[reserve[1]][reserve[0]] = (byte) (7 + CITIES.length + 1);
        object(out, 1, camp, 2, new byte[]{1, 2});
        ground[camp[1]][camp[0]] = (byte) (7 + CITIES.length + 2);
        object(out, 2, walker, 21, new byte[0]);
        // the minimap: the terrain scaled to 100 x 100
        for (int y = 0; y < 100; y++) {
            for (int x = 0; x < 100; x++) {
                // Each minimap pixel samples the terrain cell under it. x 99 maps to column 99 ×
                // 30 / 100 = 29 and y 99 to row 99 × 20 / 100 = 19, so the map stretches to 100 by
                // 100 without leaving its bounds.
                minimap.setRGB(x, y, 0xFF000000 | colours[terrain[y * h / 100][x * w / 100] - 1]);
            }
        }
        png("img/57.png", minimap);
        // The object count must match the records written: six cities plus four other objects, 10.
        write("map/0.map", map(w, h, 0, terrain, ground, CITIES.length + 4, objects.toByteArray()));
    }

    /**
     * Each record is 6 bytes plus its data: type, column, row, a zero byte, model and data length.
     * Column and row are cell indices, not pixels.
     */
    static void object(DataOutputStream out, int type, int[] cell, int model, byte[] data) throws IOException {
        out.writeByte(type);
        out.writeByte(cell[0]);
        out.writeByte(cell[1]);
        out.writeByte(0);
        out.writeByte(model);
        out.writeByte(data.length);
        out.write(data);
    }

    // a battle field: two kinds of ground in stripes, all of it passable
    static void battleMap(String name, int tileSet) throws IOException {
        int size = 16;
        byte[][] terrain = new byte[size][size];
        byte[][] ground = new byte[size][size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // Blocks of 4 by 4 cells alternate between tiles 1 and 2. Cell (5, 1) lies in
                // block (1, 0) and gets 1 + 1 = 2, while cell (5, 5) gets 1 + (2 % 2) = 1.
                terrain[y][x] = (byte) (1 + (x / 4 + y / 4) % 2);
            }
        }
        // Battle maps have no objects and an all-zero ground layer.
        write("map/" + name + ".map", map(size, size, tileSet, terrain, ground, 0, new byte[0]));
    }

    // cell size, size in cells, layer and object counts; each layer: mode, tile set, size, scroll speed,
    // parallax, anchor, animations (none), tile bytes; then the objects
    static byte[] map(int w, int h, int tileSet, byte[][] terrain, byte[][] ground, int objectCount, byte[] objects)
            throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The header is cell width and height, map width and height in cells, layer count 2 and
        // object count, each cast to one byte.
        out.write(new byte[]{CELL, CELL, (byte) w, (byte) h, 2, (byte) objectCount});
        // The terrain layer uses mode 1 and the given tile set; the ground layer uses mode 4 and
        // tile set 0.
        layer(out, 1, tileSet, terrain);
        layer(out, 4, 0, ground);
        out.write(objects);
        return bytes.toByteArray();
    }

    static void layer(DataOutputStream out, int mode, int tileSet, byte[][] tiles) throws IOException {
        // Each layer header is 11 bytes: mode, tile set, width, height, four bytes of 128 and
        // three zero bytes. The tiles follow row by row, width bytes per row.
        out.write(new byte[]{(byte) mode, (byte) tileSet, (byte) tiles[0].length, (byte) tiles.length,
                (byte) 128, (byte) 128, (byte) 128, (byte) 128, 0, 0, 0});
        for (byte[] row : tiles) {
            out.write(row);
        }
    }
}
