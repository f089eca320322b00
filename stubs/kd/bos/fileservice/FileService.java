// Stand-in for the host platform: the file service that keeps attachments.
package kd.bos.fileservice;

import java.io.InputStream;
import java.io.OutputStream;

public interface FileService {
    InputStream getInputStream(String path);

    void download(String path, OutputStream out, String userAgent);
}
