/*
 * Packs a directory tree into a zip file and unpacks one into a directory. Packing walks the tree
 * recursively, naming each entry by its path below the root with '/' separators; unpacking checks
 * each entry's canonical target against the destination before writing.
 */
package kd.epm.eb.common.utils.compress;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** Zip files of directories. */
public class ZipFileUtil {

    /** Packs the files under the directory (paths relative to it) into the zip file; the zip file itself, written there, is left out. */
    public static void zipDir(File dir, File zipFile) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            add(dir, "", out, zipFile);
        }
    }

    /**
     * prefix is the entry path of dir ending in '/', or empty at the root; empty directories
     * produce no entry, since only files are written.
     */
    private static void add(File dir, String prefix, ZipOutputStream out, File zipFile) throws IOException {
        File[] files = dir.listFiles();
        // listFiles returns null when dir cannot be listed as a directory, and then nothing is
        // added.
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = prefix + file.getName();
            if (file.isDirectory()) {
                add(file, name + "/", out, zipFile);
            } else if (!file.equals(zipFile)) {
                out.putNextEntry(new ZipEntry(name));
                Files.copy(file.toPath(), out);
                out.closeEntry();
            }
        }
    }

    /** Unpacks the zip file into the directory; entries that would leave it are refused. */
    public static void unZipToDir(File zipFile, File dir) throws IOException {
        // The trailing separator makes the prefix test exact: with root /data, a target in /data2
        // would otherwise pass.
        String root = dir.getCanonicalPath() + File.separator;
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File target = new File(dir, entry.getName());
                if (!target.getCanonicalPath().startsWith(root)) {
                    throw new IOException("Bad zip entry: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    // Parent directories are created here because a file entry may come before, or
                    // without, the entry of its directory.
                    target.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(target)) {
                        copy(in, out);
                    }
                }
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }
}
