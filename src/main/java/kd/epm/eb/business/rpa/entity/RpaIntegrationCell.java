/*
 * Carries the JSON area text of one sheet mapping of an integration. RpaIntegrationCellDao.load
 * always sets the integration and sheet ids, and sets id and refData only when a stored row
 * exists. A null id therefore means nothing is stored yet.
 */
package kd.epm.eb.business.rpa.entity;

/**
 * The cell mapping of one sheet mapping: the mapped areas as JSON text.
 */
public class RpaIntegrationCell {

    private Long id;
    private Long rpaInteId;
    private Long sheetId;
    private String refData;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getRpaInteId() {
        return rpaInteId;
    }

    public void setRpaInteId(Long rpaInteId) {
        this.rpaInteId = rpaInteId;
    }

    public Long getSheetId() {
        return sheetId;
    }

    public void setSheetId(Long sheetId) {
        this.sheetId = sheetId;
    }

    public String getRefData() {
        return refData;
    }

    public void setRefData(String refData) {
        this.refData = refData;
    }
}
