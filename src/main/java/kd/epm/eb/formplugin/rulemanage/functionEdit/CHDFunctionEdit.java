/*
 * Edits the Children rule function's dimension and member. Changing the dimension clears the
 * member field, the cached member, the nested-function flag and the cached parameter view, so
 * nothing chosen for the old dimension survives. updateFunctionShow writes the readable call text
 * into "functionresult".
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.utils.StringUtils;

/**
 *
 * CHD(dimension,dimMember)
 * dimension 维度
 * dimMember 维度成员
 */
public class CHDFunctionEdit extends AbstractFunctionEditPlugin{

    @Override
    public boolean dealPropertyChange(PropertyChangedArgs e) {
        // The base plugin has first claim on each change, and its positive result is returned
        // without running the subclass logic.
        boolean dealed = super.dealPropertyChange(e);
        if(dealed){
            return dealed;
        }
        String key = e.getProperty().getName();
        if(key.equals(FunctionItemEnum.DIMENSIONLIST.getKey())){
            //设置维度后 清空字段值
            getDataModel().setValue(FunctionItemEnum.DIMEMBER.getKey(),null);
            //清空 子公式 和 是否有子公式的标记
            getPageCache().remove(FunctionItemEnum.DIMEMBER.getKey());
            getPageCache().remove("childIsFun");

            //清空界面参数 缓存
            getPageCache().remove("allvals_view_number");
        }

        return true;
    }

    @Override
    public void updateFunctionShow() {
        IDataModel dataModel = getDataModel();

        //CHD(dimension,dimMember)
        StringBuilder sb = new StringBuilder();

        //函数名称
        sb.append(RuleFunctionEnum.Children.getName());
        sb.append('(');
        //维度
        String dimNumber=(String)dataModel.getValue(FunctionItemEnum.DIMENSIONLIST.getKey());
        // The dimension number is turned into its display name through the model cache, and an
        // empty number leaves the slot blank.
        if(StringUtils.isNotEmpty(dimNumber)){
            IModelCacheHelper modelCache= ModelCacheContext.getOrCreate(getModelId());
            Dimension dimension=modelCache.getDimension(dimNumber);
            sb.append(dimension.getName());
        }
        // The member's String value is appended directly, so an unset member shows as the text
        // null. A dimension named D with no member gives "(D,null)" after the function name.
        sb.append(',');

        //维度成员
        sb.append((String)dataModel.getValue(FunctionItemEnum.DIMEMBER.getKey()));

        sb.append(')');

        dataModel.setValue("functionresult",sb.toString());

    }

}
