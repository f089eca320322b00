/*
 * Describes an import: its type, a check parameter string, accepted file types, uploaded files, a
 * maximum count, a check class name and a template-download flag. The values are read back through
 * getters.
 */
package kd.epm.eb.common.pojo;

import java.util.List;
import java.util.Set;

public class ImportPojo {
    private String importTypeString;
    private String checkParamString;
    private Set<String> supportFileTypeStringSet;
    /**
     * Each UploadFilePojo is one entry of the upload list, and the list is kept by reference.
     */
    private List<UploadFilePojo> uploadFilePojoList;
    /**
     * Integer and Boolean wrappers read null when never set, so unboxing them without a null check
     * throws NullPointerException.
     */
    private Integer maximumQuantityInteger;
    private String checkClassNameString;
    private Boolean supportDownloadTemplateBoolean;

    public Set<String> getSupportFileTypeStringSet() {
        return supportFileTypeStringSet;
    }

    public List<UploadFilePojo> getUploadFilePojoList() {
        return uploadFilePojoList;
    }

    public ImportPojo setUploadFilePojoList(List<UploadFilePojo> uploadFilePojoList) {
        this.uploadFilePojoList = uploadFilePojoList;
        return this;
    }

    public Integer getMaximumQuantityInteger() {
        return maximumQuantityInteger;
    }

    public String getCheckClassNameString() {
        return checkClassNameString;
    }

    public Boolean getSupportDownloadTemplateBoolean() {
        return supportDownloadTemplateBoolean;
    }

    public String getCheckParamString() {
        return checkParamString;
    }

    public String getImportTypeString() {
        return importTypeString;
    }

    public ImportPojo setImportTypeString(String importTypeString) {
        this.importTypeString = importTypeString;
        return this;
    }
}
