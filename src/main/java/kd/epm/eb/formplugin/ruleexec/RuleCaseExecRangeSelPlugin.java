/*
 * Drives a dialog where the user picks, for each dimension of a business model, the member
 * conditions that make up an execution range for one or more rule execution cases. On new data it
 * caches the model's dimensions, sends one text field per dimension to the client, registers
 * matching text properties on the entity type, and preloads a stored range. Each field's selection
 * is kept in the page cache as JSON under the field key. The member picker callback writes that
 * entry, a loaded range writes it, and emptying the field's text clears it. The OK, save and
 * import buttons read or replace this cached state; OK returns it to the parent as JSON keyed by
 * dimension number.
 */
package kd.epm.eb.formplugin.ruleexec;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.pageinteraction.DynamicPage;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.collections4.CollectionUtils;

public class RuleCaseExecRangeSelPlugin extends AbstractFormPlugin implements DynamicPage, BeforeF7SelectListener {
	
	/**
	 * Page cache key under which the ordered dimension list is stored as JSON.
	 */
	private static final String ALL = "allDims";
	private static final String RANGE_FLEX_PANEL_AP = "rangeflexpanelap";
	/**
	 * Page cache key holding the semicolon-joined keys of the dimension fields this plugin
	 * handles.
	 */
	private static final String CONTENT_FIELDS = "contentFields";
	/**
	 * Entity metadata read once by bindCtrlMapping and reused for the rest of this plugin
	 * instance.
	 */
	private EntityMetadata entityMeta=null;
	private static final Log log = LogFactory.getLog(RuleCaseExecRangeSelPlugin.class);
    
