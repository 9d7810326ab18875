package ro.cymerel.fexdroid;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** Imported Vulkan drivers: the archive's limits and the library's ELF checks. */
@RunWith(RobolectricTestRunner.class)
public class DriverArchiveTest {
    static final int AARCH64 = 183;

    /**
     * A small ELF64 shared object for this machine: one PT_LOAD over the whole file at address 0,
     * a PT_DYNAMIC with DT_NEEDED for each name, DT_STRTAB and DT_STRSZ.
     */
    static byte[] elfLibrary(int machine, String... needed) {
        ByteArrayOutputStream strings = new ByteArrayOutputStream();
        strings.write(0);
        long[] offsets = new long[needed.length];
        for (int index = 0; index < needed.length; index++) {
            offsets[index] = strings.size();
            strings.writeBytes((needed[index] + "\0").getBytes(StandardCharsets.US_ASCII));
        }
        int strtab = 64 + 2 * 56, dynamic = (strtab + strings.size() + 7) & ~7;
        int dynamicSize = 16 * (needed.length + 3), total = dynamic + dynamicSize;
        ByteBuffer elf = ByteBuffer.allocate(total).order(ByteOrder.LITTLE_ENDIAN);
        elf.putInt(0x464c457f).put((byte) 2).put((byte) 1).put((byte) 1);
        elf.putShort(16, (short) 3).putShort(18, (short) machine).putInt(20, 1).putLong(32, 64)
                .putShort(52, (short) 64).putShort(54, (short) 56).putShort(56, (short) 2).position(64);
        elf.putInt(1).putInt(5).putLong(0).putLong(0).putLong(0).putLong(total).putLong(total).putLong(0x1000);
        elf.putInt(2).putInt(6).putLong(dynamic).putLong(dynamic).putLong(dynamic).putLong(dynamicSize)
                .putLong(dynamicSize).putLong(8);
        elf.put(strings.toByteArray()).position(dynamic);
        for (long offset : offsets) elf.putLong(1).putLong(offset);
        elf.putLong(5).putLong(strtab).putLong(10).putLong(strings.size()).putLong(0).putLong(0);
        return elf.array();
    }

    private static DriverArchive.Reason check(byte[] library) throws Exception {
        File file = File.createTempFile("lib", ".so");
        Files.write(file.toPath(), library);
        try {
            DriverArchive.validateLibrary(file);
            return null;
        } catch (DriverArchive.Rejected rejected) {
            return rejected.reason;
        }
    }

    @Test
    public void libraryMustBeAndroidAarch64() throws Exception {
        byte[] good = elfLibrary(AARCH64, "libc.so", "libm.so", "libdl.so", "libvulkan.so");
        assertEquals(null, check(good));
        assertEquals(DriverArchive.Reason.WRONG_ABI, check(elfLibrary(AARCH64, "libm.so", "libc.so.6")));
        assertEquals(DriverArchive.Reason.WRONG_ABI, check(elfLibrary(AARCH64, "ld-linux-aarch64.so")));
        assertEquals(DriverArchive.Reason.WRONG_ABI, check(elfLibrary(AARCH64, "/system/lib64/libc.so")));
        assertEquals(DriverArchive.Reason.INVALID_PACKAGE, check(Arrays.copyOf(good, 40)));
        assertEquals(DriverArchive.Reason.INVALID_PACKAGE, check(Arrays.copyOf(good, good.length - 16)));
    }

    private static byte[] zip(Map<String, byte[]> files) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static byte[] meta(String library, int minApi) {
        return ("{\"name\":\"Turnip\",\"libraryName\":\"" + library + "\",\"minApi\":" + minApi + "}")
                .getBytes(StandardCharsets.UTF_8);
    }

    private static Map<String, byte[]> driver(String library, int minApi) {
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("driver/meta.json", meta(library, minApi));
        files.put("driver/lib/libvulkan_freedreno.so", elfLibrary(AARCH64, "libc.so"));
        return files;
    }

    private static Object install(File directory, Map<String, byte[]> files) throws Exception {
        try {
            return DriverArchive.install(directory, new ByteArrayInputStream(zip(files)), 35, file -> {
                JSONObject meta = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                return new DriverArchive.Metadata(meta.getString("name"), meta.getString("libraryName"), meta.getInt("minApi"));
            });
        } catch (DriverArchive.Rejected rejected) {
            return rejected.reason;
        }
    }

    @Test
    public void archiveLimits() throws Exception {
        File directory = Files.createTempDirectory("drivers").toFile();
        DriverArchive.Installed installed = (DriverArchive.Installed) install(directory, driver("lib/libvulkan_freedreno.so", 33));
        assertEquals(new File(directory, installed.id + "/driver/lib/libvulkan_freedreno.so").getCanonicalFile(), installed.library);
        assertEquals(installed.id, ((DriverArchive.Installed) install(directory, driver("lib/libvulkan_freedreno.so", 33))).id);
        DriverArchive.Reason invalid = DriverArchive.Reason.INVALID_PACKAGE;
        assertEquals(invalid, install(directory, driver("lib/libvulkan_freedreno.so", 20)));
        assertEquals(invalid, install(directory, driver("../outside.so", 33)));
        assertEquals(invalid, install(directory, driver("lib/libvulkan_freedreno.txt", 33)));
        Map<String, byte[]> files = driver("lib/libvulkan_freedreno.so", 33);
        files.put("../escape.txt", new byte[1]);
        assertEquals(invalid, install(directory, files));
        files = driver("lib/libvulkan_freedreno.so", 33);
        files.put("meta.json", meta("driver/lib/libvulkan_freedreno.so", 33));
        assertEquals(invalid, install(directory, files));
        files.remove("driver/meta.json");
        files.remove("meta.json");
        assertEquals(invalid, install(directory, files));
        files = driver("lib/libvulkan_freedreno.so", 33);
        files.put("a/b/c/d/e/f/g/h/i.txt", new byte[1]);
        assertEquals(invalid, install(directory, files));
        files = driver("lib/libvulkan_freedreno.so", 33);
        for (int index = 0; files.size() < 257; index++) files.put("extra/" + index, new byte[1]);
        assertEquals(invalid, install(directory, files));
        files = driver("lib/libvulkan_freedreno.so", 33);
        files.put("driver/lib/libvulkan_freedreno.so", elfLibrary(AARCH64, "libc.so.6"));
        assertEquals(DriverArchive.Reason.WRONG_ABI, install(directory, files));
        assertArrayEquals(new String[]{installed.id}, directory.list());
    }
}
