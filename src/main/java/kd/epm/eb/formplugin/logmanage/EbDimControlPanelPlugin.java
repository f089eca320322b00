/*
 * Builds a dimension filter panel for a model held in the model cache: it lists the model's
 * dimensions, opens member pickers, shows the chosen members as names, expands them into leaf
 * member numbers for querying, and adds a cube number to query validation results. The dataset id
 * from getDataSetId is the shared state: it selects the dimension list, the business model used
 * for every member lookup, and the account filter. It is read from the page cache or the
 * "bizmodel" show parameter. For the new-EB model kind it can fall back to a default dataset per
 * model, which is memoised as JSON in the page cache.
 */
package kd.epm.eb.formplugin.logmanage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.JavaType;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.CloseCallBack;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.epbs.business.page.model.TextEditElement;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.cache.model.Dimension;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.formplugin.common.reportform.AbstractDimCotrolPanelPlugin;

public class EbDimControlPanelPlugin extends AbstractDimCotrolPanelPlugin {
    /**
     * Dimensions whose picker stays single-select; getSingleDims ignores this set when the "type"
     * custom parameter is "1".
     */
    private static final Set<String> singleDims = new HashSet<>(Arrays.asList(
            SysDimensionEnum.Entity.getNumber(),
            SysDimensionEnum.BudgetPeriod.getNumber(),
            SysDimensionEnum.Version.getNumber(),
            SysDimensionEnum.Currency.getNumber(),
            SysDimensionEnum.Metric.getNumber(),
            SysDimensionEnum.InternalCompany.getNumber()));

    /**
     * The two EB model kinds take the whole model's dimension list, while any other model needs a
     * dataset id and gets that dataset's dimensions. Each cache dimension is copied into a panel
     * Dimension with id, number, name, member model and preset flag.
     */
    protected List<Dimension> getDimensionList() {
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(getModelId());

        List<Dimension> result = new ArrayList<>(16);
        List<kd.epm.eb.common.cache.impl.Dimension> dimensions = null;
        if (cache.getModelobj().isModelByEB()) {
            dimensions = cache.getDimensionList();
        } else if (cache.getModelobj().isModelByNewEB()) {
            dimensions = cache.getDimensionList();
        } else {
            Long datasetid = getDataSetId();
            if (IDUtils.isNull(datasetid)) {
                // With no dataset the panel gets no dimensions at all, not an error.
                return Collections.EMPTY_LIST;
            }
            dimensions = cache.getDimensionList(datasetid);
        }
        if (dimensions != null) {
            dimensions.forEach(f -> result.add(new Dimension(f.getId(), f.getNumber(), f.getName(), f.getMemberModel(), f.isPreset())));
        }
        if (cache.getModelobj().isModelByNewEB()) {
            // The new-EB kind never offers the internal company dimension in the panel.
            result.removeIf(f -> SysDimensionEnum.InternalCompany.getNumber().equals(f.getNumber()));
        }
        return result;
    }

    /**
     * Expects value to be a JSONArray of objects carrying an "id". Each id is resolved in the
     * dataset's business model, or in business model 0 without a dataset, and member names are
     * joined with commas. Ids with no member are skipped, so ids naming "A", an unknown member and
     * "B" give "A,B".
     */
    protected Object formatControlValue(Dimension dim, Object value) {
        StringJoiner showText = new StringJoiner(",");
        JSONArray set = (JSONArray) value;
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        if (modelCache != null) {
            Long datasetid = getDataSetId();
            Long bussmodelid = IDUtils.isNull(datasetid) ? Long.valueOf(0L) : modelCache.getBusModelByDataSet(datasetid);
            set.forEach(json -> {
                Member member = modelCache.getMemberByAnyView(bussmodelid, dim.getNumber(), ((JSONObject) json).getLong("id"));
                if (member != null) {
                    showText.add(member.getName());
                }
            });
        }
        return showText.toString();
    }

