package kd.epm.eb.formplugin.report.reportview;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.centralrelation.CentralRelationShotService;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.decompose.entity.AdjustParam;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.utils.ApproveAdjustUtils;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.adjustdecompose.AdjustServiceHelper;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.ebSpread.model.UserObject;
import kd.epm.eb.formplugin.adjustrecord.AdjustRecordHelper;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.fix.FloatPasteInfo;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.afix.serializer.FixtemplateSerializerUtil;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.utils.AutoFloatHelper;
import kd.epm.eb.spread.utils.ReportHelper;
import kd.epm.eb.spread.utils.adjustdecompose.AdjustDecomposeServiceHelper;
import org.apache.commons.collections4.CollectionUtils;

public class FixReportProcess extends AbstractReportPlugin implements BeforeF7SelectListener, ITemplateModelSupport, ApproveBillEditSupport, IRptMutexSupport{
	private Log log = LogFactory.getLog(FixReportProcess.class);
	
	protected ITemplateModel templateModel = null;
	
	private Log logger = LogFactory.getLog(FixReportProcess.class);

	private Set<Integer> insertedRowCols = null;
	
    /**
     * Inserts count float rows at the selector's start cell. It does nothing if the selector,
     * count or dimension number is missing, or if the start cell lies in no area.
     */
    private void insertFloatRows(SpreadSelector currentSelector, Integer count,String dimenNumber,boolean cacheSpreadManager, boolean needUpdatUI) {
        if (currentSelector == null || count == null || kd.bos.dataentity.utils.StringUtils.isEmpty(dimenNumber)) {
            return;
        }
        ebSpreadManager = getSpreadManager();
        logger.info("insertFloatRows count=" + count + ",selector=" + currentSelector + ",ebSpreadManager=" + ebSpreadManager + ",dimNumber=" + dimenNumber);
        if (currentSelector == null || ebSpreadManager == null || dimenNumber == null || count == null) {
            return;
        }
        AreaInfo areaInfo = ebSpreadManager.getAreaInfoByRowCol(currentSelector.getStartRow(), currentSelector.getStartCol());
        IModelCacheHelper modelCacheHelper = getModelCacheHelper(ebSpreadManager.getModelobj().getId());
        Dimension timeDim = modelCacheHelper.getDimension(dimenNumber);

        logger.info("insertFloatRows areaInfo = " + (areaInfo == null ? "null" : areaInfo.getMultiAreaManager().getAreaRange()));
        if (areaInfo != null) {
            UserObject userObject = getUserObject(areaInfo.getMultiAreaManager(), areaInfo.getRelativerow(),areaInfo.getRelativecol());
            List<Member> members = Lists.newArrayListWithExpectedSize(count);
            for (int i = 0; i < count; i++) {
				// Only the first new row reuses the number and name stored on the anchor cell.
				// Every other row gets a blank member with id 0, so the inserted rows start empty.
				if(i==0 && userObject!=null && userObject.getUserObject("number")!=null && userObject.getUserObject("name")!=null) {
					Member member = new Member();
	                member.setNumber((String) userObject.getUserObject("number"));
	                member.setName((String) userObject.getUserObject("name"));
	                member.setDimension(timeDim);
	                members.add(member);
				}else {
					Member member = new Member();
	                member.setId(0L);
	                member.setNumber("");
	                member.setName("");
	                member.setDimension(timeDim);
	                members.add(member);
				}
            }

            AutoFloatHelper autoFloatHelper1 = new AutoFloatHelper(getView(), getSpreadManager(), getspreadContainer(), getTemplateModel());
            autoFloatHelper1.setActionType("insertFloatRows");
            autoFloatHelper1.setMemberDisplayType(getMemberDisplayType());
            autoFloatHelper1.setValueIntoSpreadManager(members, areaInfo.getMultiAreaManager(), currentSelector.getStartRow(), currentSelector.getStartCol(), needUpdatUI,false,null);
            // This set holds the rows just inserted. Every cached row index at or below the
            // smallest of them must move down by the set's size.
            Set<Integer> insertedRowCols = autoFloatHelper1.getInsertedRowCols();
            if (CollectionUtils.isNotEmpty(insertedRowCols)) {
                Integer min = Collections.min(insertedRowCols);
                int size = insertedRowCols.size();
                // Row totals and the template filter keep their rows hidden on screen.
                // needHiddenRow and hiddenByTemplateFilter only shift their cached indexes.
                updateCache(min, size, "totalRowHidden", true);
                updateCache(min, size, "needHiddenRow", false);
                String hiddenInfo = getPageCache().get("hiddenRowAndColInfo");
				if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(hiddenInfo)) {
                    Map<String, List<Integer>> map = (Map) SerializationUtils
                            .fromJsonString(hiddenInfo, Map.class);
                    if (CollectionUtils.isNotEmpty(map.get("row"))) {
                        List<Integer> row = map.get("row");
						// Rows equal to min move too, because the inserted rows push down the row
						// that was at the insertion point. For example, inserting 2 rows at row 10
						// with row 12 hidden shows row 12 and hides row 14.
						Set<Integer> needUpdate = row.stream().filter(x -> x.intValue() >= min.intValue()).collect(Collectors.toSet());
                        if (CollectionUtils.isNotEmpty(needUpdate)) {
                        	List<Integer> temp = new ArrayList<>(needUpdate.size());
    						// Show the old positions before hiding the new ones. Otherwise a row
    						// that was in both sets, such as row 11 when hidden rows are 10 and 11
    						// and size is 1, would end up visible.
    						getspreadContainer().setRowsVisible(new ArrayList<Integer>(needUpdate), true);
    						row.removeAll(needUpdate);
    						for(Integer integer:needUpdate) {
    							temp.add(Integer.valueOf(integer.intValue()+size));
    						}
    						row.addAll(temp);
    						// Re-hide the whole updated list, not only the shifted rows. Only the
    						// "row" entry is shifted; any column entry in this cache stays as it
    						// was.
    						getspreadContainer().setRowsVisible(row, false);
                            map.put("row", row);
                            getPageCache().put("hiddenRowAndColInfo", JSONUtils.toString(map));
                        }
                    }
                }
				updateCache(min, size, "templateFilter", true);
				updateCache(min, size, "hiddenByTemplateFilter", false);
            }
            if (cacheSpreadManager) {
                cacheSpreadManager();
            }
        }
    }

	/**
	 * Shifts the row indexes cached under the given key by size for every index at or after min,
	 * then writes them back. When needUpdatUI is true, it also shows the old rows first and hides
	 * the new rows second, for the same overlap reason as above. A missing or empty entry is left
	 * untouched.
	 */
	private void updateCache(Integer min, int size, String totalRowHidden2, boolean needUpdatUI) {
		String totalRowHidden = getPageCache().get(totalRowHidden2);
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(totalRowHidden)) {
			Set<Integer> history = (Set<Integer>) JSONUtils.parse(totalRowHidden, Set.class);
			Set<Integer> needUpdate = history.stream().filter(x -> x.intValue() >= min.intValue()).collect(Collectors.toSet());
            if (CollectionUtils.isNotEmpty(needUpdate)) {
            	if(needUpdatUI) {
            		getspreadContainer().setRowsVisible(new ArrayList<Integer>(needUpdate), true);
            	}
            	List<Integer> temp = new ArrayList<>(needUpdate.size());
				history.removeAll(needUpdate);
				for(Integer integer:needUpdate) {
					temp.add(Integer.valueOf(integer.intValue()+size));
				}
				if(needUpdatUI) {
					getspreadContainer().setRowsVisible(temp, false);
				}
				history.addAll(temp);
                getPageCache().put(totalRowHidden2, JSONUtils.toString(history));
            }
        }
	}

    private void removeRelationCache() {
        Long processId = getProcessId();
        ReportHelper.removeDimMemRelationCache(getView().getPageCache(), processId);
    }
    
	/**
	 * Each paste position is converted to a point where y is the row and x is the column. The
	 * spread manager is cached once after all infos are applied, not once per info.
	 */
	private void floatPasteUpdate(List<FloatPasteInfo> infos) {
		IModelCacheHelper modelCacheHelperUpdated = getModelCacheHelper(getModelId(), true);
		for(FloatPasteInfo info:infos) {
			Member tempm = modelCacheHelperUpdated.getMember(info.getDimNumber(),  info.getViewId(), info.getNumber());
			Point point = ExcelUtils.pos2Point(info.getPosition());
			AreaInfo areaInfo = ebSpreadManager.getAreaInfoByRowCol(point.y,point.x);
			
			AutoFloatHelper floatHelper = new AutoFloatHelper(getView(), ebSpreadManager, getspreadContainer(), getTemplateModel());
			floatHelper.setMemberDisplayType(getMemberDisplayType());
			floatHelper.setValueIntoSpreadManager(Lists.newArrayList(tempm), areaInfo.getMultiAreaManager(), point.y, point.x, true,null);
		}
		cacheSpreadManager();
	}
	
	/**
	 * Applies an F7 selection to a spread cell. Cells at or past the data start are value cells;
	 * all other cells are float header cells. endSpreadProxy runs on every exit path, including
	 * the early returns.
	 */
	public void setSpreadF7Item(F7ItemFillBackArgs arg) {
		try {
		    AreaInfo areaInfo = null;
		    if (getSpreadManager() == null || (areaInfo = getSpreadManager().getAreaInfoByRowCol(arg.getR(), arg.getC())) == null) {
		        return;
		    }
			
			MultiAreaManager multiAreaManager = areaInfo.getMultiAreaManager();
			if(arg.getR()>=multiAreaManager.getValueAreaStart().getData_row_start() && arg.getC()>=multiAreaManager.getValueAreaStart().getData_col_start()) {
				// 处理枚举翻译,直接替换掉数值区的内容
				Long id = (Long) arg.getId();
				QFilter f = new QFilter("entryid", "=", id);
				// Only entries found in eb_enumvalue are handled in the value area. Any other
				// selection there returns without changing the cell.
				if (QueryServiceHelper.exists("eb_enumvalue", new QFilter[] {f})) {
					// 通过枚举取值，记录审批台账
					ECell cell = multiAreaManager.getData().getECell(areaInfo.getRelativerow(), areaInfo.getRelativecol());
					Object oldValue = cell.getValue();
	                cell.setValue(arg.getName());
	                
	                // 是否需要审批后续调整
					Long modelId = getSpreadManager().getModelobj().getId();
					boolean needApproveAjust = ApproveAdjustUtils.getInstance().approveAdjust(modelId,
							getSpreadManager().getReportProcessId(), getView(), getApproveBillId());
					// When approval adjustment applies, the change is recorded in the adjustment
					// cache instead of being marked as a plain change. If canAdjust rejects it, a
					// tip is shown and the spread manager is not cached.
					if (needApproveAjust) {
	                	Map<String, String> row2Memmap = getMemberMapByCell(cell.getRow() + areaInfo.getRow_start(), cell.getCol() + areaInfo.getCol_start());
	                	try {
	                		IModelCacheHelper modelCacheHelper = getSpreadManager().getModelCacheHelper();
							AdjustParam param = CommonUtils.getAdjustParam(modelId);
							Long bizModelId = ebSpreadManager.getBusModelid();
							Long datasetId = ebSpreadManager.getDatasetid();
							Map<String, Long> dimemsionViews = ebSpreadManager.getDimemsionViews();
							Map<String, String> viewDimemsionMap = AdjustDecomposeServiceHelper.getDimViewMapFix(dimemsionViews, row2Memmap, modelCacheHelper, areaInfo.getMultiAreaManager().getAreaIndex());
							AdjustServiceHelper.canAdjust(modelCacheHelper, bizModelId, datasetId, viewDimemsionMap, row2Memmap, param, getView().getPageCache().get("current_report_status"));
						} catch (KDBizException e) {
							getView().showTipNotification(e.getMessage());
							return;
						}
	                	//去除自定义维度成员的none成员
	                	String jsonKey = JSON.toJSONString(AdjustServiceHelper.removeCustomDimNoneMember(row2Memmap, getModelCacheHelper()));
	                	String posString = ExcelUtils.xy2Pos(cell.getCol() + areaInfo.getCol_start(), cell.getRow() + areaInfo.getRow_start());
	                	// The key pageId#processId must match the one used for the member-change
	                	// records below, so both kinds of change land in the same adjustment
	                	// cache.
	                	String cacheKey = getView().getPageId() + '#' + getProcessId();
	                	AdjustRecordHelper.saveAdjCellsCache(cacheKey, posString, jsonKey, oldValue, arg.getName());
	                	
	    				Object adjPageModel = getView().getPageCache().get("adjPageModel_" + getProcessId());
	    				// The adjustment record page is only notified when its model exists in the
	    				// page cache.
	    				if (adjPageModel != null) {
							CommandParam cmd = new CommandParam("bgm_rptpreparation", "eb_adjustrecord", "updateValue", new Object[] {posString, jsonKey, oldValue, arg.getName()});
							sendMsg(getView(), cmd);
						}
	                	
	                } else {
	    				cell.setChangeVal(true);
	                }
					// 记录本格有变化
					cell.setUserObject("ut", TimeServiceHelper.now());
					areaInfo.getMultiAreaManager().getData().getDataSheet().setIsdatachanged(true);
					
					getspreadContainer().updateCellValue2(Collections.singletonList(new ECell(arg.getR(), arg.getC(),arg.getName())));
					cacheSpreadManager();
			      }
				
				return;
			}
			Map<String, Integer> rowDimIndex = TemplateHelper.getDimPosMap(multiAreaManager.getRowHeaders());
			Map<String, Integer> colDimIndex = TemplateHelper.getDimPosMap(multiAreaManager.getColHeaders());
			// A float-on value of 0 means the area floats on rows. In that case the dimension
			// comes from the row headers, indexed by the cell's relative column; otherwise it
			// comes from the column headers, indexed by the relative row.
			boolean floatonrow = areaInfo.getMultiAreaManager().getFloatonWhere()==0;
			
			Map<String, Long> dimemsionViews = getSpreadManager().getDimemsionViews();
			
			String dimnumber;
			if(floatonrow) {
				dimnumber =TemplateHelper.getDimNumByPos(rowDimIndex, areaInfo.getRelativecol());
			} else {
				dimnumber = TemplateHelper.getDimNumByPos(colDimIndex, areaInfo.getRelativerow());
			}

			List<Member> members = Lists.newArrayListWithExpectedSize(128);
			if(kd.bos.dataentity.utils.StringUtils.isEmpty(arg.getName()) && kd.bos.dataentity.utils.StringUtils.isEmpty(arg.getNumber())) {
				 // With both name and number empty, members is set to null, which is how the
				 // helper is asked to clear the float cell.
				 members = null;	
			}else {
				 Member member = getModelCacheHelper().getMember(dimnumber, DimensionViewServiceHelper.getViewId(dimemsionViews, dimnumber,areaInfo.getMultiAreaManager().getAreaIndex()), arg.getNumber());
				 // An unknown member number leaves the spread unchanged.
				 if(member == null) return;
				 members.add(member);
			}
	
			IEbSpreadManager spreadManager = getSpreadManager();
			List<Map<String, Object>> updateMembers = new ArrayList<>();
			AutoFloatHelper autoFloatHelper = new AutoFloatHelper(getView(), spreadManager, getspreadContainer(), getTemplateModel());
			autoFloatHelper.setMemberDisplayType(getMemberDisplayType());
			autoFloatHelper.setActionType("cellf7");
			autoFloatHelper.setValueIntoSpreadManager(members, areaInfo.getMultiAreaManager(), arg.getR(), arg.getC(),true,updateMembers);
			
			// The helper fills updateMembers, so it is empty when no member actually changed.
			if(!updateMembers.isEmpty()) {
				AdjustRecordHelper.saveAdjCellsCache(getView().getPageId() + '#' + ebSpreadManager.getReportProcessId(), updateMembers);
				Object adjPageModel = getView().getPageCache().get("adjPageModel_" + getProcessId());
				if (adjPageModel != null) {
					CommandParam cmd = new CommandParam("bgm_rptpreparation", "eb_adjustrecord", "changeMember", new Object[] {updateMembers});
					sendMsg(getView(), cmd);
				}
			}
			cacheSpreadManager();
		}finally {
			endSpreadProxy();
		}
	}
	

	/**
	 * The model is built only once and then returned as is. It is taken from the page cache, then
	 * from the show parameter, and an empty FixTemplateModel is used when neither holds one.
	 */
	@Override
	public ITemplateModel getTemplateModel() {
		
		if(templateModel != null) return templateModel;
		String template = getPageCache().get("TemplateModel");
		if(kd.bos.dataentity.utils.StringUtils.isEmpty(template)) template = (String) getView().getFormShowParameter().getCustomParam("TemplateModel");
		if(kd.bos.dataentity.utils.StringUtils.isEmpty(template)){
			templateModel = new FixTemplateModel();
		}else{
			templateModel = FixtemplateSerializerUtil.read(template);
            if (kd.bos.dataentity.utils.StringUtils.isNotBlank(getCurrentEntityViewId())) {
                long currentEntityViewId = Long.parseLong(getCurrentEntityViewId());
                Optional<IPageDimensionEntry> optional = templateModel.getPagemembentry().stream().filter(entry -> SysDimensionEnum.Entity.getNumber().equals(entry.getDimension().getNumber())).findFirst();
                // The entity view id overrides the template only when it is positive and the
                // template has an Entity page dimension.
                if (currentEntityViewId > 0 && optional.isPresent()) {
                    templateModel.getDimemsionViews().put(SysDimensionEnum.Entity.getNumber(), currentEntityViewId);
                }
            }
		}
		BgTemplate templateBaseInfo = getTemplateBaseInfo();
		if (templateBaseInfo != null) {
			// A base info that has only a dataset gets its business model resolved from that
			// dataset.
			if (templateBaseInfo.getBizModel() == null && templateBaseInfo.getDatasetID() != null) {
				Long bizModelId = getModelCacheHelper().getBusModelByDataSet(templateBaseInfo.getDatasetID());
				templateBaseInfo.setBizModel(bizModelId);
			}
			templateModel.setTemplateBaseInfo(templateBaseInfo);
		}

		// The changed data unit applies only when a report process is present.
		if (IDUtils.isNotNull(getProcessId())) {
			String changedUnit = getSettingDataUnit();
			if (templateModel.getTemplateBaseInfo() != null
					&& kd.bos.dataentity.utils.StringUtils.isNotEmpty(changedUnit)) {
				templateModel.getTemplateBaseInfo().setDataunit(changedUnit);
			}
		}
		setTemplatePageEntity(templateModel);
		// 应用用户自定义样式
		templateModel.getAreaRanges().forEach(multiAreaSetting -> multiAreaSetting.setUserStyle(getUserStyleFromSysParam(templateModel.getModelId())));
		if (isCentralBill() && CollectionUtils.isNotEmpty(templateModel.getFilterDims())) {
			ApproveBillInfo approveBillInfo = getApproveBillInfo();
			if(approveBillInfo!=null) {
				Set<String> centralRelDimInfo = CentralRelationShotService.getInstance().getCentralRelDimInfo(approveBillInfo.getFid());
				log.info("template filterDim:{} ,central dim:{}",templateModel.getFilterDims(),centralRelDimInfo);
				// For central bills, the filter dimensions covered by the central relation are
				// removed from the model itself.
				templateModel.getFilterDims().removeAll(centralRelDimInfo);
				log.info("after hidden filter:{}",templateModel.getFilterDims());
			}
			
		}
		return templateModel;
	}
	
	/**
	 * The given model replaces the cached one, so getTemplateModel returns it without rebuilding.
	 */
	@Override
	public void setTemplateModel(ITemplateModel templateModel) {
		this.templateModel = templateModel;
	}
	
	// 模板信息设置
	private BgTemplate getTemplateBaseInfo(){
		BgTemplate baseInfo = null;
        String templateinfo = getPageCache().get("bgtemplate_info");
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(templateinfo)) {
            templateinfo = (String)this.getView().getFormShowParameter().getCustomParam("bgtemplate_info");
        }
		if(kd.bos.dataentity.utils.StringUtils.isNotEmpty(templateinfo)){
			baseInfo = (BgTemplate) ObjectSerialUtil.deSerializedBytes(templateinfo);
		}
		return baseInfo;
	}

	@Override
	public Long getModelId() {
		Long _modelId = IDUtils.toLong(getPageCache().get("KEY_MODEL_ID"));
		if (IDUtils.isNull(_modelId)) {
			_modelId = IDUtils.toLong(PluginUtils.getCustomParams(getView(), "KEY_MODEL_ID"));
			if (IDUtils.isNotNull(_modelId)) {
				getPageCache().put("KEY_MODEL_ID", _modelId.toString());
			}
		}
		if (IDUtils.isNull(_modelId)) {
			BgTemplate bgTemplate = getTemplateBaseInfo();
			if (bgTemplate != null) {
				_modelId = bgTemplate.getModelID();
			} else {
				_modelId = getTemplateModel().getModelId();
			}
			if (IDUtils.isNotNull(_modelId)) {
				getPageCache().put("KEY_MODEL_ID", _modelId.toString());
			}
		}
		return _modelId;
	}
	
	/**
	 * This writes to the same key that getTemplateModel reads first. It does nothing before the
	 * model has been built or set.
	 */
	public void cacheTemplateModel() {
		if(templateModel != null) getPageCache().put("TemplateModel", FixtemplateSerializerUtil.toJson(templateModel));
	}
	
}
