// Stand-in for the host platform: the file services; files are read below the directory of the
// system property kd.fileservice.root (default "files").
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class FileServiceFactory {
    private static final FileService ATTACHMENTS = new FileService() {
        @Override
        public InputStream getInputStream(String path) {
            try {
                return Files.newInputStream(file(path));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public void download(String path, OutputStream out, String userAgent) {
            try {
                Files.copy(file(path), out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    };

    private FileServiceFactory() {
    }

    public static FileService getAttachmentFileService() {
        return ATTACHMENTS;
    }

    private static Path file(String path) {
        Path root = Paths.get(System.getProperty("kd.fileservice.root", "files")).toAbsolutePath().normalize();
        Path file = root.resolve(path.replaceFirst("^/+", "")).normalize();
        if (!file.startsWith(root)) {
            throw new IllegalArgumentException("path outside the file service: " + path);
        }
        return file;
    }
}
