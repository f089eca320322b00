/*
 * Offers the model's non-preset dimensions as choices in storedefineddim. When the page opens, it
 * records which custom dimensions the cached cube parameters held. After save, it rebuilds dataset
 * metadata for each dimension added or removed since then. The old set passes from
 * afterCreateNewData to afterSave as JSON in the page cache under "definedDimSet". Exceptions in
 * both handlers go to CommonServiceHelper.dealException instead of propagating.
 */
package kd.epm.eb.formplugin.controlParamsSetting;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.epm.eb.business.utils.ShrekParamCheckUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.shrek.util.ShrekParamUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 深蓝参数设置
 *
 */
public class ShrekParamBg066 extends EbParamPlugin {

    /**
     * The field's value is read as a comma-separated string of dimension numbers, or null when
     * nothing is selected.
     */
    private static final String STORE_DEFINED_DIM = "storedefineddim";

    /**
     * 初始化成功事件
     * 1)获取模型对应的自定义维度列表
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        try {
            long modelId = this.getModelId();
            // The combo items are filled before the base class loads data.
            this.setStoreDefinedDim(modelId);
            super.afterCreateNewData(e);

            ShrekParamUtils.CubeParams cubeParams = ShrekParamUtils.getCubeParamsByCache(modelId);

            // A null set from the cache becomes an empty set, so afterSave always has JSON to
            // deserialize.
            Set<String> oldDefinedDimSet = cubeParams.getDefinedDimSet() == null? new HashSet<>(16) :cubeParams.getDefinedDimSet() ;
            this.getPageCache().put("definedDimSet", SerializationUtils.toJsonString(oldDefinedDimSet));
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "ShrekParamBg066#afterCreateNewData", ex);
        }
    }

    @Override
    public boolean validateBeforeSave(){
        return ShrekParamCheckUtil.shrekParamBeforeSaveData(this.getView(), this.getModelId())
                && super.validateBeforeSave();
    }

    /**
     * 更新单维度报表
     * 1)判断之前存的自定义维度列表与现在的自定义维度列表的区别，将变化的自定义维度更新单维度报表
     */
    @Override
    public void afterSave(){
        try {
            long modelId = this.getModelId();

            // Clears the cached cube parameters before any dataset metadata is rebuilt.
            ShrekParamUtils.clearCubeParamsByCache(modelId);

            String definedDimSet = this.getPageCache().get("definedDimSet");
            //最近保存入库的数据。
            Set<String> oldDefinedDimSet = SerializationUtils.fromJsonString(definedDimSet, Set.class);
            //新的存储自定义维度列表
            Object value = this.getModel().getValue(STORE_DEFINED_DIM);
            //清空了自定义维度，之前的维度报表全部重建
            if (value == null && oldDefinedDimSet.size() > 0) {
                // 重建维度报表 相当于清理
                for (String dimNum : oldDefinedDimSet) {
                    // When every custom dimension was deselected, each one that was stored before
                    // is rebuilt; if both old and new are empty, nothing happens.
                    ShrekParamUtils.updateDatasetMeta(modelId, dimNum);
                }
            } else if (value instanceof String) {
                //将前端控件解析成集合
                Set<String> newDefinedDimSet = new HashSet<>(16);
                //想要重新更新单维度报表的维度列表
                Set<String> needUpdateDimSet = new HashSet<>(16);
                // Works out the symmetric difference between the old set and the new selection.
                // For example, old {A,B} and the value "B,C" give needUpdate {C} after removing
                // old entries, and old becomes {A} after removing new entries. Their union {A,C}
                // is rebuilt, and B, which is unchanged, is left alone.
                String dimStr = (String) value;
                String[] split = dimStr.split(",");
                for (String dimNum : split) {
                    // Empty pieces from doubled or trailing commas are skipped.
                    if (!StringUtils.isEmpty(dimNum)) {
                        newDefinedDimSet.add(dimNum);
                        needUpdateDimSet.add(dimNum);
                    }
                }
                needUpdateDimSet.removeAll(oldDefinedDimSet);
                // This changes only the deserialized local set; the "definedDimSet" entry in the
                // page cache keeps the snapshot taken when the page opened.
                oldDefinedDimSet.removeAll(newDefinedDimSet);
                needUpdateDimSet.addAll(oldDefinedDimSet);
                // 重建维度报表 相当于清理
                for (String dimNum : needUpdateDimSet) {
                    ShrekParamUtils.updateDatasetMeta(modelId, dimNum);
                }
            }
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "ShrekParamBg066#afterSave", e);
        }
    }

    /**
     * 将模型下自定义维度加入多选下拉框
     */
    private void setStoreDefinedDim(Long modelId) {
        // Without a model id the combo is left unchanged.
        if (IDUtils.isNotEmptyLong(modelId)) {
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            List<Dimension> dimensionList = modelCacheHelper.getDimensionList();
            // Dimensions whose isPreset is false count as user-defined; each becomes an item
            // captioned by its name, with its number as the value.
            List<Dimension> userDefinedDimNums = dimensionList.stream()
                    .filter(d -> !d.isPreset())
                    .collect(Collectors.toList());
            List<ComboItem> items = new ArrayList<>(16);
            for (Dimension userDefinedDimNum : userDefinedDimNums) {
                ComboItem item = new ComboItem(new LocaleString(userDefinedDimNum.getName()), userDefinedDimNum.getNumber());
                items.add(item);
            }
            ComboEdit control = this.getControl(STORE_DEFINED_DIM);
            control.setComboItems(items);
        }
    }
}
