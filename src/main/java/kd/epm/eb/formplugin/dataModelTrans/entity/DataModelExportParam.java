/*
 * Serializable holder of the settings one data model export runs with: which model, the export
 * type, per-key id filters, main/sub settings, and switches for validation, stopping, multiple
 * threads and encryption. Each field is read and written through a getter and setter, except the
 * temporary directory, which getTmpDir creates on its first call and then returns unchanged. Set
 * the model number before that call, because it becomes the directory's name prefix.
 */
package kd.epm.eb.formplugin.dataModelTrans.entity;

import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.formplugin.dataModelTrans.enums.OutputTypeEnum;
import kd.epm.eb.formplugin.dataModelTrans.specialfeild.mainsub.DMMainSubExportParam;

/**
 * @Description 导出参数
 */
public class DataModelExportParam implements Serializable {
    private Long modelid;
    /**模型编码**/
    private String modelNumber;
    private String modelName;
    /**
     * Starts true, as do useMultiThread and useEncry; isBreakOutput starts false.
     */
    private boolean isCheckDataValiad=true;
    /**终止导出**/
    private boolean isBreakOutput=false;
    /**导出类型**/
    private OutputTypeEnum exportType;

    private ModelParam modelParam;

    private boolean useMultiThread = true;

    private boolean useEncry = true;

    /**临时文件存放目录**/
    private String tmpDir;

    /**
     * Maps a string key to a set of Long ids; it stays null until setFilterMaps is called.
     */
    private Map<String, Set<Long>> filterMaps;

    /**
     * Created with its no-argument constructor, so getMainSubExportParam returns an instance
     * unless a caller has set null.
     */
    private DMMainSubExportParam mainSubExportParam=new DMMainSubExportParam();

    public DMMainSubExportParam getMainSubExportParam() {
        return mainSubExportParam;
    }

    public void setMainSubExportParam(DMMainSubExportParam mainSubExportParam) {
        this.mainSubExportParam = mainSubExportParam;
    }

    public boolean isUseEncry() {
        return useEncry;
    }

    public void setUseEncry(boolean useEncry) {
        this.useEncry = useEncry;
    }

    public boolean isUseMultiThread() {
        return useMultiThread;
    }

    public void setUseMultiThread(boolean useMultiThread) {
        this.useMultiThread = useMultiThread;
    }

    public boolean isBreakOutput() {
        return isBreakOutput;
    }

    public void setBreakOutput(boolean isBreakOutput) {
        this.isBreakOutput = isBreakOutput;
    }

    public boolean isCheckDataValiad() {
        return isCheckDataValiad;
    }
    public void setCheckDataValiad(boolean isCheckDataValiad) {
        this.isCheckDataValiad = isCheckDataValiad;
    }

    public Long getModelid() {
        return modelid;
    }

    public void setModelid(Long modelid) {
        this.modelid = modelid;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public Map<String, Set<Long>> getFilterMaps() {
        return filterMaps;
    }

    public void setFilterMaps(Map<String, Set<Long>> filterMaps) {
        this.filterMaps = filterMaps;
    }

    public OutputTypeEnum getExportType() {
        return exportType;
    }

    public void setExportType(OutputTypeEnum exportType) {
        this.exportType = exportType;
    }

    public ModelParam getModelParam() {
        return modelParam;
    }

    public void setModelParam(ModelParam modelParam) {
        this.modelParam = modelParam;
    }

    /**
     * Creates a new directory in the default temporary-file location, using the model number as
     * the name prefix, and keeps its absolute path. Later calls reuse that path even if the model
     * number has changed since. A failure to create the directory surfaces as a RuntimeException
     * wrapping the IOException.
     */
    public String getTmpDir() {
        if (tmpDir == null) {
            try {
                tmpDir = Files.createTempDirectory(getModelNumber()).toFile().getAbsolutePath();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return tmpDir;
    }
}
