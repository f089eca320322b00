/*
 * Entry page for the template step of an ERP receive. On creation it loads the batch's received
 * templates into a grid and caches the receive status of the first one. A row hyperlink opens the
 * rename dialog, and a successful rename marks that row modified, with tip changes restyling the
 * row. Before storing, validation blocks while any row still needs a new number, then the rows are
 * written for the batch through ErpTemplateHelper. Once the cached status is saved, validation
 * passes at once and storing goes straight to the base class.
 */
package kd.epm.eb.formplugin.erp.receive.template;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.erp.dto.ReceiveSchemeContext;
import kd.epm.eb.business.erp.enums.ReceiveStatusEnum;
import kd.epm.eb.business.erp.enums.TemplateTipEnum;
import kd.epm.eb.business.erp.helper.ErpTemplateHelper;
import kd.epm.eb.business.erp.receive.EbReceiveDataService;
import kd.epm.eb.common.orm.erp.EbReceiveData;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.erp.receive.AbstractErpReceiveBaseFormPlugin;
import kd.epm.epbs.common.bean.IContext;

/**
 * 接收ERP模板
 */
public class ErpTemplateReceiveListPlugin extends AbstractErpReceiveBaseFormPlugin {

    /**
     * Key of both the template grid control and its entry entity in the model.
     */
    private static final String ENTRY_ENTITY = "entryentity";

    /**
     * Action id that ties the rename dialog's close back to closedCallBack.
     */
    private static final String MODIFY_TEMPLATE_CALLBACK = "modifyTemplateCallback";

    /**
     * Page-cache key for the receive status string. It is written by batchFillEntryEntity and read
     * by validate and storeData.
     */
    private static final String RECEIVE_STATUS_CACHE = "receiveStatusCache";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
        // Routes clicks on grid hyperlinks to hyperLinkClick below.
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        batchFillEntryEntity();
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {

        int rowIndex = hyperLinkClickEvent.getRowIndex();

        // The clicked row decides which local template id, number and name are sent to the dialog.
        openTemplateModifyPage(rowIndex);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // A dialog closed without a successful save returns null, so the row is left untouched.
        if(returnData == null){
            return;
        }
        if(MODIFY_TEMPLATE_CALLBACK.equals(actionId)){

            // The row updated is the grid's first selected row, not a stored row index. At least
            // one row must be selected when the dialog closes.
            EntryGrid entry = this.getControl(ENTRY_ENTITY);
            int[] selectRows = entry.getSelectRows();
            getModel().setValue("operate", "", selectRows[0]);
            // This tip change is what propertyChanged watches to restyle the row.
            getModel().setValue("tip", TemplateTipEnum.MODIFIED.getCode(), selectRows[0]);
            getModel().setValue("modifier", UserUtils.getUserId(), selectRows[0]);
            getModel().setValue("modifytime", TimeServiceHelper.now(), selectRows[0]);

        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if ("tip".equals(key)){
            // Only the first change in the set is used. Its new value must be non-null for
            // toString.
            int rowNum = e.getChangeSet()[0].getRowIndex();
            Object newValue = e.getChangeSet()[0].getNewValue();
            EntryGrid entryGrid = getControl(ENTRY_ENTITY);
            ErpTemplateHelper.changeStyle(entryGrid,newValue.toString(), rowNum);
        }
    }

    @Override
    protected boolean validate(IContext iContext) {
        // A batch already saved skips the number check entirely.
        String receiveStatus = getPageCache().get(RECEIVE_STATUS_CACHE);
        if(ReceiveStatusEnum.SAVED.getCode().equals(receiveStatus)){
            return true;
        }
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRY_ENTITY);
        for (DynamicObject entry : entryEntity) {
            String tip = entry.getString("tip");
            // The first row still marked as needing a new number stops validation with a tip; the
            // rows after it are not checked.
            if(TemplateTipEnum.NEED_MODIFY.getCode().equals(tip)){
                getView().showTipNotification(ResManager.loadKDString("请修改模板编码。", "FormPluginErpTemplate_0", "epm-eb-formplugin", new Object[0]));
                return false;
            }
        }
        return true;
    }

    @Override
    protected ReceiveSchemeContext storeData(IContext iContext) {
        String receiveStatus = getPageCache().get(RECEIVE_STATUS_CACHE);
        if(ReceiveStatusEnum.SAVED.getCode().equals(receiveStatus)){
            return super.storeData(iContext);
        }
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRY_ENTITY);
        // With no rows there is nothing to write, so storing goes straight to the base class.
        if(CollectionUtils.isEmpty(entryEntity)){
            return super.storeData(iContext);

        }

        // The grid rows, including renamed numbers, are written for this batch before the base
        // class stores the rest.
        ErpTemplateHelper.saveTemplateReceiveDatas(getBatchId(), entryEntity);

        return super.storeData(iContext);
    }

    private void openTemplateModifyPage(int rowIndex){

        // These local template fields are the ones fillEntryData put into the row.
        DynamicObject entryRowEntity = getModel().getEntryRowEntity(ENTRY_ENTITY, rowIndex);
        Long tempId = entryRowEntity.getLong("localtempid");
        String tempNumber = entryRowEntity.getString("localtempnumber");
        String tempName = entryRowEntity.getString("localtempname");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_receive_modify_tempnum");
        showParameter.setCustomParam("modelId", getModelId());
        showParameter.setCustomParam("templateId", tempId);
        showParameter.setCustomParam("templateNumber", tempNumber);
        showParameter.setCustomParam("templateName", tempName);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The callback brings the dialog's return value to closedCallBack under
        // MODIFY_TEMPLATE_CALLBACK.
        showParameter.setCloseCallBack(new CloseCallBack(this, MODIFY_TEMPLATE_CALLBACK));
        getView().showForm(showParameter);

    }

    private void batchFillEntryEntity() {
        String selectFields = "originbizid,origindatanumber,origindataname,targetbiznumber,targetbizname,status,tips,modifier,modifytime";
        List<EbReceiveData> receiveTemplates = EbReceiveDataService.getInstance().queryEbReceiveDataList(getBatchId(), getTenantString(), "eb_templateentity",
                selectFields);

        // The grid is cleared first. An empty query leaves it empty and caches no status, so
        // validate and storeData take the unsaved path.
        getModel().deleteEntryData(ENTRY_ENTITY);
        if(CollectionUtils.isEmpty(receiveTemplates)){
            return;
        }

        // The first record's status stands for the whole batch.
        String receiveStatus = receiveTemplates.get(0).getStatusString();
        getPageCache().put(RECEIVE_STATUS_CACHE, receiveStatus);

        // Rows are created and filled between beginInit and endInit, and the grid is then
        // refreshed once through updateView.
        this.getModel().beginInit();
        this.getModel().getDataEntity(true);
        this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, receiveTemplates.size());

        EntryGrid entryGrid = getControl(ENTRY_ENTITY);
        // The grid control is passed along so the helper can style rows while it fills them.
        ErpTemplateHelper.fillEntryData(getModelId(), receiveTemplates, getModel(), entryGrid);

        this.getModel().endInit();
        this.getView().updateView(ENTRY_ENTITY);
    }
}
