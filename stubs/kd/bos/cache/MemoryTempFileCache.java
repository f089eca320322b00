// Stand-in for the host platform: the temporary files, kept in memory (the time-out is not applied).
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

import kd.bos.cache.tempfile.TempFileCacheDownloadable;

class MemoryTempFileCache implements TempFileCache, TempFileCacheDownloadable {
    static final String CONFIG_KEY = "tempfile";

    private final Map<String, String> names = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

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
        names.put(id, name);
        files.put(id, content);
        return "tempfile/download.do?configKey=" + CONFIG_KEY + "&id=" + id;
    }

    @Override
    public InputStream getInputStream(String url) {
        byte[] content = files.get(id(url));
        return content == null ? null : new ByteArrayInputStream(content);
    }

    @Override
    public String compress(String name, String[] urls, int timeout) {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
            for (String url : urls) {
                String id = id(url);
                if (files.containsKey(id)) {
                    zip.putNextEntry(new ZipEntry(names.get(id)));
                    zip.write(files.get(id));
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
        byte[] content = files.get(id);
        return content == null ? null : new Content(names.get(id), content.length, new ByteArrayInputStream(content));
    }

    /** The id of a URL (its "id" parameter), or the URL itself. */
    private static String id(String url) {
        int at = url.lastIndexOf("id=");
        String id = at < 0 ? url : url.substring(at + 3);
        int end = id.indexOf('&');
        return end < 0 ? id : id.substring(0, end);
    }
}
