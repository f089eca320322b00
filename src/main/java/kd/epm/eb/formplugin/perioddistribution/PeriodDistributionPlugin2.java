/*
 * Drives a period-distribution page opened from a parent report view, and hands loading, editing,
 * colouring and write-back to a lazily created action object. On creation it reads serialized open
 * parameters, builds a page context, loads the entries and caches the parameters; afterBindData
 * then re-selects the row whose id matches the context's selected id. Field edits, button clicks,
 * row clicks and the "switchprocess" operation are routed by key to the action. The page cache
 * keys "click_sign" and "closePanel" link the button handlers to the close path, and closing
 * points the parent back to the right-side page id and sends pending actions to the parent view.
 */
package kd.epm.eb.formplugin.perioddistribution;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.pageinteraction.SubPage;
import kd.epm.eb.common.perioddistribution.domain.utils.PeriodDisUtils;
import kd.epm.eb.common.perioddistribution.domain.v2.PeriodDisOpenPojo;
import kd.epm.eb.common.perioddistribution.domain.v2.PeriodDisPageContext;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.KdUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.perioddistribution.action.PeriodDistributionAction;
import kd.epm.eb.formplugin.perioddistribution.helper.PeriodDistributionHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 期间分布表单插件
 */
public class PeriodDistributionPlugin2 extends AbstractListPlugin implements RowClickEventListener, SubPage {

    /**
     * Created on first use by getAction and bound to this plugin, so every handler shares one
     * action instance; handlers go through getAction rather than reading this field.
     */
    private PeriodDistributionAction periodDistributionAction;

    private PeriodDistributionAction getAction() {
        if (periodDistributionAction == null) {
            periodDistributionAction = new PeriodDistributionAction(this);
        }
        return periodDistributionAction;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // 按钮
        this.addClickListeners("btncancel", "btnok", "btnfloat", "btnmin", "btnmax", "btnclose", "titlelabel"); // 分布列表
        // Row clicks on the distribution list reach entryRowClick only because of this
        // registration.
        EntryGrid entryentityEntryGrid = this.getView().getControl("entryentity");
        entryentityEntryGrid.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The open parameters arrive serialized on the form show parameter; the context built from
        // them is what update and firstSetColor both work on.
        PeriodDisOpenPojo periodDisOpenPojo = KdUtils.getSerializeParameterPojo(this.getView().getFormShowParameter(), PeriodDisOpenPojo.class);
        PeriodDisPageContext periodDisPageContext = getAction().buildPeriodDisPageContext(periodDisOpenPojo);

        // 加载数据
        getAction().update(periodDisPageContext);
        // The initial selection is coloured only when the page was not opened as a process switch;
        // because of Boolean.TRUE.equals, a null flag counts as not switching.
        if (!Boolean.TRUE.equals(periodDisOpenPojo.getSwitchprocessBoolean())) {
            // 初始选中点设置颜色
            getAction().firstSetColor(periodDisPageContext);
        }

        // 设置面板小大
        if (PeriodDisUtils.isFloatBoolean(this.getView())) {
            // Floating mode hides the title panel; docked mode hides btnmin instead, leaving
            // btnmax to shrink the panel.
            this.getView().setVisible(false, "titlepanelap");
        } else {
            this.getView().setVisible(false, "btnmin");
        }
        // Content starts at 700px, the width that btnmin later gives the whole panel.
        getAction().setPerioddistributioncontentWidth("700px");

        // 入缓存
        CacheUtils.putBySerialize(this.getPageCache(), periodDisOpenPojo);
    }

