package kd.epm.eb.common.utils;

import java.io.InputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.fileservice.FileServiceFactory;

/** The files a user uploaded to a form. */
public class UploadUtil {

    /**
     * The content of an uploaded file: from the temporary files when the url is one of them, else
     * from the attachment file service; null when neither holds it.
     */
    public static InputStream getFileInputStream(String url) {
        InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
        return in != null ? in : FileServiceFactory.getAttachmentFileService().getInputStream(url);
    }
}
