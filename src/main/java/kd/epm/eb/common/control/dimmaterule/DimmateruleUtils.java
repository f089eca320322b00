package kd.epm.eb.common.control.dimmaterule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.flex.FlexBDValueCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.gridfilter.CommonFilter;

public class DimmateruleUtils {

    private static final DimmateruleUtils INSTANCE = new DimmateruleUtils();

    private DimmateruleUtils() {
    }

    public static DimmateruleUtils getInstance() {
        return INSTANCE;
    }

    /** The opening brackets of a stored condition's "before" text. */
    public String getBeforeMark(String text) {
        return marks(text, '(');
    }

    /** The closing brackets of a stored condition's "after" text. */
    public String getAfterMark(String text) {
        return marks(text, ')');
    }

    private static String marks(String text, char mark) {
        StringBuilder sb = new StringBuilder();
        if (text != null) {
            for (char c : text.toCharArray()) {
                if (c == mark) {
                    sb.append(mark);
                }
            }
        }
        return sb.toString();
    }

    /**
     * New priorities 1..n for the rule's cards, in the order of the cards' real sequence (ties keep
     * the card order), keyed by each card's current seq.
     */
    public Map<Integer, Integer> sortPrioritys(List<DynamicObject> cards, List<Integer> realSeqs) {
        List<Integer> order = new ArrayList<>(cards.size());
        for (int i = 0; i < cards.size(); i++) {
            order.add(i);
        }
        order.sort(Comparator.comparingInt(i -> i < realSeqs.size() && realSeqs.get(i) != null ? realSeqs.get(i) : Integer.MAX_VALUE));
        Map<Integer, Integer> priorities = new HashMap<>(cards.size());
        for (int rank = 0; rank < order.size(); rank++) {
            priorities.put(cards.get(order.get(rank)).getInt("seq"), rank + 1);
        }
        return priorities;
    }

    /** The bill field columns of a match rule card, one a dimension it maps. */
    private static final List<String> DIM_FIELDS = Collections.unmodifiableList(Arrays.asList(
            "entityfield", "accountfield", "yearfield", "currencyfield", "metricfield", "changetypefield",
            "internalcompanyfield", "userdefined1field", "userdefined2field", "userdefined3field",
            "userdefined4field", "userdefined5field", "userdefined6field"));

    /**
     * Checks an enabled match rule group (eb_adddimmaterule): the cards of one model and business
     * model must map the same dimensions, for a bill matches a card of them by priority. A disabled
     * group is not checked. The message of the first model that breaks it, else "".
     */
    public String checkGroup(DynamicObject ruleGroup) {
        if (ruleGroup == null || !ruleGroup.getBoolean("status")) {
            return "";
        }
        Map<String, Set<String>> dimsByModel = new HashMap<>(16);
        for (DynamicObject card : ruleGroup.getDynamicObjectCollection("cardentity")) {
            Object model = card.get("model");
            if (model == null) {
                continue;
            }
            String key = card.getLong("model.id") + "#" + card.getLong("bussmodel.id");
            Set<String> dims = new TreeSet<>();
            for (String field : DIM_FIELDS) {
                if (card.getDataEntityType().getProperties().containsKey(field) && card.get(field) != null) {
                    dims.add(field);
                }
            }
            Set<String> first = dimsByModel.putIfAbsent(key, dims);
            if (first != null && !first.equals(dims)) {
                String modelName = model instanceof DynamicObject ? ((DynamicObject) model).getString("name")
                        : String.valueOf(card.getLong("model.id"));
                return ResManager.loadResFormat("匹配规则组“%1”中体系“%2”的匹配规则维度不一致，请检查。",
                        "DimmateruleUtils_0", "epm-eb-common", ruleGroup.getString("number"), modelName);
            }
        }
        return "";
    }

    /**
     * Upgrades the old serialized conditions ("prefix,base64 map") of the match rule groups' cards
     * (those given, all when null) to the common condition's JSON, and saves the groups changed.
     */
    public void ruleBillUpgrade(Set<Long> ruleGroupIds) {
        QFilter[] filters = ruleGroupIds == null ? new QFilter[0] : new QFilter("id", "in", ruleGroupIds).toArray();
        DynamicObject[] groups = BusinessDataServiceHelper.load("eb_adddimmaterule", "id,cardentity.serqfilter,cardentity.qfilter", filters);
        List<DynamicObject> changed = new ArrayList<>(groups.length);
        for (DynamicObject group : groups) {
            boolean upgraded = false;
            for (DynamicObject card : group.getDynamicObjectCollection("cardentity")) {
                String serqfilter = card.getString("serqfilter");
                if (serqfilter == null || serqfilter.isEmpty() || serqfilter.startsWith("{")) {
                    continue;
                }
                FlexBDValueCondition condition = new FlexBDValueCondition();
                condition.setFilterCondition(transferCondition(serqfilter));
                card.set("serqfilter", SerializationUtils.toJsonString(condition));
                card.set("qfilter", null);
                upgraded = true;
            }
            if (upgraded) {
                changed.add(group);
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }

    /** The rows of an old condition: row k's keys end in k (and the prefix's last letter off a tab page). */
    @SuppressWarnings("unchecked")
    private FilterCondition transferCondition(String serqfilter) {
        FilterCondition condition = new FilterCondition();
        String[] splits = serqfilter.split(",");
        if (splits.length < 2) {
            return condition;
        }
        Map<String, String> smap = (Map<String, String>) SerializationUtils.deSerializeFromBase64(splits[1]);
        String priKey = splits[0].replace("Qf", "");
        if (smap == null || smap.get("num") == null) {
            return condition;
        }
        List<SimpleFilterRow> rows = new ArrayList<>(16);
        int total = Integer.parseInt(smap.get("num"));
        for (int k = 1; k <= total; k++) {
            String suffix = priKey.contains("tabpageap") || priKey.isEmpty() ? String.valueOf(k) : k + priKey.substring(priKey.length() - 1);
            String code = smap.get("center" + suffix);
            int index = code == null ? -1 : Integer.parseInt(code) - 1;
            if (index < 0 || index >= CommonFilter.COMPARE_TYPES.length) {
                continue;
            }
            FilterValue filterValue = new FilterValue();
            if (smap.get("valueqf" + suffix) != null) {
                filterValue.setValue(smap.get("valueqf" + suffix).replaceAll("'", "").replaceAll("\"", ""));
            }
            String field = smap.get("filedqf" + suffix) == null ? "" : smap.get("filedqf" + suffix).replaceFirst("^model\\.", "");
            String logic = "2".equals(smap.get("containqf" + suffix)) ? "0" : "3".equals(smap.get("containqf" + suffix)) ? "1" : "";
            List<FilterValue> values = new ArrayList<>(1);
            values.add(filterValue);
            rows.add(new SimpleFilterRow(getBeforeMark(smap.get("before" + suffix)), CommonFilter.COMPARE_TYPES[index][0], field,
                    getAfterMark(smap.get("after" + suffix)), logic, values));
        }
        condition.setFilterRow(rows);
        return condition;
    }
}