    /**
     * 绘制数据
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 选中右侧点
        PeriodDisPageContext periodDisPageContext = PeriodDisUtils.getPeriodDisPageContext(this.getPageCache(), getAction().getProcessIdString());
        // With no selected id (null or zero) no row is selected.
        if (ObjUtils.nullOrZero(periodDisPageContext.getSelectedIdLong())) {
            return;
        }
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("entryentity");
        // Finds the index of the entry row whose "id" equals the selected id; null when no loaded
        // row matches, and then nothing is selected.
        Integer targetIndexInteger = LambdaUtils.getTargetIndexInteger(dynamicObjectCollection, item ->
                periodDisPageContext.getSelectedIdLong().equals(item.getLong("id"))
        );
        if (targetIndexInteger == null) {
            return;
        }
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.selectRows(targetIndexInteger);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propKey = e.getProperty().getName();
        // Only the first entry of the change set is passed on, so a batch change to several rows
        // reaches the action as a single change.
        ChangeData changeData = e.getChangeSet()[0];

        // Properties other than these four are ignored.
        switch (propKey) {
            case "fillinthedata": {
                getAction().fillinthedata(changeData);
                break;
            }
            case "distributiontype": {//分布方式
                getAction().distributiontype(changeData);
                break;
            }
            case "fillinthedata_detail": {
                getAction().fillinthedataDetail(changeData);
                break;
            }
            case "rate": {
                getAction().rate(changeData);
                break;
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String controlKeyString = control.getKey();
        switch (controlKeyString) {
            case "titlelabel": {
                getAction().clickTitlelabel();
                break;
            }
            case "btncancel": {//取消
                // In floating mode the "closePanel" flag is set before close so that beforeClosed
                // skips its manual-close handling; colours are cleared first, then the view
                // closes. Docked, the action closes the panel instead.
                if (PeriodDisUtils.isFloatBoolean(this.getView())) {
                    CacheUtils.setBoolean(this.getPageCache(), "closePanel");
                    getAction().clearColor();
                    this.getView().close();
                } else {
                    getAction().closePanel(controlKeyString);
                }
                break;
            }
            case "btnfloat": {//屏幕显示
                getAction().clickBtnfloat();
                break;
            }
            case "btnmin": {//展开右侧
                // Expanding sets panel 700px and content 675px and swaps btnmin for btnmax; btnmax
                // reverses this with 100% for both.
                getAction().setPerioddistributionpanelWidth("700px");
                getAction().setPerioddistributioncontentWidth("675px");
                this.getView().setVisible(false, "btnmin");
                this.getView().setVisible(true, "btnmax");
                break;
            }
            case "btnmax": {//关闭右侧
                getAction().setPerioddistributionpanelWidth("100%");
                getAction().setPerioddistributioncontentWidth("100%");
                this.getView().setVisible(true, "btnmin");
                this.getView().setVisible(false, "btnmax");
                break;
            }
            case "btnok": {//确定
                List<BGCell> cellList = getAction().buildResult();
                // The sign is recorded before the empty check, so btnclose is accepted even when
                // buildResult returned no cells to write back.
                CacheUtils.put(this.getPageCache(), "click_sign", controlKeyString);
                if (CollectionUtils.isEmpty(cellList)) {
                    break;
                }
                getAction().updateCellValue(cellList);
                break;
            }
            case "btnclose": {//返填规则关闭
                String clickKeyString = this.getPageCache().get("click_sign");
                // Any other last click, or none, throws a business exception asking the user to
                // choose OK or Cancel, and the panel stays open.
                if (!"btnok".equals(clickKeyString)) {
                    throw new KDBizException(ResManager.loadKDString("期间分布相关操作数据还未返填报表，请选择“确定”返填数据，或选择“取消”放弃返填。", "PeriodDistributionPlugin2_1", "epm-eb-formplugin", new Object[0]));
                }
                getAction().closePanel(controlKeyString);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        Integer rowIndexInteger = evt.getRow();
        // A row index of -1 carries no data row and is ignored.
        if (rowIndexInteger == -1) {
            return;
        }
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        String entryKeyString = entryGrid.getEntryKey();

        switch (entryKeyString) {
            case "entryentity": {//分布列表行点击事件
                getAction().entryentityEntryRowClick(rowIndexInteger, entryGrid);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if (afterDoOperationEventArgs == null) {
            return;
        }
        String operateKeyString = afterDoOperationEventArgs.getOperateKey();
        switch (operateKeyString) {
            case "switchprocess": {
                AbstractOperate abstractOperate = (AbstractOperate) afterDoOperationEventArgs.getSource();
                // The new open parameters travel as a serialized string option keyed by the
                // PeriodDisOpenPojo class name; a blank value means there is nothing to switch to.
                String variableValueString = abstractOperate.getOption().getVariableValue(PeriodDisOpenPojo.class.getName(), null);
                if (StringUtils.isBlank(variableValueString)) {
                    break;
                }
                // 读取参数
                PeriodDisOpenPojo periodDisOpenPojo = (PeriodDisOpenPojo) ObjectSerialUtil.deSerializedBytes(variableValueString);
                // Unless this is a process switch, the old context's point colours are reset
                // first, and the parent view is refreshed only when resetCellColor reports a
                // change.
                if (!Boolean.TRUE.equals(periodDisOpenPojo.getSwitchprocessBoolean())) {
                    // 清除左侧表格颜色
                    PeriodDisPageContext oldPeriodDisPageContext = PeriodDisUtils.getPeriodDisPageContext(this.getPageCache(), getAction().getProcessIdString());
                    if (oldPeriodDisPageContext != null) {
                        boolean fresh = getAction().resetCellColor(oldPeriodDisPageContext.getPointAndColorMap(), null, null);
                        if (fresh) {
                            getView().sendFormAction(getView().getParentView());
                        }
                    }
                }

                // 获取新上下文
                PeriodDisPageContext periodDisPageContext = getAction().buildPeriodDisPageContext(periodDisOpenPojo);
                getAction().update(periodDisPageContext);
                if (!Boolean.TRUE.equals(periodDisOpenPojo.getSwitchprocessBoolean())) {
                    getAction().firstSetColor(periodDisPageContext);
                }

                break;
            }
        }
    }

    /**
     * 关闭页面
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // getAndRemoveBoolean consumes the flag, so it cannot carry over to a later close.
        if (CacheUtils.getAndRemoveBoolean(this.getPageCache(), "closePanel")) {
            // 手动点击并关闭了界面，按钮事件已经处理完成，此处无需代码
        } else {
            // A floating page closed without Cancel hands a switch-process pojo carrying the
            // current context to the helper, so the right-side page continues with it.
            if (PeriodDisUtils.isFloatBoolean(this.getView())) {
                // 如果是手动关闭
                PeriodDisPageContext periodDisPageContext = PeriodDisUtils.getPeriodDisPageContext(this.getPageCache(), getAction().getProcessIdString());

                PeriodDisOpenPojo periodDisOpenPojo = new PeriodDisOpenPojo();
                periodDisOpenPojo.setSwitchprocessBoolean(true);
                periodDisOpenPojo.setPeriodDisPageContext(periodDisPageContext);
                PeriodDistributionHelper.beforeClosedSwitchProcessInRight(this.getView(), periodDisOpenPojo);
            }
        }

        // 本页关闭，设置PageId为原右侧pageId
        this.getView().getParentView().getPageCache().put("perioddistribution_page_id", PeriodDisUtils.getRightPageIdString(this.getView().getParentView().getPageCache().get("perioddistribution_page_id")));

        // 取消选中颜色
        this.getView().sendFormAction(this.getView().getParentView());
    }


    /**
     * 支持表格选择-颜色图命令操作
     */
    @Override
    public void dealMsg(CommandParam command) {
        // Only the "getRangeStyleCallback" command is handled; its parameter is passed to
        // setCellColor and any other operation is ignored.
        if ("getRangeStyleCallback".equals(command.getOperation())) {
            getAction().setCellColor(command.getParam());
        }
    }
}
