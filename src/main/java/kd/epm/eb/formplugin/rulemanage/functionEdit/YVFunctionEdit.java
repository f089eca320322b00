/*
 * Edits the YearValue rule function, which is built from a dimension-combination member, a year
 * offset, a period and an optional relation function. updateFunctionShow relabels the account
 * field and attaches a hint on each call, then formats
 * "<name>(account,yearoffset,period,relation)" into "functionresult". dealPropertyChange clears
 * the cached relation function when the relation field is emptied. dealCheckData rejects a
 * relation function whose dimension is also referenced by the account member. Both the account and
 * the relation function are read as JSON from the page cache, so they must be stored there before
 * the check runs.
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.TextEdit;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.PeriodEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 
* @Description: 本年累计值
 */

public class YVFunctionEdit extends AbstractFunctionEditPlugin {

	@Override
	public void updateFunctionShow() {
		// The account field is reused as the dimension-combination input, so its caption and hint
		// are replaced before the text is built.
		TextEdit control1 = (TextEdit) getFormView().getControl(FunctionItemEnum.ACCOUNT.getKey());
		control1.setCaption(new LocaleString(ResManager.loadKDString("维度组合", "YVFunctionEdit_02", "epm-eb-formplugin")));
		Tips tips = new Tips();
		tips.setContent(new LocaleString(ResManager.loadKDString("选择主维度及其它维度的成员。", "YVFunctionEdit_01", "epm-eb-formplugin")));
		tips.setType("text");
		control1.addTips(tips);
		IDataModel dataModel = getDataModel();
		StringBuilder sb = new StringBuilder();
		sb.append(RuleFunctionEnum.YearValue.getName());
		sb.append('(');
		String accountName = (String) dataModel.getValue(FunctionItemEnum.ACCOUNT.getKey());
		// A null account leaves the first slot empty instead of printing "null".
		if(accountName!=null)
			sb.append(accountName);
		sb.append(',');
		Object yearoffset = dataModel.getValue("yearoffset");
		// The year offset is appended as-is, so an unset offset shows as "null".
		sb.append(yearoffset);
		sb.append(',');
		String specifiedperiod = (String) dataModel.getValue("specifiedperiod");
		PeriodEnum periodEnum = PeriodEnum.getEnumByKey(specifiedperiod);
		// If the period key does not resolve to a PeriodEnum, the period slot is left empty.
		if(periodEnum!=null)
			sb.append(periodEnum.getName());
		sb.append(',');
		// An unset relation function is appended as the text "null".
		sb.append((String)dataModel.getValue(FunctionItemEnum.RELATIONFUN.getKey()));
		sb.append(')');
		dataModel.setValue("functionresult", sb.toString());
		
	}
	@Override
	public boolean dealPropertyChange(PropertyChangedArgs e) {
		boolean dealed = super.dealPropertyChange(e);
		if(dealed)
			return dealed;
		String key = e.getProperty().getName();
		if(key.equals(FunctionItemEnum.RELATIONFUN.getKey())) {
			String newValue = (String) e.getChangeSet()[0].getNewValue();
			// Only an emptied relation value clears the cache; a newly chosen one is left for the
			// code that stores it.
			if(StringUtils.isEmpty(newValue)) {
				getPageCache().remove(FunctionItemEnum.RELATIONFUN.getKey());
				getPageCache().remove("childIsFun");
			}
				
		}
		return true;
	}

	@Override
	boolean dealCheckData() {
		String relationStr = getPageCache().get(FunctionItemEnum.RELATIONFUN.getKey());
		// Without a relation function there is no dimension to compare, so the check passes.
		if(StringUtils.isEmpty(relationStr))
			return true;
		// The cached JSON is rebuilt into a RuleFunction so that its dimension number can be read
		// from its values.
		RuleFunction childFun = RuleFunctionFactory.fromJsonString(relationStr);
		Map<String, Object> allValues = childFun.getAllVals();
		String dimNumber = (String) allValues.get(FunctionItemEnum.DIMENSIONLIST.getKey());
		String accountStr = getPageCache().get(FunctionItemEnum.ACCOUNT.getKey());
		// The account is read from the page cache rather than the model, so a relation function
		// cached without an account entry cannot be checked this way.
		FormulaMemberPojo account = SerializationUtils.fromJsonString(accountStr, FormulaMemberPojo.class);
		List<DimMemberPojo> refDimMembers = account.getRefDimMembers();
		// Collects the dimension numbers of every member the account combination references.
		Set<String> accountDims = refDimMembers.stream().map(e -> e.getDimNumber()).collect(Collectors.toSet());
		// Example: if the account references Entity and Account and the relation function uses
		// Entity, the tip is shown and the check fails.
		if(accountDims.contains(dimNumber)) {
			getFormView().showTipNotification(ResManager.loadKDString("关系函数选择的维度与维度组合指定成员的维度不允许有交集。", "YVFunctionEdit_03", "epm-eb-formplugin"));
			return false;
		}
		return true;
	}
}
