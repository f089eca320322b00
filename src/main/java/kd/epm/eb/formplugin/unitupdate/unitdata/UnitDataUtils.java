/*
 * Collects the ids of a fixed set of models. It queries the epm_model entity for rows whose
 * shownumber is in a hard-coded list of model numbers, then adds seven id constants from
 * EpmUnitConstantParent, and returns the combined ids as one set of longs.
 */
package kd.epm.eb.formplugin.unitupdate.unitdata;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description 单位信息相关通用方法
 */
public class UnitDataUtils {
    public static Set<Long> getUnitModelIdLongSet(){
        // Insertion order is kept and duplicate numbers collapse; a number with no matching
        // epm_model row yields no id and raises no error.
        Set<String> modelNumberStringSet = new LinkedHashSet<>(16);
        modelNumberStringSet.add("EB_Junit_test_001");
        modelNumberStringSet.add("BGMD_Junit_test_001");
        modelNumberStringSet.add("BDMD_Junit_test_examine");
        modelNumberStringSet.add("EB_Junit_test_005");
        modelNumberStringSet.add("BGMD_Junit_Test_1111");
        modelNumberStringSet.add("EB_Junit_Test_111");
        modelNumberStringSet.add("BGMD_Junit_test_Rule_001");
        modelNumberStringSet.add("BGMD_Junit_test_central");
        modelNumberStringSet.add("BGMD_Junit_test_apply");
        modelNumberStringSet.add("BGMD_Junit_test_apply2");
        modelNumberStringSet.add("BGMD_test_skp_001");
        modelNumberStringSet.add("BGMD_Junit_test_decompose");

        QFilter[] ebDimensionviewFilterArray = new QFilter("shownumber", "in",
                modelNumberStringSet).toArray();
        DynamicObjectCollection ebDimensionviewDynamicObjectCollection = QueryServiceHelper.query("epm_model", "id",
                ebDimensionviewFilterArray);
        // A constant id that the query also returned is stored only once, and the order of the
        // result is not defined.
        Set<Long> modelIdLongSet = new HashSet<>(16);
        for (DynamicObject dynamicObject : ebDimensionviewDynamicObjectCollection) {
            modelIdLongSet.add(dynamicObject.getLong("id"));
        }
        // These constants are added whatever the query returns, so the set is never empty even
        // when no model number matches.
        modelIdLongSet.add(EpmUnitConstantParent.EB_MODEL_ID);
        modelIdLongSet.add(EpmUnitConstantParent.BGMD_MODEL_ID);
        modelIdLongSet.add(EpmUnitConstantParent.EB_MODEL_ID_005);
        modelIdLongSet.add(EpmUnitConstantParent.BGMDRule001_ID);
        modelIdLongSet.add(EpmUnitConstantParent.BGMD_Junit_Test_1111_ID);
        modelIdLongSet.add(EpmUnitConstantParent.EB_Junit_Test_1111_ID);
        modelIdLongSet.add(EpmUnitConstantParent.EB_RULE_VALID_MODEL_ID_LONG);
        return modelIdLongSet;
    }
}
