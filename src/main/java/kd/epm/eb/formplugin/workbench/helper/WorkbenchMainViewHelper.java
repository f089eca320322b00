/*
 * Builds the workbench's row of dimension pickers and resolves which model the workbench works on.
 * getModelId takes the model id from the passed string or from the view's "model" field, and
 * returns 0L after a prompt when no model is chosen. addBasedataF7ToMainEntity rebuilds the
 * "f7_"-prefixed text fields on the form's main entity, one per dimension in the model's
 * configured order, plus a dimension-view field. It then hands the dimension-to-field map to
 * buildUpdateAreaPanel, which turns each entry into a TextEditElement inside one Area. The
 * caller's disAbleKey set collects the keys of every field except the first.
 */
package kd.epm.eb.formplugin.workbench.helper;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pageinteraction.model.Area;
import kd.epm.eb.common.pageinteraction.model.Page;
import kd.epm.eb.common.pageinteraction.model.TextEditElement;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.DataEntityUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.workbench.WorkbenchConstant;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.lang3.StringUtils;

public class WorkbenchMainViewHelper {

	private static final Log log = LogFactory.getLog(WorkbenchMainViewHelper.class);
	
	/**
	 * Holder class: the JVM creates the single instance when getInstance first reads this field,
	 * with no explicit locking.
	 */
	private static class InnerClass{
		
		private static final WorkbenchMainViewHelper instance = new WorkbenchMainViewHelper();
		
	}
	
	public static WorkbenchMainViewHelper getInstance(){
		return InnerClass.instance;
	}
	
	private WorkbenchMainViewHelper(){}
	
	/**
	 * 获取模型id
	 * @param modelIdStr
	 * @param view
	 * @return
	 */
	public Long getModelId(String modelIdStr,IFormView view){
		// An explicit id string takes priority; only an empty string makes the model come from the
		// view's "model" field. In both paths an empty id shows the prompt and is returned as 0L,
		// so callers should test for 0 rather than null.
		if(StringUtils.isNotEmpty(modelIdStr)){
			Long modelId = IDUtils.toLong(modelIdStr);
			if(showEmptyModelId(view, modelId)){
				return 0L;
			}
			return modelId;
		}
		
		// 获取模型ID
		Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(view, "model",false);
		if (showEmptyModelId(view, modelId)){
			return 0L;
		}
		return modelId;
	}
	
	/**
	 * 提示选择体系
	 * @param view
	 * @param modelId
	 * @return
	 */
	private boolean showEmptyModelId(IFormView view, Long modelId) {
		// Returns true, after showing the localized prompt to choose a model, when the id is empty
		// by IDUtils' rule; the caller then substitutes 0L.
		if (IDUtils.isEmptyLong(modelId)) {
			view.showTipNotification(ResManager.loadKDString("请选择体系。", "ReportPreparationListPlugin_excel_09",
					"epm-eb-formplugin", new Object[0]));
			return true;
		}
		return false;
	}
	
