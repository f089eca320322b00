/*
 * Builds an export of a data model as JSON and turns it into a downloadable file URL. There are
 * three output forms: a single encoded or compressed file, a v2 zip of a temporary directory with
 * an index.dat, or a main/sub zip holding one JSON file per model. When the parameter asks for it,
 * each export first runs a check-only import of the generated JSON, and error tips from that check
 * can stop the output. Before building, a non-empty filter map is widened by viewMemberHandler so
 * that dimension views bring their members along.
 */
package kd.epm.eb.formplugin.dataModelTrans.exportmodel.service;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.utils.compress.CompressUtils;
import kd.epm.eb.common.utils.compress.ZipFileUtil;
import kd.epm.eb.formplugin.dataModelTrans.async.task.DataModelExportTask;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelExportParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelExportRequest;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportResult;
import kd.epm.eb.formplugin.dataModelTrans.enums.ImportModelTypeEnum;
import kd.epm.eb.formplugin.dataModelTrans.enums.OutputTypeEnum;
import kd.epm.eb.formplugin.dataModelTrans.importmodel.service.DataModelImportDetail;
import kd.epm.eb.formplugin.dataModelTrans.importmodel.service.DataModelReadJsonFile;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelCommon;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * 体系导出功能
 *
 */
public class DataModelExportMain{

    /**
     * Shared by all instances; it receives the step logs written through DataModelUtil.doLog and
     * the errors caught during zipping.
     */
    private static Log log=LogFactory.getLog(DataModelExportMain.class);

    /**
     * Used only by exportMainSubModel to check for stop requests and to report progress, so that
     * method needs an instance built with the task constructor.
     */
    private DataModelExportTask abstractTask;

    /**
     * Returns the validation result, with the output URL set once a file was produced.
     */
    public DataModelImportResult dataModelExport(DataModelExportParam dmParam) {
        Map<String,Set<Long>> modelMap=dmParam.getFilterMaps();
        Long modelId=dmParam.getModelid();
        // An empty or null filter map skips the re-filtering and exports with the parameter as
        // given.
        if(modelMap!=null&&modelMap.size()>0) {
            DataModelExportJsonService dataTransObj = new DataModelExportJsonService();
            // reDimFilter builds a new filter map from the parameter; viewMemberHandler then adds
            // view members and dimension members to it in place before it replaces the parameter's
            // map.
            Map<String,Set<Long>> redimFilterMap = dataTransObj.reDimFilter(dmParam);
            viewMemberHandler(modelId, redimFilterMap);
            dmParam.setFilterMaps(redimFilterMap);
            return doExport(dmParam);

        }else{

            return doExport(dmParam);
        }

    }

    /**
     * Uses the v2 layout, which writes into the parameter's temporary directory and does no filter
     * widening.
     */
    public DataModelImportResult dataModelExportV2(DataModelExportParam dmParam) {
        return doExportV2(dmParam);
    }

    /**
     * Produces the single-file export; the URL stays empty when validation tips block the output.
     */
    private DataModelImportResult doExport(DataModelExportParam dmParam){
        DataModelExportJsonService dataTransObj=new DataModelExportJsonService();
        JSONObject json=dataTransObj.getModelJson(dmParam);
        DataModelUtil.doLog("export_Form_Finish_begin_checkDataValiad:"+dmParam.getModelNumber(),log);
        DataModelImportResult result =checkDataValiad(dmParam,json);
        DataModelUtil.doLog("export_Form_Finish_end_checkDataValiad:"+dmParam.getModelNumber(),log);
        String url="";
        // Output is produced unless breakOutput is set and validation returned at least one tip;
        // with breakOutput off, tips are reported but the file is still made.
        if(!dmParam.isBreakOutput() || result.getTipInfos().size()<=0) {
            if(dmParam.isUseEncry()){
                try {
                    // In the encrypted path, Jackson serializes the fastjson object and the string
                    // is deflate-compressed before download; a Jackson failure becomes a
                    // KDBizException rather than a tip.
                    ObjectMapper objectMapper = new ObjectMapper();
                    String jsonStr = objectMapper.writeValueAsString(json);
                    url=DataModelCommon.getInstance().downloadJsonFile(CompressUtils.get().compressByDeflater(jsonStr),dmParam.getModelNumber());
                } catch (JsonProcessingException e) {
                    throw new KDBizException(e.getMessage());
                }
            }else{
                String encodeToString;
                try {
                    DataModelUtil.doLog("export_Form_Finish_begin_serializeToBase64:"+dmParam.getModelNumber(),log);
                    encodeToString = SerializationUtils.serializeToBase64(json.toJSONString());
                    DataModelUtil.doLog("export_Form_Finish_begin_serializeToBase64_end:"+dmParam.getModelNumber(),log);
                }catch (Exception e) {
                    result.setHasErrorData(true);
                    result.getTipInfos().add(String.join("|", "Service.DataModelExportMain.doExport",e.getMessage()));
                    return result;
                }
                url = DataModelCommon.getInstance().downloadJsonFile(encodeToString,dmParam.getModelNumber());
            }
            DataModelUtil.doLog("export_Form_Finish_downloadJsonFile:"+dmParam.getModelNumber(),log);
        }
        result.setOutFileUrl(url);
        return result;
    }