    protected void openF7(String f7Key, String dimNumber) {
        Long modelId = getModelId();
        Long datasetId = getDataSetId();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        // Starts from multi-select F8 parameters and then narrows them to single select for the
        // dimensions in getSingleDims.
        MemberF7Parameter f7Param = NewF7Utils.multipleF8(modelId, dimNumber);
        f7Param.setReturnClassName(ListSelectedRow.class.getName());
        f7Param.setEnableView(true);
        // 不是设置单选
        if (!getSingleDims().contains(dimNumber)) {
            f7Param.setMultiSelect(true);
        }
        // 不是EB模型
        if (!modelCache.getModelobj().isModelByEB()) {
            // The business model comes from the dataset here, so these models depend on
            // getDataSetId resolving.
            f7Param.setBusModelId(modelCache.getBusModelByDataSet(datasetId));
        }
        // Only the account dimension is limited to the current dataset in the picker.
        if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
            f7Param.setDatasetId(datasetId);
        }
        Object value = this.getModel().getValue(f7Key);
        // Preselection happens only when the field already shows text, and it reads ids from the
        // member JSON cache of that dimension rather than from the field value.
        if (value != null && StringUtils.isNotEmpty(value.toString())) {
            JSONArray jsons = getMemberJSONDataCache(dimNumber);
            if (jsons != null) {
                f7Param.setSelectIds(
                        jsons.stream().map(e -> (((JSONObject) e).getLong("id"))).collect(Collectors.toSet()));
            }
        }
        // The callback carries the field key so the picker result returns to the field that opened
        // it.
        NewF7Utils.openF7(getView(), f7Param, new CloseCallBack(this, f7Key));
    }

    /**
     * An empty set is returned when "type" is "1", which makes every dimension multi-select in
     * openF7.
     */
    protected Set<String> getSingleDims() {
        if (Objects.equals("1", PluginUtils.getCustomParams(getView(), "type"))) {
            return Sets.newHashSet();
        }
        return singleDims;
    }

    /**
     * Marks the element as required only when the parent form id contains "trace_olaplog";
     * otherwise it keeps the parent's settings.
     */
    @Override
    protected TextEditElement createElement(String number, String name, String entitynumber) {
        TextEditElement element = super.createElement(number, name, entitynumber);
        // 操作日志中必录
        if (getView().getFormShowParameter().getParentFormId() != null
                && getView().getFormShowParameter().getParentFormId().contains("trace_olaplog")) {
            element.setMustInput(true);
        }
        return element;
    }

    /**
     * Per-instance copy of model id to default dataset id; the page cache holds the lasting copy
     * between requests, and this field is filled from it on first use.
     */
    private Map<Long, Long> newEbDatasetIds = null;

    /**
     * Loads the map lazily: an empty page cache entry gives an empty map, otherwise the JSON is
     * parsed with an explicit Long-to-Long map type so keys and values come back as Long.
     */
    private Map<Long, Long> getNewEbDatasetIds() {
        if (newEbDatasetIds == null) {
            String json = this.getPageCache().get("newEbDatasetIds");
            if (kd.epm.eb.common.utils.StringUtils.isEmpty(json)) {
                newEbDatasetIds = new HashMap<>(10);
            } else {
                JavaType javaType = JSONUtils.getMapper().getTypeFactory().constructMapType(Map.class, Long.class, Long.class);
                newEbDatasetIds = (Map<Long, Long>) JSONUtils.parse(json, javaType);
            }
        }
        return newEbDatasetIds;
    }

    /**
     * The page cache value takes precedence over the "bizmodel" show parameter. Only when the
     * result is a null id and the model is the new-EB kind does the per-model default dataset
     * apply; for other models the null id is returned.
     */
    protected Long getDataSetId() {
        String s = getView().getPageCache().get("bizmodel");
        if (StringUtils.isEmpty(s)) {
            s = getView().getFormShowParameter().getCustomParam("bizmodel") + "";
        }
        Long bizModelId = IDUtils.toLong(s);
        if (IDUtils.isNull(bizModelId)) {
            Long modelId = getModelId();
            if (IDUtils.isNotNull(modelId) && ModelCacheContext.getOrCreate(modelId).getModelobj().isModelByNewEB()) {
                Map<Long, Long> newEbDatasetIds = getNewEbDatasetIds();
                if (!newEbDatasetIds.containsKey(modelId)) {
                    // The default dataset is fetched once per model and written back so later
                    // requests reuse it.
                    newEbDatasetIds.put(modelId, NewEbAppUtil.getDefaultDatasetId(modelId));
                    getPageCache().put("newEbDatasetIds", JSONUtils.toString(newEbDatasetIds));
                }
                bizModelId = newEbDatasetIds.get(modelId);
            }
        }
        return bizModelId;
    }

    @Override
    protected Object getdimMembers(Dimension dim) {
        JSONArray set = (JSONArray) super.getdimMembers(dim);
        if (CollectionUtils.isNotEmpty(set)) {
            Set<String> leafMembers = new HashSet<>(set.size());
            IModelCacheHelper cache = ModelCacheContext.getOrCreate(getModelId());
            Long bussmodelid = 0L;
            Long datasetid = getDataSetId();
            if (IDUtils.isNotNull(datasetid)) {
                bussmodelid = cache.getBusModelByDataSet(datasetid);
            }
            for (Object json : set) {
                Member member = cache.getMemberByAnyView(bussmodelid, dim.getNumber(), ((JSONObject) json).getLong("id"));
                // Unknown ids are dropped. With dataset 5 known, an account member belonging to
                // dataset 7 is skipped, while other dimensions are not filtered by dataset.
                if (member != null
                        && (!SysDimensionEnum.Account.getNumber().equals(dim.getNumber())
                        || !IDUtils.isNotNull(datasetid) || datasetid.equals(member.getDatasetId()))
                ) {// 不为空 且 (不是科目维度 或者 数据集ID为空 或者 科目的所属数据集ID 等于 数据集ID)
                    if (member.isLeaf()) {
                        leafMembers.add(member.getNumber());
                    } else {
                        member.getAllMembers().forEach(e -> leafMembers.add(e.getNumber()));
                    }
                }
            }
            return leafMembers;
        }
        return set;
    }

    /**
     * Only the "queryValidate" operation with non-null data gets a "cubeNumber" entry. The EB kind
     * derives it from the model object, and every other kind derives it from the dataset returned
     * by getDataSetId.
     */
    @Override
    protected EpbsOperationResult queryValidateAndResolve(IContext context) {
        EpbsOperationResult result = super.queryValidateAndResolve(context);
        if ("queryValidate".equals(context.getOpKey()) && result.getData() != null) {
            Map<String, Object> data = (Map<String, Object>) result.getData();
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
            String cubeNumber = null;
            if (modelCache.getModelobj().isModelByEB()) {
                cubeNumber = ShrekOlapUtils.getCubeNumber(modelCache.getModelobj());
            } else if (modelCache.getModelobj().isModelByNewEB()) {
                cubeNumber = ShrekOlapUtils.getCubeNumber(modelCache.getDataSet(getDataSetId()));
            } else {
                cubeNumber = ShrekOlapUtils.getCubeNumber(modelCache.getDataSet(getDataSetId()));
            }
            // Models other than EB dereference the dataset, so a dataset id must resolve for them.
            data.put("cubeNumber", cubeNumber);
        }
        return result;
    }
}
