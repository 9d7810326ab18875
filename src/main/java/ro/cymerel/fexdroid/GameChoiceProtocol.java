/*
 * Reads a binary choice request from a file and writes the picked answer back as a small binary
 * reply file. read parses a little-endian layout into a Request: magic, id, entry count, focus
 * index, title, then one record per entry. It returns null for anything malformed. reply re-reads
 * the request file and writes only while its id still matches the Request the choice was made on.
 * It publishes the reply through a temporary file and an atomic rename.
 */
package ro.cymerel.fexdroid;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

final class GameChoiceProtocol {
    static final class Entry {
        final String label;
        final String directory;
        final String title;
        final String subtitle;
        final String detail;
        final String icon;
        final long timestamp;
        final int userParam;
        final boolean isNew;
        Entry(String label, String directory, String title, String subtitle,
              String detail, String icon, long timestamp, int userParam, boolean isNew) {
            this.label = label; this.directory = directory; this.title = title;
            this.subtitle = subtitle; this.detail = detail; this.icon = icon;
            this.timestamp = timestamp; this.userParam = userParam; this.isNew = isNew;
        }
        /**
         * Returns the first non-empty value of subtitle, title and directory, and falls back to
         * label even when label is empty.
         */
        String heading() {
            if (!subtitle.isEmpty()) return subtitle;
            if (!title.isEmpty()) return title;
            if (!directory.isEmpty()) return directory;
            return label;
        }
    }

    static final class Request {
        final long id;
        final String title;
        final Entry[] entries;
        final int focus;
        Request(long id, String title, Entry[] entries, int focus) {
            this.id = id; this.title = title; this.entries = entries; this.focus = focus;
        }
    }

    /**
     * Reads a 4-byte length, then that many bytes as UTF-8. The length must fit both the field's
     * limit and the bytes left, so a corrupt length fails here before any large allocation.
     */
    private static String string(ByteBuffer input, int maximum) throws IOException {
        int size = input.getInt();
        if (size < 0 || size > maximum || size > input.remaining())
            throw new IOException("Invalid choice text size");
        byte[] bytes = new byte[size];
        input.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    static Request read(File file) {
        // 28 bytes is the smallest possible request: 8 magic, 8 id, 4 count, 4 focus and 4 for the
        // title length. The upper bound is 1 MiB.
        if (!file.isFile() || file.length() > 1L << 20 || file.length() < 28) return null;
        try {
            ByteBuffer input = ByteBuffer.wrap(Files.readAllBytes(file.toPath()))
                    .order(ByteOrder.LITTLE_ENDIAN);
            byte[] magic = new byte[8];
            input.get(magic);
            if (!Arrays.equals(magic,
                    "TLCHOIC2".getBytes(StandardCharsets.US_ASCII))) return null;
            long id = input.getLong();
            int count = input.getInt();
            int focus = input.getInt();
            // Each entry needs at least 40 bytes (six 4-byte lengths, an 8-byte timestamp and two
            // ints), so 256 entries fit easily inside the size cap.
            if (count < 1 || count > 256 || focus < 0 || focus >= count) return null;
            String title = string(input, 1024);
            Entry[] entries = new Entry[count];
            for (int i = 0; i < count; i++) {
                String label = string(input, 2048);
                String directory = string(input, 32);
                String entryTitle = string(input, 128);
                String subtitle = string(input, 128);
                String detail = string(input, 1024);
                String icon = string(input, 1024);
                long timestamp = input.getLong();
                int userParam = input.getInt();
                int novelty = input.getInt();
                // Only 0 or 1 is accepted for the flag, and any other bit rejects the whole
                // request.
                if ((novelty & ~1) != 0) return null;
                entries[i] = new Entry(label, directory, entryTitle, subtitle, detail,
                        icon, timestamp, userParam, novelty == 1);
            }
            // Leftover bytes mean the layout did not match, so the file is rejected rather than
            // partly read.
            if (input.hasRemaining()) return null;
            return new Request(id, title, entries, focus);
        } catch (Exception ignored) {
            return null;
        }
    }

    static boolean reply(File requestFile, File replyFile, Request request, int selected)
            throws IOException {
        // selected must be -2 or an index into the request's entries.
        if (selected != -2 && (selected < 0 || selected >= request.entries.length)) return false;
        // Re-reading stops an answer from going to a request the file no longer holds, for example
        // one replaced by a request with a different id.
        Request current = read(requestFile);
        if (current == null || current.id != request.id) return false;
        // 20 bytes: an 8-byte reply magic, the 8-byte id and the 4-byte selection, little-endian
        // like the request.
        ByteBuffer output = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
        output.put("TLCHRPL1".getBytes(StandardCharsets.US_ASCII))
                .putLong(request.id).putInt(selected);
        // Writing a .tmp sibling and renaming it means a reader of replyFile sees either no file
        // or all 20 bytes.
        File temporary = new File(replyFile.getPath() + ".tmp");
        Files.write(temporary.toPath(), output.array());
        Files.move(temporary.toPath(), replyFile.toPath(),
                StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        return true;
    }
}
