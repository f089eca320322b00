package kd.epm.eb.business.approvetype;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFDataValidationConstraint;
import org.apache.poi.xssf.usermodel.XSSFDataValidationHelper;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.epm.eb.business.approvetype.aproveAuditType.ApproveBaseType;
import kd.epm.eb.common.enums.ApprovalTypeScopeEnum;

/**
 * Approval types (eb_approvetype: number, name, bizmodel, status, audit_type, curdataversion,
 * versionstatus, entryentity = the scope rows with their dataversion, entryentity_relation =
 * the central relation schemes used, with centralschema and validstatus).
 */
public class ApproveTypeUtils {
    static final String APPROVE_TYPE = "eb_approvaltypeentity";
    static final String RELATION_ENTRY = "entryentity_relation";

    private static final ApproveTypeUtils INSTANCE = new ApproveTypeUtils();

    public static ApproveTypeUtils getInstance() {
        return INSTANCE;
    }

    /**
     * Puts the title texts of the import template into the user's language: the title rows of the
     * first sheet (rows 0 to 2, above the data rows) and the header row of the other sheets. Each
     * text is looked up under a key of its layout (the budget layout of the new app or the other),
     * sheet, row and column, with the template's own text as the default.
     */
    public void supportMultiLangForTitle(XSSFWorkbook workbook, boolean isNewEb) {
        String layout = isNewEb ? "bg" : "eb";
        for (int s = 0; s < workbook.getNumberOfSheets(); s++) {
            XSSFSheet sheet = workbook.getSheetAt(s);
            int titleRows = s == 0 ? 3 : 1;
            for (int r = 0; r < titleRows; r++) {
                XSSFRow row = sheet.getRow(r);
                if (row == null) {
                    continue;
                }
                for (Cell cell : row) {
                    if (cell.getCellType() != CellType.STRING || cell.getStringCellValue().trim().isEmpty()) {
                        continue;
                    }
                    String key = "ApproveTypeUtils_" + layout + "_" + s + "_" + r + "_" + cell.getColumnIndex();
                    cell.setCellValue(ResManager.loadKDString(cell.getStringCellValue(), key, "epm-eb-business"));
                }
            }
        }
    }

    /** Adds a drop-down list of the values to the cells of the first sheet. */
    public void addDropDown(XSSFWorkbook workbook, String[] values, int firstRow, int lastRow, int firstCol, int lastCol) {
        XSSFSheet sheet = workbook.getSheetAt(0);
        XSSFDataValidationHelper helper = new XSSFDataValidationHelper(sheet);
        XSSFDataValidationConstraint constraint = (XSSFDataValidationConstraint) helper.createExplicitListConstraint(values);
        XSSFDataValidation validation = (XSSFDataValidation) helper.createValidation(constraint,
                new CellRangeAddressList(firstRow, lastRow, firstCol, lastCol));
        validation.setSuppressDropDownArrow(true);
        validation.setShowErrorBox(true);
        sheet.addValidationData(validation);
    }

    /** The scope rows of the approval type's current version. */
    public List<DynamicObject> filterCurVersionData(DynamicObjectCollection rows, long curVersion, String auditType) {
        List<DynamicObject> result = new ArrayList<>(rows == null ? 0 : rows.size());
        if (rows != null) {
            for (DynamicObject row : rows) {
                if (row.getLong("dataversion") == curVersion) {
                    result.add(row);
                }
            }
        }
        return result;
    }

    /** The organization (entity) of each central relation scheme, by scheme id. */
    public Map<Long, String> getCentralOrgMap(Long modelId, Set<Long> schemeIds) {
        Map<Long, String> result = new HashMap<>(16);
        if (schemeIds == null || schemeIds.isEmpty()) {
            return result;
        }
        for (DynamicObject scheme : QueryServiceHelper.query("eb_centralrelscheme", "id,entity.name",
                new QFilter("id", "in", schemeIds).toArray())) {
            result.put(scheme.getLong("id"), scheme.getString("entity.name"));
        }
        return result;
    }

    /** The names of the approval types that use any of the central relation schemes. */
    public Set<String> getApproveTypeNameByCentralSchema(Set<Long> schemeIds) {
        Set<String> names = new LinkedHashSet<>();
        if (schemeIds == null || schemeIds.isEmpty()) {
            return names;
        }
        for (DynamicObject type : QueryServiceHelper.query(APPROVE_TYPE, "name",
                new QFilter(RELATION_ENTRY + ".centralschema", "in", schemeIds).and("versionstatus", "=", "0").toArray())) {
            names.add(type.getString("name"));
        }
        return names;
    }

    /** Removes the central relation schemes from the approval types that use them. */
    public void deleteCentralRelation(Set<Long> schemeIds) {
        if (schemeIds == null || schemeIds.isEmpty()) {
            return;
        }
        DynamicObject[] types = BusinessDataServiceHelper.load(APPROVE_TYPE, "id," + RELATION_ENTRY + ".centralschema",
                new QFilter(RELATION_ENTRY + ".centralschema", "in", schemeIds).toArray());
        for (DynamicObject type : types) {
            type.getDynamicObjectCollection(RELATION_ENTRY).removeIf(row -> {
                Object scheme = row.get("centralschema");
                long id = scheme instanceof DynamicObject ? ((DynamicObject) scheme).getLong("id") : row.getLong("centralschema");
                return schemeIds.contains(id);
            });
        }
        SaveServiceHelper.save(types);
    }

    /** The name of the scope control: templates and organizations, templates only, or organizations only. */
    public String getScopeName(boolean useTemplate, boolean useDimension) {
        if (useTemplate && useDimension) {
            return ApprovalTypeScopeEnum.TEMP_ORG.getName();
        }
        return useTemplate ? ApprovalTypeScopeEnum.TEMP.getName() : ApprovalTypeScopeEnum.ORG.getName();
    }

    /** The scope of an approval type of the audit type, on its edit form. */
    public ApproveBaseType getApproveType(String auditType, IFormView view, IDataModel model) {
        return new ApproveBaseType(auditType, view, model);
    }

    /**
     * The model's default approval type: of the approval types of its business models, the first
     * by number; null when it has none.
     */
    public DynamicObject getDefaultApproveType(Long modelId) {
        DynamicObjectCollection types = QueryServiceHelper.query(APPROVE_TYPE, "id,number,name,bizmodel",
                new QFilter("bizmodel.model", "=", modelId).toArray(), "number");
        return types.isEmpty() ? null : types.get(0);
    }
}
