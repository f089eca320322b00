/*
 * Supplies pages of business rule rows to a list and adds computed text columns to them. After the
 * base provider fetches a page, each row's "definedconfig" JSON is parsed into a
 * RuleDefinedConfig. Its page-type setting, real-time calculation setting and OLAP-first flag are
 * written into text fields. The whole page is then checked against ErpRuleBusinessService to mark
 * rules under ERP control. Each text property is added to the row type before it is set. modelId,
 * from the constructor or the setter, goes to the ERP lookup; bizModelId is only stored and
 * exposed.
 */
package kd.epm.eb.formplugin.bizRuleGroup2;

import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.property.TextProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.epm.eb.business.erp.service.ErpRuleBusinessService;
import kd.epm.eb.common.rule.bizRuleGroup.RuleDefinedConfig;
import kd.epm.eb.common.rule.bizRuleGroup.ShrekCartPageTypeEnum;
import kd.epm.eb.common.rule.bizRuleGroup.ShrekPageTypeConfig;
import kd.epm.eb.common.rule.bizRuleGroup.ShrekPageTypeEnum;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

public class BizRuleGroupListDataProvider extends ListDataProvider {

    private static final Log log = LogFactory.getLog(BizRuleGroupListDataProvider.class);

    /**
     * Passed to the ERP control lookup; it stays null if the no-arg constructor is used and the
     * setter is never called.
     */
    private Long modelId;
    private Long bizModelId;

    public BizRuleGroupListDataProvider() {
    }

    public BizRuleGroupListDataProvider(Long modelId, Long bizModelId) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        // A null or empty page is returned as is, so neither the config columns nor the ERP lookup
        // run for it.
        DynamicObjectCollection allRows = super.getData(start, limit);

        if (allRows == null || allRows.isEmpty()) {
            return allRows;
        }

        for (DynamicObject row : allRows) {
            //规则方案
            setShrekPageTypeConfig(row);
        }
        // 处理是否是ERP控制字段
        this.dealIserpcontrolFeild(allRows);

        return allRows;
    }

    private void setShrekPageTypeConfig(DynamicObject row) {
        if (row == null) {
            return;
        }

        // A row whose config is blank, or parses to null, gets none of its three config columns
        // set here.
        String definedConfig = row.getString("definedconfig");
        RuleDefinedConfig ruleDefinedConfig = null;
        if (StringUtils.isNotEmpty(definedConfig)) {
            ruleDefinedConfig = SerializationUtils.fromJsonString(definedConfig, RuleDefinedConfig.class);
        }
        if (ruleDefinedConfig == null) {
            return;
        }

        //规则方案-定义迶图展示方式
        ShrekPageTypeConfig shrekPageTypeConfig = ruleDefinedConfig.getShrekPageTypeConfig();
        if (shrekPageTypeConfig != null) {
            StringBuilder stringBuilder = new StringBuilder();
            // For example, ENTITY_PAGE with custom page 3 renders as the enum name followed by
            // "(3)". A value matching none of the three cases still sets the field, to an empty
            // string.
            int shrekPageType = shrekPageTypeConfig.getShrekPageType();
            if (shrekPageType == ShrekPageTypeEnum.NOT_PAGE.getValue()) {
                stringBuilder.append(ShrekPageTypeEnum.NOT_PAGE.getName());
            } else if (shrekPageType == ShrekPageTypeEnum.ENTITY_PAGE.getValue()) {
                stringBuilder.append(ShrekPageTypeEnum.ENTITY_PAGE.getName()).append('(').append(shrekPageTypeConfig.getCustomShrekPage()).append(')');
            } else if (shrekPageType == ShrekPageTypeEnum.CART_PAGE.getValue()) {
                int customShrekCartPage = shrekPageTypeConfig.getCustomShrekCartPage();
                ShrekCartPageTypeEnum typeEnum = ShrekCartPageTypeEnum.getEnumByValue(customShrekCartPage);
                stringBuilder.append(ShrekPageTypeEnum.CART_PAGE.getName()).append('(').append(typeEnum.getName()).append(')');
            }

            String shrekPageTypeField = "shrekpagetype";
            // The property goes onto the row's type, so it is added once and later rows on the
            // page find it already there.
            if (!row.getDataEntityType().getProperties().containsKey(shrekPageTypeField)) {
                TextProp shrekPageTypeText = new TextProp();
                shrekPageTypeText.setName(shrekPageTypeField);
                row.getDataEntityType().getProperties().add(shrekPageTypeText);
            }
            row.set(shrekPageTypeField, stringBuilder.toString());
        }

        //规则方案-定义是否实时计算迶图
        Boolean shrekRealNumCalc = ruleDefinedConfig.getShrekRealNumCalc();
        String shrekRealNumCalcStr = null;
        // A missing setting leaves the column null rather than "0", so unset and false show
        // differently.
        if (shrekRealNumCalc != null) {
            shrekRealNumCalcStr = BooleanUtils.isTrue(shrekRealNumCalc) ? "1" : "0";
        }
        String sherkRealNumCalcField = "sherk_realnumcalc";
        if (!row.getDataEntityType().getProperties().containsKey(sherkRealNumCalcField)) {
            TextProp shrekRealNumCalcText = new TextProp();
            shrekRealNumCalcText.setName(sherkRealNumCalcField);
            row.getDataEntityType().getProperties().add(shrekRealNumCalcText);
        }
        row.set(sherkRealNumCalcField, shrekRealNumCalcStr);

        //是否优先执行OLAP规则
        boolean algoExecOlapRule = ruleDefinedConfig.isAlgoExecOlapRule();
        // The flag is a primitive boolean, so this column is always written as "1" or "0".
        String algoExecOlapRuleStr = algoExecOlapRule ? "1" : "0";
        String algoExecOlapRuleField = "algoexecolaprule";
        if (!row.getDataEntityType().getProperties().containsKey(algoExecOlapRuleField)) {
            TextProp algoExecOlapRuleText = new TextProp();
            algoExecOlapRuleText.setName(algoExecOlapRuleField);
            row.getDataEntityType().getProperties().add(algoExecOlapRuleText);
        }
        row.set(algoExecOlapRuleField, algoExecOlapRuleStr);
    }

    //是否是ERP内部规则控制
    public void dealIserpcontrolFeild(DynamicObjectCollection rows) {
        // The check is on the collection's own type, so the column exists even before any row is
        // set.
        if (!rows.getDynamicObjectType().getProperties().containsKey("iserpcontrol")) {
            TextProp erpControl = new TextProp();
            erpControl.setName("iserpcontrol");
            rows.getDynamicObjectType().getProperties().add(erpControl);
        }

        Map<Long, String> controlRuleIdAndNumberMap = Collections.emptyMap();
        // Collectors.toMap throws if two rows share an id, and that exception propagates out of
        // getData.
        if (CollectionUtils.isNotEmpty(rows)) {
            Map<Long, String> ruleIdAndNumberMap = rows.stream()
                    .collect(Collectors.toMap(item -> item.getLong("id"), item -> item.getString("number")));
            // Only the keys of the returned map are used below; rule numbers go in only as lookup
            // input.
            controlRuleIdAndNumberMap = ErpRuleBusinessService.getInstance().getControlRuleIdAndNumberMap(getModelId(), ruleIdAndNumberMap);
        }

        for (DynamicObject dynamicObject : rows) {
            // For example, if the returned map has key 101, the row with id 101 gets "1" and every
            // other row gets "0".
            dynamicObject.set("iserpcontrol",
                    controlRuleIdAndNumberMap.containsKey(dynamicObject.getLong("id")) ? "1" : "0");
        }
    }
}
