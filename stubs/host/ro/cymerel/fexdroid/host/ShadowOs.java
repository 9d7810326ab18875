/*
 * Host part of the Robolectric stand-in device, not app code: Robolectric's Os.mkfifo does nothing
 * and its Os.stat returns mode 0, so AudioBridge would get a plain file. This shadow makes a real
 * FIFO with coreutils' mkfifo and reads the real file mode, as a device does.
 */
package ro.cymerel.fexdroid.host;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Os.class)
public class ShadowOs {
    @Implementation
    protected static void mkfifo(String path, int mode) throws ErrnoException {
        try {
            Process process = new ProcessBuilder("mkfifo", "-m", Integer.toOctalString(mode), path)
                    .redirectErrorStream(true).start();
            process.getInputStream().readAllBytes();
            if (process.waitFor() != 0) throw new ErrnoException("mkfifo", OsConstants.EEXIST);
        } catch (ErrnoException error) {
            throw error;
        } catch (Exception error) {
            throw new ErrnoException("mkfifo", OsConstants.EIO);
        }
    }

    @Implementation
    protected static StructStat stat(String path) throws ErrnoException {
        Path file = Paths.get(path);
        try {
            int mode = (Integer) Files.getAttribute(file, "unix:mode");
            long size = (Long) Files.getAttribute(file, "unix:size");
            return new StructStat(0, 0, mode, 1, 0, 0, 0, size, 0, 0, 0, 4096, 0);
        } catch (Exception error) {
            throw new ErrnoException("stat", OsConstants.ENOENT);
        }
    }
}
