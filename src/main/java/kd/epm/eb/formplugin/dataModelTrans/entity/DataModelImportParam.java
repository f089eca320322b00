/*
 * Serializable holder of the settings one data model import runs with: source and target model ids
 * and numbers, file location and name, data source id, parsed JSON content and index, import type,
 * and main/sub settings. It also carries switches for validation-only runs, stopping, skipping bad
 * rows, synchronous running and variable sets. The three-argument constructor is the only way to
 * set importModelTypeEnum, which has no setter. The temporary directory is created lazily by
 * getTmpDir unless setTmpDir supplies a path first.
 */
package kd.epm.eb.formplugin.dataModelTrans.entity;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;

import kd.epm.eb.formplugin.dataModelTrans.enums.ImportModelTypeEnum;
import kd.epm.eb.formplugin.dataModelTrans.specialfeild.mainsub.DMMainSubImportParam;

/**
 * @Description 导入参数
 */
public class DataModelImportParam implements Serializable {

	/**
	 * Fixed stream identifier; changing it makes instances serialized earlier fail to deserialize.
	 */
	private static final long serialVersionUID = -4379410256938626609L;
	/**
	 * Defaults are onlyCheckDataValiad false, isBreakImport true, isSkipErrData false,
	 * isImportVariableset false and useSync true; isExist stays false unless it is set.
	 */
	private boolean onlyCheckDataValiad=false;
	private boolean isExist;
    private String importType;
	private boolean isImportVariableset = false;
    private ImportModelTypeEnum importModelTypeEnum;
    public ImportModelTypeEnum getImportModelTypeEnum() {
        return importModelTypeEnum;
    }

    /**
     * Defaults to 6000, whereas the matching field on DataModelImportRequest starts at 0 because
     * it has no initializer.
     */
    private int sqlBatch=6000;
    /**终止导入**/
    private boolean isBreakImport=true;
    /**跳过错误数据**/
    private boolean isSkipErrData=false;
    /*** 导入后的模型编码 ***/
    private String toModelNumber;
    /*** 文件地址 ***/
    private String fileUrl;
    /**文件**/
    private String fileName;
    /**导出的modelid**/
    private Long fromModelID;
	private boolean useSync = true;
    private Long toModelID;
    private Long datasourceId;
    /**
     * Starts null and is replaced only through setJsonAllObject; indexObject likewise starts null.
     */
    private JSONObject jsonAllObject =null;

    /**临时文件存放目录**/
    private String tmpDir;

    private JSONObject indexObject;

    private DMMainSubImportParam mainSubImportParam =new DMMainSubImportParam();

    /**
     * Sets the three values a caller must decide up front; every other field keeps its declared
     * default.
     */
    public DataModelImportParam(boolean isExist, String importType, ImportModelTypeEnum importModelTypeEnum) {
        this.isExist=isExist;
        this.importType = importType;
        this.importModelTypeEnum = importModelTypeEnum;
    }

    /**
     * Leaves isExist false and both importType and importModelTypeEnum null; the enum cannot be
     * filled in later because it has no setter.
     */
    public DataModelImportParam() {
    }

    public DMMainSubImportParam getMainSubImportParam() {
        return mainSubImportParam;
    }

    public void setMainSubImportParam(DMMainSubImportParam mainSubImportParam) {
        this.mainSubImportParam = mainSubImportParam;
    }

    public boolean isOnlyCheckDataValiad() {
		return onlyCheckDataValiad;
	}

	public void setOnlyCheckDataValiad(boolean onlyCheckDataValiad) {
		this.onlyCheckDataValiad = onlyCheckDataValiad;
	}

	public boolean isExist() {
        return isExist;
    }

    public void setExist(boolean isExist) {
        this.isExist = isExist;
    }

	public void setImportVariableset(boolean importVariableset) {
		isImportVariableset = importVariableset;
	}

	public boolean isImportVariableset() {
		return isImportVariableset;
	}

	public String getImportType() {
        return importType;
    }

    public void setImportType(String importType) {
        this.importType = importType;
    }
    public int getSqlBatch() {
        return sqlBatch;
    }

    public void setSqlBatch(int sqlBatch) {
        this.sqlBatch = sqlBatch;
    }

    public boolean isBreakImport() {
        return isBreakImport;
    }

    public void setBreakImport(boolean isBreakImport) {
        this.isBreakImport = isBreakImport;
    }

    public boolean isSkipErrData() {
        return isSkipErrData;
    }

    public void setSkipErrData(boolean isSkipErrData) {
        this.isSkipErrData = isSkipErrData;
    }

    public String getToModelNumber() {
        return toModelNumber;
    }

    public void setToModelNumber(String toModelNumber) {
        this.toModelNumber = toModelNumber;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Long getFromModelID() {
        return fromModelID;
    }

    public void setFromModelID(Long fromModelID) {
        this.fromModelID = fromModelID;
    }

    public Long getToModelID() {
        return toModelID;
    }

    public void setToModelID(Long toModelID) {
        this.toModelID = toModelID;
    }

    public Long getDatasourceId() {
        return datasourceId;
    }

    public void setDatasourceId(Long datasourceId) {
        this.datasourceId = datasourceId;
    }

    public JSONObject getJsonAllObject() {
        return jsonAllObject;
    }

    public void setJsonAllObject(JSONObject jsonAllObject) {
        this.jsonAllObject = jsonAllObject;
    }

    public boolean isUseSync() {
        return useSync;
    }

    public void setUseSync(boolean useSync) {
        this.useSync = useSync;
    }

    /**
     * On the first call, creates a directory with the fixed prefix ebmodelimport in the default
     * temporary-file location and caches its absolute path. An IOException is rethrown wrapped in
     * a RuntimeException.
     */
    public String getTmpDir() {
        if (tmpDir == null) {
            try {
                tmpDir = Files.createTempDirectory("ebmodelimport").toFile().getAbsolutePath();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return tmpDir;
    }

    /**
     * A path set here before the first getTmpDir call stops getTmpDir from creating a directory;
     * the path is not checked for existence.
     */
    public void setTmpDir(String tmpDir) {
        this.tmpDir = tmpDir;
    }

    public JSONObject getIndexObject() {
        return indexObject;
    }

    public void setIndexObject(JSONObject indexObject) {
        this.indexObject = indexObject;
    }
}
