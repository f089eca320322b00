/*
 * Shows a list of business rules narrowed by the rule ids held in the rule context and by the node
 * picked in a side tree. The tab control switches that tree between a template tree and a dataset
 * tree. The two trees share one selected-node id in the page cache under "currentNodeIdCache":
 * tree clicks and tab switches update or clear it and refresh the list, and setFilter reads it to
 * build the query. Clicking a rule number opens that rule, and the preview operation is handled
 * here instead of by the standard operation.
 */
package kd.epm.eb.formplugin.erp.scheme.bizrule;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.Set;

import kd.bos.form.container.Tab;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.erp.helper.ErpRulePluginHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * <h1>业务规则：前端表单类<h1/>
 */
public class ErpDisBizRuleListPlugin extends ErpDisBizRuleListParentPlugin implements
    TreeNodeClickListener, SetFilterListener, SearchEnterListener, TabSelectListener {


    @Override
    public void initialize() {
        super.initialize();

        // The list needs the filter listener so setFilter below can narrow each query, and the
        // hyperlink listener so the number column can open a rule.
        BillList billList = this.getControl("billlistap");
        billList.addSetFilterListener(this);
        billList.addHyperClickListener(this);

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = this.getControl("tabap");
        tab.addTabSelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // The dataset tree is the one built on first display, matching setFilter's non-template
        // branch.
        buildDatasetTree();
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        Set<Long> graphRelationRuleSet = this.getErpRuleContext().getShowRuleIdSet();

        // With no rule ids, the always-false condition "1 != 1" makes the list show nothing rather
        // than fall back to all rules.
        if (CollectionUtils.isEmpty(graphRelationRuleSet)) {
            e.getQFilters().add(new QFilter("1", "!=", 1));
            return;
        }

        // A missing or zero node id means no node or the root is selected, so only the rule id
        // filter applies.
        Long selectNodeIdLong = IDUtils.toLong(this.getPageCache().get("currentNodeIdCache"));
        e.getQFilters().add(new QFilter("id", "in", graphRelationRuleSet));
        if(ObjUtils.nullOrZero(selectNodeIdLong)){
            return;
        }
        String currentTabString = this.<Tab>getControl("tabap").getCurrentTab();
        // On the template tab the helper works out which of the shown rules relate to the selected
        // node within the scheme's business model. On any other tab the node id is matched as a
        // string against the rule's bizmodels field.
        if ("grouptype_template".equals(currentTabString)) {
            e.getQFilters().add(new QFilter("id", "in",
                    ErpRulePluginHelper.getRelationRuleIdLongSet(graphRelationRuleSet,
                            selectNodeIdLong, getSchemeContext().getSchemeBean().getBizModelId())));
        } else {
            e.getQFilters().add(new QFilter("bizmodels", "=",
                    ObjUtils.getString(selectNodeIdLong)));
        }

    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // A node with a blank parent is the root, so selecting it clears the node filter and the
        // list shows every rule in the context set.
        if (StringUtils.isBlank(ObjUtils.getString(evt.getParentNodeId()))) {
            this.getPageCache().remove("currentNodeIdCache");
        } else {
            this.getPageCache().put("currentNodeIdCache", (String) evt.getNodeId());
        }
        this.refreshList();
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        super.hyperLinkClick(hyperLinkClickEvent);
        if ("number".equals(hyperLinkClickEvent.getFieldName())) {
            // The focused row's primary key is the id of the rule to open, passed as a one-element
            // list.
            ErpRulePluginHelper.openRule(this.getView(), this.getModelId(),
                    Lists.newArrayList(
                            ObjUtils.getLong(this.<BillList>getControl("billlistap").getFocusRowPkId())));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if ("preview".equals(((AbstractOperate) args.getSource()).getOperateKey())) {
            // Cancelling stops the standard operation, so only this form's preview runs.
            args.setCancel(true);
            this.preview();
        }
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabString = tabSelectEvent.getTabKey();
        // Picking the tab already stored under "grouptype" does nothing, so the tree and its
        // selection are kept.
        if (tabString.equals(CacheUtils.get(this.getPageCache(), "grouptype"))) {
            return;
        } else {
            CacheUtils.put(this.getPageCache(), "grouptype", tabString);
        }

        // Node ids from the previous tree do not belong to the new one, so the selection is
        // cleared before the tree is rebuilt and the list refreshed.
        this.getPageCache().remove("currentNodeIdCache");
        if ("grouptype_template".equals(tabString)) {
            buildTemplateTree();
        } else {
            buildDatasetTree();
        }
        this.refreshList();
    }
}
