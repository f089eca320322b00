/*
 * Computes and writes offset corrections for a report's save requests. It first copies each save
 * request, keeping only cells flagged isMi whose metric is in the model's aggregated-metric set.
 * It then compares each kept cell's reported value with the value already stored at the same
 * members, and writes any nonzero difference to the single entity given in the "offsetChildren"
 * param. The write is an incremental save with permission checking, and the changed cells it
 * returns are passed to a remote dependent rule chain. Nothing happens without save requests, a
 * spread manager, a form view and that param.
 */
package kd.epm.eb.formplugin.report.reportview.command.datahandle;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.business.decompose.service.DataDecomposeService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.log.Stats;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.common.params.ParamServiceHelper;
import kd.epm.eb.common.rule.execute.RuleExecuteTypeEnum;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.MetricUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.adjustrecord.AdjustRecordHelper;
import kd.epm.eb.olap.service.biztemplate.SaveBizTemplate;
import kd.epm.eb.olap.service.request.Options;
import kd.epm.eb.olap.service.request.SaveRequest;
import kd.epm.eb.spread.utils.MergerIntegrationUtils;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections4.CollectionUtils;

/**
 * Only the fix hook is implemented, so handleData keeps the interface's empty default unless a
 * subclass overrides it.
 */
public class FixMergerIntegrationDataHandle implements IReportDataHandle {

