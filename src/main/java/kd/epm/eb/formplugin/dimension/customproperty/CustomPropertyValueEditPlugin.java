/*
 * Edit form for adding a value to a custom property. The property id comes from the show parameter
 * "property" when the data is created. On save in add-new status, the value number must pass the
 * format check and be unique among the property's values; a unique value gets the next display
 * sequence. A successful save returns "success" to the parent and closes. Any exception in either
 * operation hook is logged and rethrown as a KDBizException that carries the request trace id.
 */
package kd.epm.eb.formplugin.dimension.customproperty;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.epm.eb.business.servicehelper.DimensionPropertyServiceHelper;
import kd.epm.eb.business.utils.CheckStringsUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.formplugin.AbstractBasePlugin;

import org.apache.commons.collections4.CollectionUtils;

public class CustomPropertyValueEditPlugin extends AbstractBasePlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        // initData fills the property reference, which getProperty later reads during save.
        initData();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        try {
            String operateKey = ((FormOperate) args.getSource()).getOperateKey();
            // The property id is read before the operation key is checked, so this lookup runs for
            // every operation inside the try block.
            Long propertyId = getProperty();
            if (!"save".equals(operateKey)) {
                return;
            }
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            // Only new values are validated and sequenced; saves in other statuses pass through
            // unchecked.
            if (OperationStatus.ADDNEW != status) {
                return;
            }
            String number = (String) this.getModel().getValue("number");
            if (!CheckStringsUtil.checkAllowNumStartForCustonProperty(number)) {
                this.getView().showTipNotification(ResManager.loadKDString("属性值编码只能包含半角数字和半角字母，请重新输入。", "CustomPropertySetPlugin_13", "epm-eb-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            QFBuilder builder = new QFBuilder("number", "=", number);
            // Looks up existing values of this property with the same number; an empty result
            // means the number is free.
            List<Map<String, Object>> data = DimensionPropertyServiceHelper.getInstance().queryDimensionPropertyValue(IDUtils.toLong(propertyId), "id,number,name", builder);
            if (!CollectionUtils.isNotEmpty(data)) {
                // A free number gets the property's highest value sequence plus one. For example,
                // a maximum of 3 gives dseq 4.
                int dseq = DimensionPropertyServiceHelper.getInstance().getPropValueMaxSeq(propertyId);
                this.getModel().setValue("dseq", dseq + 1);
                return;
            }
            this.getView().showTipNotification(ResManager.loadKDString("属性值编码已存在。", "CustomPropertyImport_21", "epm-eb-formplugin", new Object[0]));

            args.setCancel(true);
            return;

        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员【tranceId:%1】。", "EbExamineEditPlugin_75", "epm-eb-formplugin", new Object[]{RequestContext.get().getTraceId()}));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        try {
            // A null operation result ends the hook without changing the view.
            if (e.getOperationResult() == null) {
                return;
            }
            String operateKey = e.getOperateKey();
            if ("save".equals(operateKey) && e.getOperationResult().getValidateResult().isSuccess()) {
                // After a successful save the number is locked, "success" is returned to the
                // parent, and the form closes.
                this.getView().setEnable(false, "number");
                this.getView().returnDataToParent("success");
                this.getView().close();
            }
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员【tranceId:%1】。", "EbExamineEditPlugin_75", "epm-eb-formplugin", new Object[]{RequestContext.get().getTraceId()}));
        }
    }

    private void initData() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // The custom parameter is converted with IDUtils.toLong before being set as the property
        // reference.
        Long property = IDUtils.toLong(parameter.getCustomParam("property"));
        this.getModel().setValue("property", property);
    }

    private Long getProperty() {
        // Reads the id from the referenced property object.
        return ((DynamicObject) this.getModel().getValue("property")).getLong("id");
    }
}
