// Stand-in for the host platform: files kept for a while and handed out by URL.
package kd.bos.cache;

import java.io.InputStream;

public interface TempFileCache {
    /** Keeps the stream's content for the given seconds; returns its download URL. */
    String saveAsUrl(String name, InputStream in, int timeout);

    InputStream getInputStream(String url);

    /** Zips the files at the URLs into one file; returns its URL. */
    String compress(String name, String[] urls, int timeout);
}
