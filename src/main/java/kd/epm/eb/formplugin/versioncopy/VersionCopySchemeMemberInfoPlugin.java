/*
 * Shows, one row per dimension, which members a version-copy scheme selects, and writes the result
 * into a grid. When a scheme id is passed, fillEntry loads the saved scheme, parses its JSON
 * condition list and keeps only the normal-type conditions. A scheme without JSON falls back to
 * two fixed rows built from its data-type and budget-period sub-entries. Without an id, the model
 * and JSON come straight from the show parameters and fillBillList renders every condition
 * unfiltered. Both paths resolve dimensions through the model cache and wrap their row writes in
 * beginInit/endInit.
 */
package kd.epm.eb.formplugin.versioncopy;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.lazytree.versionCopy.VersionCopyUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.versioncopy.CopyConditionTypeEnum;
import kd.epm.eb.common.versioncopy.VersionCopyConditionDto;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 版本复制方案成员信息
 */
public class VersionCopySchemeMemberInfoPlugin extends AbstractFormPlugin {
    /**
     * Grid key; each fill deletes all its rows before rebuilding, so earlier content never
     * survives a refill.
     */
    private static final String ENTRYENTITY = "entryentity";
    private static final Log log = LogFactory.getLog(VersionCopySchemeMemberInfoPlugin.class);

    public VersionCopySchemeMemberInfoPlugin() {
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.fillEntry();
    }

