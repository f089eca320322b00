/*
 * Edits a Member rule function with a dimension and a member source. The source is one of several
 * kinds chosen through singleselectmemfun: a dimension group, a string function or a fixed string.
 * When the base plugin leaves a property change unhandled, a new dimension clears all three source
 * fields and the related page-cache entries. dealPageData gathers the dimension and the active
 * source's value into a map, and checkDimGroupSingleButton validates the form. updateFunctionShow
 * writes the dimension name and the active source value into functionresult, so all of them agree
 * on which source singleselectmemfun names.
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.MemberFunctionParamEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.utils.StringUtils;

/**
 * Member(维度,成员维度)
 */
public class MEMFunctionEdit extends AbstractFunctionEditPlugin {

    @Override
    public boolean dealPropertyChange(PropertyChangedArgs e) {
        // A change already handled by the base plugin is returned without clearing any source
        // field.
        boolean dealed = super.dealPropertyChange(e);
        if (dealed) {
            return dealed;
        }
        String key = e.getProperty().getName();
        //下拉选择维度影响维度成员
        if (key.equals(FunctionItemEnum.DIMENSIONLIST.getKey())) {
            // All three source fields are cleared, not only the active one, so no value picked for
            // the old dimension survives whichever source is chosen next.
            this.getDataModel().setValue(FunctionItemEnum.DIMGROUP.getKey(), null);
            this.getDataModel().setValue(FunctionItemEnum.STRINGFUN.getKey(), null);
            this.getDataModel().setValue(FunctionItemEnum.FIXSTRING.getKey(), null);
            //清空缓存
            this.getPageCache().remove(FunctionItemEnum.STRINGFUN.getKey());
            this.getPageCache().remove("childIsFun");
            this.getPageCache().remove("allvals_view_number");

        }
        return true;
    }

    @Override
    boolean dealCheckData() {
        // Validation is exactly the dimension-group single-button check.
        return this.checkDimGroupSingleButton();
    }

    @Override
    public Map<String, Object> dealPageData() {
        Map<String, Object> allVal = new HashMap<String, Object>(16);
        String key;
        key = FunctionItemEnum.DIMENSIONLIST.getKey();
        // The dimension number is always added, ahead of the active source's value.
        allVal.put(key, getValFromDataModel(key, null));
        key = "singleselectmemfun";
        String singleSelectMemFun = (String) this.getDataModel().getValue(key);
        MemberFunctionParamEnum memberFunctionParamEnum =  MemberFunctionParamEnum.getEnumByKey(singleSelectMemFun);
        // Only the active source contributes an entry. Dimension-group and string-function values
        // are read from the page cache, the fixed string from the data model, and any other kind
        // adds nothing.
        switch (memberFunctionParamEnum) {
            case BTN_DIMGROUP :
                key = MemberFunctionParamEnum.BTN_DIMGROUP.getMemberKey();
                allVal.put(key, getPageCache().get(key));
                break;
            case BTN_STRINGFUN :
                key = MemberFunctionParamEnum.BTN_STRINGFUN.getMemberKey();
                allVal.put(key, getPageCache().get(key));
                break;
            case BTN_FIXSTRING :
                key = MemberFunctionParamEnum.BTN_FIXSTRING.getMemberKey();
                allVal.put(key, getValFromDataModel(key, null));
                break;
            default:
        }
        return allVal;
    }



    @Override
    public void updateFunctionShow() {

        IDataModel dataModel = this.getDataModel();
        StringBuilder sb = new StringBuilder();
        sb.append(RuleFunctionEnum.Member.getName());
        sb.append('(');
        String dimNumber = (String)dataModel.getValue(FunctionItemEnum.DIMENSIONLIST.getKey());
        // The model cache lookup runs only for a non-empty dimension number. Otherwise the first
        // argument is blank.
        if(StringUtils.isNotEmpty(dimNumber)) {
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
            Dimension dimension = modelCache.getDimension(dimNumber);
            sb.append(dimension.getName());
        }
        sb.append(',');
        String singleSelectMemFun = (String) dataModel.getValue("singleselectmemfun");
        // The active source kind is mapped to its member key, and the data-model value under that
        // key is shown after the comma. A null value leaves the second argument empty.
        Object value = dataModel.getValue(MemberFunctionParamEnum.getEnumByKey(singleSelectMemFun).getMemberKey());
        if(value != null) {
            sb.append(value);
        }
        sb.append(')');
        dataModel.setValue("functionresult", sb.toString());
    }
}
