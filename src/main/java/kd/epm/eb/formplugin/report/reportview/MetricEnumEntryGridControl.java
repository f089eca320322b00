/*
 * An entry grid of enum values (number and name) that keeps rows selected across page changes by
 * matching each row's enum name against a JSON name set in the page cache under "selectCache".
 * buildPageData queries eb_enumvalue ordered by textfield1, and renderEntryByPage fills the grid
 * from that result and merges matching names into the cache. setPageIndex and setPageRows refresh
 * the grid and then reapply the cached selection through selectRow.
 */
package kd.epm.eb.formplugin.report.reportview;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;

import org.apache.commons.lang3.StringUtils;

public class MetricEnumEntryGridControl  extends EntryGrid {

    @Override
    public void setPageIndex(int pageIndex) {
        super.setPageIndex(pageIndex);
        // The view is refreshed before selectRow so the selection lands on the new page's rows;
        // the page index is then cached for later reads.
        getView().updateView(key);
        selectRow();
        this.getView().getPageCache().put("currentPageIndex",String.valueOf(pageIndex));
    }

    @Override
    public void setPageRows(int rows) {
        super.setPageRows(rows);
        getView().updateView(key);
        selectRow();
    }

    /**
     * Reads the cached name set, or uses an empty one if none is cached, and selects every
     * non-null row whose enumname is in it, focusing the first match. For example, cached
     * {"A","C"} with rows A,B,C selects rows 0 and 2 with focus on row 0. With no match, an empty
     * selection clears the earlier one.
     */
    public void selectRow() {
        String totalSelect = this.getView().getPageCache().get("selectCache");
        LinkedHashSet<String> selectList = new LinkedHashSet<>(16);
        if (StringUtils.isNotEmpty(totalSelect)) {
            selectList = SerializationUtils.fromJsonString(totalSelect, LinkedHashSet.class);
        }
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(key);
        List<Integer> containIndex = new ArrayList<>(16);
        for (int j = 0; j < entryEntity.size(); j++) {
            DynamicObject dynamicObject = entryEntity.get(j);
            if(dynamicObject == null){
                continue;
            }
            String enumName = dynamicObject.getString("enumname");
            if (selectList.contains(enumName)) {
                containIndex.add(j);
            }
        }
        if(containIndex.size()>0){
            int[] rows = new int[containIndex.size()];
            for(int i =0 ;i<containIndex.size();i++){
                rows[i]=containIndex.get(i);
            }
            selectRows(rows,rows[0]);
        }else{
            selectRows(new int[]{},0);
        }
    }



    public DynamicObjectCollection buildPageData(QFilter qFilter){
        DynamicObjectCollection docs=QueryServiceHelper.query("eb_enumvalue", "enumnumber,enumname", new QFilter[]{qFilter},"textfield1");
        if(CollectionUtils.isNotEmpty(docs)){
            return docs;
        }
        // Returns null rather than an empty collection after emptying the grid, so callers must
        // check for null before rendering.
        this.getView().getModel().deleteEntryData(this.key);
        return null;
    }
    
    public void renderEntryByPage(DynamicObjectCollection docs, LinkedHashSet<Integer> selectIndex,LinkedHashSet<String> selectEnum){
        AbstractFormDataModel model = (AbstractFormDataModel)getModel();
        TableValueSetter setter = new TableValueSetter(new String[] {"enumnumber", "enumname"});
        this.getView().getModel().deleteEntryData(this.key);
        // Rows are created and filled between beginInit and endInit, and the view is refreshed
        // once at the end.
        this.getView().getModel().beginInit();
        this.getView().getModel().batchCreateNewEntryRow(this.key, docs.size());
        int index = 0;
        LinkedHashSet<String> selectset = new LinkedHashSet<>(16);
        String selectCache = this.getView().getPageCache().get("selectCache");
        if(StringUtils.isNotEmpty(selectCache)) {
            selectset = SerializationUtils.fromJsonString(selectCache, LinkedHashSet.class);
        }
        // index advances only in the second setValue, so both fields of a doc go to the same row.
        // Indexes of matching rows are added to the caller's selectIndex.
        for(DynamicObject doc:docs){
            this.getView().getModel().setValue("enumnumber", doc.getString("enumnumber"), index);
            String enumname=doc.getString("enumname");
            if(selectEnum.contains(enumname)){
                selectIndex.add(index);
                selectset.add(enumname);
            }
            this.getView().getModel().setValue("enumname", doc.getString("enumname"), index++);
        }
        // This merge only adds names to the cache and never removes any.
        if(CollectionUtils.isNotEmpty(selectset)) {
            this.getView().getPageCache().put("selectCache", SerializationUtils.toJsonString(selectset));
        }
        this.getView().getModel().endInit();
        this.getView().updateView(this.key);
    }
}