    private static final Log log = LogFactory.getLog(FixMergerIntegrationDataHandle.class);
    @Override
    public void handleDataFix(ReportDataHandleContext handleContext){

        List<SaveRequest> saveRequestList = handleContext.getSaveRequestList();
        if(CollectionUtils.isNotEmpty(saveRequestList)
                && handleContext.getEbSpreadManager() != null && handleContext.getFormView() != null){
            Long modelId =  handleContext.getEbSpreadManager().getModelobj().getId();

            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

            Set<String> metricNumberHasAgg = MetricUtils.getMetricNumberHasAgg(modelId);
            // Presence of the "isImportdata" key, whatever its value, forces this flag off, so
            // imports never produce offset writes.
            boolean canMergerIntegration = MergerIntegrationUtils.canMergerIntegration(handleContext.getEbSpreadManager(), handleContext.getFormView());
            Map<String, Object> params = handleContext.getParams();
            if (params.containsKey("isImportdata")){
                canMergerIntegration = false;
            }
            Object offsetChildren = handleContext.getParams().get("offsetChildren");
            // Returns before any query, so a missing param means no copies, no saves and no rule
            // chain.
            if(offsetChildren == null){
                log.info("offsetChildren is null");
                return;
            }
            //构建新的redport
            List<SaveRequest> mergerSaveRequest = new ArrayList<>(16);
            // When merging is not allowed or no metric has aggregation, mergerSaveRequest stays
            // empty and the later block is skipped.
            if(canMergerIntegration && CollectionUtils.isNotEmpty(metricNumberHasAgg)){
                for(SaveRequest saveRequest : saveRequestList){

                    SaveRequest mergeSave = new SaveRequest();
                    try {
                        BeanUtils.copyProperties(mergeSave, saveRequest);
                    }catch (Exception e){
                        log.error("copyproperties error:", e);
                    }
                    mergerSaveRequest.add(mergeSave);

                    // A request with empty datas adds its copy unchanged; the filtered list
                    // replaces the copy's datas only when there was something to filter.
                    if(CollectionUtils.isNotEmpty(saveRequest.getDatas())){
                        List<BGCell> mergeData = new ArrayList<>(16);
                        // 只保留有汇总的指标且isMi的数据
                        for(BGCell data : saveRequest.getDatas()){
                            String metricNumber = data.getMemberMap().get(SysDimensionEnum.Metric.getNumber());
                            if(metricNumberHasAgg.contains(metricNumber) &&  data.isMi()){
                                mergeData.add(data);
                            }
                        }


                        mergeSave.setDatas(mergeData);
                    }
                }
            }
            if(CollectionUtils.isNotEmpty(mergerSaveRequest)){
                Map<String, Long> dimemsionViews = handleContext.getEbSpreadManager().getDimemsionViews();
                Set<String> currentEntityOffsetChildren = (Set<String>)offsetChildren;
                Long datasetID = handleContext.getTemplateModel().getTemplateBaseInfo().getDatasetID();
                List<Dimension> dimensionList = modelCacheHelper.getDimensionList(datasetID);
                // Exactly one offset child is required, so zero or several children write nothing.
                if(CollectionUtils.isNotEmpty(currentEntityOffsetChildren) && currentEntityOffsetChildren.size() ==1){

                    String next = currentEntityOffsetChildren.iterator().next();

                    Stats stats = new Stats("reportmergerSave");
                    for(SaveRequest saveRequest : mergerSaveRequest){
                        List<BGCell> datas = saveRequest.getDatas();
                        // These member maps query the stored values for every kept cell in one
                        // call, keyed by MembersKey for lookup below.
                        List<Map<String, String>> memberMaps = datas.stream().map(k -> k.getMemberMap()).collect(Collectors.toList());
                        if (CollectionUtils.isEmpty(memberMaps)){
                            continue;
                        }
                        Map<MembersKey, BGCell> cellValues = DataDecomposeService.getInstance().queryValuesByMemberKey(handleContext.getTemplateModel().getTemplateBaseInfo().getId(),
                                modelId, datasetID, dimemsionViews, memberMaps);

                        List<BGCell> newDatas = new ArrayList<>(datas.size());

                        // Each cell is copied before editing so the entity swap and new value
                        // never touch the BGCell held by the original request.
                        for (BGCell data : datas){
                            BGCell tempData = new BGCell();
                            try {
                                BeanUtils.copyProperties(tempData, data);
                            } catch (IllegalAccessException |InvocationTargetException e) {
                                log.error(e.getMessage(), e);
                                throw new KDBizException(e.getMessage());
                            }
                            Map<String, String> memberMap = tempData.getMemberMap();
                            // The key is built from the cell's original members, before the entity
                            // is swapped, so the stored value compared is the one at the cell's
                            // own coordinates, not at the offset entity.
                            MembersKey membersKey = AdjustRecordHelper.getMembersKey(memberMap, dimensionList);
                            Map<String, String> offsetMap = new HashMap<>(16);
                            offsetMap.putAll(memberMap);
                            offsetMap.put(SysDimensionEnum.Entity.getNumber(), next);
                            Object value = tempData.getValue();
                            BigDecimal reportValue = BigDecimal.ZERO;
                            Object olapValue = null;
                            // Null or empty values count as zero. A non-BigDecimal value is parsed
                            // from its string with commas removed, so "1,200.50" becomes 1200.50,
                            // and a non-numeric string makes the BigDecimal constructor throw
                            // NumberFormatException.
                            if (value != null && !StringUtils.isEmpty(value.toString())){
                                if (!(value instanceof BigDecimal)){
                                    value = value.toString().replaceAll(",","");
                                    reportValue = new BigDecimal(value.toString());
                                }else if (value instanceof BigDecimal){
                                    reportValue =  ConvertUtils.toDecimal(value);
                                }
                            } else {
                                reportValue = BigDecimal.ZERO;
                            }
                            if (cellValues.containsKey(membersKey)){
                                BGCell bgCell =  cellValues.get(membersKey);
                                olapValue = bgCell.getValue();
                            }
                            // A combination with no stored cell counts as zero, so the whole
                            // reported value becomes the difference.
                            if (olapValue == null){
                                olapValue = BigDecimal.ZERO;
                            }
                            // Example: reported 1200.50 with stored 1000 gives 200.50 to write;
                            // reported empty with stored 300 gives -300.
                            reportValue = reportValue.subtract(ConvertUtils.toDecimal(olapValue));
                            // Equal values give a zero difference and the cell is dropped, so
                            // unchanged cells cause no write.
                            if (reportValue.compareTo(BigDecimal.ZERO) == 0){
                                continue;
                            }
                            // The entity is replaced only now, so the difference lands on the
                            // single offset child while all other dimensions keep the cell's
                            // members.
                            tempData.setMemberMap(offsetMap);
                            tempData.setValue(reportValue);
                            newDatas.add(tempData);
                        }

                        if(CollectionUtils.isNotEmpty(newDatas)){
                            SaveBizTemplate saveBizTemplate = SaveBizTemplate.newInstance();
                            OlapWriteOption writeOption = new OlapWriteOption();
                            writeOption.setValidPerm(true);
                            saveBizTemplate.setOlapWriteOption(writeOption);

                            // Incremental writing is set on the same option object already
                            // attached to the template, and what is written here are differences,
                            // not full values.
                            writeOption.setIncrement(true);
                            // The copied request is reused for the save, with its datas replaced
                            // by the differences; its other properties come from the original
                            // request.
                            saveRequest.setDatas(newDatas);
                            Stats.StatItem doSave = stats.createStatItem("do Save");
                            List<BGCell> changedCells = saveBizTemplate.doService(saveRequest);
                            doSave.close();
                            // The rule chain runs only when the save reports changed cells, once
                            // per saved request.
                            if(CollectionUtils.isNotEmpty(changedCells )){
                                calcChain(modelId,datasetID, saveRequest, changedCells);
                            }
                        }
                    }
                }
            }
        }
    }

    private void calcChain(Long modelId,Long datasetID, SaveRequest saveRequest, List<BGCell> changedCells) {
        String appId = "eb";
        // The target application id comes from the BCS_SERVICE_APPID parameter lookup, with "eb"
        // passed as the second argument.
        String _appId = ParamServiceHelper.queryParam("BCS_SERVICE_APPID", appId);
        Options options = new Options();
        options.setViewMap(saveRequest.getViewMap());
        // Calls executeRuleChain with a null first argument, the dataset, model, changed cells and
        // the DEPEN execute type, plus options carrying the save request's view map.
        DispatchServiceHelper.invokeBizService("epm", _appId, "RuleExecutionService", "executeRuleChain",
                new Object[] { null, datasetID, modelId, changedCells, RuleExecuteTypeEnum.DEPEN.getType(), options });

    }

}
