package kd.epm.eb.business.currencyConvert;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.olap.impl.store.OlapFactTable;

/**
 * Currency conversion of a report's data: each number of the range in a currency that a rate of
 * the model converts from (eb_exchangerate: model, fromcurrency, tocurrency = currency member
 * numbers, rate) is written, times the rate, into the same cell in the target currency.
 */
public class CurrencyConvertServiceImpl {

    private static final CurrencyConvertServiceImpl INSTANCE = new CurrencyConvertServiceImpl();

    public static CurrencyConvertServiceImpl getInstance() {
        return INSTANCE;
    }

    /** Converts the data of the dataset within the range (dimension number to members); the number of cells written. */
    public int executeConvertByRange(long modelId, Long datasetId, String templateNumber, Map<String, Set<String>> range) {
        Map<String, Set<String>> scope = new LinkedHashMap<>(range);
        scope.remove(SysDimensionEnum.Currency.getNumber());
        return convert(modelId, datasetId, templateNumber, scope);
    }

    /** Converts the data of the dataset of the entities in the versions; the number of cells written. */
    public int executeConvertByEntity(long modelId, Long datasetId, String templateNumber, Set<String> versions, Set<String> entities) {
        Map<String, Set<String>> scope = new LinkedHashMap<>(4);
        scope.put(SysDimensionEnum.Version.getNumber(), versions);
        scope.put(SysDimensionEnum.Entity.getNumber(), entities);
        return convert(modelId, datasetId, templateNumber, scope);
    }

    private int convert(long modelId, Long datasetId, String templateNumber, Map<String, Set<String>> scope) {
        String currency = SysDimensionEnum.Currency.getNumber();
        Map<String, Map<String, BigDecimal>> rates = new HashMap<>(8);
        for (DynamicObject rate : QueryServiceHelper.query("eb_exchangerate", "fromcurrency,tocurrency,rate", new QFilter("model", "=", modelId).toArray())) {
            rates.computeIfAbsent(rate.getString("fromcurrency"), k -> new LinkedHashMap<>()).put(rate.getString("tocurrency"), rate.getBigDecimal("rate"));
        }
        if (rates.isEmpty()) {
            throw new CurrencyConvertException(ResManager.loadResFormat("模板“%1”的体系没有汇率，不能折算。", "CurrencyConvertServiceImpl_0", "epm-eb-business", templateNumber));
        }
        Map<Map<String, String>, Object> converted = new LinkedHashMap<>();
        for (Map.Entry<String, Object> cell : OlapFactTable.query(modelId, datasetId, scope).entrySet()) {
            Map<String, String> members = OlapFactTable.members(cell.getKey());
            BigDecimal value = OlapFactTable.toNumber(cell.getValue());
            Map<String, BigDecimal> targets = rates.get(members.get(currency));
            if (value == null || targets == null) {
                continue;
            }
            for (Map.Entry<String, BigDecimal> target : targets.entrySet()) {
                Map<String, String> targetMembers = new HashMap<>(members);
                targetMembers.put(currency, target.getKey());
                converted.put(targetMembers, value.multiply(target.getValue()));
            }
        }
        return OlapFactTable.save(modelId, datasetId, converted);
    }
}
