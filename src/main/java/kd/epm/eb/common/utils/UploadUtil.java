package kd.epm.eb.common.utils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IPageCache;

/**
 * Reads the files a page had uploaded: a temporary file by its download address, else a file of
 * the attachment file service by its path.
 */
public class UploadUtil {

    /** The content of the uploaded file at the address. */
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
