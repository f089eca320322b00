/*
 * Holds a name string with its localeid, type and arearange. Only arearange can be changed after
 * construction.
 */
package kd.epm.eb.common.reportprocess.entity.dto;

public class FixReportRowSeqMuliTextDto {
    private String name;
    private String localeid;
    private String type;
    private String arearange;

    /**
     * Leaves all four fields null.
     */
    public FixReportRowSeqMuliTextDto() {
    }

    /**
     * Arguments run arearange, type, name, localeid, which is not the order the fields are
     * declared in.
     */
    public FixReportRowSeqMuliTextDto(String arearange, String type, String name, String localeid) {
        this.arearange = arearange;
        this.type = type;
        this.name = name;
        this.localeid = localeid;
    }

    public String getName() {
        return name;
    }

    public String getLocaleid() {
        return localeid;
    }

    public String getType() {
        return type;
    }

    public String getArearange() {
        return arearange;
    }

    public void setArearange(String arearange) {
        this.arearange = arearange;
    }
}
