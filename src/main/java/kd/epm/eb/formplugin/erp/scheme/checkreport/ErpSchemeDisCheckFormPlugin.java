/*
 * Fills a read-only check report grid when the form is created, with one row for each
 * member-replacement record of the scheme whose id is passed in the form's custom parameters. Each
 * record's dimension id and view id are turned into display names using the model's cached
 * dimension list and a query of the model's dimension views. The model id also comes from the
 * custom parameters, not from the base plugin. Button clicks are routed by control key to export
 * and confirm handlers.
 */
package kd.epm.eb.formplugin.erp.scheme.checkreport;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.erp.dto.ErpDisMemberReplaceDto;
import kd.epm.eb.business.erp.service.ErpSchemeCheckService;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.utils.IEntryDataOperator;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 结果-检查报告
 */
public class ErpSchemeDisCheckFormPlugin extends AbstractFormPlugin implements IEntryDataOperator {


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        fillEntryData();
    }

    private void fillEntryData() {
        // Dimensions are keyed by id so each row can look up its name. Collectors.toMap throws if
        // two entries share an id.
        Map<Long, Dimension> dimMap = getIModelCacheHelper().getDimensionList().stream().collect(Collectors.toMap(BaseCache::getId, e->e));
        // Only views of this form's model are loaded, so a record pointing at a view of another
        // model gets an empty view cell.
        Map<Long, String> viewIdToNameMap = QueryServiceHelper.query("eb_dimensionview", "id,name", new QFilter("model", "=", getModelId()).toArray())
                .stream().collect(Collectors.toMap(e->e.getLong("id"), e->e.getString("name")));

        List<ErpDisMemberReplaceDto> erpDisMemberReplaceDtoList = ErpSchemeCheckService.getInstance().getErpDisMemberReplaceDtoList(getSchemeId());

        // The entry is rebuilt with as many rows as there are records. The callback runs once per
        // row, and getForIndex picks the record at the same position.
        reloadEntryData("entryentity", erpDisMemberReplaceDtoList.size(), forObject ->{

            ErpDisMemberReplaceDto erpDisMemberReplaceDto = erpDisMemberReplaceDtoList.get(forObject.getForIndex());

            DynamicObject rowObjet = forObject.getForRowObjet();

            rowObjet.set("biztype", erpDisMemberReplaceDto.getBizEntityNumber());
            rowObjet.set("biznum", erpDisMemberReplaceDto.getNumber());
            rowObjet.set("bizname", erpDisMemberReplaceDto.getName());
            Dimension dimension = dimMap.get(erpDisMemberReplaceDto.getDimId());
            // The dimension cell is left unset when the record's dimension id is not in the
            // model's dimension list.
            if(dimension != null ){
                rowObjet.set("dimension", dimension.getName());
            }
            rowObjet.set("view", viewIdToNameMap.get(erpDisMemberReplaceDto.getViewId()));
            rowObjet.set("originrange", erpDisMemberReplaceDto.getOriginRangeMember());
            rowObjet.set("replacerange", erpDisMemberReplaceDto.getReplaceRangeMember());
            rowObjet.set("tips", erpDisMemberReplaceDto.getTipString());

        });
    }



    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control ctrl = (Control) evt.getSource();
        String controlKey = ctrl.getKey();

        // Keys other than btn_export and btn_ok fall through with no action.
        if ("btn_export".equals(controlKey)) {
            exportData();
        }
        else if("btn_ok".equals(controlKey)){
            doOk();
        }
    }

    private void doOk() {

    }

    private void exportData() {
    }


    public Long getSchemeId() {
        // The custom parameter must hold a Long or be absent; any other type makes the cast throw
        // ClassCastException.
        return (Long) this.getFormCustomParam("schemeId");
    }

    @Override
    public Long getModelId() {
        return (Long) this.getFormCustomParam("modelId");
    }
}