    /**
     * Writes the Base64 index into the parameter's temporary directory, zips that whole directory,
     * and publishes the zip through the temporary file cache.
     */
    private DataModelImportResult doExportV2(DataModelExportParam dmParam) {
        DataModelExportJsonService dataTransObj = new DataModelExportJsonService();
        JSONObject json = dataTransObj.getModelJsonV2(dmParam);
        // These two keys are added before validation, so the check-only import sees them as well.
        json.put("featureVersion","v2");
        json.put("exportTime", DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
        DataModelUtil.doLog("export_Form_Finish_begin_checkDataValiad:"+dmParam.getModelNumber(), log);
        DataModelImportResult result = checkDataValiadV2(dmParam, json);
        DataModelUtil.doLog("export_Form_Finish_end_checkDataValiad:"+dmParam.getModelNumber(), log);
        if(!dmParam.isBreakOutput() || result.getTipInfos().size()<=0) {
            String tmpDir = dmParam.getTmpDir();
            File temDirFile = new File(tmpDir);
            String fileName = "index.dat";
            // The directory may already hold other files written for this export, because zipDir
            // packs the whole directory, not only the index.
            File indexFile = new File(temDirFile, fileName);
            try {
                DataModelUtil.doLog("export_Form_Finish_begin_serializeToBase64:"+dmParam.getModelNumber(), log);
                String base64Data = SerializationUtils.serializeToBase64(json.toJSONString());
                DataModelUtil.doLog("export_Form_Finish_begin_serializeToBase64_end:"+dmParam.getModelNumber(), log);
                FileUtils.writeStringToFile(indexFile, base64Data, StandardCharsets.UTF_8);
                String zipFileName = dmParam.getModelNumber() + ".zip";
                File zipFile = new File(temDirFile, zipFileName);
                DataModelUtil.doLog("export_Form_Finish_zipDir_start:"+tmpDir, log);
                // The zip is created inside the same directory it packs, and it is named after the
                // model number.
                ZipFileUtil.zipDir(temDirFile,zipFile);
                DataModelUtil.doLog("export_Form_Finish_zipDir_end:"+tmpDir, log);
                // The third argument is the cache timeout passed to saveAsUrl; the main/sub export
                // passes 43200 instead.
                String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(zipFileName, Files.newInputStream(zipFile.toPath()), 10000);
                result.setOutFileUrl(url);
                DataModelUtil.doLog("export_Form_Finish_downloadJsonFile:"+dmParam.getModelNumber(), log);
            } catch (Exception e) {
                log.error(e);
                result.setHasErrorData(true);
                result.getTipInfos().add(String.join("|", "Service.DataModelExportMain.doExport", e.getMessage()));
                return result;
            } finally {
                        // Runs only when the output branch was entered, and removes the directory
                        // together with index.dat and the zip on success or failure.
                        FileUtils.deleteQuietly(temDirFile);
                    }
        }
        return result;
    }

    /**
     * Needed for exportMainSubModel, which calls the task on every model.
     */
    public DataModelExportMain(DataModelExportTask abstractTask) {
        this.abstractTask = abstractTask;
    }

    /**
     * Leaves the task null, which is enough for the single-model, v2 and API exports.
     */
    public DataModelExportMain() {
    }

    /**
     * 主子体系导出
     * @param dataModelExportRequest
     */
    public DataModelImportResult exportMainSubModel(DataModelExportRequest dataModelExportRequest) throws IOException {
        // A null request or an empty parameter list returns this empty result with no URL.
        DataModelImportResult result = new DataModelImportResult();
        if (dataModelExportRequest == null) {
            DataModelUtil.doLog("exportMainSubModel dataModelExportRequest is null,",log);
            return result;
        }
        List<DataModelExportParam> dataModelExportParamList = dataModelExportRequest.getDataModelExportParamList();
        if (CollectionUtils.isEmpty(dataModelExportParamList)) {
            DataModelUtil.doLog("exportMainSubModel dataModelExportParamList is null,",log);
            return result;
        }
        List<String> tempFileNameList = new ArrayList<>(16);
        //按照时间戳创建文件夹再存文件

        long timeStamp = TimeServiceHelper.getTimeStamp();
        //进度条参数
        int size = dataModelExportParamList.size();
        // Progress is split into two halves. Writing each model's JSON advances it by one step and
        // adding each file to the zip advances it by one more. For 3 models, progressSize is 6, so
        // writing gives 16, 33 and 50 and zipping gives 66, 83 and 100.
        int progressIndex = 1;
        int progressSize=2*size;
        int index=1;
        String url=null;
        // All JSON files of one run go into a folder named after the timestamp under the export
        // prefix; getName keeps only the last path segment.
        File directoryFile = new File(DataModelReadJsonFile.export_temp_file_prefix, FilenameUtils.getName(timeStamp + ""));
        if (!directoryFile.exists()) {
            boolean mkdirs = directoryFile.mkdirs();
            if(!mkdirs) {
                DataModelUtil.doLog("export mkdir is failed.",log);
            }
        }
        try {
            // Collects the models that failed validation so they can be reported together after
            // the loop.
            List<String> hasErrorDataModelNumbers = new ArrayList<>(16);
            // Holds lower-cased model numbers, so two models whose numbers differ only in case
            // still get separate file names.
            Set<String> hasWriteFileNames = new HashSet<>(16);
            String firstModelNumber = dataModelExportRequest.getSelectModelNumber();
            for (DataModelExportParam dataModelExportParam : dataModelExportParamList) {
                // Checked before each model, so a stopped task ends the export with a timeout
                // message and the finally block removes the folder.
                boolean taskStop = abstractTask.isTaskStop();
                if (taskStop) {
                    throw new KDBizException(ResManager.loadKDString("体系导出超时，请稍后再试。", "DataModelExportMain_001", "epm-eb-formplugin", new Object[0]));
                }
                dataModelExportParam.setExportType(OutputTypeEnum.MAINSUB_TRANSPORT);
                DataModelExportJsonService dataTransObj = new DataModelExportJsonService();
                JSONObject json = dataTransObj.getModelJson(dataModelExportParam);

                //数据校验
                DataModelImportResult dataModelImportResult = checkDataValiad(dataModelExportParam, json);
                // A blocked model clears every path collected so far and is recorded, and the loop
                // moves on to the next model; the exception after the loop then stops the export.
                if (dataModelExportParam.isBreakOutput() && dataModelImportResult.getTipInfos().size() > 0) {
                    DataModelUtil.doLog("export break.",log);
                    tempFileNameList.clear();
                    hasErrorDataModelNumbers.add(dataModelExportParam.getModelNumber());
                    continue;
                }
                // 给导出数据加上标记
                Map<String, Object> maskInfoMap = new HashMap<>(16);
                // Every file carries the same run timestamp and the model count, which lets the
                // files of one export be matched together.
                maskInfoMap.put("id", timeStamp);
                maskInfoMap.put("size", size);
                json.put("mask", maskInfoMap);
                //按照文件夹保存到新的路径即可
                String suffix = dataModelExportParam.getModelNumber() + ".json";
                String tempFilePath = DataModelReadJsonFile.export_temp_file_prefix + timeStamp + "/" + suffix;
                String lowerCaseModelNumber = dataModelExportParam.getModelNumber().toLowerCase();
                // On a clash the name gets a suffix from one counter shared across the run. For
                // example, a second "M1" becomes M1_1.json, and a later clash on any other number
                // gets _2.
                if (hasWriteFileNames.contains(lowerCaseModelNumber)) {
                    suffix = dataModelExportParam.getModelNumber() + "_"+ index + ".json";
                    tempFilePath = DataModelReadJsonFile.export_temp_file_prefix + timeStamp + "/" + dataModelExportParam.getModelNumber() + "_"+ index + ".json";
                    ++index;
                }
                hasWriteFileNames.add(lowerCaseModelNumber);
                // getName strips directory parts from both the timestamp and the file name, so the
                // writer only writes inside the run folder.
                try (FileWriter fileWriter = new FileWriter(DataModelReadJsonFile.export_temp_file_prefix + FilenameUtils.getName(timeStamp + "") + "/" + FilenameUtils.getName(suffix))){
                    fileWriter.write(json.toJSONString());
                }
                tempFileNameList.add(tempFilePath);
                // Called after each model's file is written, before the next model is built.
                DataModelGlobalVar.clear();
                //进度条
                int progress = (int)(100.0 * progressIndex / progressSize);
                abstractTask.feedBackExportProgress(progress);
                progressIndex++;
            }
            // Raised before any zip is made, and the model numbers are joined with ";" in the
            // message.
            if (CollectionUtils.isNotEmpty(hasErrorDataModelNumbers)) {
                throw new KDBizException(ResManager.loadResFormat("体系“%1”导出存在错误数据，请检查错误日志修复数据后重试。", "DataModelExportMain_002", "epm-eb-formplugin", new Object[]{String.join(";", hasErrorDataModelNumbers)}));
            }

            // 生成zip包
            if(CollectionUtils.isNotEmpty(tempFileNameList)){
                DataModelUtil.doLog("begin export zip.",log);
                File exportZipTempFile=null;
                try {
                    File directory = new File(DataModelReadJsonFile.zipFileNamePrefix);
                    if (!directory.exists()) {
                        boolean mkdirs = directory.mkdirs();
                        if(!mkdirs) {
                            DataModelUtil.doLog("export mkdir is failed 1.",log);
                        }
                    }
                    // The zip is named after the run timestamp under its own prefix directory and
                    // is deleted in the outer finally once published.
                    exportZipTempFile = new File(DataModelReadJsonFile.zipFileNamePrefix, FilenameUtils.getName(timeStamp + ".zip"));
                    Path path = exportZipTempFile.toPath();
                    OutputStream outStream = null;
                    ZipOutputStream zipOutputStream = null;
                    try {
                        outStream = Files.newOutputStream(path);
                        zipOutputStream = new ZipOutputStream(outStream);
                        DataModelUtil.doLog("export zip tempFileNameList:"+SerializationUtils.toJsonString(tempFileNameList),log);
                        for (String tempFilePath : tempFileNameList) {
                            // Each stored path has the form prefix + timestamp + "/" + name, and
                            // the file is rebuilt from the first three "/"-separated parts, so the
                            // prefix is taken to be one segment followed by "/".
                            String[] split = tempFilePath.split("/");
                            File file = new File(FilenameUtils.getName(split[0]) + "/"+FilenameUtils.getName(split[1]),FilenameUtils.getName(split[2]));
                            if (!file.exists()){
                                DataModelUtil.doLog("export zip temp file is not exist,tempFilePath:"+tempFilePath,log);
                                throw new KDBizException(ResManager.loadKDString("生成体系压缩包时临时文件不存在，请稍后重试。",
                                        "DataModelExportMain_004", "epm-eb-formplugin", new Object[]{}));
                            }
                            // The entry name is the plain file name, so the archive is flat and
                            // each entry matches a name written in the loop.
                            String tempFileName = tempFilePath.substring(tempFilePath.lastIndexOf("/") + 1);
                            zipOutputStream.putNextEntry(new ZipEntry(tempFileName));
                            try (FileInputStream fileInputStream = new FileInputStream(file)) {
                                // Copies the file into the current entry 1024 bytes at a time
                                // until read returns no more data.
                                byte[] buf = new byte[1024];
                                int len;
                                while ((len = fileInputStream.read(buf)) > 0) {
                                    zipOutputStream.write(buf, 0, len);
                                }
                            }
                            zipOutputStream.closeEntry();
                            //进度条 - 下载zip
                            int progress = (int)(100.0 * progressIndex / progressSize);
                            abstractTask.feedBackExportProgress(progress);
                            progressIndex++;
                        }
                    }catch (Exception e){
                        log.error(e);
                        throw e;
                    } finally {
                        if (zipOutputStream != null) {
                            try {
                                zipOutputStream.close();
                            } catch (IOException e) {
                                log.error(e);
                            }
                        }
                        if (outStream != null) {
                            try {
                                outStream.close();
                            } catch (IOException e) {
                                log.error(e);
                            }
                        }
                    }
                    // The download name carries the selected model number and the timestamp, for
                    // example "主子体系导出_M1_1700000000000.zip".
                    String mainSubModelZipFileName = ResManager.loadResFormat("主子体系导出_%1.zip", "DataModelExportMain_003", "epm-eb-formplugin", new Object[]{firstModelNumber + "_" + timeStamp});
                    try (InputStream inStream = Files.newInputStream(path)) {
                        url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(mainSubModelZipFileName, inStream, 43200);
                    }
                }catch (Exception e){
                    log.error(e);
                    throw e;
                }finally {
                    DataModelReadJsonFile.deleteFile(exportZipTempFile);
                }
            }
        }finally {
            // Always removes the run folder with its JSON files, whether the export ended normally
            // or threw.
            DataModelReadJsonFile.deleteFile(directoryFile);
        }
        result.setOutFileUrl(url);
        return result;
    }

    /**
     * A hook with an empty body; it runs last in getImportParam, so a subclass can override any
     * default set there.
     */
    protected void setImportParams(DataModelImportParam dmParam){

    }

    /**
     * With checking off, this returns a fresh result with no tips, which never blocks the output.
     */
    protected DataModelImportResult checkDataValiad(DataModelExportParam dmParam, JSONObject json){
        DataModelImportResult result=new DataModelImportResult();
        if(dmParam.isCheckDataValiad()) {
            DataModelImportParam importParam=getImportParam(dmParam);
            importParam.setJsonAllObject(json);
            // Runs the import loop on the in-memory JSON with the check-only flag set by
            // getImportParam.
            result=new DataModelImportDetail().importDataLoop(importParam);
        }
        return result;
    }

    protected DataModelImportResult checkDataValiadV2(DataModelExportParam dmParam, JSONObject json) {
        DataModelImportResult result = new DataModelImportResult();
        if (dmParam.isCheckDataValiad()) {
            DataModelImportParam importParam = getImportParam(dmParam);
            // Passes a re-parsed copy with OrderedField, so the index keeps its key order and
            // later changes to the export JSON do not touch it.
            importParam.setIndexObject(JSONObject.parseObject(json.toJSONString(), Feature.OrderedField));
            importParam.setTmpDir(dmParam.getTmpDir());
            result = new DataModelImportDetail().importDataLoopV2(importParam);
        }
        return result;
    }

    /**
     * Source and target model are the same id, and the file name is modelNumber + ".json".
     * Break-on-error and skip-error-data are both on, and the batch size is 8888.
     */
    private DataModelImportParam getImportParam(DataModelExportParam dmParam){
        DataModelImportParam ImportParam=new DataModelImportParam(false,"3",ImportModelTypeEnum.DEFAULT);
        ImportParam.setOnlyCheckDataValiad(true);
        ImportParam.setFromModelID(dmParam.getModelid());
        ImportParam.setToModelID(dmParam.getModelid());
        ImportParam.setDatasourceId(1L);
        ImportParam.setFileUrl(null);
        ImportParam.setExist(false);
        ImportParam.setFileName(dmParam.getModelNumber()+".json");
        ImportParam.setBreakImport(true);
        ImportParam.setSkipErrData(true);
        ImportParam.setSqlBatch(8888);
        setImportParams(ImportParam);
        return ImportParam;
    }

    /**
     * Applies the same filter widening as dataModelExport but returns the raw JSON string, with no
     * validation and no file.
     */
    public String dataModelJsonForAPI(DataModelExportParam dmParam) {
        Map<String,Set<Long>> modelMap=dmParam.getFilterMaps();
        Long modelId=dmParam.getModelid();
        if(modelMap!=null&&modelMap.size()>0) {
            DataModelExportJsonService dataTransObj = new DataModelExportJsonService();
            Map<String,Set<Long>> redimFilterMap = dataTransObj.reDimFilter(dmParam);
            viewMemberHandler(modelId, redimFilterMap);
            dmParam.setFilterMaps(redimFilterMap);
            return doExportJSONForAPI(dmParam);

        }else{

            return doExportJSONForAPI(dmParam);
        }

    }

    private String doExportJSONForAPI(DataModelExportParam dmParam){
        DataModelExportJsonService dataTransObj=new DataModelExportJsonService();
        JSONObject json=dataTransObj.getModelJson(dmParam);
        return json.toJSONString();
    }

    /**
     * Adds to the filter map, in place, the members of the selected dimension views, the views
     * with source 1 on the dimensions of the selected source-0 views, and all members of those
     * dimensions.
     */
    protected void viewMemberHandler(Long modelId, Map<String, Set<Long>> redimFilterMap) {
        Set<Long> viewSet = redimFilterMap.get("eb_dimensionview");
        if (viewSet != null && viewSet.size() > 0) {
            // A copy is taken before base views are added to viewSet, so the member query below
            // covers only the originally selected views.
            Set<Long> viewSetIds = new HashSet<>(16);
            viewSet.forEach(e -> viewSetIds.add(e));
            QFilter qFilter = new QFilter("model", "=", modelId);
            QFilter qFilter1 = new QFilter("id", "in", viewSetIds);
            DynamicObjectCollection views = QueryServiceHelper.query("eb_dimensionview", "id,dimension,source", new QFilter[]{qFilter, qFilter1});
            Set<Long> dimIdSet = new HashSet<>(16);
            for (DynamicObject member : views) {
                // Only views whose source is 0 contribute their dimension; views with any other
                // source add nothing further.
                if (member.getLong("source") == 0) {
                    dimIdSet.add(member.getLong("dimension"));
                }
            }
            if (dimIdSet.size() > 0) {
                QFilter qFilter2 = new QFilter("dimension", "in", dimIdSet);
                QFilter qFilter3 = new QFilter("source", "=", "1");
                DynamicObjectCollection baseViews = QueryServiceHelper.query("eb_dimensionview", "id,dimension,source", new QFilter[]{qFilter, qFilter2, qFilter3});
                // Extends the set held in the map, so the extra views are exported even though
                // their members are not queried. For example, a selected view 10 (source 0,
                // dimension 5) brings in every view of dimension 5 with source 1.
                viewSet.addAll(baseViews.stream().map(v -> v.getLong("id")).collect(Collectors.toSet()));
            }
            QFilter qFilter4 = new QFilter("view", "in", viewSetIds);
            DynamicObjectCollection members = QueryServiceHelper.query("eb_viewmember", "id", new QFilter[]{qFilter, qFilter4});
            Set<Long> memberIdSet = members.stream().map(member -> member.getLong("id")).collect(Collectors.toSet());
            // Replaces any earlier eb_viewmember entry rather than merging with it; an empty query
            // result gives an empty set.
            redimFilterMap.put("eb_viewmember", memberIdSet);
            if (dimIdSet.size() > 0) {
                QFilter idQf = new QFilter("id", "in", dimIdSet);
                DynamicObjectCollection dimenions = QueryServiceHelper.query("epm_dimension", "id,membermodel", new QFilter[]{idQf});
                if (dimenions != null) {
                    for (DynamicObject dimenion : dimenions) {
                        // membermodel names the member entity to query, and the ids found are
                        // stored under that entity name as the key.
                        getDimensionMember(dimenion.getString("membermodel"), dimenion.getLong("id"), redimFilterMap);
                    }
                }
            }
        }
    }

    /**
     * Adds every member of the given entity that belongs to the dimension to the filter set stored
     * under that entity name.
     */
    private void getDimensionMember(String entity, Long dimId, Map<String, Set<Long>> redimFilterMap) {
        QFilter dimIdQf = new QFilter("dimension", "=", dimId);
        DynamicObjectCollection members = QueryServiceHelper.query(entity, "id", new QFilter[]{dimIdQf});
        // When nothing is found, the map is left unchanged and no empty entry is created for the
        // entity.
        if (members == null || members.size() == 0) {
            return;
        }
        // Merges into an existing set for the entity, so members collected for several dimensions
        // of one entity accumulate instead of overwriting each other.
        Set<Long> set = redimFilterMap.getOrDefault(entity, new HashSet<>(16));
        for (DynamicObject member : members) {
            set.add(member.getLong("id"));
        }
        redimFilterMap.put(entity,set);
    }

}
