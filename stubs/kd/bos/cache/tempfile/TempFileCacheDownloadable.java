// Stand-in for the host platform: reads a temporary file by the configKey and id of its URL.
package kd.bos.cache.tempfile;

import java.io.InputStream;

public interface TempFileCacheDownloadable {
    Content get(String configKey, String id);

    /** A temporary file's name, length and content. */
    class Content {
        private final String filename;
        private final long length;
        private final InputStream inputStream;

        public Content(String filename, long length, InputStream inputStream) {
            this.filename = filename;
            this.length = length;
            this.inputStream = inputStream;
        }

        public String getFilename() {
            return filename;
        }

        public long getLength() {
            return length;
        }

        public InputStream getInputStream() {
            return inputStream;
        }
    }
}
