/*
 * Loads a binary string table from the /txt/ru.mo resource into memory and serves entries by
 * index, rereading text from the file when it is not cached. load() reads a two-byte entry count,
 * then for each entry a one-byte string count followed by length-prefixed UTF-8 strings, and
 * records where each entry starts. getText() returns the first string of an entry, and getString()
 * fetches it again by opening a fresh stream and skipping to that recorded offset. clearCache()
 * drops the cached first strings so that later getText() calls reread them.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

// Подключение локализации
public class LocaleBundle {
    private String locale = System.getProperty("microedition.locale").toLowerCase();
    // Таблица строк; первый элемент каждой строки кэшируется

    private String[][] strings;
    // Смещения строк в текстовом файле
    private int[] offsets;
    // Поток для работы с файлом
    DataInputStream input;
    // Текущая позиция в потоке: у DataInputStream нет getFilePointer()
    private int position;

    private byte readCountedByte() throws IOException {
        ++position;
        return input.readByte();
    }

    public void load() {
        InputStream inputStream = null;
        input = null;
        if (inputStream == null) {
            inputStream = openResource("/txt/ru.mo");
        }
        try {
            input = new DataInputStream(inputStream);
            position = 0;
            // Считываем размер таблицы
            int count = GameEngine.readUnsignedShort(readCountedByte(), readCountedByte());
            // Выделяем память
            strings = new String[count][];
            offsets = new int[count];

            // Считываем все строки из файла с текстом
            for (int i = 0, countj; i < count; i++) {
                countj = GameEngine.toUnsigned(readCountedByte());
                strings[i] = new String[countj];
                // The offset points just past the entry's count byte, at the length field of its
                // first string. Example: after the two-byte table count, the first entry's count
                // byte ends at position 3, so offsets[0] is 3.
                offsets[i] = position;
                for (int j = 0; j < countj; j++) {
                    int len = GameEngine.readUnsignedShort(readCountedByte(), readCountedByte());
                    // Строки 157..175 пропускаются и читаются позже по требованию
                    if ((i >= 0x9d) && (i <= 0xaf)) {
                        for (int k = 0; k < len; k++) {
                            readCountedByte();
                        }
                    } else {
                        byte[] data = null;

                        data = new byte[len];
                        input.readFully(data);
                        // readFully bypasses readCountedByte(), so the length is added to position
                        // by hand.
                        position += len;
                        strings[i][j] = new String(data, "UTF-8");
                    }
                }
            }

            input.close();
            input = null;

        } catch (Exception ex) {
        }

        Runtime.getRuntime().gc();
    }

    public String getString(int idx) {
        String result = null;
        try {
            InputStream inputStream = null;
            input = null;
            if (inputStream == null) {
                inputStream = openResource("/txt/ru.mo");
            }

            input = new DataInputStream(inputStream);
            // Skipping to the saved offset lands on the length of the entry's first string, so
            // only that string is ever returned.
            input.skipBytes(offsets[idx]);
            int len = GameEngine.readUnsignedShort(input.readByte(), input.readByte());
            byte[] data = new byte[len];
            input.readFully(data);
            result = new String(data, "UTF-8");
            input.close();
            input = null;

        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return result;
    }

    // Открывает ресурс из JAR
    private InputStream openResource(String path) {
        return getClass().getResourceAsStream(path);
    }

    public String getText(int idx) {
        // Out-of-range indices yield a single space rather than failing.
        if ((idx < 0) || (idx >= strings.length)) {
            return " ";
        }
        if (strings[idx][0] == null) {
            strings[idx][0] = getString(idx);
        }

        return strings[idx][0];
    }

    public void clearCache() {
        if (strings == null) {
            return;
        }
        for (int i = 0; i < strings.length; i++) {
            // Only the first string of each row is cleared; getText() refills it from the file on
            // its next use.
            strings[i][0] = null;
        }
        System.gc();
    }

}