	/**
	 * Action id of the save-range form, matched in closedCallBack to show the success message.
	 */
	private static final String SAVE_EXEC_RANGE_CLOSE = "saveExecRange_close";
    /**
     * Rebinds the dynamic page's control mappings on each request when a page object is available;
     * failures go to the shared exception handler instead of being thrown.
     */
    @Override
    public void initialize() {
        try {
            super.initialize();
            if (getPage(getView()) != null) {
                getPage(getView()).bindCtrlMapping(getView());
            }
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "RuleCaseExecRangeSelPlugin#initialize",e);
        }
    }
    
    /**
     * Only the three buttons are registered here; each dimension field gets its click listener in
     * onGetControl.
     */
    @Override
    public void registerListener(EventObject e) {
        try {
            super.registerListener(e);
            this.addClickListeners("btnok","btnsaverange","btnimportexecrange");
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "RuleCaseExecRangeSelPlugin#registerListener",ex);
        }

    }
    
	/**
	 * The order matters. loadAllDim fills the dimension cache, initContentPanel reads it to build
	 * the fields and record their keys, and bindCtrlMapping needs those keys to add model
	 * properties before setSelExecRange sets any value.
	 */
	@Override
    public void afterCreateNewData(EventObject e) {
        try {
			super.afterCreateNewData(e);
            loadAllDim();
            initContentPanel();
            bindCtrlMapping();
            List<Long> ruleCaseIds = getRuleCaseIds();
            // Looks for stored ranges linked to any of the cases and flagged for default display;
            // when none exists, it falls back to ranges numbered default.
            QFilter qFilter=new QFilter("ruleexeccaseids.fbasedataid_id","in",ruleCaseIds);
            QFilter qFilter2=new QFilter("defaultshowstatus","=",true);
            DynamicObject[] ruleCaseSelRanges = BusinessDataServiceHelper.load("eb_rulecaseexecrange",
                    "execrange,ruleexeccaseids", new QFilter[]{qFilter,qFilter2});
            if(ruleCaseSelRanges==null||ruleCaseSelRanges.length==0){
                QFilter qFilter3=new QFilter("number","=","default");
                ruleCaseSelRanges = BusinessDataServiceHelper.load("eb_rulecaseexecrange",
                        "execrange,ruleexeccaseids", new QFilter[]{qFilter,qFilter3});
            }
            if(ruleCaseSelRanges!=null && ruleCaseSelRanges.length>0){
                // Maps each linked case id to its range text; a case linked to several loaded
                // records keeps the last one iterated.
                Map<Long, String> ruleCaseIdExecRangeMap = new HashMap<>(ruleCaseIds.size());
                for(DynamicObject ruleCaseSelRange: ruleCaseSelRanges){
                    String execRange = ruleCaseSelRange.getString("execrange");
                    DynamicObjectCollection ruleExecCaseIds = ruleCaseSelRange.getDynamicObjectCollection(
                            "ruleexeccaseids");
                    for(DynamicObject ruleExecCaseId: ruleExecCaseIds){
                        ruleCaseIdExecRangeMap.put(ruleExecCaseId.getLong("fbasedataid_id"), execRange);
                    }
                }
                // Picks the first case, in the order passed by the parent, that has a non-empty
                // range. For ids [7, 9] where only 9 is linked, to range A, the loop skips 7 and
                // uses A; if no case matches, the empty string leaves every field untouched.
                String execRange = "";
                for(Long ruleCaseId: ruleCaseIds){
                    String _execRange = ruleCaseIdExecRangeMap.get(ruleCaseId);
                    if(StringUtils.isNotEmpty(_execRange)){
                        execRange = _execRange;
                        break;
                    }
                }
                setSelExecRange(execRange);
            }
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "RuleCaseExecRangeSelPlugin#afterCreateNewData",ex);
        }
        
    }
    
    /**
     * Applies a JSON map of dimension number to member conditions onto the fields. Every known
     * dimension is visited, so a dimension absent from the map is cleared in both the model and
     * the cache; an empty or null input changes nothing.
     */
    private void setSelExecRange(String execRange){
        if(StringUtils.isNotEmpty(execRange)){
            Map<String, List<MemberCondition>> memberListMap =
                    JsonUtils.readValue(execRange, new TypeReference<Map<String, List<MemberCondition>>>() {});
            // Translates the dimension numbers used in the stored JSON into field keys through the
            // cached dimension list.
            List<Map<String, String>> list = getAllDims();
            Map<String, String> dimSignMap = new HashMap(list.size());
            for(Map<String, String> map : list){
                dimSignMap.put(map.get("number"),map.get("sign"));
            }
            
            IPageCache pageCache = this.getPageCache();
            IDataModel dataModel = this.getModel();
            dimSignMap.forEach((k, v)->{
                List<MemberCondition> memberConditions = memberListMap.get(k);
                if(CollectionUtils.isNotEmpty(memberConditions)){
                    StringBuilder sb=new StringBuilder();
                    for (MemberCondition memberCondition : memberConditions) {
                        // Shows the conditions as their string forms joined by commas, and the
                        // trailing comma is then cut; this relies on the list being non-empty in
                        // this branch.
                        sb.append(memberCondition).append(",");
                    }
                    sb.setLength(sb.length()-1);
                    dataModel.setValue(v, sb.toString());
                    // The cached JSON under the field key is what click, OK and save read back, so
                    // it must stay in step with the shown text.
                    pageCache.put(v, JsonUtils.getJsonString(memberConditions));
                }
                else{
                    dataModel.setValue(v, null);
                    pageCache.put(v, null);
                }
            });
        }
    }

	/**
	 * Builds the ordered dimension list for the business model and caches it as JSON under ALL. If
	 * two dimensions share a number, the first one is kept. The five leading dimensions are read
	 * straight from the map, so the business model must contain each of them. Account and Metric
	 * are never listed.
	 */
	private void loadAllDim() {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        List<Dimension> dims = modelCacheHelper.getDimensionListByBusModel(getBizModelId());
        Map<String, Dimension> dimensionMap = dims.stream().collect(Collectors.toMap(BaseCache::getNumber, v -> v,
                (v1,v2)->v1));
        Set<String> notSelDimSet = Sets.newHashSet(SysDimensionEnum.Account.getNumber(),
                SysDimensionEnum.Metric.getNumber());
        List<String> firstSelDims = Lists.newArrayList(SysDimensionEnum.DataType.getNumber(),
                SysDimensionEnum.Version.getNumber(), SysDimensionEnum.BudgetPeriod.getNumber(),
                SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.Currency.getNumber());
        List<Map<String, String>> list = new ArrayList<>(dims.size());
        for(String selDim: firstSelDims){
            Dimension d = dimensionMap.get(selDim);
            Map<String, String> map = new HashMap<>();
            map.put("id",String.valueOf(d.getId()));
            map.put("name",d.getName());
            map.put("number",d.getNumber());
            map.put("entity",d.getMemberModel());
            map.put("shortnumber", d.getShortNumber());
            map.put("seq",String.valueOf(d.getSeq()));
            // The sign is the member model followed by the sequence; for example eb_x and 3 give
            // eb_x3. It serves as the field key and as the page cache key for that dimension's
            // conditions.
            map.put("sign",d.getMemberModel()+d.getSeq());
            list.add(map);
        }

        // Appends the remaining dimensions in the cache's order, skipping the excluded ones and
        // those already placed first.
        for(Dimension d : dims){
            if(notSelDimSet.contains(d.getNumber()) || firstSelDims.contains(d.getNumber())){
                continue;
            }
            Map<String, String> map = new HashMap<>();
            map.put("id",String.valueOf(d.getId()));
            map.put("name",d.getName());
            map.put("number",d.getNumber());
            map.put("entity",d.getMemberModel());
            map.put("shortnumber", d.getShortNumber());
            map.put("seq",String.valueOf(d.getSeq()));
            map.put("sign",d.getMemberModel()+d.getSeq());
            list.add(map);
        }
        getPageCache().put(ALL,SerializationUtils.toJsonString(list));
    }
	
    /**
     * Builds the field panel in memory and sends it to the client as control metadata. It then
     * records which field keys the plugin handles, because only keys passing checkControlKey are
     * later turned into model properties and clickable text edits.
     */
    private void initContentPanel() {  	
    	FlexPanelAp contentPanel = new FlexPanelAp();
        contentPanel.setKey(RANGE_FLEX_PANEL_AP);

        List<Map<String,String>> list = this.getAllDims();
        this.addF7Items(contentPanel,list, false,false);
        updateControlMetadata(RANGE_FLEX_PANEL_AP, contentPanel.createControl());
        
        StringBuilder sb=new StringBuilder();   
        for (ControlAp<?> ap : contentPanel.getItems()) {
			if(this.checkControlKey(ap.getKey())){
			       sb.append(ap.getKey()).append(";");
			}
        }
        // Drops the trailing semicolon. If no key qualified, the cached value is an empty string,
        // and bindCtrlMapping and registerDynamicProps then do nothing.
        if(sb.length()>0){
        	sb.deleteCharAt(sb.length()-1);
        }
        this.getPageCache().put(CONTENT_FIELDS, sb.toString());
    }
    
    
    /**
     * Reads the dimension list from the page cache, rebuilding it first if no copy is cached. Each
     * entry is a string map with id, name, number, entity, shortnumber, seq and sign.
     */
    protected List<Map<String,String>> getAllDims(){
        if(this.getPageCache().get(ALL)==null){
            loadAllDim();
        }
        return (List<Map<String, String>>) SerializationUtils.fromJsonString(this.getPageCache().get(ALL),List.class);
    }
    
    /**
     * Adds one field per dimension entry to the panel, keyed by its sign, and marks the five
     * leading dimensions mandatory. When lock is false, the text field gets edit style 1 and shows
     * its title; horizontal labels apply only when single and lock are both true.
     */
    protected void addF7Items(FlexPanelAp pageviewpanel,List<Map<String,String>> list,boolean single,boolean lock){
        Set<String> mustInputSet = Sets.newHashSet(SysDimensionEnum.DataType.getNumber(),
                SysDimensionEnum.Version.getNumber(), SysDimensionEnum.BudgetPeriod.getNumber(),
                SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.Currency.getNumber());
        for (Map<String,String>e : list) {
            EntryFieldAp f7Field = new EntryFieldAp();
            f7Field.setName(new LocaleString(e.get("name")));
            f7Field.setWidth(new LocaleString("200px"));
            f7Field.setKey(e.get("sign"));
            f7Field.setQuickAddNew(false);//如果控件绑定了快速添加功能，该属性值为false，
            f7Field.setFireUpdEvt(true);//F7控件启用update事件同步值
            f7Field.setShowTitle(false);
            
            Field<?> basedata = new TextField();
            if(mustInputSet.contains(e.get("number"))){
                basedata.setMustInput(true);
            }
            if(!lock){
            	  ((TextField) basedata).setEditStyle(1);
            	  f7Field.setShowTitle(true);
            }          
            f7Field.setField(basedata);
            f7Field.setFieldTextAlign("center");
            f7Field.setHeight(new LocaleString("40px"));
            
            Style style = new Style();
            Margin margin = new Margin();
            Padding padding =new Padding();

            padding.setRight("1px");
            padding.setLeft("30px");

            margin.setLeft("10px");
            margin.setRight("10px");
            margin.setTop("1px");
            margin.setBottom("10px");
            style.setMargin(margin);
            style.setPadding(padding);
            f7Field.setStyle(style);
            
            if(single && lock){
            	f7Field.setLabelDirection("h");
            }
            f7Field.setFireUpdEvt(true);
            pageviewpanel.getItems().add(f7Field);
        }
    }
    
	@Override
	public void click(EventObject evt) {
	    try {
	        super.click(evt);
	        String key = ((Control) evt.getSource()).getKey();
	        // A field key means a dimension field was clicked. The code finds the dimension number
	        // by matching the sign, then opens the range picker seeded with that field's cached
	        // conditions.
	        if (checkControlKey(key)) {
	        	String number="";
	        	 List<Map<String,String>> list=this.getAllDims();
	        	 for (Map<String,String>e : list) {
	        		 if(key.equals(e.get("sign"))){
	        			number=e.get("number");
	        			break;
	        		} 
	        	 }        
	
	            // 取出已缓存的成员条件
	            List<MemberCondition> con_list = null;
	            String memberConStr = this.getPageCache().get(key);
	            Long viewId=0L;
	            // The picker opens on the view of the first cached condition; with nothing cached,
	            // the view id stays 0.
	            if (StringUtils.isNotEmpty(memberConStr)) {
	                con_list = JsonUtils.readValue(memberConStr, new TypeReference<List<MemberCondition>>() {
	                });
	                viewId = IDUtils.toLong(con_list.get(0).getViewId());
	            } 
	            Long modelId = getModelId();
	            List<QFilter> qFilters = new ArrayList<>(16);
	            qFilters.add(new QFilter("model", "=", modelId));
	            // The close callback carries the field key as its action id, which is how
	            // closedCallBack knows which field the picked members belong to.
	            CloseCallBack closeCallBack = new CloseCallBack(this, key);
	            RangeF7Param param = new RangeF7Param();
	            param.setBizModelId(this.getBizModelId());
	            param.setCon_list(con_list);
	            param.setCloseCallBack(closeCallBack);
	            param.setqFilters(qFilters);
	            param.setSign(key);
				param.setEnableView(true);
				param.setOpenProperty(true);
				param.setMultiVariable(true);
				// For the budget period only, the picker also receives isNeedVar and is not
				// allowed to offer the root node.
				if(SysDimensionEnum.BudgetPeriod.getNumber().equals(number)){
					param.setIsNeedVar("isNeedVar");
					param.setCanSelectBudgetPeriodRoot(false);				// 预算期间不能选根节点
				}
				CustomF7utils.openCustomF7Range(modelId, number,viewId, this.getView(), param);
	        } else if (key.equals("btnok")) {
                List<Long> ruleCaseIds = getRuleCaseIds();
                getView().returnDataToParent(getExecRange(ruleCaseIds));
                getView().close();
            }
            else if (key.equals("btnsaverange")) {
                List<Long> ruleCaseIds = getRuleCaseIds();
                showSaveExecRangeForm(ruleCaseIds);
            }
            else if (key.equals("btnimportexecrange")){
                showExecRangeForm();
            }
	    } catch (Exception e) {
	        CommonServiceHelper.dealException(this, "RuleCaseExecRangeSelPlugin#click", e);
	    }
	}

	/**
	 * 导入执行范围方案
	 */
    private void showExecRangeForm() {
        // Opens a modal, single-select lookup list of stored ranges limited to the current model
        // and business model; the choice comes back under the importexecrange action.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("bos_listf7");
        showParameter.setBillFormId("eb_rulecaseexecrange");
        showParameter.setLookUp(true);
        showParameter.setCloseCallBack(new CloseCallBack(this, "importexecrange"));
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("950");
        styleCss.setHeight("600");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        List<QFilter> qFilterList = new ArrayList<>(16);
        qFilterList.add(new QFilter("model", "=", getModelId()));
        qFilterList.add(new QFilter("bizmodelid", "=", getBizModelId()));
        showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        showParameter.setShowTitle(true);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("执行范围", "RuleCase_83",
                "epm-eb-formplugin", new Object[0]));
        showParameter.setCustomParam("modelId", getModelId());
        showParameter.setCustomParam("bizmodelid", getBizModelId());
        showParameter.setMultiSelect(false);
        getView().showForm(showParameter);
    }


	/**
	 * 保存执行范围方案
	 * @param ruleCaseIds
	 */
    private void showSaveExecRangeForm(List<Long> ruleCaseIds) {
        // Collects the cached conditions of every field that has any, keyed by dimension number.
        // It opens a new range record form prefilled with them, the case ids as JSON and the model
        // ids; the form's result is handled under SAVE_EXEC_RANGE_CLOSE.
        List<Map<String,String>> list=this.getAllDims();
        Map<String, String> dimSignMap = new HashMap(list.size());
        for(Map<String, String> map: list){
            dimSignMap.put(map.get("number"),map.get("sign"));
        }
        Map<String, List<MemberCondition>> memberListMap = new HashMap(list.size());
        IPageCache pageCache = this.getPageCache();
        dimSignMap.forEach((k,v)->{
            String memStr = pageCache.get(v);
            if(StringUtils.isNotEmpty(memStr)){
                memberListMap.put(k, JsonUtils.readValue(memStr, new TypeReference<List<MemberCondition>>() {
                }));
            }
        });
        String selRange = JsonUtils.getJsonString(memberListMap);
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setFormId("eb_rulecaseexecrange");
        fsp.setStatus(OperationStatus.ADDNEW);
        fsp.setCustomParam("ruleexeccaseids",SerializationUtils.toJsonString(ruleCaseIds));
        fsp.setCustomParam("modelid",getModelId());
        fsp.setCustomParam("bizmodelid",getBizModelId());
        fsp.setCustomParam("execRange",selRange);
        fsp.setCustomParam("model",getModelId());
        CloseCallBack closeCallBack = new CloseCallBack(this, SAVE_EXEC_RANGE_CLOSE);
        fsp.setCloseCallBack(closeCallBack);
        getView().showForm(fsp);
    }

    /**
     * Serializes the cached conditions by dimension number, the same way the save form does, and
     * returns that JSON. If no stored range is linked to any of the cases yet, it first saves one
     * with that JSON, linked to all given cases and flagged for default display, so
     * afterCreateNewData can preload it next time.
     */
    private String getExecRange(List<Long> ruleCaseIds) {
        List<Map<String,String>> list=this.getAllDims();
        Map<String, String> dimSignMap = new HashMap(list.size());
        for(Map<String, String> map: list){
            dimSignMap.put(map.get("number"),map.get("sign"));
        }
        Map<String, List<MemberCondition>> memberListMap = new HashMap(list.size());
        IPageCache pageCache = this.getPageCache();
        dimSignMap.forEach((k,v)->{
            String memStr = pageCache.get(v);
            if(StringUtils.isNotEmpty(memStr)){
                memberListMap.put(k, JsonUtils.readValue(memStr, new TypeReference<List<MemberCondition>>() {
                }));
            }
        });
        String selExecRange = JsonUtils.getJsonString(memberListMap);
        QFilter qFilter=new QFilter("ruleexeccaseids.fbasedataid_id","in",ruleCaseIds);
        QFilter qFilter2=new QFilter("id","in",ruleCaseIds);
        // The new record is named after the number of the first row returned for the case ids; for
        // a case numbered R01 the name and number become default_R01.
        DynamicObjectCollection query = QueryServiceHelper.query("eb_ruleexeccase", "number", qFilter2.toArray());
        DynamicObject one = query.get(0);
        String ruleCaseNumber = one.getString("number");
        boolean exists = QueryServiceHelper.exists("eb_rulecaseexecrange", qFilter.toArray());
        // Any existing link, even one to a different range, skips the save, and OK then only
        // returns the JSON.
        if(!exists){
            DynamicObject dynamicObject=BusinessDataServiceHelper.newDynamicObject("eb_rulecaseexecrange");
            dynamicObject.set("id", GlobalIdUtil.genGlobalLongId());
            dynamicObject.set("name","default_"+ruleCaseNumber);
            dynamicObject.set("number","default_"+ruleCaseNumber);
            dynamicObject.set("model",getModelId());
            dynamicObject.set("bizmodelid",getBizModelId());
            Long userId = UserUtils.getUserId();
            Date now = new Date();
            dynamicObject.set("createrfield",userId);
            dynamicObject.set("createdatefield",now);
            dynamicObject.set("modifierfield",userId);
            dynamicObject.set("modifydatefield",now);
            DynamicObjectCollection ruleExecCaseIds =
                    dynamicObject.getDynamicObjectCollection("ruleexeccaseids");
            for(Long ruleCaseId: ruleCaseIds){
                DynamicObject ruleCase = new DynamicObject(ruleExecCaseIds.getDynamicObjectType());
                ruleCase.set("fbasedataId", ruleCaseId);
                ruleExecCaseIds.add(ruleCase);
            }
            dynamicObject.set("ruleexeccaseids",ruleExecCaseIds);
            dynamicObject.set("execrange",selExecRange);
            dynamicObject.set("defaultshowstatus",true);
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        }
        return selExecRange;
    }

    /**
     * For each recorded field key the entity type does not have yet, adds a text property and a
     * runtime text control to the model and panel, so setValue on those keys works in this
     * request.
     */
    private void bindCtrlMapping() {
        String f7MapFields = this.getPageCache().get(CONTENT_FIELDS); 
        if(StringUtils.isEmpty(f7MapFields)){
        	return;
        }
        MainEntityType mainEntityType = getModel().getDataEntityType();
        DataEntityPropertyCollection props = mainEntityType.getProperties();
        if(entityMeta==null){
        	FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(
            		MetadataDao.getIdByNumber(mainEntityType.getName(),MetaCategory.Form),
            		MetaCategory.Form);  
        
        	entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(formMeta.getEntityId(), MetaCategory.Entity);
        }
        String[] fields =f7MapFields.split(";" );
        for(String field:fields){
        	if(!props.containsKey(field)){
        		 addTextFieldToMainEntity((Container) getControl(RANGE_FLEX_PANEL_AP), mainEntityType, entityMeta, field,getModel(),getView());
        	}
        }
    }
    /**
     * Registers the key as a text property on the entity type, and also on the entry's item type
     * when the container is an entry grid. It then adds a matching text field to the entity
     * metadata and a runtime control, bound to the given model and view, to the container.
     */
    private void addTextFieldToMainEntity(Container targContainer, MainEntityType targetEntity, EntityMetadata entityMeta,
            String fieldKey, IDataModel model, IFormView view) {
        TextProp fieldprop = new TextProp();
        fieldprop.setName(fieldKey);
        targetEntity.addProperty(fieldprop);
        if (targContainer instanceof EntryGrid) {
            EntryProp eProp = (EntryProp) targetEntity.getProperties().get(targContainer.getKey());
            eProp._collectionItemPropertyType.addProperty(fieldprop);
        }
        FieldAp field = new FieldAp();
        field.setName(new LocaleString(fieldKey));
        field.setKey(fieldKey);
        field.setFireUpdEvt(true);
        TextField textFiled = new TextField();
        textFiled.setKey(fieldKey);
        textFiled.setEntityMetadata(entityMeta);
        entityMeta.getItems().add(textFiled);
        field.setField(textFiled);
        Control control = field.buildRuntimeControl();
        control.setModel(model);
        control.setView(view);
        targContainer.getItems().add(control);
    }
    
    /**
     * Queues a client action that replaces the control with the given key by the given metadata; a
     * missing items entry is filled with an empty array before sending.
     */
    private void updateControlMetadata(String key, Map<String, Object> ctl){
        List<Object> paras = new ArrayList<Object>(2); 
        paras.add(key);
        if (ctl.get("items") == null) {
            ctl.put("items", new Object[0]);
        }
        paras.add(ctl);
        this.getView().getService(IClientViewProxy.class).addAction("updateControlMetadata", paras);
    }
    
	/**
	 * When a dimension field's text goes from non-empty to empty, its cached conditions are
	 * dropped too, so OK and save no longer include that dimension. Other edits leave the cache as
	 * it was.
	 */
	@Override
    public void propertyChanged(PropertyChangedArgs e) {
		
        try {
            super.propertyChanged(e);
            String ctrlKey = e.getProperty().getName();
            ChangeData changeData = e.getChangeSet()[0];
            if (checkControlKey(ctrlKey)) {
                if (changeData.getOldValue() instanceof String
                        && StringUtils.isNotEmpty((String) changeData.getOldValue())
                        && changeData.getNewValue() instanceof String
                        && StringUtils.isEmpty((String) changeData.getNewValue())) {
                	this.getPageCache().put(ctrlKey, null);
                }
            }
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "RuleCaseExecRangeSelPlugin#propertyChanged",ex);
        }
    }
	
	/**
	 * Supplies a text edit for dimension field keys, which exist only dynamically, and makes this
	 * plugin its click listener so a click opens the range picker.
	 */
	@Override
    public void onGetControl(OnGetControlArgs e) {
        try {
            super.onGetControl(e);
            String ctrlKey = e.getKey();
            if (checkControlKey(ctrlKey)) {
                TextEdit edit = new TextEdit();
                edit.setKey(ctrlKey);
                edit.setModel(getModel());
                edit.setView(getView());
                edit.addClickListener(this);
                e.setControl(edit);
            }
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "RuleCaseExecRangeSelPlugin#onGetControl",ex);
        }
    }
	
    /**
     * Dimension field keys are recognized by their eb_ or epm_ prefix; null never matches.
     */
    protected boolean checkControlKey(String controlKey) {
        if (controlKey == null) {
            return false;
        }
        else {
            return (controlKey.startsWith("epm_") || controlKey.startsWith("eb_"));
        }
    }
    
    /**
     * Reads the model id the opener passed under model; if the read or cast fails, the error goes
     * to the shared handler and 0 is returned.
     */
    @Override
	public Long getModelId() {
		Long modelId = 0L;
		try {
			modelId = (Long) this.getView().getFormShowParameter().getCustomParam("model");
		} catch (Exception e) {
            CommonServiceHelper.dealException(this, "RuleCaseExecRangeSelPlugin#getModelId",e);
		}
		return modelId;
	}
    
	/**
	 * Same as getModelId, but reads the bizModel parameter.
	 */
	public Long getBizModelId() {
		Long bizModelId = 0L;
		try {
			bizModelId = (Long) this.getView().getFormShowParameter().getCustomParam("bizModel");
		} catch (Exception e) {
            CommonServiceHelper.dealException(this, "RuleCaseExecRangeSelPlugin#getBizModelId",e);
		}
		return bizModelId;
	}
	
    /**
     * Decodes the Base64-serialized list of case ids passed by the opener; on failure the handler
     * is called and an empty list is returned.
     */
    public List<Long> getRuleCaseIds() {
        List<Long> ruleCaseIds = new ArrayList<>(16);
        try {
            String ruleCaseIdsStr = (String) this.getView().getFormShowParameter().getCustomParam("ruleCaseIds");
            ruleCaseIds = (List<Long>) SerializationUtils.deSerializeFromBase64(ruleCaseIdsStr);
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "RuleCaseExecRangeSelPlugin#getRuleCaseIds",e);
        }
        return ruleCaseIds;
    }
    
    /**
     * Replaces the entity type with a clone that also has a text property for each recorded field
     * key, so later requests of this page recognize the dynamic fields. Before initContentPanel
     * has stored the keys, the clone has no extra properties.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {

        try {
            MainEntityType newEntityType = (MainEntityType) e.getOriginalEntityType().clone();
            // 动态属性注册
            registerDynamicProps(newEntityType);
            e.setNewEntityType(newEntityType);
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "RuleCaseExecRangeSelPlugin#getEntityType",ex);
        }
    }
    
    /**
     * 动态属性注册
     */
    private void registerDynamicProps(MainEntityType mainEntityType) {
    	// Reads the semicolon-joined field keys from the cache and adds each one as a text
    	// property; a null entity type falls back to the model's current one.
    	String f7MapFields =  this.getPageCache().get(CONTENT_FIELDS); 
        if(StringUtils.isEmpty(f7MapFields)){
        	return;
        }
       String[] fields =f7MapFields.split(";" );
        if (mainEntityType == null) {
            mainEntityType = getModel().getDataEntityType();
        }
        for (String fieldKey : fields) {
            registerSimplePropWithId(mainEntityType, fieldKey);
        }

    }
    
    /**
     * 注册文本类型的动态属性
     * @param entityType
     * @param fieldKey
     */
    private void registerSimplePropWithId(EntityType entityType, String fieldKey) {
        // Each dynamic field is a plain text property named by its key, holding the comma-joined
        // display text.
        TextProp textProp = new TextProp();
        textProp.setName(fieldKey);
        entityType.addProperty(textProp);
    }
    
    /**
     * Dispatches picker and dialog results by action id; a null result returns before any branch,
     * so nothing changes for any action.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        try {
            super.closedCallBack(closedCallBackEvent);
            String actionId = closedCallBackEvent.getActionId();
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }
            // A field key action carries picked members. Each returned row becomes a member
            // condition built from its number, name, scope, view id and id.
            if (checkControlKey(actionId)){
            	if (closedCallBackEvent.getReturnData() == null) {
                	return;
            	}
            	if (closedCallBackEvent.getReturnData() instanceof DynamicObjectCollection) {
            		 DynamicObjectCollection dyObjs = (DynamicObjectCollection) closedCallBackEvent.getReturnData();
                     if (dyObjs != null) {
                         List<MemberCondition> memberList = new ArrayList<>(dyObjs.size());
                         StringBuilder sb = new StringBuilder();
                         IModelCacheHelper modelCache = getIModelCacheHelper();
                         MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelCache.getModelobj().getId());
                         for (DynamicObject dyObj : dyObjs) {
                             String name = dyObj.getString("name");
                             String number = dyObj.getString("number");
                             String range = dyObj.getString("scope");
							 Long viewId = dyObj.getLong("viewid");
                             MemberCondition memberCondition = new MemberCondition(number, name, "", range);
							 memberCondition.setViewId(IDUtils.toString(viewId));
							 memberCondition.setId(IDUtils.toString(dyObj.getString("id")));
                             //属性成员，加入 longnumber
                             String typeString = dyObj.getString("type");
                             // Property-type rows are flagged as properties. Their long number is
                             // the property number, an exclamation mark and the value number,
                             // looked up by the row's mid in the model's member property cache.
                             if (RangeF7PropertyCataEnum.Property.getIndex().equals(typeString)) {
                                 memberCondition.setProp(true);
                                 CustomPropertyValue customPropertyValue = memberPropCache.getPropertyValue(Long.valueOf(dyObj.getLong("mid")));
                                 memberCondition.setLongnumber(customPropertyValue.getProp().getNumber() + "!" + customPropertyValue.getNumber());
                             }
                             memberList.add(memberCondition);
                             sb.append(memberCondition).append(",");

                         }
                         sb.setLength(sb.length() - 1);
                         String memberShow = sb.toString();
                         // Writes the display text and the JSON list under the field key, keeping
                         // the shown text and the cache in step as setSelExecRange does, then
                         // refreshes that field.
                         getModel().setValue(actionId, memberShow);
                         this.getPageCache().put(actionId, JsonUtils.getJsonString(memberList));
                         getView().updateView(actionId);
                     }
            	}
            	
            }
            else if(SAVE_EXEC_RANGE_CLOSE.equals(actionId)){
                if("saveExecRangeSuccess".equals(returnData.toString())){
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("保存执行范围成功。","RuleCase_82","epm-eb-formplugin", new Object[0]));
                }
            }
            else if("importexecrange".equals(actionId)){
                // Import uses only the first row the query returns; the list opens single-select,
                // so normally only one id is queried.
                ListSelectedRowCollection returnDataList = (ListSelectedRowCollection) returnData;
                Set<Long> selectedExecRangeIdLongSet = returnDataList.stream().map(
                        e -> IDUtils.toLong(e.getPrimaryKeyValue())).collect(Collectors.toCollection(
                        Sets::newLinkedHashSet));

                QFilter qFilter = new QFilter("id", "in", selectedExecRangeIdLongSet);
                DynamicObjectCollection ruleCaseSelRanges = QueryServiceHelper.query("eb_rulecaseexecrange",
                        "execrange", qFilter.toArray());
                if(CollectionUtils.isNotEmpty(ruleCaseSelRanges)){
                    DynamicObject ruleCaseSelRange = ruleCaseSelRanges.get(0);
                    setSelExecRange(ruleCaseSelRange.getString("execrange"));
                }
            }
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "RuleCaseExecRangeSelPlugin#closedCallBack",e);
        }
    }
}
