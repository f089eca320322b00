/*
 * Reads the sheet mappings of one integration, always ordered by seq. query narrows the rows to a
 * set of templates. queryByIdAndAsc and loadById return every mapping, as query rows and as loaded
 * objects respectively. load turns the rows from queryByIdAndAsc into RpaIntegrationSheet values,
 * and existedSheetMappingData only checks that at least one row exists.
 */
package kd.epm.eb.business.rpa.dao;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.rpa.RpaConstants;
import kd.epm.eb.business.rpa.entity.RpaIntegrationSheet;

/**
 * Sheet mappings of an RPA integration (entity eb_rpa_integration_sheet): which report template
 * goes to which JQ sheet.
 */
public class RpaIntegrationSheetDao {

    private static final RpaIntegrationSheetDao INSTANCE = new RpaIntegrationSheetDao();
    /**
     * sheetname, isfloat and seq are loaded but are not copied by load; the template.* paths bring
     * in the referenced template's own fields.
     */
    private static final String FIELDS = "id,rpainte,number,name,sheetname,mappingtype,isfloat,jqrange,jqdbffile,seq,"
            + "template,template.id,template.number,template.name";

    public static RpaIntegrationSheetDao getInstance() {
        return INSTANCE;
    }

    /** The sheet mappings of an integration for the given templates. */
    public DynamicObjectCollection query(long rpaInteId, Set<Long> templateIds) {
        // A template is matched by id through "in", so only mappings of templates in templateIds
        // come back.
        QFilter filter = new QFilter("rpainte", "=", rpaInteId).and("template", "in", templateIds);
        return QueryServiceHelper.query(RpaConstants.ENTITY_SHEET, FIELDS, new QFilter[]{filter}, "seq");
    }

    /** All sheet mappings of an integration, in their order. */
    public DynamicObjectCollection queryByIdAndAsc(Long rpaInteId) {
        // Sorts by seq ascending, the same order that query and loadById request with plain "seq".
        return QueryServiceHelper.query(RpaConstants.ENTITY_SHEET, FIELDS,
                new QFilter[]{new QFilter("rpainte", "=", rpaInteId)}, "seq asc");
    }

    /**
     * Returns objects loaded through BusinessDataServiceHelper rather than the plain query rows
     * that the two methods above return.
     */
    public DynamicObject[] loadById(Long rpaInteId) {
        return BusinessDataServiceHelper.load(RpaConstants.ENTITY_SHEET, FIELDS,
                new QFilter[]{new QFilter("rpainte", "=", rpaInteId)}, "seq");
    }

    /** The sheet mappings of an integration as entities. */
    public List<RpaIntegrationSheet> load(Long rpaInteId) {
        // Reuses the seq-ascending query, so the list keeps the mappings' configured order.
        DynamicObjectCollection rows = queryByIdAndAsc(rpaInteId);
        List<RpaIntegrationSheet> list = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            RpaIntegrationSheet sheet = new RpaIntegrationSheet();
            sheet.setId(row.getLong("id"));
            sheet.setRpaInteId(rpaInteId);
            // In a query row, "template" yields the referenced template's id.
            sheet.setTemplateId(row.getLong("template"));
            sheet.setNumber(row.getString("number"));
            sheet.setName(row.getString("name"));
            sheet.setMappingType(row.getString("mappingtype"));
            sheet.setJqRange(row.getString("jqrange"));
            sheet.setJqDbfFile(row.getString("jqdbffile"));
            list.add(sheet);
        }
        return list;
    }

    /** Whether the integration already has sheet mappings. */
    public boolean existedSheetMappingData(Long rpaInteId) {
        return QueryServiceHelper.exists(RpaConstants.ENTITY_SHEET, new QFilter[]{new QFilter("rpainte", "=", rpaInteId)});
    }
}
