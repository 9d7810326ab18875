/*
 * Unpacks a bundled tools archive into private app storage and runs its bundled Python interpreter
 * and package utility as child processes. Each public operation calls install first, which
 * extracts again only when the stored stamp differs from the app's last update time.
 * extractPackage checks a package file and its title ID, then extracts it into a new folder named
 * after that ID. prepare and applyPatches run the same preparation script; applyPatches adds
 * --patch-only and reads from a folder that was already prepared. All process output passes
 * through run, and syncEffectivePatches then adjusts the resolution preference to match the
 * script's validation report.
 */
package ro.cymerel.fexdroid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

final class InstallTools {
    private final Context context;
    /**
     * The single extraction directory shared by every method; install wipes and rebuilds it
     * whenever the stamp is stale or missing.
     */
    private final File root;

    InstallTools(Context context) {
        this.context = context;
        root = new File(context.getFilesDir(), "install-tools-2");
    }

    /**
     * Synchronized so two callers cannot delete and refill root at the same time; the second
     * caller then finds the fresh stamp and returns early.
     */
    synchronized void install() throws Exception {
        // The stamp is the app's last update time, so installing or upgrading the app forces
        // tools.zip to be extracted again, while ordinary calls skip the work.
        String stamp = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime);
        File ready = new File(root, ".ready");
        if (ready.isFile() && new String(Files.readAllBytes(ready.toPath()), StandardCharsets.UTF_8).equals(stamp)) return;
        // Removes any partial earlier attempt; .ready is written only at the very end, so an
        // interrupted install is redone on the next call.
        delete(root);
        if (!root.mkdirs()) throw new IOException("N\u00e3o foi poss\u00edvel instalar as ferramentas");
        try (ZipInputStream in = new ZipInputStream(context.getAssets().open("tools.zip"))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null;) {
                // Canonicalizing resolves .. segments and links, so an entry such as ../x lands
                // outside root and the prefix check below rejects it before anything is written.
                File out = new File(root, e.getName()).getCanonicalFile();
                if (!out.toPath().startsWith(root.getCanonicalFile().toPath())) throw new IOException("Caminho inv\u00e1lido no pacote");
                if (e.isDirectory()) { out.mkdirs(); continue; }
                File parent = out.getParentFile();
                if (parent == null || !parent.isDirectory() && !parent.mkdirs()) throw new IOException("Falha ao criar pasta");
                try (OutputStream fileOut = new FileOutputStream(out)) {
                    // Reads only to the end of the current entry; ZipInputStream returns -1 at
                    // each entry boundary, and the outer loop then moves to the next entry.
                    byte[] buffer = new byte[65536]; for (int n; (n = in.read(buffer)) != -1;) fileOut.write(buffer, 0, n);
                }
            }
        }
        // Zip extraction does not keep permission bits, so the two binaries started as processes
        // need the owner-only execute flag set explicitly.
        for (String path : new String[]{"python/bin/python3.13", "bin/orbis-pkg-util"})
            if (!new File(root, path).setExecutable(true, true)) throw new IOException("Falha ao ativar " + path);
        Files.write(ready.toPath(), stamp.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Merges stderr into stdout so a single reader drains everything. Each line is appended to the
     * log file, passed to progress and kept in a tail buffer, which serves as both the return
     * value and the failure message.
     */
    private String run(List<String> command, Consumer<String> progress) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(command).directory(root).redirectErrorStream(true);
        Map<String,String> env = builder.environment();
        // The library search path lists the app's native library directory first, then the bundled
        // Python libraries.
        env.put("LD_LIBRARY_PATH", context.getApplicationInfo().nativeLibraryDir + ":" + new File(root, "python/lib"));
        env.put("PYTHONHOME", new File(root, "python").getAbsolutePath());
        env.put("PYTHONUTF8", "1");
        env.put("PYTHONUNBUFFERED", "1");
        env.put("TMPDIR", context.getCacheDir().getAbsolutePath());
        Process process = builder.start();
        StringBuilder all = new StringBuilder();
        File logFile = new File(context.getFilesDir(), "installation.log");
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
             PrintWriter log = new PrintWriter(new FileOutputStream(logFile, true))) {
            for (String line; (line = reader.readLine()) != null;) {
                log.println(line);
                // keep only the tail of the output in memory
                if (all.length() > 24_000) all.delete(0, all.length() - 12_000);
                all.append(line).append('\n');
                if (progress != null) progress.accept(line);
            }
        }
        // Called only after the stream reaches its end, so the exit code is read once all output
        // has been consumed.
        int code = process.waitFor();
        if (code != 0) throw new IOException("A opera\u00e7\u00e3o falhou (" + code + ").\n" + all);
        return all.toString();
    }

    File prepare(File source, Consumer<String> progress) throws Exception {
        return prepare(source, null, progress);
    }

    File prepare(File source, File update, Consumer<String> progress) throws Exception {
        install();
        // Output always goes to this one folder under the app files directory, whatever the
        // source.
        File out = new File(context.getFilesDir(), "tlou-prepared");
        List<String> command = new ArrayList<>(Arrays.asList(
                new File(root, "python/bin/python3.13").getAbsolutePath(),
                new File(root, "source/android/device_prepare.py").getAbsolutePath(),
                "--game", source.getCanonicalPath(), "--out", out.getAbsolutePath(),
                "--options", PortSettings.patchOptions(context).getAbsolutePath()));
        if (update != null) {
            // The update folder must contain sce_sys/param.sfo, or the method fails before the
            // script starts.
            File safeUpdate = update.getCanonicalFile();
            if (!new File(safeUpdate, "sce_sys/param.sfo").isFile())
                throw new IOException("A pasta da atualiza\u00e7\u00e3o n\u00e3o cont\u00e9m sce_sys/param.sfo.");
            command.add("--update"); command.add(safeUpdate.getAbsolutePath());
        }
        run(command, progress);
        // A zero exit code is not enough on its own; the three items that prepared checks must
        // also exist.
        if (!prepared(out)) throw new IOException("Prepara\u00e7\u00e3o incompleta; consulte o log de instala\u00e7\u00e3o");
        syncEffectivePatches(out, progress);
        return out;
    }

    /**
     * Reads game data from the tlou-view folder inside out, so out must be a folder that prepare
     * produced earlier.
     */
    void applyPatches(File out, Consumer<String> progress) throws Exception {
        install();
        run(Arrays.asList(
                new File(root, "python/bin/python3.13").getAbsolutePath(),
                new File(root, "source/android/device_prepare.py").getAbsolutePath(),
                "--game", new File(out, "tlou-view").getAbsolutePath(), "--out", out.getAbsolutePath(),
                "--options", PortSettings.patchOptions(context).getAbsolutePath(), "--patch-only"), progress);
        syncEffectivePatches(out, progress);
    }

    private void syncEffectivePatches(File out, Consumer<String> progress) throws Exception {
        File validation = new File(out, "patch-validation.json");
        // Without a validation report there is nothing to reconcile, and the method returns
        // quietly.
        if (!validation.isFile()) return;
        JSONObject data = new JSONObject(new String(Files.readAllBytes(validation.toPath()), StandardCharsets.UTF_8));
        // Only a report with game version 01.11 and original resolution forces the stored
        // preference back to original.
        if ("01.11".equals(data.optString("game_version")) && "original".equals(data.optString("resolution"))) {
            SharedPreferences prefs = PortSettings.prefs(context);
            // The default means a missing key already counts as original, so nothing is written
            // and no message is sent.
            if (!"original".equals(prefs.getString("resolution", "original"))) {
                prefs.edit().putString("resolution", "original").apply();
                if (progress != null) progress.accept("Atualiza\u00e7\u00e3o 01.11: resolu\u00e7\u00e3o Original aplicada; patches 720/540/360p ainda n\u00e3o validados.");
            }
        }
    }

    File extract(File source, File destinationRoot, Consumer<String> progress) throws Exception {
        return extractPackage(source, destinationRoot, progress, false);
    }

    File extractUpdate(File source, File destinationRoot, Consumer<String> progress) throws Exception {
        return extractPackage(source, destinationRoot, progress, true);
    }

    /**
     * The update flag only relaxes the final check: an update package needs sce_sys/param.sfo,
     * while a full package also needs eboot.bin.
     */
    private File extractPackage(File source, File destinationRoot, Consumer<String> progress, boolean update) throws Exception {
        install();
        // Only the first four bytes are read, as a big-endian int; a file shorter than that makes
        // readInt throw EOFException.
        try (DataInputStream in = new DataInputStream(new FileInputStream(source))) {
            // PS4 PKG magic "\x7FCNT"
            if (in.readInt() != 0x7F434E54) throw new IOException("Selecione um PKG de PS4 v\u00e1lido");
        }
        String tool = new File(root, "bin/orbis-pkg-util").getAbsolutePath();
        progress.accept("Lendo informa\u00e7\u00f5es do PKG\u2026");
        String info = run(Arrays.asList(tool, "info", source.getCanonicalPath()), null);
        // Case-insensitive, per-line match for a line like "Title ID: CUSA00552", with exactly
        // five digits; the first matching line wins.
        Matcher title = Pattern.compile("(?im)^\\s*Title ID:\\s*(CUSA[0-9]{5})\\s*$").matcher(info);
        if (!title.find()) throw new IOException("N\u00e3o foi poss\u00edvel identificar o CUSA do PKG PS4");
        String cusa = title.group(1);
        if (!Arrays.asList("CUSA00552", "CUSA00556", "CUSA00557", "CUSA00559").contains(cusa))
            throw new IOException("T\u00edtulo PS4 n\u00e3o suportado: " + cusa);
        // The destination is named after the title ID and must not exist yet, so an earlier
        // extraction is never overwritten.
        File out = new File(destinationRoot, cusa).getCanonicalFile();
        if (out.exists()) throw new IOException("A pasta " + out + " j\u00e1 existe. Se o jogo j\u00e1 est\u00e1 extra\u00eddo, use Escolher pasta do jogo.");
        if (source.getCanonicalFile().toPath().startsWith(out.toPath())) throw new IOException("PKG dentro do destino");
        // Uses mkdir rather than mkdirs, so destinationRoot must already exist.
        if (!destinationRoot.canWrite() || !out.mkdir()) throw new IOException("Sem acesso de escrita ao destino");
        try {
            progress.accept("Extraindo PKG para " + out + "\u2026");
            run(Arrays.asList(tool, "extract", source.getCanonicalPath(), "--output", out.getAbsolutePath(), "--quiet"), progress);
            if (!new File(out, "sce_sys/param.sfo").isFile() || !update && !new File(out, "eboot.bin").isFile())
                throw new IOException(update ? "PKG de atualiza\u00e7\u00e3o sem sce_sys/param.sfo" : "PKG extra\u00eddo sem eboot.bin ou param.sfo");
            return out;
        } catch (Exception e) { delete(out); throw e; }
    }

    static boolean prepared(File folder) {
        return new File(folder, "boot-linked.bin").isFile() && new File(folder, "content.bin").isFile() && new File(folder, "tlou-view").isDirectory();
    }

    /**
     * Symbolic links are deleted as links and never followed into their targets. listFiles returns
     * null for a plain file or a missing path, so those go straight to deleteIfExists, which does
     * nothing for a missing path.
     */
    static void delete(File f) throws IOException {
        if (Files.isSymbolicLink(f.toPath())) { Files.deleteIfExists(f.toPath()); return; }
        File[] children = f.listFiles();
        if (children != null) for (File child : children) delete(child);
        Files.deleteIfExists(f.toPath());
    }
}
