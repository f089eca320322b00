/*
 * Holds one assignment of a report scheme as a plain bean: the scheme, plus the year, version,
 * data type and business model it applies to, each held by id.
 */
package kd.epm.eb.formplugin.excel.excelEntity;

/** An assignment of a report scheme (eb_schemeassign) as the Excel add-in lists it. */
public class ExcelRptSchemeAssignEntity {

    private long id;
    private long schemeId;
    /**
     * Set independently of schemeId; nothing here looks the name up from the id.
     */
    private String schemeName;
    /**
     * Year, version, data type and business model are primitive longs, so they can never be null
     * and read as 0 until set.
     */
    private long yearId;
    private long versionId;
    private long dataTypeId;
    private long bizModelId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(long schemeId) {
        this.schemeId = schemeId;
    }

    public String getSchemeName() {
        return schemeName;
    }

    public void setSchemeName(String schemeName) {
        this.schemeName = schemeName;
    }

    public long getYearId() {
        return yearId;
    }

    public void setYearId(long yearId) {
        this.yearId = yearId;
    }

    public long getVersionId() {
        return versionId;
    }

    public void setVersionId(long versionId) {
        this.versionId = versionId;
    }

    public long getDataTypeId() {
        return dataTypeId;
    }

    public void setDataTypeId(long dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    public long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(long bizModelId) {
        this.bizModelId = bizModelId;
    }
}
