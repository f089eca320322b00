/*
 * Edit form for a custom property of a dimension. On create it takes the dimension and model ids
 * from the show parameters and seeds the next display sequence. Before save it checks the number
 * format, uniqueness of number and name within the model, and a non-empty name, then stamps
 * modifier, time and version. After a successful save it returns the saved id to the parent and
 * closes. Records controlled by an ERP mapping have name and the confirm button disabled.
 */
package kd.epm.eb.formplugin.dimension.customproperty;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Save;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.receive.ErpMappingRelationService;
import kd.epm.eb.business.servicehelper.DimensionPropertyServiceHelper;
import kd.epm.eb.business.utils.CheckStringsUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

/**
 * 自定义属性维护
 *
 */
public class CustomPropertyEditPlugin extends AbstractBasePlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView iFormView = this.getView();
        // Both ids arrive as string custom parameters. If either is empty, number and name are
        // disabled and no defaults are set.
        String dimensionId = (String)iFormView.getFormShowParameter().getCustomParam("dimensionId");
        String modelId = (String)iFormView.getFormShowParameter().getCustomParam("model");
        if (StringUtils.isEmpty(dimensionId) || StringUtils.isEmpty(modelId)) {
            iFormView.showTipNotification(ResManager.loadKDString("体系或维度不存在，请返回后重试。"
                    , "CustomPropertyEditPlugin_0", "epm-eb-formplugin", new Object[0]));
            iFormView.setEnable(false, "number", "name");
            return;
        }
        getPageCache().put("dimensionId", dimensionId);
        getPageCache().put("modelId", modelId);
        this.getModel().setValue("dimension", dimensionId);
        this.getModel().setValue("model", modelId);
        // The new property goes after the current highest sequence for this model and dimension.
        // For example, a maximum of 7 gives dseq 8.
        int maxdseq = DimensionPropertyServiceHelper.getInstance().getMaxSeq(Long.parseLong(modelId), Long.parseLong(dimensionId));
        this.getModel().setValue("dseq", maxdseq + 1);
        this.getModel().setValue("source", "0");
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // ERP-controlled properties keep their name, and the btnsure control is disabled so they
        // cannot be confirmed.
        if(ErpMappingRelationService.getInstance().isErpControlId(getModelId(), BizEntityLoadProperty.CUSTOM_PROPERTY.getEntityNumber(), IDUtils.toLong(this.getModel().getValue("id")))){
            getView().setEnable(false, "name", "btnsure");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String opType = ((FormOperate) args.getSource()).getType();
        // 保存
        if ("save".equals(opType)) {
            DynamicObject model = (DynamicObject) this.getModel().getValue("model");
            DynamicObject dimension = (DynamicObject) this.getModel().getValue("dimension");
            // Both references must resolve, because check reads the model id and getModelId
            // dereferences the model.
            if(model == null || dimension == null) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("读取体系和维度失败，请返回后重试。", "CustomPropertyEditPlugin_1", "epm-eb-formplugin", new Object[0]));
                return;
            }

            String number = (String) this.getModel().getValue("number");
            // The format check comes before the uniqueness queries, so an invalid number never
            // reaches the database.
            if (!CheckStringsUtil.checkAllowNumStart(number)) {
                this.getView().showTipNotification(ResManager.loadKDString("编码仅允许包含半角数字、半角字母。", "CustomPropertyEditPlugin_2", "epm-eb-formplugin", new Object[0]), 5000);
                args.setCancel(true);
                return;
            }

            // Checks run in this order: number duplicate, empty name, name duplicate. The first
            // failure cancels the save and shows only its own message.
            String msgNumber = check("number", model);
            if (StringUtils.isNotEmpty(msgNumber)) {
                this.getView().showTipNotification(msgNumber);
                args.setCancel(true);
                return;
            }

            OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue("name");
            if (StringUtils.isEmpty(name.getLocaleValue())) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入名称。",
                        "OrganizationViewEditPlugin_45", "epm-eb-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            String msgName = check("name", model);
            if (StringUtils.isNotEmpty(msgName)) {
                this.getView().showTipNotification(msgName);
                args.setCancel(true);
                return;
            }

            this.getModel().setValue("modifier", UserUtils.getUserId());
            this.getModel().setValue("modifydate", TimeServiceHelper.now());
            // A fresh global long id is written as the version on every save.
            this.getModel().setValue("version", DBServiceHelper.genGlobalLongId());
        }
        // 关闭
        if("close".equals(opType)){
            // Clearing the changed flag means closing is not treated as leaving unsaved edits.
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * Returns a message when another eb_customproperty row in the same model, in any dimension,
     * has the same number or trimmed name, and an empty string otherwise. The number is compared
     * untrimmed and the name trimmed.
     */
    private String check(String field , DynamicObject model) {
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", model.get("id"));
        if ("number".equals(field)) {
            String number = (String) this.getModel().getValue("number");
            builder.add("number", "=", number);
        } else if ("name".equals(field)){
            OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue("name");
            builder.add("name", "=", name.getLocaleValue().trim());
        }
        Object id = this.getModel().getValue("id");
        // When the id is a Long, the record's own row is excluded, so re-saving unchanged values
        // does not report itself as a duplicate.
        if (id instanceof Long) {
            builder.add(new QFilter("id", "!=", id));
        }
        DynamicObject cusProperty = QueryServiceHelper.queryOne("eb_customproperty", "id, dimension.number, dimension.name", builder.toArray());
        if (cusProperty != null) {
            if ("number".equals(field)) {
                return ResManager.loadResFormat("%1维度已存在相同编码的自定义属性。", "CustomPropertyEditPlugin_5", "epm-eb-formplugin", new Object[]{cusProperty.getString("dimension.name")});
            } else {
                return ResManager.loadResFormat("“%1”维度下已存在相同名称的自定义属性。", "CustomPropertyEditPlugin_6", "epm-eb-formplugin", new Object[]{cusProperty.getString("dimension.name")});
            }
        }
        return "";
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        boolean issuccess = e.getOperationResult().getValidateResult().isSuccess();
        List<Object> ids = e.getOperationResult().getSuccessPkIds();
        // Only a successful Save with at least one saved key returns the first key, as a string,
        // to the parent before closing.
        if (e.getSource() instanceof Save && issuccess && ids.size() > 0) {
            this.getView().returnDataToParent(String.valueOf(ids.get(0)));
            this.getView().close();
        }
    }

    @Override
    public Long getModelId() {
        return IDUtils.toLong(((DynamicObject)this.getModel().getValue("model")).get("id"));
    }
}
