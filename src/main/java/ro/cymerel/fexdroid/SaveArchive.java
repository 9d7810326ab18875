package ro.cymerel.fexdroid;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Exclusive import/export of the ``savedata`` directory as a ZIP archive,
 * guarded by a lock file next to it.
 */
final class SaveArchive {
  private static final int MAX_ENTRIES = 20_000;
  private static final long MAX_BYTES = 2L * 1024L * 1024L * 1024L;

  static final class Guard implements AutoCloseable {
    final RandomAccessFile file;
    final FileLock lock;

    Guard(RandomAccessFile file, FileLock lock) {
      this.file = file;
      this.lock = lock;
    }

    @Override public void close() throws IOException {
      try {
        lock.release();
      } finally {
        file.close();
      }
    }
  }

  static Guard lock(File root) throws IOException {
    Files.createDirectories(root.toPath());
    RandomAccessFile f = new RandomAccessFile(
        new File(root, ".savedata.lock"), "rw");
    FileLock l = null;
    try {
      try {
        l = f.getChannel().tryLock();
      } catch (OverlappingFileLockException busy) {
        // The lock is already held within this JVM.
      }
      if (l == null) {
        throw new IOException(
            "Feche o jogo antes de importar ou exportar saves.");
      }
    } catch (IOException | RuntimeException e) {
      f.close();
      throw e;
    }
    return new Guard(f, l);
  }

  static void exportZip(File root, OutputStream out) throws IOException {
    try (Guard ignored = lock(root);
         ZipOutputStream zip =
             new ZipOutputStream(new BufferedOutputStream(out))) {
      Path source = new File(root, "savedata").toPath();
      if (!Files.isDirectory(source, LinkOption.NOFOLLOW_LINKS)) {
        throw new IOException("Nenhum save encontrado. Salve no jogo antes de exportar.");
      }
      int count = 0;
      long total = 0L;
      try (Stream<Path> stream = Files.walk(source)) {
        for (Path p : stream.sorted().collect(java.util.stream.Collectors.toList())) {
          if (Files.isSymbolicLink(p)) {
            throw new IOException("Save contém link simbólico não suportado.");
          }
          if (++count > MAX_ENTRIES) {
            throw new IOException("Quantidade de arquivos de save excedida.");
          }
          boolean dir = Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS);
          if (!dir && !Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Arquivo de save inválido.");
          }
          String rel = source.relativize(p).toString()
              .replace(File.separatorChar, '/');
          ZipEntry e = new ZipEntry("savedata/" + rel + (dir && !rel.isEmpty()
              ? "/" : ""));
          e.setTime(Files.getLastModifiedTime(p).toMillis());
          zip.putNextEntry(e);
          if (!dir) {
            try (InputStream in = Files.newInputStream(p)) {
              byte[] buf = new byte[65536];
              for (int n; (n = in.read(buf)) != -1; ) {
                total += n;
                if (total > MAX_BYTES) {
                  throw new IOException("Saves excedem 2 GiB.");
                }
                zip.write(buf, 0, n);
              }
            }
          }
          zip.closeEntry();
        }
      }
    }
  }

  static File importZip(File root, InputStream in) throws IOException {
    try (Guard ignored = lock(root)) {
      Path tmp = Files.createTempDirectory(root.toPath(), ".save-import-");
      File backup = null;
      try {
        Set<String> seen = new HashSet<>();
        int entries = 0;
        int files = 0;
        long total = 0L;
        try (ZipInputStream zin = new ZipInputStream(
                 new BufferedInputStream(in))) {
          for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            if (++entries > MAX_ENTRIES) {
              throw new IOException("Quantidade de arquivos do ZIP excedida.");
            }
            String name = e.getName();
            if (name.indexOf('\\') >= 0 || name.indexOf('\u0000') >= 0
                || !name.startsWith("savedata/")) {
              throw new IOException("Use um ZIP de saves exportado pelo TLOU (pasta savedata).");
            }
            for (String part : name.split("/", -1)) {
              if (part.equals("..") || part.equals(".")) {
                throw new IOException("Caminho inválido no ZIP.");
              }
            }
            Path out = tmp.resolve(name).normalize();
            if (!out.startsWith(tmp) || !seen.add(out.toString())) {
              throw new IOException("Caminho duplicado ou inválido no ZIP.");
            }
            if (e.isDirectory()) {
              Files.createDirectories(out);
              continue;
            }
            if (out.equals(tmp.resolve("savedata"))) {
              throw new IOException("Raiz de saves inválida.");
            }
            Files.createDirectories(out.getParent());
            try (OutputStream os = Files.newOutputStream(
                     out, StandardOpenOption.CREATE_NEW)) {
              byte[] buf = new byte[65536];
              for (int n; (n = zin.read(buf)) != -1; ) {
                total += n;
                if (total > MAX_BYTES) {
                  throw new IOException("Saves excedem 2 GiB.");
                }
                os.write(buf, 0, n);
              }
            }
            if (e.getTime() >= 0) {
              Files.setLastModifiedTime(out, FileTime.fromMillis(e.getTime()));
            }
            files++;
          }
        }
        if (files == 0) throw new IOException("O ZIP não contém arquivos de save.");
        Path live = root.toPath().resolve("savedata");
        Path staged = tmp.resolve("savedata");
        if (Files.exists(live, LinkOption.NOFOLLOW_LINKS)) {
          backup = new File(root,
              "savedata-backup-" + System.currentTimeMillis() + "-"
              + UUID.randomUUID());
          Files.move(live, backup.toPath(), StandardCopyOption.ATOMIC_MOVE);
        }
        try {
          Files.move(staged, live, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
          if (backup != null) {
            try {
              Files.move(backup.toPath(), live, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException r) {
              e.addSuppressed(r);
            }
          }
          throw e;
        }
      } catch (Throwable t) {
        removeTree(tmp);
        throw t;
      }
      removeTree(tmp);
      return backup;
    }
  }

  private static void removeTree(Path root) throws IOException {
    if (!Files.exists(root, LinkOption.NOFOLLOW_LINKS)) return;
    try (Stream<Path> stream = Files.walk(root)) {
      for (Path p : stream.sorted(Comparator.reverseOrder())
                          .collect(java.util.stream.Collectors.toList())) {
        Files.delete(p);
      }
    }
  }
}
