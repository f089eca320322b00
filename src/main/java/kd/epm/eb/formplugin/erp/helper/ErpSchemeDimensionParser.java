/*
 * Walks the dimension members of a template and records, in the shared DisSchemeContext, the ids
 * of the members that resolve through the model cache. The list overload classifies each entry as
 * Property, Var or Member and hands it to the single-member parse, which acts only on Member
 * entries. setTemplateModel must be called before any parse, because the single-member path reads
 * views and the dataset id from the template model. Results build up in
 * schemeContext.getSelectedMemberIds(), keyed first by dimension number and then by view id.
 */
package kd.epm.eb.formplugin.erp.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kd.epm.eb.business.erp.dto.DisSchemeContext;
import kd.epm.eb.business.erp.templateparse.IErpSchemeTemplateParser;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.enums.dimensionEnums.ViewMemberSourceEnum;
import kd.epm.eb.common.enums.template.TemplateAreaEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

public class ErpSchemeDimensionParser implements IErpSchemeTemplateParser {
    private DisSchemeContext schemeContext;
    private IModelCacheHelper modelCacheHelper;
    private ITemplateModel templateModel;


    public ErpSchemeDimensionParser(DisSchemeContext schemeContext, IModelCacheHelper modelCacheHelper) {
        this.schemeContext = schemeContext;
        // This mutates the passed context so that parse can call computeIfAbsent on the map
        // without a null check.
        if (schemeContext.getSelectedMemberIds() == null) {
            schemeContext.setSelectedMemberIds(new HashMap<>(16));
        }
        this.modelCacheHelper = modelCacheHelper;
    }

    public void setTemplateModel(ITemplateModel templateModel) {
        this.templateModel = templateModel;
    }


    @Override
    public boolean parse(RangeF7PropertyCataEnum rangeF7PropertyCataEnum, TemplateAreaEnum area, String areaIndex, String dimNumber, IDimensionMember member, int index, String type) {

        // 现在只需要处理读取的成员维度相关的成员维度
        if (RangeF7PropertyCataEnum.Member == rangeF7PropertyCataEnum && member != null) {
            // The dimension-level view is the default. It is replaced by an area-level view under
            // the key dimNumber_areaIndex when that key is present; for example, dimension X in
            // area 2 looks up X_2.
            Long viewId = templateModel.getDimensionView().get(dimNumber);
            if (areaIndex != null) { //如果指定了区域且有区域级别视图，就获取区域级别视图
                String viewkey = dimNumber + "_" + areaIndex;
                if (templateModel.getDimensionView().get(viewkey) != null) {
                    viewId = templateModel.getDimensionView().get(viewkey);
                }
            }
            // For the Account dimension the map key becomes the template's dataset id. For other
            // dimensions with no view the key falls back to 0L.
            if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                viewId = templateModel.getTemplateBaseInfo().getDatasetID(); // 取模板主数据集id
            } else if (viewId == null) {
                viewId = 0L;
            }
            // _viewId is used only for the cache lookup. For Account it is 0L, so a dataset id of
            // 100 means the member is looked up under view 0 but stored under key 100.
            Long _viewId = viewId;
            if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                _viewId = 0L;
            }

            Member m = null;
            // 再通过成员id或者成员编码去获取成员
            if (IDUtils.isNull(member.getId())) {
                if (StringUtils.isNotEmpty(member.getNumber())) {
                    m = modelCacheHelper.getMember(dimNumber, _viewId, member.getNumber());
                }
            } else {
                m = modelCacheHelper.getMember(dimNumber, _viewId, member.getId());
            }
            if (m != null) { // 能获取到
                // The dimension and view buckets are created before the preset and Entity checks.
                // A skipped member can therefore still leave an empty list for its view.
                schemeContext.getSelectedMemberIds().computeIfAbsent(dimNumber, k -> new HashMap<>(16))
                        .computeIfAbsent(viewId, k -> new ArrayList<>(16));

                boolean isPreset = false;
                // Dimensions in View.NoViewDimNums compare the member source with the
                // MemberSourceEnum PRESET index. All other dimensions use the ViewMemberSourceEnum
                // PRESET index.
                if (View.NoViewDimNums.contains(dimNumber)) {
                    isPreset = MemberSourceEnum.PRESET.getIndex().equals(m.getSource());
                } else {
                    isPreset = ViewMemberSourceEnum.PRESET.getIndex().equals(m.getSource());
                }

                // The bucket is a list, so a member parsed twice is appended twice.
                if (!isPreset && !SysDimensionEnum.Entity.getNumber().equals(dimNumber)) { //预置成员不形成数据、另外组织不需要存储
                    schemeContext.getSelectedMemberIds().get(dimNumber).get(viewId).add(m.getId());
                }
            }
        }
        // Returns true in every case, including unresolved, preset, Entity and non-Member entries.
        return true;
    }

    @Override
    public void parse(TemplateAreaEnum templateAreaEnum, String areaIndex, String dimNumber, List<? extends IDimensionMember> members, int index, String type) {
        // A null list is ignored. index and type pass through to each call unchanged.
        if (members != null) {
            for (IDimensionMember member : members) {
                RangeF7PropertyCataEnum rangeF7PropertyCataEnum = RangeF7PropertyCataEnum.Member;
                // 判断类型
                if (RangeF7PropertyCataEnum.Property.getIndex().equals(member.getType())) {
                    rangeF7PropertyCataEnum = RangeF7PropertyCataEnum.Property;
                } else if (TemplateVarCommonUtil.checkIsVar(member.getNumber(), dimNumber)) { // 不处理读取的成员维度相关的动态变量
                    rangeF7PropertyCataEnum = RangeF7PropertyCataEnum.Var;
                }
                parse(rangeF7PropertyCataEnum, templateAreaEnum, areaIndex, dimNumber, member, index, type);
            }
        }

    }
}
