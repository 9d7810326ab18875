/*
 * Builds the argument list that starts the runtime through a shell, and reads back the process ID
 * that shell records. Callers build the command with a pid file, start it, then pass the same file
 * to readPid. Because command deletes the old file first, a stale ID from an earlier run cannot be
 * read back.
 */
package ro.cymerel.fexdroid;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

final class RuntimeProcess {
    static List<String> command(List<String> arguments, File pidFile) throws IOException {
        return command("/system/bin/sh", arguments, pidFile);
    }

    // Wraps the command in a shell that writes its own PID to pidFile and then execs the runtime
    // in its place, so the recorded PID is the runtime's.
    static List<String> command(String shell, List<String> arguments, File pidFile) throws IOException {
        if (arguments.isEmpty()) throw new IOException("Empty runtime command");
        Files.deleteIfExists(pidFile.toPath());
        List<String> command = new ArrayList<>();
        command.add(shell);
        command.add("-c");
        // umask 077 keeps the pid file readable only by its owner. $$ is the shell's own PID,
        // which exec keeps for the runtime. If writing $1 fails, the shell exits with 125 and the
        // runtime never starts. shift drops the path, so "$@" is the runtime arguments.
        command.add("umask 077; printf '%s\\n' \"$$\" > \"$1\" || exit 125; "
                + "shift; exec \"$@\"");
        // This becomes $0 of the script, which puts the pid path in $1.
        command.add("tlou-runtime");
        command.add(pidFile.getAbsolutePath());
        command.addAll(arguments);
        return command;
    }

    static int readPid(File file) {
        // A null, missing or non-regular file, or one over 32 bytes, yields -1 without reading it.
        if (file == null || !file.isFile() || file.length() > 32) return -1;
        try {
            String value = new String(Files.readAllBytes(file.toPath()),
                    StandardCharsets.US_ASCII).trim();
            // Only digits are allowed after trimming, so "1234\n" gives 1234. A value too large
            // for int throws and is caught as -1, and 0 also gives -1.
            if (!value.matches("[0-9]+")) return -1;
            int pid = Integer.parseInt(value);
            return pid > 0 ? pid : -1;
        } catch (Exception ignored) {
            return -1;
        }
    }
}
