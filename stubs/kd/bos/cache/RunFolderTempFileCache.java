// Stand-in for the host platform: the temporary files, each written below the run's folder (the file service's root,
// -Dkd.fileservice.root, default "files") where the user opens what a job puts there; the run prints its path (the
// time-out is not applied).
package kd.bos.cache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.launcher.DataStore;

/**
 * Writes each temporary file into its own folder named by a random id and keeps the id-to-path
 * link only in this instance's map. The URL it returns carries that id, and reads, downloads and
 * zips find their file through it, so an id not saved here gives null or is left out of the zip.
 */
class RunFolderTempFileCache implements TempFileCache, TempFileCacheDownloadable {
    static final String CONFIG_KEY = "tempfile";

    private final Map<String, Path> files = new ConcurrentHashMap<>();

    @Override
    public String saveAsUrl(String name, InputStream in, int timeout) {
        try {
            return put(name, IOUtils.toByteArray(in));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private String put(String name, byte[] content) {
        String id = "tempfile-" + UUID.randomUUID();
        Path file = Paths.get(System.getProperty("kd.fileservice.root", "files"), id, Paths.get(String.valueOf(name)).getFileName().toString());
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, content);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        files.put(id, file);
        DataStore.done("file: " + file);
        return "tempfile/download.do?configKey=" + CONFIG_KEY + "&id=" + id;
    }

    @Override
    public InputStream getInputStream(String url) {
        Path file = files.get(id(url));
        try {
            return file == null ? null : Files.newInputStream(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public String compress(String name, String[] urls, int timeout) {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
            for (String url : urls) {
                Path file = files.get(id(url));
                if (file != null) {
                    zip.putNextEntry(new ZipEntry(file.getFileName().toString()));
                    zip.write(Files.readAllBytes(file));
                    zip.closeEntry();
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return put(name, zipped.toByteArray());
    }

    @Override
    public Content get(String configKey, String id) {
        Path file = files.get(id);
        try {
            return file == null ? null : new Content(file.getFileName().toString(), Files.size(file), Files.newInputStream(file));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The id of a URL (its "id" parameter), or the URL itself. */
    private static String id(String url) {
        int at = url.lastIndexOf("id=");
        String id = at < 0 ? url : url.substring(at + 3);
        int end = id.indexOf('&');
        return end < 0 ? id : id.substring(0, end);
    }
}
