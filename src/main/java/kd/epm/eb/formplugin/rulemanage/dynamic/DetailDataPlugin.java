/*
 * Fills a fixed-layout detail grid named entryentity from a DynamicEntryEntityPojo passed as JSON
 * in the form's custom parameters. afterCreateNewData decodes the pojo, caches it in the page
 * cache and picks the button set. It then maps each header key to a grid column: default columns
 * keep their key, system dimensions use their lowercase number, and the remaining keys take
 * userdefined1, userdefined2 and so on. Every column the header does not use is hidden, and the
 * row maps are written between beginInit and endInit. The other form and hyperlink events are
 * passed unchanged to a DynamicEntryEntityAction created on first use.
 */
package kd.epm.eb.formplugin.rulemanage.dynamic;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pojo.DynamicEntryEntityPojo;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.formplugin.rulemanage.action.DynamicEntryEntityAction;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class DetailDataPlugin extends AbstractFormPlugin implements HyperLinkClickListener {
    private static final Log log = LogFactory.getLog(DetailDataPlugin.class);


    public static final String eb_detail_data = "eb_detail_data";//动态表单页面编码
    public static final String userdefined = "userdefined";  //自定义维度前缀（从1开始计数）


    //自定义维度的最多个数
    public static final int USER_DEFINED_DIM_MAX = 50;

    /**
     * Created on the first getAction call and then reused, so every delegated event shares one
     * action instance bound to this plugin.
     */
    private DynamicEntryEntityAction dynamicEntryEntityAction;

    private DynamicEntryEntityAction getAction() {
        if(dynamicEntryEntityAction==null){
            dynamicEntryEntityAction = new DynamicEntryEntityAction(this);
        }
        return dynamicEntryEntityAction;
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        getAction().preOpenForm(e);
    }

    @Override
    public void registerListener(EventObject e){
        getAction().registerListener(e,this);
    }


    @Override
    public void click(EventObject evt) {
        getAction().click(evt);
    }


    @Override
    public void afterBindData(EventObject e) {
        getAction().afterBindData(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        try {
            String contentString = this.getView().getFormShowParameter().getCustomParam(DynamicEntryEntityPojo.class.getName());
            //获取传递过来的数据，见DynamicEntryEntityUtils.openDynamicEntryEntity
            DynamicEntryEntityPojo dynamicEntryEntityPojo = JsonUtils.readValue(contentString,
                    DynamicEntryEntityPojo.class);
            // The decoded pojo is cached before any column work, so it is stored even when there
            // are no rows to show.
            CacheUtils.put(this.getPageCache(), dynamicEntryEntityPojo);

            // Boolean.TRUE.equals treats a null flag as false, so by default OK and Cancel stay
            // and only Close is hidden.
            if (Boolean.TRUE.equals(dynamicEntryEntityPojo.getOnlyCloseButtonBoolean())) {
                this.getView().setVisible(false, new String[]{"btnok", "btncancel"});
            } else {
                this.getView().setVisible(false, new String[]{"btnclose"});
            }

            Map<String, String> headerMap = dynamicEntryEntityPojo.getHeaderMap();//返回数据指标动态列map
            List<Map<String, String>> rowMapList = dynamicEntryEntityPojo.getRowMapList();//返回数据指标动态数据map
            // With no rows the method stops here, before any column is titled or hidden, so every
            // grid column keeps its designed visibility.
            if (CollectionUtils.isEmpty(rowMapList)) {
                return;
            }


            // Columns whose grid key is the header key itself.
            Set<String> defaultKeyStringSet = new HashSet<>(2);
            defaultKeyStringSet.add("value");
            defaultKeyStringSet.add("match_rule");
            defaultKeyStringSet.add("data_detail_rowid");

            // System dimensions with a fixed column; a header key matches one only if it equals
            // the enum number exactly, since the map lookup is case-sensitive.
            List<SysDimensionEnum> sysDimensionEnumList = new ArrayList<>(9);
            sysDimensionEnumList.add(SysDimensionEnum.Entity);
            sysDimensionEnumList.add(SysDimensionEnum.Account);
            sysDimensionEnumList.add(SysDimensionEnum.Metric);
            sysDimensionEnumList.add(SysDimensionEnum.BudgetPeriod);
            sysDimensionEnumList.add(SysDimensionEnum.ChangeType);
            sysDimensionEnumList.add(SysDimensionEnum.AuditTrail);
            sysDimensionEnumList.add(SysDimensionEnum.Version);
            sysDimensionEnumList.add(SysDimensionEnum.InternalCompany);
            sysDimensionEnumList.add(SysDimensionEnum.Currency);
            sysDimensionEnumList.add(SysDimensionEnum.DataType);
            //系统维度编码 -> 小写编码作为列标识
            Map<String, String> sysDimensionNumberAndKeyStringStringMap = sysDimensionEnumList.stream()
                    .map(SysDimensionEnum::getNumber)
                    .collect(Collectors.toMap(item -> item, String::toLowerCase));


            //自定义维度（非默认列、非系统维度）
            LinkedHashMap<String, String> userdefinedMap = headerMap.entrySet()
                    .stream()
                    .filter(item -> {
                        String keyString = item.getKey();
                        return !defaultKeyStringSet.contains(keyString)//非默认列
                                && !sysDimensionNumberAndKeyStringStringMap.containsKey(keyString);//非基础维度
                    }).collect(LambdaUtils.toLinkedHashMap(Map.Entry::getKey, Map.Entry::getValue));


            //自定义维度编码 -> userdefinedN
            Map<String, String> userdefinedDimensionNumberAndKeyStringMap = Maps.newHashMapWithExpectedSize(userdefinedMap.size());
            EntryGrid entryGrid = this.getControl("entryentity");
            int indexInt = 0;
            // Slots are numbered in header order. For header keys Entity, value, proj and cust,
            // only proj and cust are user-defined, so they get userdefined1 and userdefined2, and
            // their header texts become those columns' titles.
            for (Map.Entry<String, String> entry : userdefinedMap.entrySet()) {
                userdefinedDimensionNumberAndKeyStringMap.put(entry.getKey(),userdefined+(indexInt+1));//例如,userdefined1,userdefined2
                entryGrid.setColumnProperty(userdefined+(indexInt+1),"header",entry.getValue());//设置自定义维度列头
                indexInt++;
            }


            //所有列的key和keyString对应map（默认列、系统维度、userdefined1,...）
            Map<String, String> dimensionNumberAndKeyStringMap = Maps.newHashMapWithExpectedSize(defaultKeyStringSet.size() + sysDimensionNumberAndKeyStringStringMap.size() + userdefinedDimensionNumberAndKeyStringMap.size());
            // The three sources cannot share a key because user-defined keys were filtered against
            // the other two, so the order of the putAll calls does not change the result.
            dimensionNumberAndKeyStringMap.putAll(defaultKeyStringSet.stream().collect(Collectors.toMap(item -> item, item -> item)));
            dimensionNumberAndKeyStringMap.putAll(sysDimensionNumberAndKeyStringStringMap);
            dimensionNumberAndKeyStringMap.putAll(userdefinedDimensionNumberAndKeyStringMap);

            //定义需要隐藏的控件集合
            List<String> needHideKeyStringList = dimensionNumberAndKeyStringMap.entrySet()
                    .stream()
                    .filter(item -> !headerMap.containsKey(item.getKey()))//去除指标列头中存在的维度
                    .map(Map.Entry::getValue).collect(Collectors.toList());

            //未使用的自定义维度列
            for (int i = userdefinedMap.size(); i < USER_DEFINED_DIM_MAX; i++) {
                // Every user-defined key is in headerMap, so the filter above yields only default
                // and system columns. This loop adds the unused slots: with 2 user-defined keys it
                // hides userdefined3 through userdefined50, which is 48 columns.
                needHideKeyStringList.add(userdefined+(i+1));
            }


            //没有在指标列头中的列设置为不可见
            this.getView().setVisible(false,needHideKeyStringList.toArray(new String[0]));



            //设置数据
            this.getModel().beginInit();
            //批量创建entryentity新行
            int[] batchCreateNewEntryRowIntArray = this.getModel().batchCreateNewEntryRow("entryentity", rowMapList.size());
            // Each created row index is also used as the position in rowMapList, so this relies on
            // the new rows being numbered from 0 in list order.
            for (int rowIndexInt : batchCreateNewEntryRowIntArray) {
                Map<String, String> rowMap = rowMapList.get(rowIndexInt);
                for (Map.Entry<String, String> entry : rowMap.entrySet()) {
                    String dimensionNumberString = entry.getKey();
                    // Keys outside the header are skipped even when a row carries them, so a row
                    // may hold extra values that never reach the grid.
                    if(!headerMap.containsKey(dimensionNumberString)) {
                        //只设置存在于动态列头的指标值
                        continue;
                    }
                    String keyString = dimensionNumberAndKeyStringMap.get(dimensionNumberString);
                    if(StringUtils.isBlank(keyString)) {
                        continue;
                    }
                    // Values are set between beginInit and endInit; afterwards updateView sends
                    // the filled entry to the client.
                    this.getModel().setValue(keyString, entry.getValue(), rowIndexInt);

                }
            }
            this.getModel().endInit();
            this.getView().updateView("entryentity");

        } catch (Exception ex) {
            // Any exception thrown above goes to the shared handler tagged with this method's
            // name, and the steps after the failing one are skipped.
            CommonServiceHelper.dealException(this, "DetailDataPlugin#afterCreateNewData", ex);
        }
    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        getAction().hyperLinkClick(hyperLinkClickEvent);
    }
}
