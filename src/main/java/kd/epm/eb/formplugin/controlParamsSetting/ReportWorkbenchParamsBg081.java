/*
 * Backs a parameter page that keeps an ordered list of dimensions, each with an optional chosen
 * member, in an entry grid and mirrors that list into the JSON string field dimsort. On bind, rows
 * come either from WorkbenchConstant.defaultDim or from the stored JSON. Moving a row or changing
 * a member serializes the grid back into dimsort. Row and cell clicks store the clicked row index
 * in the page cache under "currentRow". Member selection, the close callback and property changes
 * read that index back, so they expect a click to have set it first.
 */
package kd.epm.eb.formplugin.controlParamsSetting;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.paramssetting.ReportWorkBenchParamsHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.workbench.WorkbenchConstant;

public class ReportWorkbenchParamsBg081 extends EbParamPlugin implements CellClickListener,
        RowClickEventListener, BeforeF7SelectListener {

    private static final Log log       = LogFactory.getLog(ReportWorkbenchParamsBg081.class);
    private static final String DIMSORT = "dimsort";
    private static final String DEFAULTTASK="defaulttask";

    private static final String MEMBER_SHOW="member_show";

    private static final String MEMBER_NUMBER="member_number";
    private static final String SORT_CLOSECALLBACK="sortclosecallback";

    private static final String ENTRYENTITY="entryentity";
    private static final String DIMNUMBER = "dimnumber";

    private static final String DIMNAME = "dimname";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Row and cell clicks on the grid are what keep "currentRow" up to date for every later
        // row-based step.
        EntryGrid entryGrid = getControl(ENTRYENTITY);
        entryGrid.addCellClickListener(this);
        entryGrid.addRowClickListener(this);
        addClickListeners(new String[]{MEMBER_SHOW,DEFAULTTASK});
        // The defaulttask control may not be on the form, so the F7 hook is added only when it
        // exists; beforeF7Select then swaps its standard lookup for a custom form.
        BasedataEdit basedataEdit = (BasedataEdit) this.getView().getControl(DEFAULTTASK);
        if(basedataEdit!=null){
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String dimSort = (String) getModel().getValue(DIMSORT);
        // Without a model id no dimension can be resolved from the model cache, so the grid is
        // left empty even when dimsort holds data.
        if(IDUtils.isNull(getModelId())){
            return;
        }
        // An empty dimsort means nothing has been stored yet, so default rows are built and
        // written back as JSON.
        if(StringUtils.isEmpty(dimSort)){
            initEntryDefalutInfo();
        }else{
            loadDimSortInfo(dimSort);
        }
    }

    /**
     * The JSON keys are dimension numbers in display order and the values are member numbers or
     * empty strings. Rows are created by defaultDim size, not by entry count, and filled by index
     * in key order. For example, {"Entity":"","Account":"A01"} fills row 0 with Entity and no
     * member, and row 1 with Account plus A01's name and number.
     */
    private void loadDimSortInfo(String dimSort){
        // Parsing into a LinkedHashMap keeps the JSON key order, which is the saved row order.
        LinkedHashMap<String,String> linkedHashMap = JSONObject.parseObject(dimSort,LinkedHashMap.class);
        int index = 0;
        IModelCacheHelper modelCacheHelper=getModelCacheHelper();
        getModel().batchCreateNewEntryRow(ENTRYENTITY, WorkbenchConstant.defaultDim.size());
        for (Map.Entry<String, String> sortinfo : linkedHashMap.entrySet()) {
            Dimension dimension=modelCacheHelper.getDimension(sortinfo.getKey());
            getModel().setValue(DIMNUMBER,dimension.getNumber(),index);
            getModel().setValue(DIMNAME,dimension.getName(),index);
            String value = sortinfo.getValue();
            if(StringUtils.isNotEmpty(value)){
                // If the stored member number no longer resolves, both member cells stay blank and
                // the row keeps only its dimension.
                Member member=modelCacheHelper.getMember(dimension.getNumber(),0L,value);
                if(member!=null){
                    getModel().setValue(MEMBER_SHOW,member.getName(),index);
                    getModel().setValue(MEMBER_NUMBER,member.getNumber(),index);
                }
            }
            index++;
        }
        getView().updateView(ENTRYENTITY);
        // Filling rows from stored data marks the model dirty, so the flag is cleared to keep a
        // plain page load from looking like a user edit.
        getModel().setDataChanged(false);
    }

    /**
     * Builds one row per entry of defaultDim, in that order, and writes a matching JSON map with
     * every member empty to dimsort. The dirty flag is then cleared, so the generated default does
     * not count as a change.
     */
    private void initEntryDefalutInfo(){
        getModel().batchCreateNewEntryRow(ENTRYENTITY, WorkbenchConstant.defaultDim.size());
        IModelCacheHelper modelCacheHelper=getModelCacheHelper();
        Map<String,String> sortInfo = new LinkedHashMap<>(WorkbenchConstant.defaultDim.size());
        for (int i=0;i<WorkbenchConstant.defaultDim.size();i++){
            Dimension dimension=modelCacheHelper.getDimension(WorkbenchConstant.defaultDim.get(i));
            getModel().setValue(DIMNUMBER,dimension.getNumber(),i);
            getModel().setValue(DIMNAME,dimension.getName(),i);
            sortInfo.put(dimension.getNumber(), "");
        }
        getView().updateView(ENTRYENTITY);
        getModel().setValue(DIMSORT,JSONObject.toJSONString(sortInfo));
        getModel().setDataChanged(false);
    }

    private IModelCacheHelper getModelCacheHelper() {
        return ModelCacheContext.getOrCreate(getModelId());
    }
    @Override
    public void afterMoveEntryUp(AfterMoveEntryEventArgs e) {
        handleDimSortInfo();
    }

    @Override
    public void afterMoveEntryDown(AfterMoveEntryEventArgs e) {
        handleDimSortInfo();
    }
    /**
     * Rebuilds dimsort from the grid's current row order, pairing each dimension number with its
     * member number, which may be null. It runs after row moves, after the member F7 closes and
     * after a member is cleared, so the JSON always follows the visible order.
     */
    private void handleDimSortInfo(){
        DynamicObjectCollection entryEntity=getModel().getEntryEntity(ENTRYENTITY);
        // With no rows, dimsort is left as it was rather than replaced by an empty map.
        if(CollectionUtils.isEmpty(entryEntity)){
            return;
        }
        Map<String,String> sortInfo = new LinkedHashMap<>(WorkbenchConstant.defaultDim.size());
        for (DynamicObject dynamicObject : entryEntity) {
            sortInfo.put(dynamicObject.getString(DIMNUMBER), dynamicObject.getString(MEMBER_NUMBER));
        }
        getModel().setValue(DIMSORT,JSONObject.toJSONString(sortInfo));
    }
    /**
     * 获取选中的成员
     */
    public Map<String,String> getSelectMember(String dimNumber){
        // Returns null when the grid has no rows; getSelectMemberInfo instead returns an empty map
        // when dimNumber is blank.
        DynamicObjectCollection entryEntity=getModel().getEntryEntity(ENTRYENTITY);
        if(CollectionUtils.isEmpty(entryEntity)){
            return null;
        }
        Map<String,String> sortInfo = getSelectMemberInfo(dimNumber,entryEntity);
        return sortInfo;

    }
    /**
     * Gathers the chosen members of every row except the given dimension and skips rows with no
     * member. For example, rows Entity=E1, Account=(none) and Period=P1 with dimNumber Entity give
     * {Period=P1}. showMemberSelect passes this map to the helper as the context for the allowed
     * members.
     */
    public Map<String,String> getSelectMemberInfo(String dimNumber,DynamicObjectCollection entryEntity){
        if(StringUtils.isEmpty(dimNumber)){
            return Collections.emptyMap();
        }
        Map<String,String> sortInfo = new LinkedHashMap<String,String>(WorkbenchConstant.defaultDim.size());
        for (DynamicObject dynamicObject : entryEntity) {
            String dim = dynamicObject.getString(DIMNUMBER);
            if(dimNumber.equals(dim)){
                continue;
            }
            String memb=dynamicObject.getString(MEMBER_NUMBER);
            if(StringUtils.isNotEmpty(memb)){
                sortInfo.put(dynamicObject.getString(DIMNUMBER), dynamicObject.getString("member_number"));
            }
        }
        return sortInfo;
    }
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // Only member_show opens the member F7 here; defaulttask is handled through
        // beforeF7Select.
        if (MEMBER_SHOW.equals(key)) {
            showMemberSelect();
        }
    }

    /**
     * 打开维度成员界面
     */
    private void showMemberSelect(){
        // The dimension comes from the clicked row. The helper returns a list of maps keyed by
        // dimension number, and the ids found under this dimension become the F7's selectable
        // range. An empty list shows an error notification and opens nothing.
        String dimNumber=getCurrentDimNumber();
        List<Map<String, Long>> maps = ReportWorkBenchParamsHelper.getInstance().queryCanSelectDimmeberMap(getModelId(),getSelectMember(dimNumber));
        if(maps.isEmpty()){
            getView()
                    .showErrorNotification(ResManager.loadKDString("当前体系没有可用的已下达方案或者任务，请配置后选择。",
                    "ReportWorkbenchParamsBg081_1", "epm-eb-formplugin", new Object[0]));
            return;
        }
        Set<Long> collect = maps.stream().map(x -> x.get(dimNumber)).collect(Collectors.toSet());
        MemberF7Parameter f7Parameter = NewF7Utils.singleF7(Long.valueOf(getModelId()), dimNumber);
        f7Parameter.setSelectRangeIds(collect);
        f7Parameter.setMultiSelect(false);//单选
        // The current member is preselected only when it lies inside the allowed range, so the F7
        // never opens with an out-of-range selection.
        String memb=getCurrentMember();
        if(StringUtils.isNotEmpty(memb)){
            Member member=getModelCacheHelper().getMember(dimNumber,0L,memb);
            if(member!=null && collect.contains(member.getId())){
                f7Parameter.setSelectIds(Collections.singleton(member.getId()));
            }
        }
        // The SORT_CLOSECALLBACK action id is what routes the F7 result to the member branch of
        // closedCallBack.
        NewF7Utils.openF7(this.getView(), f7Parameter, new CloseCallBack(this, SORT_CLOSECALLBACK));
    }
    public String getCurrentMember(){
        int currentIndex= Integer.parseInt(getPageCache().get("currentRow"));
        if(currentIndex<0){
            log.info("currentIndexRow is null");
            return null;
        }
        String memb=(String)getModel().getValue(MEMBER_NUMBER,currentIndex);
        return memb;
    }
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (SORT_CLOSECALLBACK.equals(actionId)) {
            // The F7 returns kd.epm.eb.common.model.Member objects, a different type from the
            // cache Member imported above. Each returned item is written to the same row, so with
            // several items the last one wins. A null or empty result clears both member cells.
            List<kd.epm.eb.common.model.Member> returnData = (List)closedCallBackEvent.getReturnData();
            int currentIndex= Integer.parseInt(getPageCache().get("currentRow"));
            if (CollectionUtils.isNotEmpty(returnData)) {
                for (kd.epm.eb.common.model.Member returnDatum : returnData) {
                    this.getModel().setValue(MEMBER_SHOW, returnDatum.getName(),currentIndex);
                    this.getModel().setValue(MEMBER_NUMBER,returnDatum.getNumber(),currentIndex);
                }
            } else {
                this.getModel().setValue(MEMBER_SHOW, null,currentIndex);
                this.getModel().setValue(MEMBER_NUMBER,null,currentIndex);
            }
            // Re-serializes the grid so dimsort reflects the new or cleared member.
            handleDimSortInfo();
        }else if(DEFAULTTASK.equals(actionId)){
            // The defaulttask branch stores whatever the default-task form returned straight into
            // the field.
            Object returnData = closedCallBackEvent.getReturnData();
            getModel().setValue(DEFAULTTASK, returnData);
        }
    }
    /**
     * 获取当前行的维度
     */
    public String getCurrentDimNumber(){
        int currentIndex= Integer.parseInt(getPageCache().get("currentRow"));
        if(currentIndex<0){
            log.info("currentIndexRow is null");
            return null;
        }
        String dimNumber=(String)getModel().getValue(DIMNUMBER,currentIndex);
        if(StringUtils.isEmpty(dimNumber)){
            log.info("dimNumber is null");
            return null;
        }
        return dimNumber;
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        int row = evt.getRow();
        // The index is kept as a string because the page cache stores strings; readers parse it
        // back with Integer.parseInt.
        this.getPageCache().put("currentRow", String.valueOf(row));
    }

    public void cellClick(CellClickEvent cellClickEvent) {
        this.getPageCache().put("currentRow", String.valueOf(cellClickEvent.getRow()));
    }

    public void cellDoubleClick(CellClickEvent cellClickEvent) {
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = ((Control) beforeF7SelectEvent.getSource()).getKey();
        if(DEFAULTTASK.equals(name)){
            FormShowParameter defaultTaskForm = ReportWorkBenchParamsHelper.getInstance().getDefaultTaskForm(getModelId(),this,  (DynamicObject) getModel().getValue(DEFAULTTASK));
            this.getView().showForm(defaultTaskForm);
            beforeF7SelectEvent.setCancel(true);
        }
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propKey = e.getProperty().getName();
        // Blanking the member text also clears the member number in the same row and rebuilds
        // dimsort. A non-empty value is ignored here because members are set through the F7
        // callback.
        if (propKey.equals(MEMBER_SHOW)) {
            String newValue = (String)e.getChangeSet()[0].getNewValue();
            if(StringUtils.isEmpty(newValue)){
                int currentIndex= Integer.parseInt(getPageCache().get("currentRow"));
                getModel().setValue(MEMBER_NUMBER,null,currentIndex);
                handleDimSortInfo();
            }
        }
    }
}
