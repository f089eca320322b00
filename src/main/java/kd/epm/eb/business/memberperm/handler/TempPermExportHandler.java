/*
 * Exports a model's template permissions as a workbook for download. The model id is read from the
 * page cache and the permission rows are queried in one pass. Their template, user, group and
 * entity ids are collected into sets and turned into numbers with one query per table. The
 * workbook has a title row and then one row per record. It is saved to the temporary file cache,
 * and its url is handed to view.download.
 */
package kd.epm.eb.business.memberperm.handler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.applyTemplate.helper.ExcelHelper;
import kd.epm.eb.common.templateperm.UserTypeEnum;
import kd.epm.eb.common.utils.IDUtils;

/**
 * The export of template permissions: the permissions (eb_templateuser_entity) of the model shown
 * on the view, one row each (template, user or user group, entity, range, excluded), as a workbook
 * offered for download.
 */
public class TempPermExportHandler {

    /**
     * How long the temporary file cache keeps the workbook, as passed to saveAsUrl.
     */
    private static final int FILE_TIMEOUT = 5000;

    public void execute(IFormView view) {
        // The model comes from the page cache key "model". When it is empty, the export stops with
        // a business error before any query.
        Long modelId = IDUtils.toLong(view.getPageCache().get("model"));
        if (IDUtils.isEmptyLong(modelId)) {
            throw new KDBizException(ResManager.loadKDString("请选择体系。", "TempPermExportHandler_0", "epm-eb-business"));
        }
        // The sort on templateid, userid, entityid fixes the row order of the file.
        DynamicObjectCollection records = QueryServiceHelper.query("eb_templateuser_entity",
                "templateid,usertype,userid,entityid,entity_range,entity_exclude",
                new QFilter("modelid", "=", modelId).toArray(), "templateid,userid,entityid");
        Set<Long> templateIds = new HashSet<>();
        Set<Long> userIds = new HashSet<>();
        Set<Long> groupIds = new HashSet<>();
        Set<Long> entityIds = new HashSet<>();
        // Each id set is filled once here so that the numbers can be looked up in bulk afterwards,
        // not per record.
        for (DynamicObject record : records) {
            templateIds.add(record.getLong("templateid"));
            (UserTypeEnum.USERGROUP.getCode().equals(record.getString("usertype")) ? groupIds : userIds)
                    .add(record.getLong("userid"));
            entityIds.add(record.getLong("entityid"));
        }
        // An id with no row in its table is absent from the map, so its cell is written empty.
        Map<Long, String> templates = numbers("eb_templateentity", templateIds);
        Map<Long, String> users = numbers("bos_user", userIds);
        Map<Long, String> groups = numbers("bos_usergroup", groupIds);
        Map<Long, String> entities = numbers("epm_entitymembertree", entityIds);

        // Both the workbook and the byte stream are closed by the try-with-resources, even when
        // writing fails.
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            XSSFSheet sheet = book.createSheet(ResManager.loadKDString("模板权限", "TempPermExportHandler_1", "epm-eb-business"));
            String[] titles = titles();
            for (int col = 0; col < titles.length; col++) {
                // Titles fill row 0, so data rows start at index 1.
                ExcelHelper.setCellValue(sheet, null, 0, col, titles[col]);
            }
            int rowIndex = 1;
            for (DynamicObject record : records) {
                // The user type again chooses the lookup map. A group record reads from groups,
                // and any other type reads from users.
                boolean group = UserTypeEnum.USERGROUP.getCode().equals(record.getString("usertype"));
                // The order here must match titles(). The user type is written as its raw code,
                // and the excluded flag as "1" or "0".
                String[] values = {templates.get(record.getLong("templateid")), record.getString("usertype"),
                        (group ? groups : users).get(record.getLong("userid")),
                        entities.get(record.getLong("entityid")), record.getString("entity_range"),
                        record.getBoolean("entity_exclude") ? "1" : "0"};
                for (int col = 0; col < values.length; col++) {
                    ExcelHelper.setCellValue(sheet, null, rowIndex, col, values[col] == null ? "" : values[col]);
                }
                rowIndex++;
            }
            book.write(out);
            // The file name is the sheet title plus ".xlsx".
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(
                    ResManager.loadKDString("模板权限", "TempPermExportHandler_1", "epm-eb-business") + ".xlsx",
                    new ByteArrayInputStream(out.toByteArray()), FILE_TIMEOUT);
            view.download(url);
        } catch (IOException e) {
            // Write failures surface as a business error carrying the IOException message.
            throw new KDBizException(e.getMessage());
        }
    }

    /** The titles of the columns of the file (export and import alike). */
    static String[] titles() {
        return new String[]{ResManager.loadKDString("模板", "TempPermExportHandler_2", "epm-eb-business"),
                ResManager.loadKDString("用户类型", "TempPermExportHandler_3", "epm-eb-business"),
                ResManager.loadKDString("用户或用户组", "TempPermExportHandler_4", "epm-eb-business"),
                ResManager.loadKDString("组织", "TempPermExportHandler_5", "epm-eb-business"),
                ResManager.loadKDString("范围", "TempPermExportHandler_6", "epm-eb-business"),
                ResManager.loadKDString("移除", "TempPermExportHandler_7", "epm-eb-business")};
    }

    private static Map<Long, String> numbers(String entity, Set<Long> ids) {
        Map<Long, String> numbers = new HashMap<>(16);
        // An id of 0 is dropped before the query, so it maps to no number. The caller's set is
        // changed.
        ids.remove(0L);
        // An empty set skips the query and gives an empty map.
        if (!ids.isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query(entity, "id,number", new QFilter("id", "in", ids).toArray())) {
                numbers.put(row.getLong("id"), row.getString("number"));
            }
        }
        return numbers;
    }
}
