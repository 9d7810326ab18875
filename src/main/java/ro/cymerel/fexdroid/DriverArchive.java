/*
 * Imports a zipped Vulkan driver package into a directory and reloads drivers already installed
 * there. install copies the stream to a temporary zip while hashing it with SHA-256. It then
 * extracts the entries into a random staging directory, within limits on size, entry count and
 * depth, and passes the single meta.json to the caller's MetadataReader. The library named there
 * is checked as an AArch64 ELF shared object whose needed libraries look like Android ones. A
 * properties file is written and the staging directory is renamed to the hex digest, and install
 * then builds its result through read. Package problems are thrown as Rejected, an IOException
 * that carries a Reason.
 */
package ro.cymerel.fexdroid;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class DriverArchive {
    /**
     * Limit on bytes copied from the input stream, 256 MiB.
     */
    private static final long MAX_ARCHIVE = 256L * 1024 * 1024;
    /**
     * Limit on the summed decompressed size of all extracted entries, 512 MiB, checked while bytes
     * are written.
     */
    private static final long MAX_TOTAL = 512L * 1024 * 1024;

    /**
     * Values the MetadataReader takes from meta.json. install requires a non-blank name of at most
     * 200 characters, a library path ending in .so relative to the folder of meta.json, and a
     * minApi of at least 21.
     */
    public static final class Metadata {
        public final String name;
        public final String library;
        public final int minApi;
        public Metadata(String name, String library, int minApi) {
            this.name = name; this.library = library; this.minApi = minApi;
        }
    }

    /**
     * Supplied by the caller to parse the extracted meta.json; any exception it throws leaves
     * install after the finally cleanup.
     */
    public interface MetadataReader {
        Metadata read(File metadata) throws Exception;
    }

    /**
     * Result of install or read: id is the 64-character lowercase hex SHA-256 of the archive, and
     * library is a canonical file inside the installed directory.
     */
    public static final class Installed {
        public final String id;
        public final String name;
        public final File library;
        public final int minApi;
        Installed(String id, String name, File library, int api) {
            this.id = id; this.name = name; this.library = library; minApi = api;
        }
    }

    public enum Reason { INVALID_PACKAGE, WRONG_ABI, NEWER_ANDROID }

    /**
     * The exception message is just the constant name, such as WRONG_ABI.
     */
    public static final class Rejected extends IOException {
        public final Reason reason;
        Rejected(Reason value) { super(value.name()); reason = value; }
    }

    private static Rejected invalid() {
        return new Rejected(Reason.INVALID_PACKAGE);
    }

    /**
     * Resolves a package-supplied relative path under parent. It rejects empty, absolute,
     * backslash or colon paths and any "." or ".." segment, then canonicalizes, which follows
     * symlinks, and rejects any result not strictly inside the canonical parent. For example
     * "lib/a.so" passes while "lib/../a.so" fails.
     */
    private static File child(File parent, String relative) throws IOException {
        if (relative.isEmpty() || relative.startsWith("/") || relative.contains("\\") ||
                relative.contains(":")) throw invalid();
        for (String segment : relative.split("/"))
            if (segment.equals("..") || segment.equals(".")) throw invalid();
        File result = new File(parent, relative).getCanonicalFile();
        // Path.startsWith compares whole name elements, so a sibling such as drivers2 does not
        // count as inside drivers.
        if (!result.toPath().startsWith(parent.getCanonicalFile().toPath()) ||
                result.equals(parent.getCanonicalFile())) throw invalid();
        return result;
    }

    /**
     * Deletes recursively without following symlinks: a link is removed itself, so its target is
     * never walked. listFiles gives null for plain files, which are then deleted directly, and a
     * missing path is a no-op.
     */
    private static void clean(File file) throws IOException {
        if (Files.isSymbolicLink(file.toPath())) {
            Files.delete(file.toPath());
            return;
        }
        File[] children = file.listFiles();
        if (children != null) for (File child : children) clean(child);
        Files.deleteIfExists(file.toPath());
    }

    /**
     * Succeeds when the directory already exists; mkdirs also creates missing parents.
     */
    private static void mkdir(File directory) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs())
            throw new IOException("Cannot create driver directory");
    }

    /**
     * Reads only what it needs: the header, the program headers to find the dynamic section, and
     * the string table reached through the loadable segments, in order to inspect each
     * needed-library name. Any short read becomes INVALID_PACKAGE through the EOFException
     * handler. A wrong architecture or a glibc-style dependency gives WRONG_ABI.
     */
    public static void validateLibrary(File file) throws IOException {
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
            byte[] bytes = new byte[64];
            input.readFully(bytes);
            ByteBuffer header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            // ELF64, little-endian, shared object, AArch64
            if (header.getInt(0) != 0x464c457f || bytes[4] != 2 || bytes[5] != 1 ||
                    header.getShort(16) != 3 || header.getShort(18) != 183) throw new Rejected(Reason.WRONG_ABI);
            // Offset, entry size and entry count of the program header table; the two 16-bit
            // fields are read unsigned.
            long programsOffset = header.getLong(32);
            int programsSize = Short.toUnsignedInt(header.getShort(54));
            int programsCount = Short.toUnsignedInt(header.getShort(56));
            // The table must start after the 64-byte header and end within the file, with its
            // length computed as a long.
            if (programsCount == 0 || programsCount > 512 || programsSize < 56 ||
                    programsOffset < 64 ||
                    programsOffset > input.length() - programsCount * (long) programsSize) throw
                    invalid();
            List<long[]> programs = new ArrayList<>();
            long dynamicOffset = -1, dynamicSize = 0;
            for (int i = 0; i < programsCount; i++) {
                // Only the first 56 bytes of each entry are read, while entries are stepped by
                // programsSize, which may be larger.
                byte[] entryBytes = new byte[56];
                input.seek(programsOffset + i * (long) programsSize);
                input.readFully(entryBytes);
                ByteBuffer entry = ByteBuffer.wrap(entryBytes).order(ByteOrder.LITTLE_ENDIAN);
                long offset = entry.getLong(8);
                long size = entry.getLong(32);
                // Written as offset > length - size, so the check cannot overflow where offset +
                // size would pass Long.MAX_VALUE.
                if (offset < 0 || size < 0 || offset > input.length() - size) throw invalid();
                // Type 1 entries are kept as {virtual address, file offset, file size} for the
                // mapping below. If several type 2 entries exist, the last one is used as the
                // dynamic section.
                if (entry.getInt(0) == 1)
                    programs.add(new long[]{entry.getLong(16), offset, size});
                if (entry.getInt(0) == 2) {
                    dynamicOffset = offset;
                    dynamicSize = size;
                }
            }
            // The 1 MiB cap bounds the scan below to at most 65536 entries of 16 bytes.
            if (dynamicOffset < 0 || dynamicSize > 1024 * 1024) throw invalid();
            List<Long> needed = new ArrayList<>();
            long strtabAddress = -1, strtabSize = 0;
            // Each entry is an 8-byte tag followed by an 8-byte value. A zero tag ends the list
            // early, and a trailing partial entry is ignored.
            for (long offset = 0; offset + 16 <= dynamicSize; offset += 16) {
                byte[] dynamicBytes = new byte[16];
                input.seek(dynamicOffset + offset);
                input.readFully(dynamicBytes);
                ByteBuffer dynamic = ByteBuffer.wrap(dynamicBytes).order(ByteOrder.LITTLE_ENDIAN);
                long tag = dynamic.getLong();
                long value = dynamic.getLong();
                if (tag == 0) break;
                if (tag == 1) needed.add(value);
                if (tag == 5) strtabAddress = value;
                if (tag == 10) strtabSize = value;
            }
            // Map the string table address to a file offset through the loadable segments
            long strtabOffset = -1;
            // When segments overlap, the last match wins. Example: strtabAddress 0x2400 in a
            // segment at address 0x2000 with file offset 0x1000 and size 0x800 maps to file offset
            // 0x1400.
            for (long[] program : programs) {
                long address = program[0];
                if (strtabAddress >= address && strtabAddress - address < program[2])
                    strtabOffset = program[1] + strtabAddress - address;
            }
            // Rejects a string table that is missing, empty, over 512 MiB or not fully inside the
            // file.
            if (strtabOffset < 0 || strtabSize <= 0 || strtabSize > 512L * 1024 * 1024 ||
                    strtabOffset > input.length() - strtabSize) throw invalid();
            // Needed libraries must be plain Android library names, not glibc ones
            names:
            for (long offset : needed) {
                // Each name is read byte by byte and must hit a NUL within 512 bytes and before
                // the table ends; otherwise the package is invalid.
                if (offset < 0 || offset >= strtabSize) throw invalid();
                input.seek(strtabOffset + offset);
                StringBuilder name = new StringBuilder();
                for (int i = 0; i < 512 && offset + i < strtabSize; i++) {
                    int value = input.readUnsignedByte();
                    if (value == 0) {
                        String result = name.toString();
                        // Examples: "libvulkan.so" passes, while "libc.so.6" and
                        // "ld-linux-aarch64.so.1" give WRONG_ABI, as does any name containing a
                        // slash.
                        if (result.contains("/") || result.matches(".*\\.so\\.[0-9].*") ||
                                result.startsWith("ld-linux"))
                            throw new Rejected(Reason.WRONG_ABI);
                        continue names;
                    }
                    // Each byte becomes the char of the same value, which is enough for these
                    // ASCII checks.
                    name.append((char) value);
                }
                throw invalid();
            }
        } catch (EOFException e) {
            throw invalid();
        }
    }

    /**
     * The archive is fully copied and hashed before extraction, so the id names the exact bytes
     * received. Staging becomes visible only after the metadata and library checks pass, and the
     * finally block removes staging and the temporary zip on every path. The stream is read to its
     * end but not closed here.
     */
    public static Installed install(File directory, InputStream stream, int deviceApi,
            MetadataReader reader) throws Exception {
        // Canonicalizing first lets child() and read() compare against the same real path.
        directory = directory.getCanonicalFile();
        mkdir(directory);
        // The temporary zip and the staging folder are both created inside the target directory,
        // so the final rename is a move within it.
        File archive = File.createTempFile(".driver-", ".zip", directory);
        File staging = new File(directory, ".stage-" + UUID.randomUUID());
        mkdir(staging);
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long copied = 0;
            try (OutputStream output = new FileOutputStream(archive)) {
                byte[] buffer = new byte[65536];
                for (int read; (read = stream.read(buffer)) != -1; ) {
                    copied += read;
                    // The count is checked before the chunk is hashed or written, so the temporary
                    // file never exceeds MAX_ARCHIVE.
                    if (copied > MAX_ARCHIVE) throw invalid();
                    digest.update(buffer, 0, read);
                    output.write(buffer, 0, read);
                }
            }
            // Lowercase hex of the 32-byte digest, 64 characters, which is the pattern read()
            // requires.
            StringBuilder id = new StringBuilder();
            for (byte value : digest.digest())
                id.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            File metadata = null;
            long total = 0;
            int entries = 0;
            try (ZipFile zip = new ZipFile(archive)) {
                Enumeration<? extends ZipEntry> values = zip.entries();
                Set<String> names = new HashSet<>();
                while (values.hasMoreElements()) {
                    ZipEntry entry = values.nextElement();
                    // More than 256 entries, directories included, is rejected.
                    if (++entries > 256) throw invalid();
                    File destination = child(staging, entry.getName());
                    // Rejects two entries with the same canonical destination and names with more
                    // than 8 segments. split drops trailing empty strings, so "a/b/" counts as 2.
                    if (!names.add(destination.getPath()) || entry.getName().split("/").length > 8)
                        throw invalid();
                    if (entry.isDirectory()) {
                        mkdir(destination);
                        continue;
                    }
                    // Parent folders are created as needed, because a zip need not list them as
                    // entries.
                    mkdir(destination.getParentFile());
                    try (InputStream input = zip.getInputStream(entry);
                            OutputStream output = new FileOutputStream(destination)) {
                        byte[] buffer = new byte[65536];
                        for (int read; (read = input.read(buffer)) != -1; ) {
                            // Counts bytes actually inflated rather than sizes the zip declares,
                            // so oversized output is stopped as it is written.
                            total += read;
                            if (total > MAX_TOTAL) throw invalid();
                            output.write(buffer, 0, read);
                        }
                    }
                    // meta.json may sit in any folder but only once, and its folder becomes the
                    // base for the library path.
                    if (destination.getName().equals("meta.json")) {
                        if (metadata != null) throw invalid();
                        metadata = destination;
                    }
                }
            }
            // A meta.json over 64 KiB is rejected before the reader sees it.
            if (metadata == null || metadata.length() > 65536) throw invalid();
            Metadata parsed = reader.read(metadata);
            if (parsed.name == null || parsed.name.trim().isEmpty() ||
                    parsed.name.length() > 200 || parsed.library == null ||
                    !parsed.library.endsWith(".so") || parsed.minApi < 21)
                throw invalid();
            // Checked after the field checks, so a malformed package reports INVALID_PACKAGE
            // rather than NEWER_ANDROID.
            if (parsed.minApi > deviceApi) throw new Rejected(Reason.NEWER_ANDROID);
            File library = child(metadata.getParentFile(), parsed.library);
            validateLibrary(library);
            // Stored relative to staging, which becomes the installed folder, so it still resolves
            // after the rename. For example, meta.json in drv with library libx.so stores
            // drv/libx.so.
            String libraryName = staging.toPath().relativize(library.toPath()).toString();
            Properties properties = new Properties();
            properties.setProperty("name", parsed.name);
            properties.setProperty("library", libraryName);
            properties.setProperty("minApi", Integer.toString(parsed.minApi));
            try (OutputStream output = new FileOutputStream(new File(staging,
                    ".driver-info.properties"))) {
                properties.store(output, "Imported Android Vulkan driver");
            }
            // An identical archive that is already installed is reused
            File destination = new File(directory, id.toString());
            // When the digest folder already exists, this staging copy is left for the finally
            // block to delete.
            if (!destination.exists() && !staging.renameTo(destination))
                throw new IOException("Cannot install driver");
            // Reading back applies read's checks to the installed files and the device API, and
            // the library is then validated again at its final location.
            Installed installed = read(directory, id.toString(), deviceApi);
            validateLibrary(installed.library);
            return installed;
        } finally {
            // After a successful rename the staging path no longer exists, so this call does
            // nothing.
            clean(staging);
            Files.deleteIfExists(archive.toPath());
        }
    }

    /**
     * The strict 64-hex pattern lets id name only a direct child of directory. A missing
     * properties file surfaces as the IOException from FileInputStream.
     */
    public static Installed read(File directory, String id, int deviceApi) throws IOException {
        if (!id.matches("[0-9a-f]{64}")) throw invalid();
        File root = child(directory, id);
        Properties properties = new Properties();
        try (InputStream input = new FileInputStream(new File(root, ".driver-info.properties"))) {
            properties.load(input);
        }
        final int minApi;
        try {
            // A missing minApi defaults to 0 and so fails the minimum of 21 below.
            minApi = Integer.parseInt(properties.getProperty("minApi", "0"));
        } catch (NumberFormatException e) {
            throw invalid();
        }
        if (minApi < 21) throw invalid();
        if (minApi > deviceApi) throw new Rejected(Reason.NEWER_ANDROID);
        // The stored path goes through child() again, so a value leading outside root is rejected.
        // An absent value is empty and is also rejected.
        File library = child(root, properties.getProperty("library", ""));
        if (!library.isFile()) throw invalid();
        // A missing name falls back to the first 8 hex characters of the id.
        return new Installed(id, properties.getProperty("name", id.substring(0, 8)), library,
                minApi);
    }
}
