/*
 * Loads data-model import content from the platform temp file cache and turns it into fastjson
 * objects. A cache URL's query supplies the configKey and id of the entry. Its bytes are inflated,
 * or read as UTF-8 text if inflating fails, and then decoded according to their leading
 * characters. Zip uploads can instead be split into one small zip per JSON entry, each saved back
 * to the cache as its own URL. Local temp files are written to the working directory and cleared
 * by age. getAllFormData merges table rows from data files listed in an index object into one
 * array per table.
 */
package kd.epm.eb.formplugin.dataModelTrans.importmodel.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.exception.KDBizException;
import kd.bos.fs.util.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.utils.compress.CompressUtils;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelUtil;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class DataModelReadJsonFile {
    private static final Log log = LogFactory.getLog(DataModelReadJsonFile.class);
    public static String export_temp_file_prefix = "epm-eb-temp-datamodel-transport-export/";

    public static String zipFileNamePrefix = "epm-eb-temp-datamodel-transport-export-zip/";
    // 超时 临时文件  7200000 ms 2小时
    public static long timeout_delete_temp_file = 2 * 60 * 60 * 1000L;


    /**
     * Holder idiom: the instance is built on the first getInstance call, and JVM class
     * initialisation makes that happen once.
     */
    private static class InnerClass {
        private final static DataModelReadJsonFile instance = new DataModelReadJsonFile();
    }

    public static DataModelReadJsonFile getInstance() {
        return InnerClass.instance;
    }

    /**
     * Private so that the holder class is the only place the singleton is created.
     */
    private DataModelReadJsonFile() {
    }

    /**
     * Only the first two '/'-separated segments of path are used, each cut down to a bare name, so
     * "a/b/c" scans directory a/b under the working directory. Each subdirectory is named with an
     * epoch-millisecond timestamp and is removed once it is at least two hours old. Plain files
     * are skipped.
     */
    public static void deleteTimeOutFile(String path) {
        long timeStamp = TimeServiceHelper.getTimeStamp();
        String[] split = path.split("/");
        // 父级目录
        File dirFile = new File(FilenameUtils.getName(split[0]));
        if (split.length > 1) {
            // 子级目录
            dirFile = new File(FilenameUtils.getName(split[0]) + "/", FilenameUtils.getName(split[1]));
        }
        // listFiles returns null when the directory is missing or is not a directory, so there is
        // nothing to clean.
        File[] files = dirFile.listFiles();
        if (files == null)
            return;
        for (File file : files) {
            if (file.isFile())
                continue;
            String name = file.getName();

            long l;
            try {
                // A subdirectory whose name is not a number is logged and left in place.
                l = Long.parseLong(name);
            } catch (NumberFormatException ex) {
                DataModelUtil.doLog("timeout parse file name is failed.", log);
                log.error(ex);
                continue;
            }
            // Example: now = 10,000,000 and a folder named 2,000,000 gives an offset of 8,000,000,
            // which is at least 7,200,000, so the folder is deleted.
            long offset = timeStamp - l;
            // 超过两小时的 临时路径 需要删除
            if (offset >= timeout_delete_temp_file) {
                deleteFile(file);
            }
        }
    }

    /**
     * Deletes a file or a whole directory tree depth-first. Failures are only logged and never
     * thrown, so callers cannot tell whether anything is left behind.
     */
    public static void deleteFile(File deleteFile) {
        // 清理临时目录
        log.info("begin delete temp file.");
        if (deleteFile == null) {
            return;
        }

        if (!deleteFile.exists()) {
            return;
        }
        log.info("begin delete temp file name:" + deleteFile.getName());
        File[] files = deleteFile.listFiles();

        // A null listing means deleteFile is a plain file, or cannot be listed, so it is deleted
        // directly.
        if (files == null) {
            if (deleteFile.exists()) {
                boolean delete = deleteFile.delete();
                if (!delete) {
                    DataModelUtil.doLog("temp file delete is failed1.", log);
                }
            }
        } else {
            for (File file : files) {
                if (file.exists()) {
                    // The recursive call already deletes the child, whether it is a file or a
                    // directory. The existence check after it only retries for anything that
                    // survived.
                    deleteFile(file);
                    // 当前目录
                    if (file.exists()) {
                        boolean delete = file.delete();
                        if (!delete) {
                            DataModelUtil.doLog("temp file delete is failed.", log);
                        }
                    }
                }
            }
            // The parent can only be removed after its children are gone, because File.delete
            // fails on a non-empty directory.
            if (deleteFile.exists()) {
                boolean delete = deleteFile.delete();
                if (!delete) {
                    DataModelUtil.doLog("temp file delete is failed2.", log);
                }
            }
        }

    }

    /**
     * 从content 获取所有的json文件，逐个压缩后保存为临时文件并返回其地址
     */
    public List<String> readJsonTempFileNamesFromZipFile(String fileUrl, Long timeStamp) {

        // The returned list holds one cache URL per JSON entry, in zip order.
        List<String> result = new ArrayList<>(16);

        // @formatter:off
        String[] queryParams;
        try {
            // A malformed URL yields an empty list, while a bad zip entry or an I/O failure yields
            // null. Callers see these as different results.
            queryParams = new URL(fileUrl).getQuery().split( "&");
        } catch (MalformedURLException e) {
            return result;
        }
        Map<String, String> downloadFileParams = new LinkedHashMap<>(queryParams.length);
        // Each pair is split on '='. A repeated key overwrites the earlier value, and any text
        // after a second '=' is dropped.
        for (String queryParam : queryParams) {
            String[] p =  queryParam.split("=");
            downloadFileParams.put(p[0], p[1]);
        }
        // @formatter:on
        TempFileCacheDownloadable downLoad = (TempFileCacheDownloadable)
                CacheFactory.getCommonCacheFactory().getTempFileCache();

        // configKey and id together locate the uploaded entry in the temp file cache.
        TempFileCacheDownloadable.Content content = downLoad.get(downloadFileParams.get("configKey"), downloadFileParams.get("id"));
        InputStream inStream = content.getInputStream();
        InputStream inputStream = null;
        try {
            ZipInputStream zipArchiveInputStream = new ZipInputStream(inStream);
            ZipEntry zipEntry;
            while ((zipEntry = zipArchiveInputStream.getNextEntry()) != null) {
                boolean directory = zipEntry.isDirectory();
                // A directory entry or a non-.json entry aborts the whole read and returns null.
                // URLs already saved for earlier entries are discarded.
                if (directory) {
                    log.info("in zip first is directory.");
                    return null;
                }

                String name = zipEntry.getName();
                if (!name.endsWith(".json")) {
                    return null;
                }
                // ZipInputStream reports end-of-stream at the current entry's boundary, so
                // compressFile copies only this entry's bytes.
                String zipName = compressFile(name, zipArchiveInputStream);
                inputStream = Files.newInputStream(Paths.get(FilenameUtils.getName(new File(FilenameUtils.getName(zipName)).getPath())));
                // The cache entry gets a 7200-second lifetime, which matches
                // timeout_delete_temp_file.
                result.add(CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(zipName, inputStream,60*60*2));
                // The local zip is no longer needed once its bytes have been saved into the cache.
                deleteFile(new File(FilenameUtils.getName(zipName)));
            }
            return result;
        } catch (IOException ioException) {
            log.error(ioException);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    log.error(e);
                }
            }
        }
        return null;
    }

    /**
     * Writes every non-directory entry into the working directory under a per-call timestamp
     * prefix. Example: entry x.json with timestamp 1700 becomes 1700-x.json. For a nested entry,
     * only the part after the last separator is kept. Returns the last name built, which may come
     * from a directory entry, or null for an empty archive.
     */
    public String unCompressFile(ZipInputStream zipInputStream) throws IOException {
        byte[] buffer = new byte[1024];
        String fileName = null;
        ZipEntry entry;
        long timeStamp = TimeServiceHelper.getTimeStamp();
        while ((entry = zipInputStream.getNextEntry()) != null) {
            // The timestamp is fixed for the whole call, so two entries with the same bare name
            // overwrite each other.
            fileName = timeStamp + "-" + entry.getName();
            File outputFile = new File(FilenameUtils.getName(fileName));
            if (entry.isDirectory()) {
                continue;
            }
            try (FileOutputStream fileOutputStream = new FileOutputStream(outputFile)) {
                int bytesRead;
                while ((bytesRead = zipInputStream.read(buffer)) != -1) {
                    fileOutputStream.write(buffer, 0, bytesRead);
                }
            }
            // The entry is closed before getNextEntry moves the stream to the next one.
            zipInputStream.closeEntry();
        }
        return fileName;
    }


    /**
     * Wraps the remaining bytes of inputStream in a one-entry zip named after tempFileName.
     * Example: model.json at timestamp 1700 becomes 1700-model.json.zip. The name is returned even
     * if writing failed, because the error is only logged.
     */
    public String compressFile(String tempFileName, InputStream inputStream) {
        // 文件后缀 + tempFileName
        long timeStamp = TimeServiceHelper.getTimeStamp();
        String zipFileName = timeStamp + "-" + tempFileName + ".zip";
        File file = new File(FilenameUtils.getName(zipFileName));
        if (!file.exists()) {
            try {
                // A false result from createNewFile is only logged. The output stream opened below
                // creates or truncates the file anyway.
                boolean newFile = file.createNewFile();
                if (!newFile)
                    log.info("compressFile delete file failed.");
            } catch (IOException e) {
                log.error(e);
            }
        }
        // Only the zip stream is closed here. The caller's inputStream stays open, so a
        // surrounding ZipInputStream can move on to its next entry.
        try (ZipOutputStream zipOutputStream = new ZipOutputStream(Files.newOutputStream(Paths.get(FilenameUtils.getName(file.getPath()))))) {
            addToZipFile(tempFileName, zipOutputStream, inputStream);
        } catch (IOException e) {
            log.error(e);
        }
        return zipFileName;
    }

    /**
     * Copies in 1 KB chunks until read reports no more bytes, then closes the entry so that the
     * zip's entry data is complete.
     */
    private void addToZipFile(String fileName, ZipOutputStream zipOutputStream, InputStream inputStream) throws IOException {

        ZipEntry entry = new ZipEntry(fileName);
        zipOutputStream.putNextEntry(entry);
        byte[] buf = new byte[1024];
        int len;
        while ((len = inputStream.read(buf)) > 0) {
            zipOutputStream.write(buf, 0, len);
        }
        zipOutputStream.closeEntry();
    }

    /**
     * 读取文件信息
     */
    public JSONObject readJsonFile(DataModelImportParam importParam, String formID) {
        // JSON already carried on the import parameter skips the download. An empty formID returns
        // the whole object, otherwise only that form's section is returned.
        String fileUrl = importParam.getFileUrl();
        JSONObject apiJsonObject = importParam.getJsonAllObject();

        if (apiJsonObject != null) {
            if (StringUtils.isEmpty(formID)) {
                return apiJsonObject;
            }
            return apiJsonObject.getJSONObject(formID);
        }
        TempFileCacheDownloadable downLoad = (TempFileCacheDownloadable)
                CacheFactory.getCommonCacheFactory().getTempFileCache();

        JSONObject jsonObject = null;
        InputStream inStream = null;
        try {
            // @formatter:off
            String[] queryParams = new URL(fileUrl).getQuery().split( "&");
            Map<String, String> downloadFileParams = new LinkedHashMap<>(queryParams.length);
            for (String queryParam : queryParams) {
                String[] p =  queryParam.split("=");
                downloadFileParams.put(p[0], p[1]);
            }
            // @formatter:on
            TempFileCacheDownloadable.Content content = downLoad.get(downloadFileParams.get("configKey"), downloadFileParams.get("id"));
            inStream = content.getInputStream();
        
            DataModelUtil.doLog("readJsonFile_JSONObject.parseObject", log);
            String sourceJson;
            try {
                // The content is first treated as Inflater-compressed bytes.
                byte[] bytes = IOUtils.toByteArray(inStream);
                sourceJson = CompressUtils.get().unCompressByInflater(bytes);
            } catch (Exception e) {
                log.error(e);
                // The first stream has already been consumed, so the cache entry is fetched again
                // and read as plain UTF-8 text.
                content = downLoad.get(downloadFileParams.get("configKey"), downloadFileParams.get("id"));
                inStream = content.getInputStream();
                sourceJson = IOUtils.toString(
                        inStream,
                        StandardCharsets.UTF_8
                );
            }
            if (sourceJson == null) {
                return null;
            }
            // getEncryptJson returns a String for the text formats and a deserialized object for
            // the binary ones. An unrecognised prefix gives null, which flows through as a null
            // result.
            Object jsonObj = getEncryptJson(sourceJson);
            jsonObject = jsonObj instanceof String ? JSONObject.parseObject((String) jsonObj,
                    Feature.OrderedField)
                    : (JSONObject) jsonObj;
            DataModelUtil.doLog("readJsonFile_after_JSONObject.parseObject", log);
            if (!StringUtils.isEmpty(formID)) {
                jsonObject = jsonObject == null ? null : jsonObject.getJSONObject(formID);
            }

        } catch (Exception e) {
            log.error(e);
            throw new KDBizException(ResManager.loadResFormat("读取文件失败，请联系管理员查看日志【%1】。"
                    , "DataModelReadJsonFile_001"
                    , "epm-eb-formplugin"
                    , RequestContext.get().getTraceId()));
        } finally {
            // Close errors are ignored so that they cannot mask the result or the exception
            // already raised.
            try {
                if (inStream != null) {
                    inStream.close();
                }
            } catch (Exception e) {
            }
        }
        return jsonObject;
    }

    /**
     * Copies the cached upload into a new system temp file named ebimport*.zip. Nothing here
     * deletes that file, so the caller owns it.
     */
    public File downToTempFile(String fileUrl) {
        TempFileCacheDownloadable downLoad = (TempFileCacheDownloadable)
                CacheFactory.getCommonCacheFactory().getTempFileCache();
        InputStream inStream = null;
        try {
            // @formatter:off
            String[] queryParams = new URL(fileUrl).getQuery().split( "&");
            Map<String, String> downloadFileParams = new LinkedHashMap<>(queryParams.length);
            for (String queryParam : queryParams) {
                String[] p =  queryParam.split("=");
                downloadFileParams.put(p[0], p[1]);
            }
            // @formatter:on
            TempFileCacheDownloadable.Content content = downLoad.get(downloadFileParams.get("configKey"), downloadFileParams.get("id"));
            inStream = content.getInputStream();
            DataModelUtil.doLog("downToTempFile_start", log);
            Path ebimport = Files.createTempFile("ebimport", ".zip");
            try (OutputStream fos = Files.newOutputStream(ebimport)) {
                IOUtils.copy(inStream, fos);
            }
            File zipFile = ebimport.toFile();
            DataModelUtil.doLog("downToTempFile_end", log);
            return zipFile;
        } catch (Exception e) {
            log.error(e);
            throw new KDBizException(ResManager.loadResFormat("读取文件失败，请联系管理员查看日志【%1】。"
                    , "DataModelReadJsonFile_001"
                    , "epm-eb-formplugin"
                    , RequestContext.get().getTraceId()));
        } finally {
            try {
                if (inStream != null) {
                    inStream.close();
                }
            } catch (Exception e) {
            }
        }

    }

    /**
     * Exact binary class names. Java also resolves serializable superclass descriptors, so
     * java.lang.Number must be listed for Integer and similar classes to load. "[B" is the name
     * for byte[].
     */
    private static final Set<String> ALLOWED_SERIAL_CLASSES = new HashSet<>(Arrays.asList(
            "java.lang.String", "java.lang.Number", "java.lang.Integer", "java.lang.Long",
            "java.lang.Short", "java.lang.Byte", "java.lang.Double", "java.lang.Float",
            "java.lang.Boolean", "java.lang.Character", "java.math.BigDecimal", "java.math.BigInteger",
            "java.util.HashMap", "java.util.LinkedHashMap", "java.util.ArrayList", "java.util.Date",
            "com.alibaba.fastjson.JSON", "com.alibaba.fastjson.JSONObject", "com.alibaba.fastjson.JSONArray",
            "[B"));

    /**
     * The MIME decoder accepts Base64 text that contains line breaks.
     */
    private static Object deSerializeFromBase64Restricted(String base64) throws IOException, ClassNotFoundException {
        byte[] bytes = Base64.getMimeDecoder().decode(base64);
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                // Every class descriptor in the stream, including those of nested fields, passes
                // through here. Any name not in the set aborts reading with InvalidClassException.
                if (!ALLOWED_SERIAL_CLASSES.contains(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "class not allowed");
                }
                return super.resolveClass(desc);
            }

            @Override
            protected Class<?> resolveProxyClass(String[] interfaces) throws IOException {
                throw new InvalidClassException("proxy class not allowed");
            }
        }) {
            return ois.readObject();
        }
    }

    /**
     * 解密方法
     */
    public Object getEncryptJson(String sourceJson) {
        // The prefix tests are separate ifs, not else-ifs, but no two prefixes can match the same
        // string, so at most one branch runs. Text that starts with none of them returns null.
        Object encryPtJson = null;
        try {
            if (sourceJson.startsWith("MH")) {
                encryPtJson = EncrypterFactory.getAesEncrypter().decrypt(sourceJson);
            }
            if (sourceJson.startsWith("ey")) {
                byte[] decode = Base64.getDecoder().decode(sourceJson);
                encryPtJson = new String(decode, "UTF-8");
            }
            // 以rO开头base64加密（二进制加密）
            if (sourceJson.startsWith("rO")) {
                encryPtJson = deSerializeFromBase64Restricted(sourceJson);
            }
            // 一开始就是json
            if (sourceJson.startsWith("{\"")) {
                encryPtJson = sourceJson;
            }
            // json一头一尾加了双引号
            if (sourceJson.startsWith("\"rO")) {
                // The first and last characters, the surrounding quotes, are stripped before
                // Base64 decoding.
                encryPtJson = deSerializeFromBase64Restricted(sourceJson.substring(1, sourceJson.length() - 1));
            }

            return encryPtJson;
        } catch (Exception e) {
            // Any decode, decrypt or deserialisation failure becomes the same user-facing format
            // or key error.
            DataModelUtil.doLog("getEncryptJson_Base64." + e.getMessage(), log);
            throw new KDBizException(ResManager.loadResFormat("格式错误或者秘钥不对，请重新导出体系后再导入。"
                    , "DataModelReadJsonFile_0"
                    , "epm-eb-formplugin"
                    ));
        }


    }

    /**
     * Tries AES decryption and, on any exception, returns the input unchanged. The caller cannot
     * tell whether decryption happened.
     */
    public String transEncryptStr(String sourceJson) {
        try {
            sourceJson = EncrypterFactory.getAesEncrypter().decrypt(sourceJson);
        } catch (Exception e) {
        }
        return sourceJson;
    }

    /**
     * A null root gives null instead of throwing.
     */
    public JSONObject getFormDatasFromJson(JSONObject allJsonObject, String formID) {
        if (allJsonObject == null) {
            return null;
        }
        return allJsonObject.getJSONObject(formID);
    }

    public JSONArray getTableDatasFromJson(JSONObject allJsonObject, String formID, String tableName) {
        JSONObject formIdDatas = getFormDatasFromJson(allJsonObject, formID);
        if (formIdDatas == null) {
            return null;
        }
        return formIdDatas.getJSONArray(tableName);
    }

    /**
     * indexObject must be non-null. A missing form or table gives an empty immutable list, and
     * each element is converted to String.
     */
    public List<String> getTableDataFiles(JSONObject indexObject, String formId, String tableName) {
        JSONObject formObject = indexObject.getJSONObject(formId);
        if (formObject == null) {
            return Collections.emptyList();
        }
        JSONArray jsonArray =formObject.getJSONArray(tableName);
        if (jsonArray == null) {
            return Collections.emptyList();
        }
        return jsonArray.toJavaList(String.class);
    }

    /**
     * Each table key in the index form maps to data files under importParam's temp directory.
     * Every file decodes to a JSON array whose first element is a header row. The first header
     * found is kept, the other files' headers are dropped, and the rows are joined in file order.
     * Example: files [h,r1,r2] and [h,r3] give [h,r1,r2,r3].
     */
    public JSONObject getAllFormData(DataModelImportParam importParam, String formId) {

        // getIndexObject must be non-null, because it is dereferenced directly.
        JSONObject formObj = importParam.getIndexObject().getJSONObject(formId);

        if (formObj == null) {
            return null;
        }

        JSONObject returnObj = new JSONObject();
        for (Map.Entry<String, Object> entry : formObj.entrySet()) {
            JSONArray jsonArray = new JSONArray();
            // Each value must be a JSONArray of file names. Any other type throws
            // ClassCastException.
            JSONArray fileNames = (JSONArray) entry.getValue();
            JSONObject head = null;
            for (Object fileName : fileNames) {
                File datFile = new File(importParam.getTmpDir(), fileName.toString());
                try {
                    String encodeStr = FileUtils.readFileToString(datFile, StandardCharsets.UTF_8);
                    Object dataJsonStr = getInstance().getEncryptJson(encodeStr);

                    // Decoded content must be String JSON text, because a deserialized object
                    // cannot be cast to String.
                    JSONArray fileArr = JSONObject.parseArray((String) dataJsonStr);
                    if (!fileArr.isEmpty()) {
                        Object first = fileArr.remove(0);
                        if (head == null) {
                            head = (JSONObject) first;
                        }
                        jsonArray.addAll(fileArr);
                    }

                } catch (IOException e) {
                    // A read failure stops the merge for every table, wrapped as an unchecked
                    // exception.
                    throw new RuntimeException(e);
                }
            }
            if (head != null) {
                // The header goes back to the front so that the merged array keeps the same shape
                // as each source file.
                jsonArray.add(0, head);
            }
            returnObj.put(entry.getKey(), jsonArray);
        }
        return returnObj;
    }

}
