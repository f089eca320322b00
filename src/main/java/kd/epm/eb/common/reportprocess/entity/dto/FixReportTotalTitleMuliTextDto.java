/*
 * Holds a name text with its localeid and type for the dimension dimnumber, placed by arearange
 * and a start row and column. Only rowstart and arearange can change after construction, so a
 * caller can shift its position or range while the text stays fixed.
 */
package kd.epm.eb.common.reportprocess.entity.dto;

public class FixReportTotalTitleMuliTextDto {
    private int rowstart;
    private String dimnumber;
    private String name;
    private String arearange;
    private String localeid;
    private String type;
    private int colstart;

    /**
     * Leaves the strings null and both start positions 0.
     */
    public FixReportTotalTitleMuliTextDto() {
    }

    /**
     * Arguments run arearange, type, name, localeid, dimnumber, then rowstart and colstart.
     */
    public FixReportTotalTitleMuliTextDto(String arearange, String type, String name, String localeid, String dimnumber, int rowstart, int colstart) {
        this.arearange = arearange;
        this.type = type;
        this.name = name;
        this.localeid = localeid;
        this.dimnumber = dimnumber;
        this.rowstart = rowstart;
        this.colstart = colstart;
    }

    public int getRowstart() {
        return rowstart;
    }

    public void setRowstart(int rowstart) {
        this.rowstart = rowstart;
    }

    public String getDimnumber() {
        return dimnumber;
    }

    public String getName() {
        return name;
    }

    public String getArearange() {
        return arearange;
    }

    public void setArearange(String arearange) {
        this.arearange = arearange;
    }

    public String getLocaleid() {
        return localeid;
    }

    public String getType() {
        return type;
    }

    public int getColstart() {
        return colstart;
    }
}
