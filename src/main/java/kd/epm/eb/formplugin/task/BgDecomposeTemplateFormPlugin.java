/*
 * Fills the entry grid with the templates linked to one task decomposition record, once, after new
 * data is created. For each template, a row holds its number and name, a status of "1" or "0", and
 * the comma-joined names of the organizations it was decomposed to. The task id, record id and
 * model id come from custom form parameters. TaskDecomposeService supplies the linked template ids
 * and a map from template id to organization ids. The names are resolved through the Entity
 * dimension of the model cache, in the org view of the task list that owns the task.
 */
package kd.epm.eb.formplugin.task;

import java.util.EventObject;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.task.service.BgTaskDeployListService;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IEntryDataOperator;
import kd.epm.eb.common.utils.task.TaskDecomposeService;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 展示当前分解记录关联的模板及其分解状态、分解组织
 */
public class BgDecomposeTemplateFormPlugin extends AbstractFormPlugin implements IEntryDataOperator {

    /**
     * A template counts as decomposed whenever the map has its id as a key, even if its
     * organization set is empty.
     */
    private static final String DECOMPOSED = "1";
    private static final String WAIT = "0";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        loadPageData();
    }

    private void loadPageData() {
        TaskDecomposeService decomposeService = TaskDecomposeService.getInstance();
        Set<Long> relTemplateIds = decomposeService.getCurDecomposeRecordRelTemplateIds(getTaskId(), getTaskDecomposeRecordId());
        Map<Long, Set<Long>> decomposeTemplateOrgIds = decomposeService.getDecomposeTemplateOrgIds(getTaskId(), getTaskDecomposeRecordId());

        // The row count follows this query: a linked template id with no eb_templateentity record
        // gets no row, and rows keep the query's order, not the order of the id set.
        DynamicObjectCollection templateObjects = QueryServiceHelper.query(
                "eb_templateentity",
                "id,number,name",
                new QFilter("id", "in", relTemplateIds).toArray());

        // 加载视图维度，内存缓存
        Long orgViewId = getTaskViewId();
        // The model cache is chosen by getModelId, which reads the "modelId" form parameter.
        Dimension dimension = this.getIModelCacheHelper().getDimension(SysDimensionEnum.Entity.getNumber());

        final String ENTRY_KEY = "entryentity";

        // Each callback reads templateObjects at its index, so the row count passed here must
        // equal the size of templateObjects.
        reloadEntryData(ENTRY_KEY, templateObjects.size(), (forObject)->{
            DynamicObject dynamicObject = templateObjects.get(forObject.getForIndex());

            DynamicObject rowObjet = forObject.getForRowObjet();
            rowObjet.set("number", dynamicObject.getString("number"));
            rowObjet.set("name", dynamicObject.getString("name"));
            // With the map {101:{5,6}, 102:{}}, template 101 gets "1" and organization names, 102
            // gets "1" with a blank organization cell, and 103 gets "0".
            rowObjet.set("decomposestatus", decomposeTemplateOrgIds.containsKey(dynamicObject.getLong("id")) ? DECOMPOSED : WAIT);

            Set<Long> orgIds = decomposeTemplateOrgIds.get(dynamicObject.getLong("id"));
            // A null or empty set leaves decomposeorg unset.
            if(CollectionUtils.isNotEmpty(orgIds)){
                // Names are joined with a full-width comma, so organizations A and B become "A，B",
                // in the order getMember returns them.
                String orgNames = dimension.getMember(orgViewId, orgIds)
                        .stream().map(Member::getName)
                        .collect(Collectors.joining("，"));
                rowObjet.set("decomposeorg", orgNames);
            }
        });

    }

    /**
     * 分解记录id
     * */
    private Long getTaskDecomposeRecordId(){
        // The cast expects the parameter to hold a Long; a value of any other type throws
        // ClassCastException.
        return (Long) this.getCustomFormParam("taskDecomposeRecordId");
    }

    /**
     * 当前子任务id
     */
    private Long getTaskId(){
        return (Long) this.getCustomFormParam("taskId");
    }

    /**
     * 获取视图
     */
    private Long getTaskViewId(){
        // Only the tasklist field is read; the org view id belongs to that task list and is looked
        // up through BgTaskDeployListService.
        DynamicObject task = QueryServiceHelper.queryOne("eb_task",
                "tasklist",
                new QFilter("id", "=", getTaskId()).toArray());
        if(task == null){
            // Stops the page load when the task id in the form parameters matches no eb_task row.
            throw new KDBizException(ResManager.loadKDString("未找到当前分解记录关联的子任务。", "BgDecomposeTemplateFormPlugin_1", "epm-eb-formplugin", new Object[0]));
        }
        return BgTaskDeployListService.getInstance().getTaskListOrgViewId(task.getLong("tasklist"));
    }

    @Override
    public Long getModelId() {
        // Overrides the base model id with the one passed in the form's custom parameters.
        return (Long) this.getCustomFormParam("modelId");
    }
}
