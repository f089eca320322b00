/*
 * Fills the list of a receive form with the records staged for one batch, entity and tenant, and
 * marks the ones already mapped. After the base class creates the data, fillEntryData loads the
 * staged records, asks the mapping service which of their numbers are already received, and writes
 * one entry row per record with its id, number, name and a tip code. Rows whose number is already
 * mapped get the RECEIVED tip and a gray tip cell, and the rest get ADDNEW. Subclasses supply
 * getEntityNumber and may extend the selected fields and fillOtherFields to fill extra columns.
 */
package kd.epm.eb.formplugin.erp.receive;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.EntryGrid;
import kd.epm.eb.business.erp.enums.OtherTipEnum;
import kd.epm.eb.business.erp.receive.EbReceiveDataService;
import kd.epm.eb.business.erp.receive.ErpMappingRelationService;
import kd.epm.eb.common.orm.erp.EbReceiveData;
import kd.epm.eb.common.utils.IEntryDataOperator;
import kd.epm.eb.common.utils.StringUtils;

/**
 * description: 其他的单据接收列表通用实现
 *
 */
public abstract class AbstractErpOtherReceiveListPlugin extends AbstractErpReceiveBaseFormPlugin implements IEntryDataOperator {

    public static final String ENTRY_ENTITY = "entryentity";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //填充分录列表数据
        fillEntryData();
    }

    public void fillEntryData() {
        List<EbReceiveData> bizReceiveList = getBizReceiveDataList();
        Set<String> controlledNumbers = getControlledNumbers(bizReceiveList);
        List<Integer> indexList = new ArrayList<>(10);
        // The callback runs once per record with its index, and indexList collects the rows to
        // gray while they are written, so changeStyle must run after this call.
        reloadEntryData(ENTRY_ENTITY, bizReceiveList.size(), entryData -> {
            EbReceiveData ebReceiveData = bizReceiveList.get(entryData.getForIndex());
            DynamicObject rowObjet = entryData.getForRowObjet();
            rowObjet.set("id", ebReceiveData.getOriginbizidLong());
            rowObjet.set("number", ebReceiveData.getOrigindatanumberString());
            rowObjet.set("name", ebReceiveData.getOrigindatanameString());
            // Matching is by number only, so two records that share a number both count as
            // received.
            if (controlledNumbers.contains(ebReceiveData.getOrigindatanumberString())) {
                rowObjet.set("tip", OtherTipEnum.RECEIVED.getCode());
                indexList.add(entryData.getForIndex());
            } else {
                rowObjet.set("tip", OtherTipEnum.ADDNEW.getCode());
            }

            // This runs after the common fields and the tip are set, so an override can read or
            // overwrite them.
            fillOtherFields(ebReceiveData, rowObjet,controlledNumbers);
        });
        changeStyle(indexList);
    }

    /**
     * 用编码标识识别出来比对已完成映射的关系
     * @param bizReceiveList 业务暂存中的数据
     * @return 已完成映射的编码set
     * */
    public Set<String> getControlledNumbers(List<EbReceiveData> bizReceiveList) {
        // Numbers are deduplicated before the lookup, and the service gets the entity number and
        // model id as its scope.
        Set<String> bizNumbers = bizReceiveList.stream().map(EbReceiveData::getOrigindatanumberString).collect(Collectors.toSet());
        return ErpMappingRelationService.getInstance().getReceivedNumbers(getEntityNumber(),getModelId(), bizNumbers);
    }

    /**
     * 默认空实现,需要各种不同单据基于实体字段来实现填充
     * @param ebReceiveData 数据
     * @param rowObjet 行
     * */
    public void fillOtherFields(EbReceiveData ebReceiveData,DynamicObject rowObjet,Set<String> controlledNumbers) {
    }

    public List<EbReceiveData> getBizReceiveDataList() {
        // The select fields are joined with commas, giving
        // "originbizid,origindatanumber,origindataname" for the default list.
        return EbReceiveDataService.getInstance().queryEbReceiveDataList(getBatchId(),getTenantString(), getEntityNumber(), StringUtils.join(getQueryReceiveSelectFields(), ","));
    }

    public List<String> getQueryReceiveSelectFields() {
        return Lists.newArrayList("originbizid", "origindatanumber", "origindataname");
    }

    public abstract String getEntityNumber();

    public void changeStyle(List<Integer> indexList) {
        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
        List<CellStyle> styleList = new ArrayList<>(16);
        // Only the tip column of each collected row is grayed, and an empty list sets an empty
        // style list.
        for (Integer rowIndex : indexList) {
            CellStyle style = new CellStyle();
            style.setFieldKey("tip");
            style.setRow(rowIndex);
            style.setForeColor("gray");
            styleList.add(style);
        }
        entryGrid.setCellStyle(styleList);
    }
}
