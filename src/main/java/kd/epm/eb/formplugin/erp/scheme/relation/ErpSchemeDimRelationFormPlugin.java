/*
 * Shows a distribution scheme's dimension-relation list without its left panel, and limits the
 * rows to relations tied to the templates selected in the scheme context. initialize registers the
 * form as the list's filter listener, so each list query passes through setFilter. setFilter
 * appends an id-in filter on top of whatever filters the base class adds.
 */
package kd.epm.eb.formplugin.erp.scheme.relation;

import java.util.EventObject;

import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.erp.helper.ErpDimRelationHelper;
import kd.epm.eb.formplugin.erp.scheme.AbstractErpOtherBaseDataFormPlugin;

public class ErpSchemeDimRelationFormPlugin extends AbstractErpOtherBaseDataFormPlugin implements SetFilterListener{

    private static final String BILL_LIST = "billlistap";

    public void initialize() {
        super.initialize();
        BillList billList = this.getControl(BILL_LIST);
        // 增加列表过滤事件
        billList.addSetFilterListener(this);
    }

    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 锁定左侧数据范围
        SplitContainer container = this.getControl("splitcontainerap");
        // Passing true collapses the left panel, which matches buildLeftTree building nothing for
        // it.
        container.hidePanel(SplitDirection.left, true);
    }

    @Override
    public void buildLeftTree() {
        // 不构造左侧树形
    }

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);

        //基于租户维度可见性（基于方案与模板）关联关系单据控制可见
        QFilter qFilter = new QFilter("id", "in", ErpDimRelationHelper.getTemplateRelRelationSchemeIds(
                getSchemeContext().getSelectedTemplateIds()));
        setFilterEvent.getCustomQFilters().add(qFilter);
    }
}
