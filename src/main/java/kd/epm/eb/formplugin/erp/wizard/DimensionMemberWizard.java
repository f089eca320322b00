/*
 * Wizard step at index 1 for the dimension-member form "eb_disscheme_dimension". It has both a
 * previous and a next step. Its getSaveData overrides the default: instead of asking the child
 * form, it builds save beans directly from the selected members held in the main plugin's scheme
 * context. Every other data operation falls back to the interface's defaults.
 */
package kd.epm.eb.formplugin.erp.wizard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.erp.dto.DisSchemeContext;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.formplugin.erp.scheme.main.ErpSchemeMainPlugin;
import kd.epm.epbs.business.erp.bean.McDisSchemeDetailSaveBean;

/**
 * 维度成员步骤处理类
 */
public class DimensionMemberWizard implements IWizard {

    @Override
    public int getIndex() {
        return 1;
    }

    @Override
    public String getFormId() {
        return "eb_disscheme_dimension";
    }

    @Override
    public boolean hasPrevious() {
        return true;
    }

    @Override
    public boolean hasNext() {
        return true;
    }

    @Override
    public Map<String, List<McDisSchemeDetailSaveBean>> getSaveData(ErpSchemeMainPlugin plugin) {
        // The result always has a single "eb_member" key. Its list may be empty.
        Map<String, List<McDisSchemeDetailSaveBean>> beans = new HashMap<>(1);
        List<McDisSchemeDetailSaveBean> list = new ArrayList<>(16);
        beans.put("eb_member", list);
        DisSchemeContext schemeContext = plugin.getSchemeContext();
        // Maps dimension number to dimension id for the scheme's model. It is used only when a
        // dimension was chosen without any members.
        Map<String, Long> dimMap = new HashMap<>(16);
        QFBuilder builder = new QFBuilder("model", "=", Long.valueOf(schemeContext.getSchemeBean().getModelId()));
        DataSet dataSet = QueryServiceHelper.queryDataSet("queryDimensions",
                "epm_dimension", "id,number", builder.toArrays(), null);
        try {
            if (dataSet != null) {
                dataSet.forEach(f -> {
                    dimMap.put(f.getString("number"), f.getLong("id"));
                });
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }

        // Selected members are keyed by dimension number, then by an inner Long key, then hold a
        // list of member ids. The config string joins the inner key and the dimension number, for
        // example 5 and "Entity" give "5!Entity".
        if (schemeContext != null && schemeContext.getSelectedMemberIds() != null) {
            for (Map.Entry<String, Map<Long, List<Long>>> entry : schemeContext.getSelectedMemberIds().entrySet()) {
                SysDimensionEnum dimensionEnum = SysDimensionEnum.getEnumByNumber(entry.getKey());
                // A dimension number that SysDimensionEnum does not recognise falls back to the
                // Project member tree model as the entity number.
                String entityNumber = dimensionEnum != null ? dimensionEnum.getMemberTreemodel() : SysDimensionEnum.Project.getMemberTreemodel();
                for (Map.Entry<Long, List<Long>> entry1 : entry.getValue().entrySet()) {
                    String config = entry1.getKey() + "!" + entry.getKey();
                    // 如果只选择了维度，则保存config不为空，member为空
                    if (entry1.getValue() == null || entry1.getValue().isEmpty()) {
                        McDisSchemeDetailSaveBean bean = new McDisSchemeDetailSaveBean(
                                dimMap.get(entry.getKey()).longValue(), "epm_dimension", "2");
                        bean.setConfig(config);
                        list.add(bean);
                    } else  {
                        // Otherwise one bean is added per member id. Every bean uses the
                        // dimension's member entity and carries the same config.
                        for (Long id : entry1.getValue()) {
                            McDisSchemeDetailSaveBean bean = new McDisSchemeDetailSaveBean(
                                    id, entityNumber, "2");
                            bean.setConfig(config);
                            list.add(bean);
                        }
                    }
                }
            }
        }
        return beans;
    }
}
