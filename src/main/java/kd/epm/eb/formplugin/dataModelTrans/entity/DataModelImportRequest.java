/*
 * Serializable request object carrying what an import task needs: the log id, temporary attachment
 * names, model-number mappings, file urls and location, and attachment size. It also holds the
 * source and target model ids, the data source id and the same option switches found on
 * DataModelImportParam. Every field has a plain getter and setter and no defaults are computed, so
 * reference fields start null and primitive fields start false or 0.
 */
package kd.epm.eb.formplugin.dataModelTrans.entity;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.epm.eb.formplugin.dataModelTrans.enums.ImportModelTypeEnum;

/**
 * @description：请求对象
 */
public class DataModelImportRequest implements Serializable {

    /**
     * 模型导入日志id
     **/
    private Long transportLogId;
    /**
     * 模型附件临时名称
     **/
    private List<String> tempFileNames;
    /**
     * 导入模型的编码映射
     **/
    private Map<String, String> modelNumberResetMap;
    /**
     * Maps one string to another, kept separate from modelNumberResetMap; null until set.
     */
    private Map<String, String> beforeAfterResetNumberMap;

    /*** modelnum,dim/member/entry ***/
    private List<Object> urls;
    private String fileUrl;
    /**
     * Plain int, 0 until set; nothing here ties it to the length of tempFileNames or urls.
     */
    private int attachmentSize;


    /**初始化**/
    private String importType;
    /**
     * Unlike DataModelImportParam, this type exposes a setter for the enum, so it can be filled
     * after construction.
     */
    private ImportModelTypeEnum importModelTypeEnum;

    public ImportModelTypeEnum getImportModelTypeEnum() {
        return importModelTypeEnum;
    }

    public void setImportModelTypeEnum(ImportModelTypeEnum importModelTypeEnum) {
        this.importModelTypeEnum = importModelTypeEnum;
    }


	private Long datasourceId;


    private Long fromModelId;
    private Long toModelId;
    private String fileName;
    private boolean isExist;
    /**
     * Starts false here, while the matching field in DataModelImportParam defaults to true.
     */
    private boolean isBreakImport;
    private boolean isSkipErrData;
    /**
     * Starts at 0 because it has no initializer; reading it before it is set gives 0, not the 6000
     * default of DataModelImportParam.
     */
    private int sqlBatch;
    /**
     * Starts false here, while DataModelImportParam defaults useSync to true.
     */
    private boolean useSync;

    /**
     * Explicitly false, which is also the Java default, matching DataModelImportParam.
     */
    private boolean isImportVariableset = false;


    public Map<String, String> getBeforeAfterResetNumberMap() {
        return beforeAfterResetNumberMap;
    }

    public void setBeforeAfterResetNumberMap(Map<String, String> beforeAfterResetNumberMap) {
        this.beforeAfterResetNumberMap = beforeAfterResetNumberMap;
    }

    /**
     * Returns the stored map itself, so changes made through it are visible to every holder of
     * this request.
     */
    public Map<String, String> getModelNumberResetMap() {
        return modelNumberResetMap;
    }

    public void setModelNumberResetMap(Map<String, String> modelNumberResetMap) {
        this.modelNumberResetMap = modelNumberResetMap;
    }

    public List<String> getTempFileNames() {
        return tempFileNames;
    }

    public void setTempFileNames(List<String> tempFileNames) {
        this.tempFileNames = tempFileNames;
    }

    public Long getTransportLogId() {
        return transportLogId;
    }

    public void setTransportLogId(Long transportLogId) {
        this.transportLogId = transportLogId;
    }

    public List<Object> getUrls() {
        return urls;
    }

    public void setUrls(List<Object> urls) {
        this.urls = urls;
    }

    public boolean isExist() {
        return isExist;
    }

    public void setExist(boolean exist) {
        isExist = exist;
    }

    public void setImportVariableset(boolean importVariableset){
        isImportVariableset = importVariableset;
    }

    public boolean isImportVariableset(){
       return isImportVariableset;
    }
    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public int getAttachmentSize() {
        return attachmentSize;
    }

    public void setAttachmentSize(int attachmentSize) {
        this.attachmentSize = attachmentSize;
    }

    public String getImportType() {
        return importType;
    }

    public void setImportType(String importType) {
        this.importType = importType;
    }

	public Long getDatasourceId() {
        return datasourceId;
    }

    public void setDatasourceId(Long datasourceId) {
        this.datasourceId = datasourceId;
    }

    public Long getFromModelId() {
        return fromModelId;
    }

    public void setFromModelId(Long fromModelId) {
        this.fromModelId = fromModelId;
    }

    public Long getToModelId() {
        return toModelId;
    }

    public void setToModelId(Long toModelId) {
        this.toModelId = toModelId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public boolean isBreakImport() {
        return isBreakImport;
    }

    public void setBreakImport(boolean breakImport) {
        isBreakImport = breakImport;
    }

    public boolean isSkipErrData() {
        return isSkipErrData;
    }

    public void setSkipErrData(boolean skipErrData) {
        isSkipErrData = skipErrData;
    }

    public int getSqlBatch() {
        return sqlBatch;
    }

    public void setSqlBatch(int sqlBatch) {
        this.sqlBatch = sqlBatch;
    }

    public boolean isUseSync() {
        return useSync;
    }

    public void setUseSync(boolean useSync) {
        this.useSync = useSync;
    }


}
