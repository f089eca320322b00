package kd.epm.eb.common.permission;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The permission items that the product's list forms check on their toolbar items: by the form's
 * permission entity, each item key's entry "entity@permItemId@description" (the description is the
 * text of the resource "entity#itemKey#permItemId").
 */
public class EBPermissionUtils {

    private static final String ADD = "47156aff000000ac";
    private static final String MODIFY = "4715a0df000000ac";
    private static final String DELETE = "4715e1f1000000ac";

    private static final EBPermissionUtils INSTANCE = new EBPermissionUtils();

    private final Map<String, Map<String, String>> permItemsMap = new HashMap<>(4);

    private EBPermissionUtils() {
        // 维度匹配规则列表: adding and copying need the add item; modifying, enabling and disabling a
        // rule group change it; deleting needs the delete item.
        Map<String, String> mateRuleItems = new LinkedHashMap<>(8);
        String entity = "eb_dimmaterulelist";
        mateRuleItems.put("btn_add", String.join("@", entity, ADD, "新增"));
        mateRuleItems.put("btn_copy", String.join("@", entity, ADD, "新增"));
        mateRuleItems.put("modify", String.join("@", entity, MODIFY, "修改"));
        mateRuleItems.put("enable", String.join("@", entity, MODIFY, "修改"));
        mateRuleItems.put("disable", String.join("@", entity, MODIFY, "修改"));
        mateRuleItems.put("delet", String.join("@", entity, DELETE, "删除"));
        permItemsMap.put(entity, Collections.unmodifiableMap(mateRuleItems));
    }

    public static EBPermissionUtils getInstance() {
        return INSTANCE;
    }

    public Map<String, Map<String, String>> getPermItemsMap() {
        return Collections.unmodifiableMap(permItemsMap);
    }
}
