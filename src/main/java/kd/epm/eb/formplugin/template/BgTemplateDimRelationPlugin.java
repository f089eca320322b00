/*
 * Checks whether the members set on a budget template's hidden dimensions fall within the
 * dimension relations the template enables, and shows a tip on the form when they do not. It
 * builds the relation map, collects the fixed hidden members of the related dimensions, and checks
 * them against the model cache. The class keeps no state.
 */
package kd.epm.eb.formplugin.template;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public class BgTemplateDimRelationPlugin {

    /**
     * Returns a new instance on every call.
     */
    public static BgTemplateDimRelationPlugin getInstance() {
        return new BgTemplateDimRelationPlugin();
    }

    private BgTemplateDimRelationPlugin() {
    }

    /**
     * 校验是否支持维度关系，以及判断隐藏维度设置的值是否在维度关系成员中
     */
    public boolean invalidHideDimRelation(ITemplateModel templateModel, IFormView formView) {
        // Returns true only when the members break the relations and a form view was given to show
        // the tip; in every other case, including a null view, it returns false.
        if (templateModel == null) {
            return false;
        }
        //是否使用了维度关系
        String isDimRelation = templateModel.getTemplateBaseInfo().getIsDimRelation();
        List<Long> dimRelations = templateModel.getTemplateBaseInfo().getDimRelations();

        //1.不支持维度关系 或者 设置的维度关系为空，则不用校验了
        if (!"1".equals(isDimRelation) || !CollectionUtils.isNotEmpty(dimRelations)) {
            return false;
        }
        //2.查出隐藏维度的值
        List<IViewPointDimensionEntry> viewMemEntry = templateModel.getViewpointmembentry();
        long modelId = templateModel.getTemplateBaseInfo().getModelID();
        long bizModelId = templateModel.getTemplateBaseInfo().getBizModel();

        //3.查询维度关系结构
        Map<String, Set<String>> dimRelMap = DimensionRelationUtils.getRelationMap(modelId, bizModelId, dimRelations);
        // Maps each dimension number to its member number, but only for dimensions that appear in
        // the relation map and only when the member is not a template variable.
        Map<String, String> memberMap = new HashMap<>(viewMemEntry.size());

        //4.将隐藏维度设置的值，在维度关系维度中，则提供查询条件
        for (IViewPointDimensionEntry entry : viewMemEntry) {
            String dimNum = entry.getDimension().getNumber();
            if (!dimRelMap.containsKey(dimNum)) {
                continue;
            }

            String memNum = entry.getMember().getNumber();
            if(TemplateVarCommonUtil.checkIsVar(memNum, dimNum)){
                continue;
            }
            memberMap.put(dimNum, memNum);
        }

        if (MapUtils.isNotEmpty(memberMap)) {
            //5.判断维度成员是否都在维度关系 是 就表示有效，不是，则返回提示
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            // The check runs only when at least one hidden member was collected; an empty map
            // counts as valid.
            boolean validRelation = DimensionRelationUtils.isValidRelation(modelCache, bizModelId, 0L, memberMap, dimRelMap, dimRelations);
            if (!validRelation && formView != null) {
                formView.showTipNotification(ResManager.loadKDString("当前预算模板启用了维度关系，隐藏维度设置的成员不在有效维度关系中，会导致模板报表无法编制，请检查。", "BgTemplateDimRelationPlugin_0", "epm-eb-formplugin"));
                return true;
            }
        }
        return false;
    }
}
