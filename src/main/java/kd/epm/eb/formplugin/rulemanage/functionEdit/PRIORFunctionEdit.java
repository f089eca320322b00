/*
 * Builds the display text of the Prior rule function from the edit form and resets the member
 * range whenever the dimension changes. dealPropertyChange first offers each change to the base
 * plugin, and only acts itself when the base declines it. A new dimension clears the range field
 * and its page-cache entries, so a range picked for the old dimension cannot carry over.
 * updateFunctionShow reads the dimension, offset and range from the data model and writes
 * "<name>(dimension name,offset,range)" into "functionresult".
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;

import org.apache.commons.lang3.StringUtils;

public class PRIORFunctionEdit extends AbstractFunctionEditPlugin {

	@Override
	public boolean dealPropertyChange(PropertyChangedArgs e) {
		boolean dealed = super.dealPropertyChange(e);
		// A change the base plugin already handled skips all the clearing below.
		if(dealed)
			return dealed;
		String key = e.getProperty().getName();
		if(key.equals(FunctionItemEnum.DIMENSIONLIST.getKey())) {
			// The new dimension number goes to updatePropList before the old range is wiped.
			updatePropList((String) e.getChangeSet()[0].getNewValue());
			// Setting the range to null and dropping its cache keys keeps a stale selection from
			// being reused under the new dimension.
			getDataModel().setValue(FunctionItemEnum.DIMEMBERRANGE.getKey(), null);
			getPageCache().remove(FunctionItemEnum.DIMEMBERRANGE.getKey());
			getPageCache().remove("childIsFun");
			getPageCache().remove("allvals_view_number");
		}else if(key.equals(FunctionItemEnum.DIMEMBERRANGE.getKey())) {
			// Only an emptied range clears the cache; a non-empty value leaves the cached
			// selection in place.
			if (StringUtils.isEmpty((String) e.getChangeSet()[0].getNewValue())) {
				getPageCache().remove(FunctionItemEnum.DIMEMBERRANGE.getKey());
				getPageCache().remove("allvals_view_number");
				getPageCache().remove("childIsFun");
			}
		}
		// Reports every property the base declined as handled, including keys neither branch
		// matched.
		return true;
	}

	@Override
	public void updateFunctionShow() {
		IDataModel dataModel = getDataModel();
		StringBuilder sb = new StringBuilder();
		sb.append(RuleFunctionEnum.Prior.getName());
		sb.append('(');
		String dimNumber = (String) dataModel.getValue(FunctionItemEnum.DIMENSIONLIST.getKey());
		// With no dimension chosen the first slot stays blank, giving "<name>(,offset,range)".
		if(kd.epm.eb.common.utils.StringUtils.isNotEmpty(dimNumber)) {
			IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
			Dimension dimension = modelCache.getDimension(dimNumber);
			sb.append(dimension.getName());
		}
		sb.append(',');
		Integer offset = (Integer) dataModel.getValue(FunctionItemEnum.OFFSET.getKey());
		// A null offset leaves its slot empty; with dimension name D and no range, the result is
		// "<name>(D,,)".
		if(offset!=null)
			sb.append(offset);
		sb.append(',');
		Object dimMemRange = dataModel.getValue(FunctionItemEnum.DIMEMBERRANGE.getKey());
		// The instanceof check also rejects null, so an unset range adds nothing.
		if(dimMemRange instanceof String)
			sb.append((String)dimMemRange);
		sb.append(')');
		dataModel.setValue("functionresult", sb.toString());
	}


}
