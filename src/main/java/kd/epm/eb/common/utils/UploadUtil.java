package kd.epm.eb.common.utils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IPageCache;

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

    /** The contents of the uploaded files whose addresses the text lists (a JSON array), in order. */
    public static List<InputStream> getFileInputStreams(String urls) {
        List<InputStream> streams = new ArrayList<>(4);
        if (urls == null || urls.trim().isEmpty()) {
            return streams;
        }
        for (String url : JSON.parseArray(urls, String.class)) {
            streams.add(getFileInputStream(url));
        }
        return streams;
    }

    /** The contents of the uploaded files whose addresses the page keeps under the key. */
    public static List<InputStream> getFileInputStreams(IPageCache pageCache, String key) {
        return getFileInputStreams(pageCache.get(key));
    }
}
