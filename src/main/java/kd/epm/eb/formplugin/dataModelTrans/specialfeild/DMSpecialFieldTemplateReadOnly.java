/*
 * During import, rewrites a JSON value that maps keys to lists of member conditions, so that each
 * condition's dimension view id refers to the matching record in the target. The current line's
 * value is parsed, and every view id that passes the IDUtils check is replaced with the result of
 * DataModelImportGetNewValue for table t_eb_dimensionview. The map is then serialized back into
 * the same line.
 */
package kd.epm.eb.formplugin.dataModelTrans.specialfeild;

import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelCurrentLine;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelInnerParam;
import kd.epm.eb.formplugin.dataModelTrans.importmodel.service.DataModelImportGetNewValue;

public class DMSpecialFieldTemplateReadOnly {

    private static Log log = LogFactory.getLog(DMSpecialFieldTemplateReadOnly.class);

    private static class InnerClass {
        private static DMSpecialFieldTemplateReadOnly instance = new DMSpecialFieldTemplateReadOnly();
    }

    public static DMSpecialFieldTemplateReadOnly getInstance() {
        return DMSpecialFieldTemplateReadOnly.InnerClass.instance;
    }

    private DMSpecialFieldTemplateReadOnly() {
    }

    /*
     * 导入  -- 动态字符串转化优化
     */
    public void getSpeicalFieldString_Import(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
        //当前行数据
        DataModelCurrentLine currentLine = innerParam.getCurrentLine();
        //获取json值需要做特殊处理
        Object value = currentLine.getValue();
        //导入时也类似，增加一层解析，转换后又序列化成为json字符串
        if (null == value
                || StringUtils.isEmpty(value.toString())) {
            // A null or empty value is left untouched; any other value must be a String, since it
            // is cast before parsing.
            return;
        }
        Map<String, List<MemberCondition>> readOnlyInfoMap = ObjectSerialUtil.parseObject((String) value,
                new TypeReference<Map<String, List<MemberCondition>>>() {}, new Feature[0]);
        if (readOnlyInfoMap != null && readOnlyInfoMap.size() > 0) {
            for (Map.Entry<String, List<MemberCondition>> stringListEntry : readOnlyInfoMap.entrySet()) {
                for (MemberCondition memberCondition : stringListEntry.getValue()) {
                    Long viewIdLong = memberCondition.getViewIdLong();
                    // Conditions that fail the IDUtils.isNotNull check keep their view id
                    // unchanged, because there is nothing to map.
                    if (IDUtils.isNotNull(viewIdLong)) {
                        memberCondition.setViewIdLong(
                                DataModelImportGetNewValue.getInstance().getTargetValue(
                                        viewIdLong.toString(),
                                        "t_eb_dimensionview",
                                        globlaParams, innerParam));
                    }
                }
            }
        }
        // The value is written back even when parsing produced no entries, so past the early
        // return the line always ends up holding the re-serialized form of what was parsed.
        innerParam.getCurrentLine().setValue(SerializationUtils.toJsonString(readOnlyInfoMap));
    }

}
