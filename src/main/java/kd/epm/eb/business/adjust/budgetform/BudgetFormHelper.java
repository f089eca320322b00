package kd.epm.eb.business.adjust.budgetform;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;

/**
 * The budget form: a report opened from an adjustment bill to pick rows by cells
 * (custom parameter isBudgetForm = "true").
 */
public class BudgetFormHelper {
    public static final String IS_BUDGET_FORM = "isBudgetForm";
    static final String ROOT_ID = "0";

    private BudgetFormHelper() {
    }

    /** Whether the page, or the page it was opened from, is a budget form. */
    public static boolean isBudgetForm(IFormView view) {
        for (IFormView v = view; v != null; v = v.getParentView()) {
            if (v.getFormShowParameter() != null
                    && "true".equals(String.valueOf((Object) v.getFormShowParameter().getCustomParam(IS_BUDGET_FORM)))) {
                return true;
            }
            if (v == v.getParentView()) {
                break;
            }
        }
        return false;
    }

    /** A root node with the given templates of the model under it, by number. */
    public static TreeNode buildTemplateRootNode(Long modelId, Set<Long> templateIds) {
        TreeNode root = new TreeNode("", ROOT_ID, ResManager.loadKDString("全部模板", "BudgetFormHelper_0", "epm-eb-business"));
        root.setIsOpened(true);
        if (templateIds == null || templateIds.isEmpty()) {
            return root;
        }
        QFilter filter = new QFilter("model", "=", modelId).and("id", "in", templateIds);
        for (DynamicObject template : QueryServiceHelper.query("eb_templateentity", "id,number,name", filter.toArray(), "number")) {
            TreeNode node = new TreeNode(ROOT_ID, template.getString("id"), template.getString("name"));
            node.setLongNumber(template.getString("number"));
            node.setLeaf(true);
            root.addChild(node);
        }
        return root;
    }

    /** Whether the organisation (Entity) is a page dimension of the template. */
    public static boolean isEntityPageDim(ITemplateModel templateModel) {
        if (templateModel == null || templateModel.getPagemembentry() == null) {
            return false;
        }
        for (IPageDimensionEntry entry : templateModel.getPagemembentry()) {
            if (entry.getDimension() != null && SysDimensionEnum.Entity.getNumber().equals(entry.getDimension().getNumber())) {
                return true;
            }
        }
        return false;
    }
}