    /**
     * Picks the data source from the show parameters; every early return only logs and leaves the
     * grid as it was.
     */
    private void fillEntry() {
        Object pkid = this.getView().getFormShowParameter().getCustomParam("pkid");
        // No saved scheme: render the conditions the caller passed directly.
        if (null == pkid) {
            // 特殊处理 直接取视图记录 作为查询参数
            String model = (String)this.getView().getFormShowParameter().getCustomParam("model");
            String dimmemberjson = (String)this.getView().getFormShowParameter().getCustomParam("dimmemberjson");
            // Both values must be non-empty; if either is missing, control falls through to the
            // log below and no rows are written.
            if (!StringUtils.isEmpty(model) && !StringUtils.isEmpty(dimmemberjson)) {
                // The model parameter arrives as a string and is converted to the long id the
                // cache lookup expects.
                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(IDUtils.toLong(model));
                if (modelCacheHelper == null) {
                    log.info("modelcachehelper is null");
                    return;
                }

                this.fillBillList(dimmemberjson, modelCacheHelper);
                return;
            }
            log.info("model:{} dimmemberjson:{}",model,dimmemberjson);
        } else {
            Long schemeId = IDUtils.toLong(pkid);
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(schemeId, "eb_versioncopyscheme");

            if (dynamicObject == null) {
                log.info("scheme is null");
                return;
            }
            String dimmemberjson = dynamicObject.getString("dimmemberjson");
            DynamicObject model = dynamicObject.getDynamicObject("model");
            if (model == null) {
                log.info("model is null");
                return;
            }
            int index;
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(model.getLong("id"));
            if (modelCacheHelper == null) {
                log.info("modelcachehelper is null");
                return;
            }
            // Starts at -1 and is incremented before use, so the first condition writes row 0.
            index = -1;
            if (StringUtils.isNotEmpty(dimmemberjson)) {
                List<VersionCopyConditionDto> versionCopyConditionDtos = SerializationUtils.fromJsonStringToList(dimmemberjson, VersionCopyConditionDto.class);
                if (CollectionUtils.isNotEmpty(versionCopyConditionDtos)) {
                    // 只保留普通类型的条件
                    versionCopyConditionDtos = versionCopyConditionDtos.stream().filter(x -> CopyConditionTypeEnum.NORMAL.getCode().equals(x.getType())).collect(Collectors.toList());

                    // The rows must exist before setValue can address them by index;
                    // batchCreateNewEntryRow creates them all empty.
                    this.getModel().deleteEntryData(ENTRYENTITY);
                    this.getModel().batchCreateNewEntryRow(ENTRYENTITY, versionCopyConditionDtos.size());
                    // Every value write below sits between beginInit and the endInit after the
                    // loop; the pair must stay balanced.
                    this.getModel().beginInit();

                    for (VersionCopyConditionDto versionCopyConditionDto : versionCopyConditionDtos) {
                        // The index advances even when the dimension is skipped, so later
                        // conditions keep their positions. For conditions [A, unknown, C], rows 0
                        // and 2 are filled and row 1 stays blank.
                        ++index;
                        Dimension dimension = modelCacheHelper.getDimension(versionCopyConditionDto.getDimNumber());
                        if (dimension == null) {
                            log.info("dimension is null :{}", versionCopyConditionDto.getDimNumber());
                            continue;
                        }
                        this.getModel().setValue("dim", dimension.getId(), index);

                        Long viewId = versionCopyConditionDto.getViewId();
                        // The view column is filled only when IDUtils reports the view id as
                        // non-null; otherwise it keeps its default.
                        if (IDUtils.isNotNull(viewId)) {
                            this.getModel().setValue("dimview", viewId, index);
                        }

                        List<MemberCondition> conditions = versionCopyConditionDto.getConditions();
                        if (CollectionUtils.isNotEmpty(conditions)) {
                            List<String> memberInfo = new ArrayList<>(16);
                            for (MemberCondition condition : conditions) {
                                // Each condition becomes its display name plus the label of its
                                // range, and the parts are joined with commas. For names "X" and
                                // "Y" with range labels L1 and L2, the result is "XL1,YL2".
                                String name = VersionCopyUtils.getMemberConditionName(dimension, viewId, condition);
                                // An unknown range value gives null here, and the name is then
                                // added without a label.
                                RangeEnum rangeByVal = RangeEnum.getRangeByVal(condition.getRange());
                                if (rangeByVal != null) {
                                    memberInfo.add(name + rangeByVal.getName());
                                } else {
                                    memberInfo.add(name);
                                }
                            }

                            // The member column is set only when the dimension has conditions;
                            // otherwise the row shows just the dimension and view.
                            this.getModel().setValue("member", String.join(",", memberInfo), index);
                        }
                    }

                    this.getModel().endInit();
                }
            } else { // 旧的数据默认取数据类型和预算期间的成员
                // The fallback always has exactly two rows: row 0 for data type and row 1 for
                // budget period.
                this.getModel().deleteEntryData(ENTRYENTITY);
                this.getModel().batchCreateNewEntryRow(ENTRYENTITY, 2);

                // Takes the data-type names from the scheme's ent_datatype sub-entry, in their
                // stored order.
                List<String> ent_datatype = dynamicObject.getDynamicObjectCollection("ent_datatype").stream().map(x -> x.getString("datatype.name")).collect(Collectors.toList());
                // No null check here, unlike the JSON path: the data-type dimension is expected to
                // exist in the model.
                Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.DataType.getNumber());
                this.getModel().beginInit();

                this.getModel().setValue("dim", dimension.getId(), 0);
                // Because the label is part of the separator, it follows every name except the
                // last. For ["A","B"] the result is "A" + label + ",B".
                this.getModel().setValue("member", String.join(RangeEnum.ONLY.getName() + ",", ent_datatype), 0);

                Dimension periodDim = modelCacheHelper.getDimension(SysDimensionEnum.BudgetPeriod.getNumber());
                this.getModel().setValue("dim", periodDim.getId(), 1);
                // Budget-period names come from the ent_period sub-entry and are joined the same
                // way for row 1.
                List<String> ent_periodtype = dynamicObject.getDynamicObjectCollection("ent_period").stream().map(x -> x.getString("period.name")).collect(Collectors.toList());
                this.getModel().setValue("member", String.join(RangeEnum.ONLY.getName() + ",", ent_periodtype), 1);

                this.getModel().endInit();
            }
        }
    }

    /**
     * Same rendering as the saved-scheme JSON path, but without the normal-type filter, so
     * conditions of every type get a row. Empty JSON or an empty parsed list leaves the grid
     * untouched.
     */
    private void fillBillList(String dimmemberjson, IModelCacheHelper modelCacheHelper) {
        // Row position; it starts before row 0 and also advances over conditions whose dimension
        // is skipped.
        int index = -1;
        if (StringUtils.isNotEmpty(dimmemberjson)) {
            List<VersionCopyConditionDto> versionCopyConditionDtos = SerializationUtils.fromJsonStringToList(dimmemberjson, VersionCopyConditionDto.class);
            if (CollectionUtils.isNotEmpty(versionCopyConditionDtos)) {
                this.getModel().deleteEntryData(ENTRYENTITY);
                this.getModel().batchCreateNewEntryRow(ENTRYENTITY, versionCopyConditionDtos.size());
                this.getModel().beginInit();

                for (VersionCopyConditionDto versionCopyConditionDto : versionCopyConditionDtos) {
                    ++index;
                    Dimension dimension = modelCacheHelper.getDimension(versionCopyConditionDto.getDimNumber());
                    if (dimension == null) {
                        log.info("dimension is null :{}", versionCopyConditionDto.getDimNumber());
                        continue;
                    }
                    this.getModel().setValue("dim", dimension.getId(), index);

                    Long viewId = versionCopyConditionDto.getViewId();
                    if (IDUtils.isNotNull(viewId)) {
                        this.getModel().setValue("dimview", viewId, index);
                    }

                    List<MemberCondition> conditions = versionCopyConditionDto.getConditions();
                    if (CollectionUtils.isNotEmpty(conditions)) {
                        List<String> memberInfo = new ArrayList<>(16);
                        for (MemberCondition condition : conditions) {
                            String name = VersionCopyUtils.getMemberConditionName(dimension, viewId, condition);
                            RangeEnum rangeByVal = RangeEnum.getRangeByVal(condition.getRange());
                            if (rangeByVal != null) {
                                memberInfo.add(name + rangeByVal.getName());
                            } else {
                                memberInfo.add(name);
                            }
                        }

                        this.getModel().setValue("member", String.join(",", memberInfo), index);
                    }
                }

                this.getModel().endInit();
            }
        }
    }

}
