/*
 * Fills a read-only dialog with dimension-member error records and lets the user export them to
 * Excel or close it. The caller passes the records as a JSON array in the custom parameter
 * "dimMappers". afterCreateNewData parses that array and writes each record into a row of
 * "entryentity". The export button reads those rows back into a classpath Excel template and sends
 * the client a download action. The confirm and cancel buttons just close the view.
 */
package kd.epm.eb.formplugin.decompose.plugin.target;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.epm.eb.business.target.entity.TargetSchemeDimMapper;
import kd.epm.eb.common.utils.excel.BgExcelWriter;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.control.ControlModelFuzzySearchCommon;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * Buttons are routed through click, since registerListener subscribes only those three keys; the
 * F7, item-click and callback hooks add nothing beyond the base class.
 */
public class TargetSchemeMessagePlugin extends AbstractFormPlugin implements ClickListener, BeforeF7SelectListener, BasedataFuzzySearchListener {

    private static final String EXPORT = "export";
    private static final String CONFIRM = "btnok";
    private static final String CANCEL = "btncancel";

    private static final String ERROR_LABEL_AP = "labelap1";
    private static final String CHECK_NO_FLEX_PANEL_AP = "flexpanelap2";

    private static final String DIMENSION_NAME = "dimensionname";
    private static final String SCR_MEMBER = "scrmember";
    private static final String SCR_MEMBER_NAME = "scrmembername";
    private static final String ERROR_DESC = "errordesc";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // click only fires for keys registered here, so a new button must be added to this array
        // as well as to the switch.
        addClickListeners(new String[]{EXPORT, CONFIRM, CANCEL});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        IDataModel dataModel = this.getModel();

        Label label1 = this.getView().getControl(ERROR_LABEL_AP);
        label1.setText(ResManager.loadKDString("目标下达记录中存在错误，请检查。", "TargetSchemeMessagePlugin_1", "epm-eb-formplugin", new Object[0]));

        // 初始化单据体
        List<TargetSchemeDimMapper> dimMappers = JSON.parseArray((String)this.getView().getFormShowParameter().getCustomParam("dimMappers"), TargetSchemeDimMapper.class);
        // Duplicate records, as judged by TargetSchemeDimMapper's equals and hashCode, collapse
        // into one row. Rows follow the set's iteration order, not the order of the JSON array.
        Set<TargetSchemeDimMapper> dimMapperSet = new HashSet<>(dimMappers);

        // Existing rows are removed first so that repeated initialisation does not append a second
        // copy of every record.
        this.getModel().deleteEntryData("entryentity");
        int row;
        for (TargetSchemeDimMapper targetSchemeDimMapper : dimMapperSet) {
            row = this.getModel().createNewEntryRow("entryentity");
            dataModel.setValue(DIMENSION_NAME, targetSchemeDimMapper.getDimName(), row);
            dataModel.setValue(SCR_MEMBER, targetSchemeDimMapper.getMemberNumber(), row);
            dataModel.setValue(SCR_MEMBER_NAME, targetSchemeDimMapper.getMemberName(), row);
            dataModel.setValue(ERROR_DESC, targetSchemeDimMapper.getDesc(), row);
            // All four cells of the new row are disabled, so the grid can only be read.
            this.getView().setEnable(false, row, DIMENSION_NAME,SCR_MEMBER,SCR_MEMBER_NAME,ERROR_DESC);
        }
        // Pushes the rebuilt rows to the client; without this the grid may keep showing its old
        // contents.
        this.getView().updateView("entryentity");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        String key = c.getKey();
        switch (key) {
            // Both buttons close the dialog the same way and hand no result back to the caller.
            case CONFIRM:
            case CANCEL:
                // 直接关闭弹窗
                this.getView().close();
                break;
            case EXPORT:
                // 导出excel
                exportExcel();
                break;
            default:
                break;
        }
    }

    private void exportExcel(){
        int rowCount = this.getModel().getEntryRowCount("entryentity");
        // Each export starts a new writer from the template.
        BgExcelWriter excelWriter = BgExcelWriter.getInstance().readTemplateByClasspath("target/targetMessageMapping.xlsx");
        // Data rows begin at this offset, so the rows above it in the template are kept.
        excelWriter.setStarPosition(2, 0);
        for (int i = 0; i < rowCount; i++) {
            DynamicObject entryData = this.getModel().getEntryRowEntity("entryentity", i);
            String dimName = entryData.getString(DIMENSION_NAME);
            String memberNumber = entryData.getString(SCR_MEMBER);
            String memberName = entryData.getString(SCR_MEMBER_NAME);
            String desc = entryData.getString(ERROR_DESC);
            // Cell order is dimension name, member number, member name, description, and must
            // match the template's columns.
            excelWriter.createRow(new Object[] { dimName,  memberNumber ,memberName,desc});
        }
        // The file name carries the current date formatted as yyyyMMdd.
        String fileName = ResManager.loadResFormat("存在错误的维度成员清单_%1.xlsx","TargetSchemeMessagePlugin_3","epm-eb-formplugin",new Object[]{DateFormatUtils.format(new Date(), "yyyyMMdd")});
        String url = excelWriter.getDownloadUrl(fileName);

        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        // The browser fetches the generated file from the returned URL through the "download"
        // client action.
        clientViewProxy.addAction("download", url);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
    }

    /**
     * 刷新基础表格
     */
    protected void refreshData() {
        // When the form has no "billlistap" control the method does nothing.
        BillList list = (BillList)this.getControl("billlistap");
        if (list != null) {
            list.clearSelection();
            list.refreshData();
        }
    }

    /**
     * 获取模型id
     */
    @Override
    public Long getModelId() {
        // Resolution order is page cache, then the form's "model" field, then 0. For example, a
        // cached "42" returns 42 without reading the model. A cached value that is not numeric
        // makes parseLong throw.
        long modelId = 0L;
        String modelIdStr = this.getPageCache().get("KEY_MODEL_ID");
        if (StringUtils.isNotEmpty(modelIdStr)) {
            modelId = Long.parseLong(modelIdStr);
        } else if (this.getModel().getProperty("model") != null) {
            DynamicObject model = (DynamicObject)this.getModel().getValue("model");
            if (model != null) {
                modelId = model.getLong("id");
            }
        }

        return modelId;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
    }

    public void handleData(BasedataFuzzySearchEvent searchEvent) {
        // The fuzzy-search results are handed to the shared helper, which rewrites the event's
        // data in place.
        ControlModelFuzzySearchCommon.getInstance().reWriteData(searchEvent);
    }
}
