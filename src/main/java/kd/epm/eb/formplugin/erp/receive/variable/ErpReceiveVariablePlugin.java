/*
 * Receive list for variables. It builds on the base list for the variable entity and adds the
 * origin dimension id to the queried fields. After the base list is built, it replaces each
 * record's origin name with the name of the received dimension whose origin id equals the record's
 * dimension id.
 */
package kd.epm.eb.formplugin.erp.receive.variable;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.receive.EbReceiveDataService;
import kd.epm.eb.common.orm.erp.EbReceiveData;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.erp.receive.AbstractErpOtherReceiveListPlugin;

public class ErpReceiveVariablePlugin extends AbstractErpOtherReceiveListPlugin {

    @Override
    public List<EbReceiveData> getBizReceiveDataList() {

        List<EbReceiveData> bizReceiveDataList = super.getBizReceiveDataList();

        // Maps each received dimension's origin id to its name. When two records share an id, the
        // first one is kept.
        Map<Long, String> dimIdNameMap = EbReceiveDataService.getInstance().queryEbReceiveDataList(getBatchId(), getTenantString(),
                BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), StringUtils.join(Lists.newArrayList("originbizid", "origindatanumber", "origindataname", "origindimensionnid"), ","))
                .stream()
                .collect(Collectors.toMap(EbReceiveData::getOriginbizidLong, EbReceiveData::getOrigindatanameString, (v1, v2) -> v1));
        for(EbReceiveData ebReceiveData : bizReceiveDataList){
            // Records whose dimension id was not received keep their own origin name.
            if(dimIdNameMap.containsKey(ebReceiveData.getOrigindimensionnidLong())){
                ebReceiveData.setOrigindatanameString(dimIdNameMap.get(ebReceiveData.getOrigindimensionnidLong()));
            }
        }
        return bizReceiveDataList;
    }

    @Override
    public List<String> getQueryReceiveSelectFields() {
        List<String> queryReceiveSelectFields = super.getQueryReceiveSelectFields();
        // Appends to the list returned by the base class, so that list must accept additions.
        queryReceiveSelectFields.add("origindimensionnid");
        return queryReceiveSelectFields;
    }

    @Override
    public String getEntityNumber() {
        return BizEntityLoadProperty.VARIABLE.getEntityNumber();
    }
}