	/**
	 * 添加F7字段到主实体上
	 * @param plugin
	 * @param dataModel
	 * @param targetPanel
	 * @param modelId
	 * @param view
	 * @param disAbleKey 设置不可编辑的key
	 * @return
	 */
	public Page addBasedataF7ToMainEntity(AbstractListPlugin plugin,IDataModel dataModel,String targetPanel,Long modelId,IFormView view,Set<String> disAbleKey) {

		// With no model there is nothing to order dimensions by, so an empty Page is returned and
		// neither the entity nor disAbleKey is touched.
		if( IDUtils.isNull( modelId ) ) {
			return new Page();
		}
		
		MainEntityType mainEntityType = dataModel.getDataEntityType();
		// Form metadata is found by the entity's name, and the entity metadata through that form's
		// entity id; both are needed by addTextFieldToMainEntity.
		FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(
				MetadataDao.getIdByNumber(mainEntityType.getName(),MetaCategory.Form),
				MetaCategory.Form);
		
		EntityMetadata entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(formMeta.getEntityId(),MetaCategory.Entity);
		DataEntityUtils.makeUnmodifiable(mainEntityType); 
        if(mainEntityType.getParent() != null) {
        	DataEntityUtils.makeUnmodifiable(mainEntityType.getParent());
        }
        DataEntityPropertyCollection props = mainEntityType.getProperties();
		
        //删除原来的维度字段
		if(CollectionUtils.isNotEmpty(props)) {
			// Dropping every property whose name starts with "f7_" before re-adding keeps repeated
			// calls from stacking duplicate fields; other properties must not use that prefix.
			props.removeIf(e -> e.getName().startsWith("f7_"));
		}
		 
		String workbenchDimSort = CommonUtils.getWorkbenchDimSort(modelId);
		List<String> dimSortInfo = WorkbenchConstant.defaultDim;
		if(StringUtils.isNotEmpty(workbenchDimSort)) {
			 // Parsing into a LinkedHashMap keeps the JSON key order, and only the keys are used.
			 // For example {"Entity":..,"Account":..} gives the order Entity, Account; an empty
			 // setting falls back to WorkbenchConstant.defaultDim.
			 LinkedHashMap<String,String> dimInfo = JSONObject.parseObject(workbenchDimSort, LinkedHashMap.class);
			 dimSortInfo = new ArrayList<String>(dimInfo.keySet());
		}
		
		LinkedHashMap<String,String> dimMap = new LinkedHashMap<String,String>(3);
		int index = 0;
		for(String dim:dimSortInfo) {
			String sign = "f7_"+ dim.toLowerCase(Locale.ROOT);
			DataEntityUtils.addTextFieldToMainEntity((Container) plugin.getControl(targetPanel),
	        			mainEntityType,entityMeta,sign,dataModel,view);
			dimMap.put(dim, sign);
			
			// 第一个维度的可以编辑 其他的都不编辑
			if(index>0) {
				disAbleKey.add(sign);
			}
			index++;
		}
		
		// 维度视图
		DataEntityUtils.addTextFieldToMainEntity((Container) plugin.getControl(targetPanel),
     			mainEntityType,entityMeta,"f7_eb_dimensionview",dataModel,view);
		
		// The dimension-view field always goes last and is always disabled, whatever the dimension
		// order.
		dimMap.put("eb_dimensionview", "f7_eb_dimensionview");
		disAbleKey.add("f7_eb_dimensionview");
    
        return  buildUpdateAreaPanel( dimMap,targetPanel,modelId);
	}
	
    /**
     * 更新页面Area项
     */
    public Page buildUpdateAreaPanel(LinkedHashMap<String,String> dimMap,String areaPanel,Long modelid) {
        Page page = new Page();
        // All pickers go into one Area keyed by the target panel, in dimMap's insertion order.
        Area area = new Area(areaPanel);

        // One Style instance is shared by every element built here.
        Style sl = getStyle();
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(modelid);
        
        int index = 0;
		for(Map.Entry<String, String> entry:dimMap.entrySet()) {
			String number = entry.getKey();
			String name = "";
			String memberTreemodelByNumber = "";
			// The dimension-view key is not a model dimension: its label comes from a resource
			// string and the key itself serves as the member tree model.
			if(number.equals("eb_dimensionview")){
				name = ResManager.loadKDString("组织视图", "WorkbenchMainViewHelper_1", "epm-eb-formplugin", new Object[0]);
				memberTreemodelByNumber = number;
			} else {
				Dimension dimension = orCreate.getDimension(number);
				// A dimension missing from the model cache leaves name empty, so both the label
				// and the placeholder text are blank.
				if(dimension != null) {
					name = dimension.getName();
				}
				memberTreemodelByNumber = SysDimensionEnum.getMemberTreemodelByNumber(number);
			}
			
			String sign = entry.getValue();
			
			TextEditElement f7 = new TextEditElement(name, sign.toLowerCase(Locale.ROOT), memberTreemodelByNumber);
	        f7.setShowLabel(Boolean.FALSE);
	        f7.setEmptyText(name);
	        f7.setHeight(new LocaleString("30px"));
	        f7.setStyle(sl);
	        f7.setWidth(new LocaleString("100%"));
	        f7.setFontSize(Integer.valueOf(12));
	        f7.setFieldTextAlign("left");
	        f7.setLabelDirection("h");
	        f7.setFieldStyle(2);
	        f7.setQuickAddNew(Boolean.FALSE);  
            f7.setIcon("kdfont kdfont-sousuo2");
            
            // Only the first element, which is the single editable picker, gets the white field
            // background.
            if(index==0) {
            	f7.setFieldBackColor("#ffffff");
            }
            area.addElement(f7);
			
            index++;
		}

        page.addArea(area);
        return page;
	}
    
    /**
     * Builds a new Style on each call: 6px top and 5px bottom margin, no side margin, and padding
     * of -3px left and 10px right.
     */
    public Style getStyle() {
    	Style sl = new Style();
    	Margin mg = new Margin();
    	mg.setTop("6px");
    	mg.setBottom("5px");
    	mg.setRight("0px");
    	mg.setLeft("0px");
    	sl.setMargin(mg);
    	Padding padding = new Padding();
    	padding.setLeft("-3px");
    	padding.setRight("10px");
    	sl.setPadding(padding);
    	return sl;
    }
}
