/*
 * Receive page for variable values. The left tree lists the received variables, each labelled by
 * dimension name and variable number. A budget-period variable is moved to the top and gets fixed
 * year and period children. The right list shows the received values for the selected node, and
 * controlled numbers are the value numbers ErpMappingRelationService reports as already received
 * for the model.
 */
package kd.epm.eb.formplugin.erp.receive.variable;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.receive.EbReceiveDataService;
import kd.epm.eb.business.erp.receive.ErpMappingRelationService;
import kd.epm.eb.common.orm.erp.EbReceiveData;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.erp.receive.property.ErpReceivePropertyValuePlugin;

public class ErpReceiveVariableValuePlugin extends ErpReceivePropertyValuePlugin implements TreeNodeClickListener {

    @Override
    public TreeNode getLeftTreeNode() {

        // Maps each received dimension's origin id to its record; when two records share an id,
        // the first one is kept.
        Map<Long, EbReceiveData> dimIdDataMap = EbReceiveDataService.getInstance().queryEbReceiveDataList(getBatchId(), getTenantString(),
                BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), StringUtils.join(Lists.newArrayList("originbizid", "origindatanumber", "origindataname", "origindimensionnid"), ","))
                .stream()
                .collect(Collectors.toMap(EbReceiveData::getOriginbizidLong, e -> e, (v1, v2) -> v1));
        // 变量属性
        List<EbReceiveData> varReceiveData = EbReceiveDataService.getInstance().queryEbReceiveDataList(getBatchId(), getTenantString(),
                BizEntityLoadProperty.VARIABLE.getEntityNumber(), StringUtils.join(getQueryReceiveSelectFields(), ","));

        // Root node with id "0" that holds every variable node.
        TreeNode root = new TreeNode(null, "0", ResManager.loadKDString("变量", "ErpReceiveVariableValuePlugin_1", "epm-eb-formplugin", new Object[0]));
        for(EbReceiveData receiveData : varReceiveData){

            EbReceiveData dimData = dimIdDataMap.get(receiveData.getOrigindimensionnidLong());

            String dimName = dimData == null ? "" : dimData.getOrigindatanameString();
            // Node id is the variable's origin id and its data is the dimension id. The text is
            // "name（number）", for example dimension "Entity" with variable number "V01" gives
            // "Entity（V01）". A dimension that was not received leaves the name empty.
            TreeNode node = new TreeNode(root.getId(), String.valueOf(receiveData.getOriginbizidLong()), String.format("%s（%s）", dimName, receiveData.getOrigindatanumberString()), receiveData.getOrigindimensionnidLong());
            // 翻译年变量与期间变量
            if(dimData != null && "BudgetPeriod".equals(dimData.getOrigindatanumberString())){

                node.setText(ResManager.loadKDString("预算期间", "ErpReceiveVariableValuePlugin_4", "epm-eb-formplugin", new Object[0]));
                node.addChild(new TreeNode(root.getId(), "2", ResManager.loadKDString("年变量", "ErpReceiveVariableValuePlugin_2", "epm-eb-formplugin", new Object[0]), "2"));
                node.addChild(new TreeNode(root.getId(), "1", ResManager.loadKDString("期间变量", "ErpReceiveVariableValuePlugin_3", "epm-eb-formplugin", new Object[0]), "1"));

                root.addChild(0, node);
            }else{
                root.addChild(node);
            }
        }
        return root;
    }

    @Override
    public List<EbReceiveData> getBizReceiveDataList() {

        // All values for the batch are loaded first; a missing current node returns an empty list.
        List<EbReceiveData> ebReceiveData = EbReceiveDataService.getInstance().queryEbReceiveDataList(getBatchId(), getTenantString(),
                getEntityNumber(), StringUtils.join(getQueryReceiveSelectFields(), ","));

        // 获取预算期间
        TreeNode currentNode = getCurrentNode();
        if(currentNode == null){
            return Collections.emptyList();
        }

        // Maps dimension origin id, as text, to dimension number. There is no merge function, so
        // two records with the same origin id make toMap throw IllegalStateException.
        Map<String, String> dimIdNumMap = EbReceiveDataService.getInstance().queryEbReceiveDataList(getBatchId(), getTenantString(),
                BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), StringUtils.join(Lists.newArrayList("originbizid", "origindatanumber"), ","))
                .stream()
                .collect(Collectors.toMap(e -> String.valueOf(e.getOriginbizidLong()), EbReceiveData::getOrigindatanumberString));
        // Id of the first dimension numbered BudgetPeriod, or 0 when none was received.
        long periodId = dimIdNumMap.entrySet().stream().filter(e -> "BudgetPeriod".equals(e.getValue())).findFirst().map(Map.Entry::getKey).map(Long::valueOf).orElse(0L);

        // 左侧为期间
        String data = String.valueOf(currentNode.getData());
        // Period variables are the budget-period values whose parent id is "1".
        if("1".equals(data)){
            // 期间变量
            return ebReceiveData.stream()
                    .filter(e -> IDUtils.equals(e.getOrigindimensionnidLong(), periodId) && IDUtils.equals(e.getOriginparentidLong(), "1"))
                    .collect(Collectors.toList());
        }else if("2".equals(data)){
            // 年变量
            return ebReceiveData.stream().filter(e -> IDUtils.equals(e.getOrigindimensionnidLong(), periodId) && IDUtils.equals(e.getOriginparentidLong(), "2") && "0".equals(e.getOriginextString())).collect(Collectors.toList());
        }else if("BudgetPeriod".equals(dimIdNumMap.get(data))){
            // 期间
            return ebReceiveData.stream()
                    .filter(e -> IDUtils.equals(e.getOrigindimensionnidLong(), periodId) && (IDUtils.equals(e.getOriginparentidLong(), "1")
                            || IDUtils.equals(e.getOriginparentidLong(), "2") && "0".equals(e.getOriginextString())))
                    .collect(Collectors.toList());
        } else {
            // Any other variable node shows the values whose dimension id equals that node's data.
            return ebReceiveData.stream()
                    .filter(e -> IDUtils.equals(e.getOrigindimensionnidLong(), data))
                    .collect(Collectors.toList());
        }
    }

    @Override
    public Set<String> getControlledNumbers(List<EbReceiveData> bizReceiveList) {
        // Collects the numbers of the shown values, with duplicates collapsing in the set, for the
        // mapping lookup.
        Set<String> bizNumbers = bizReceiveList.stream()
                .map(EbReceiveData::getOrigindatanumberString)
                .collect(Collectors.toSet());

        return ErpMappingRelationService.getInstance().getReceivedNumbers(getEntityNumber(), getModelId(), bizNumbers);
    }

    @Override
    public List<String> getQueryReceiveSelectFields() {
        // Adds parent id, dimension id and ext, which the tree and the filters above read.
        List<String> queryReceiveSelectFields = super.getQueryReceiveSelectFields();
        queryReceiveSelectFields.add("originparentid");
        queryReceiveSelectFields.add("origindimensionnid");
        queryReceiveSelectFields.add("originext");
        return queryReceiveSelectFields;
    }

    @Override
    public String getEntityNumber() {
        return BizEntityLoadProperty.VARIABLE_VALUE.getEntityNumber();
    }
}
