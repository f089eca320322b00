/*
 * Post-processes each page of template list rows fetched by the base list provider. It fills a
 * blank status with the published value and adds a text column "iserpcontrol" set to "1" or "0"
 * depending on ERP control. Any row whose isreadonly is true but rptreadonly is false is switched
 * to true, and those ids are written back to t_eb_template in a single batch.
 */
package kd.epm.eb.formplugin.template;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.entity.property.TextProp;
import kd.bos.mvc.list.ListDataProvider;
import kd.epm.eb.business.erp.receive.ErpMappingRelationService;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.TemplateStatus;

/**
 * 模板列表dataprovider
 */



public class TemplateListDataProvider extends ListDataProvider {

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        // 原始数据
        DynamicObjectCollection data = super.getData(start, limit);
        // Returning early also protects the later data.get(0).
        if (data == null || data.size() == 0) {
            return data;
        }
        Set<Long> templateIds = data.stream().map(v -> v.getLong("id")).collect(Collectors.toSet());
        // A single lookup covers the whole page instead of one call per row.
        Set<Long> controlledIds = ErpMappingRelationService.getInstance().getControlledIds(null, "eb_templateentity", templateIds);
        // The column is added to the shared row type only if missing, so the set at the end of the
        // loop always finds it.
        if (!data.getDynamicObjectType().getProperties().containsKey("iserpcontrol")) {
            TextProp erpControl = new TextProp();
            erpControl.setName("iserpcontrol");
            data.getDynamicObjectType().getProperties().add(erpControl);
        }
        StringBuilder sb = new StringBuilder();
        for (IDataEntityProperty property : data.get(0).getDynamicObjectType().getProperties()) {
            if (!property.getName().equals("templatestatus")) {
                sb.setLength(0);
                sb.append(',').append(property.getName());
            }
        }
        List<Object[]> updateParameters = new ArrayList<>(16);
        for (DynamicObject template : data) {
            String status = template.getString("templatestatus");
            // The published default changes only the displayed row; the database update below
            // writes only frptreadonly.
            if (status == null || status.equals("")) {
                template.set("templatestatus", TemplateStatus.PUBLISH.getValue());
            }
            // Both fields are checked first because the list type may not include them.
            if (template.getDataEntityType().getProperties().containsKey("isreadonly")
                    && template.getDataEntityType().getProperties().containsKey("rptreadonly")) {
                boolean isReadOnly = template.getBoolean("isreadonly");
                boolean rptReadOnly = template.getBoolean("rptreadonly");
                // Example: isreadonly true and rptreadonly false sets rptreadonly to true and
                // queues the parameters {"1", id}.
                if (isReadOnly && !rptReadOnly) {
                    template.set("rptreadonly", true);
                    updateParameters.add(new Object[]{"1", template.getLong("id")});
                }
            }
            template.set("iserpcontrol", controlledIds.contains(template.getLong("id"))?"1":"0");
        }
        if (!updateParameters.isEmpty()) {
            // No statement runs when no row needed the change.
            DB.executeBatch(BgBaseConstant.epm, "update t_eb_template set frptreadonly = ? where fid = ?", updateParameters);
        }
        return data;
    }
}
