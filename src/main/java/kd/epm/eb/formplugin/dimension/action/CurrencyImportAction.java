/*
 * Imports currencies chosen from the bd_currency list as members of the model's currency
 * dimension. The first action parameter holds the selected rows. A row is dropped if its number
 * breaks the budget number rules or already exists in epm_currencymembertree for the model. The
 * remaining rows become children of the member numbered "Currency", with consecutive sequence
 * values and multilingual names, and are saved in their own transaction. The dimension is then
 * rechecked through CubeUtils, and when the model needs OLAP DML, the saved members are added to
 * the datasets returned for the currency dimension.
 */
package kd.epm.eb.formplugin.dimension.action;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.pojo.IdNameFieldPojo;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.importplugin.sysimport.SysImportUtils;

import org.jetbrains.annotations.NotNull;

public class CurrencyImportAction extends MemberPermAction{
    public CurrencyImportAction(@NotNull IFormView view,
                                @NotNull IFormPlugin plugin,
                                @NotNull IDataModel dataModel,
                                @NotNull IPageCache pageCache,
                                @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override
    public void doAction() {
        super.doAction();
        Object[] actionParams = getActionParams();
        // An absent or empty parameter array, or a null first element, ends the action with only
        // an info entry in the stats; nothing is queried or saved.
        if (actionParams == null || actionParams.length == 0) {
            getStats().addInfo("action params data is null.");
            return;
        }
        Object returnData = actionParams[0];

        if (returnData == null) {
            getStats().addInfo("return data is null.");
            return;
        }

        long modelId = getDimInfo().getModel().getId();
        long dimensionId = getDimInfo().getDimension().getId();

        //校验预算编码
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
        List<String> existedNumbers = new ArrayList<>(16);
        // 查询体系下已存在的币种成员编码
        DynamicObjectCollection currencyObjects = QueryServiceHelper.query("epm_currencymembertree", "number", new QFilter("model", "=", modelId).toArray());
        for (DynamicObject currencyObj : currencyObjects) {
            existedNumbers.add(currencyObj.getString("number"));
        }
        // Rows keep their original order; for example, selecting CNY, _ABC and an already existing
        // USD leaves only CNY.
        List<ListSelectedRow> filtered = selectedRows.stream().filter(row -> checkCurrencyNumbers(row.getNumber(), existedNumbers)).collect(Collectors.toList());

        IdNameFieldPojo idNameFieldPojo = new IdNameFieldPojo();
        idNameFieldPojo.setEntityNumberString("bd_currency");
        // Names are looked up by primary key so that each member can carry the currency's
        // multilingual name rather than the single-language name on the row.
        Map<String, ILocaleString> nameLocaleStringMap = SysImportUtils.getByListSelectedRowNameLocaleStringMap(filtered, idNameFieldPojo);

        // Every imported member is placed under the member numbered Currency in this model, and
        // that member's id is also the key for the starting sequence.
        Long parentId = DimensionServiceHelper.queryMemberIdByNumber("epm_currencymembertree", modelId, "Currency").getLong("id");

        // Sequence numbers continue from the value returned for the parent and rise by one per
        // member: a start of 5 gives three rows the values 5, 6 and 7.
        int memberSeq = DimensionServiceHelper.getDSeq(parentId, "epm_currencymembertree");
        List<DynamicObject> newMembers = new ArrayList<>(filtered.size());
        for (ListSelectedRow selectedRow : filtered) {
            DynamicObject currencyMember = DimensionServiceHelper.createCurrencyMember(modelId, dimensionId, selectedRow.getNumber(), selectedRow.getName(), parentId, MemberSourceEnum.SYSTEM_IMPORT, memberSeq);


            ILocaleString localeString = nameLocaleStringMap.get(ObjUtils.getString(selectedRow.getPrimaryKeyValue()));

            // When no localized name is found for the row's key, the row name already passed to
            // createCurrencyMember is kept.
            if(localeString != null){
                currencyMember.set("name", localeString);
            }

            newMembers.add(currencyMember);
            memberSeq++;
        }

        Object[] saved;
        // All members are saved in one new transaction. On any failure the error is logged, the
        // transaction is marked for rollback, and the error is rethrown as a KDBizException that
        // carries only the message, so no partial import is kept.
        try (TXHandle tx = TX.requiresNew("currencyImport")) {
            try {
                saved = SaveServiceHelper.save(newMembers.toArray(new DynamicObject[0]));
            } catch (Throwable ex) {
                log.error("importSysCurrency-error:", ex);
                tx.markRollback();
                throw new KDBizException(ex.getMessage());
            }
        }

        // The tip appears only after a successful save, and only when at least one row was
        // filtered out, for example 4 selected and 3 saved.
        if (filtered.size() < selectedRows.size()) {
            this.getView().showTipNotification(ResManager.loadKDString("已过滤不符合预算编码规则的导入成员。", "DimensionManagerList_37", "epm-eb-formplugin"));
        }

        CubeUtils.get().checkDimension(modelId, dimensionId);

        //shrek相关处理
        DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache(modelId, "epm_model");
        // Cube sync is skipped when nothing was saved or when the model does not need DML on the
        // cube; the saved array is cast to DynamicObject[] to build the cube members.
        if (saved != null && saved.length > 0 && ShrekOlapServiceHelper.needDMLOlap(model)) {
            List<Dataset> datasets = DatasetServiceHelper.getDatasets(model, "Currency");
            ShrekOlapServiceHelper.addCubeMembers(Model.of(model), datasets, SysDimensionEnum.Currency.getNumber(),
                    Member.of(Arrays.asList((DynamicObject[]) saved), false), ShrekConfigServiceHelper.getDefaultConfig(model));
        }
    }

    /**
     * Returns true only for a number that passes every rule check and is not in the given list;
     * null or blank input returns false. For example, A1.B passes, _A1 fails the pattern, and .A1
     * and A..B fail the dot rule.
     */
    private boolean checkCurrencyNumbers(String number, List<String> numbers) {
        if (number == null || StringUtils.isEmpty(number.trim())) {
            return false;
        }
        //预算编码规则加强一次性校验（只能是字母、数字、下划线和点，且不以下划线开头）
        String regEx = "^(?!_)[a-zA-Z0-9_.]+$";
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(number);
        if (!matcher.matches()){
            return false;
        }
        //预算编码规则加强一次性校验(不允许出现".."与"."开头)
        if (number.contains("..") || number.startsWith(".")){
            return  false;
        }

        //预算编码规则加强一次性校验(不允许保留字)
        if (NumberCheckUtils.checkReservedWordNumber(number)) {
            return false;
        }

        return !numbers.contains(number);
    }
}
