/*
 * Adapts the single-member picker for choosing where a new member is placed. It locks the
 * dimension selector and takes the scope from the caller. Before the base class returns the chosen
 * member, it checks placement rules; judging by the messages, scope "1" means child and "2" means
 * sibling. A failed check shows a tip and keeps the form open.
 */
package kd.epm.eb.formplugin.template;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.budget.formplugin.dimension.SingleMemberF7Plugin;

public class SingleMemberF74loatPlugin extends SingleMemberF7Plugin {

	@Override
	public void afterCreateNewData(EventObject e) {

		super.afterCreateNewData(e);
		this.getView().setEnable(false,"dimensioncombo");
		// The caller must pass "scope" as an integer; 0 keeps the model's default scope.
		int scope = (int)this.getView().getFormShowParameter().getCustomParam("scope");

		if(scope != 0) {

			this.getModel().setValue("scope",this.getView().getFormShowParameter().getCustomParam("scope"));
		}
	}

	@Override
	protected void exitAndReturn(IDataModel dataModel) {

		int row = dataModel.getEntryCurrentRowIndex("treeentryentity");

		String scope = (String)dataModel.getValue("scope");

		// Judging by the message, row 0 is treated as the root, so sibling placement there is
		// refused.
		if(row == 0 && scope.equals("2")) {

			this.getView().showTipNotification(ResManager.loadKDString("不可新增成员作为根成员的平级。", "SingleMemberF74loatPlugin_0", "epm-eb-formplugin", new Object[0]));

			return;
		}

		String entity = (String)this.getView().getFormShowParameter().getCustomParam("entity");

		// In the intercompany tree, the member "ICOEntity" may take only children, and any other
		// member must lie under it. Example: longnumber "X!ICOEntity!Y" passes, while "X!Y" is
		// rejected.
		if("epm_icmembertree".equals(entity)) {

			long id = (long)dataModel.getValue("memberid");

			DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, "epm_icmembertree");

			String longnumber = obj.getString("longnumber");

			String number = obj.getString("number");

			if("ICOEntity".equals(number)) {

				if("2".equals(scope)) {

					this.getView().showTipNotification(ResManager.loadKDString("往来组织不可新增成员作为外部组织成员的平级。", "SingleMemberF74loatPlugin_1", "epm-eb-formplugin", new Object[0]));

					return;
				}

			}else if(!longnumber.contains("!ICOEntity!")) {

				this.getView().showTipNotification(ResManager.loadKDString("往来组织只能选择外部组织及其下级作为新增成员位置。", "SingleMemberF74loatPlugin_2", "epm-eb-formplugin", new Object[0]));

				return;
			}
		}

		if("epm_userdefinedmembertree".equals(entity)) {

			long id = (long)dataModel.getValue("memberid");

			// Only the number field is loaded, from the cache.
			DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache("epm_userdefinedmembertree", "number",new QFilter[] {new QFilter("id", "=", id)});

			String number = obj.getString("number");

			// Members whose number ends in "None" cannot take children.
			if(number.endsWith("None") && "1".equals(scope)) {

				this.getView().showTipNotification(ResManager.loadKDString("该成员不可新增成员作为下级。", "SingleMemberF74loatPlugin_4", "epm-eb-formplugin", new Object[0]));

				return;
			}
		}

		// This is reached only when every check passes.
		super.exitAndReturn(dataModel);
	}
}
