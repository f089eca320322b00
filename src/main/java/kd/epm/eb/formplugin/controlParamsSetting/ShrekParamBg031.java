/*
 * Fills the storelevel combo with level choices derived from the highest entity level stored for
 * the model. ShrekParamCheckUtil checks the values before save. After save, the cached cube
 * parameters are cleared and the entity dimension's dataset metadata is rebuilt.
 */
package kd.epm.eb.formplugin.controlParamsSetting;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.epm.eb.business.utils.ShrekParamCheckUtil;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.shrek.util.ShrekParamUtils;

/**
 * 深蓝参数设置
 *
 */
public class ShrekParamBg031 extends EbParamPlugin {

    /**
     * 分级结果按指定层级汇总存储
     */
    private static final String STOREANDCALC = "storelevel";

    /**
     * 初始化成功事件
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // The level items are set before the base class handles new data; the selLevels argument
        // is passed as null.
        setStoreLevel(this.getModelId(), null);
        super.afterCreateNewData(e);
    }

    @Override
    public boolean validateBeforeSave(){
        // The Shrek check runs first, and the base validation runs only if it passes, because of
        // short-circuit evaluation.
        return ShrekParamCheckUtil.shrekParamBeforeSaveData(this.getView(),this.getModelId())
                && super.validateBeforeSave();
    }

    @Override
    public void afterSave(){
        long modelId = this.getModelId();

        // Clears the cached cube parameters first, then rebuilds the entity dataset metadata.
        ShrekParamUtils.clearCubeParamsByCache(modelId);

        // 重建单维度报表
        ShrekParamUtils.updateDatasetMeta(modelId, SysDimensionEnum.Entity.getNumber());
    }

    /**
     * 设置分级结果按指定层级汇总存储显示
     */
    private void setStoreLevel(Long modelId, Set<Integer> selLevels) {
        // Stays at 1 when the query returns no row or max(flevel) is null.
        int maxLevel =1;
        SqlBuilder sql = new SqlBuilder();
        sql.append("select max(flevel) as flevel from t_eb_structofent where fmodelid = ?",new Object[]{modelId});

        try (DataSet ds = DB.queryDataSet("queryEntityMaxLevel", BgBaseConstant.epm, sql)){
            if(ds != null && ds.hasNext()){
                // max() yields null when the model has no entity structure
                Integer level = ds.next().getInteger("flevel");
                if (level != null) {
                    maxLevel = level;
                }
            }
        }

        List<ComboItem> comboItems = new ArrayList<>(maxLevel);
        // The loop runs from 1 to maxLevel minus one, so the deepest level is never offered. For
        // example, a maxLevel of 4 gives items 1, 2 and 3, while a maxLevel of 1 gives an empty
        // combo. Each caption is the resource-formatted level number, and each value is that
        // number as a string.
        for (int i=1, in = maxLevel; i<in; i++) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(ResManager.loadResFormat("%1级", "ShrekParamPlugin_0", "epm-eb-formplugin", i)));
            comboItem.setValue(String.valueOf(i));
            comboItems.add(comboItem);
        }

        ComboEdit comboEdit = this.getControl(STOREANDCALC);
        comboEdit.setComboItems(comboItems);
    }
}
