/*
 * Form plugin that fills the "entryentity" grid with dimensions passed in by the calling view and
 * preselects some of them. The dimensions arrive as a JSON list of number/name maps, and the
 * numbers to preselect arrive as a JSON list of strings. When the OK button is clicked, the number
 * of the first selected row goes back to the parent and the form closes.
 */
package kd.epm.eb.formplugin.template;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 多维分析模板设置独占模式维度
 */
public class SetExclusiveDimPlugin extends AbstractFormPlugin {


    /**
     * Key of the OK button. The click listener registered for it is what lets click react to this
     * button.
     */
    private static final String BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTN_OK);
    }

    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);
        FormShowParameter formShowParameter=this.getView().getFormShowParameter();
        String dimMaps=(String)formShowParameter.getCustomParam("dimMaps");
        String filterDims = (String) formShowParameter.getCustomParam("filterDims");
        // If "dimMaps" is missing or empty, the grid keeps whatever it already holds.
        if(StringUtils.isNotEmpty(dimMaps)){
            List<Map<String,String>> dims= SerializationUtils.fromJsonString(dimMaps,List.class);
            this.initEntryEntity(dims, filterDims);
        }
    }

    private void initEntryEntity(List<Map<String,String>> dimMaps, String filterDims){
        if(CollectionUtils.isEmpty(dimMaps)){
            return;
        }
        // Starts as an empty list so the contains check below still works when "filterDims" is
        // absent.
        List<String> filterDimNumbers = new ArrayList<>(16);
        if (StringUtils.isNotEmpty(filterDims)) {
            filterDimNumbers = SerializationUtils.fromJsonString(filterDims, List.class);
        }
        // 选中行
        List<Integer> selRows = new ArrayList<>(dimMaps.size());

        IDataModel dataModel=this.getModel();
        // 暂停界面刷新
        dataModel.beginInit();
        // Clearing the grid and then creating exactly dimMaps.size() rows keeps row i paired with
        // map i. For example, three maps give rows 0 to 2.
        dataModel.deleteEntryData("entryentity");
        dataModel.batchCreateNewEntryRow("entryentity",dimMaps.size());
        for(int i=0;i<dimMaps.size();i++){
            Map<String,String> map=dimMaps.get(i);
            String number = map.get("number");
            dataModel.setValue("number", number,i);
            dataModel.setValue("name", map.get("name"), i);
            // With filterDims ["a"] and dimensions a, b, selRows becomes [0].
            if(filterDimNumbers.contains(number)){
                selRows.add(i);
            }
        }
        // 恢复界面刷新
        dataModel.endInit();

        // Refreshes the grid, since screen updates were paused between beginInit and endInit.
        this.getView().updateView("entryentity");

        if(CollectionUtils.isNotEmpty(selRows)){
            EntryGrid entry=this.getControl("entryentity");
            int[] rows = selRows.stream().mapToInt(x -> x).toArray();
            entry.selectRows(rows,0);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String opKey = ((Control) evt.getSource()).getKey();
        if (BTN_OK.equals(opKey)) {
            setReturnDataToParent();
            this.getView().close();
        }
    }

    /**
     * 设置返回值
     */
    private void setReturnDataToParent(){
        List<String> dimNumbers = this.getEntryEntityRows();
        // Only the first selected row is returned. If nothing is selected, nothing is returned,
        // but click still closes the view.
        if(dimNumbers.size()>0){
            this.getView().returnDataToParent(dimNumbers.get(0));
        }
    }

    /**
     * 维度信息
     */
    private List<String> getEntryEntityRows(){
        EntryGrid entryGrid=this.getControl("entryentity");
        int[] rows = entryGrid.getSelectRows();
        List<String> dimNumbers=new ArrayList<>(16);
        // A null selection gives an empty list, so the caller's size check is enough.
        if(rows!=null){
            IDataModel dataModel=this.getModel();
            for(int row:rows){
                dimNumbers.add((String)dataModel.getValue("number",row));
            }
        }
        return dimNumbers;
    }


}
