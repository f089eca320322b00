/*
 * Edits the Count rule function's dimension and member range. Changing the dimension clears the
 * member range in both the data model and the page cache, and drops the cached parameter view.
 * updateFunctionShow writes the readable call text, with the dimension shown by name, into
 * "functionresult".
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;

/**
 *
 * CT(dimension,dimMember)
 * dimension 维度
 * dimMember 维度成员
 */
public class CTFunctionEdit extends AbstractFunctionEditPlugin{

    @Override
    public boolean dealPropertyChange(PropertyChangedArgs e) {
        // Changes the base plugin reports as handled end here, and nothing below runs for them.
        boolean dealed = super.dealPropertyChange(e);
        if(dealed){
            return dealed;
        }

        String key = e.getProperty().getName();

        if(key.equals(FunctionItemEnum.DIMENSIONLIST.getKey())){

            //设置维度后 清空字段值
            getDataModel().setValue(FunctionItemEnum.DIMEMBERRANGE.getKey(),null);
            getPageCache().remove(FunctionItemEnum.DIMEMBERRANGE.getKey());

            //清空界面参数 缓存
            getPageCache().remove("allvals_view_number");


        }

        return true;
    }

    @Override
    public void updateFunctionShow() {
        IDataModel dataModel = getDataModel();

        //CT(dimension,dimMember)
        StringBuilder sb = new StringBuilder();

        //函数名称
        sb.append(RuleFunctionEnum.Count.getName());
        sb.append('(');

        //维度
        IModelCacheHelper modelCache= ModelCacheContext.getOrCreate(getModelId());

        // Only a null dimension number skips the name lookup. The model cache is opened
        // beforehand, even when no dimension is set.
        String value=(String)dataModel.getValue(FunctionItemEnum.DIMENSIONLIST.getKey());
        if(value!=null){
            Dimension dimension=modelCache.getDimension(value);
            sb.append(dimension.getName());
        }

        sb.append(',');

        //维度成员
        sb.append((String)dataModel.getValue(FunctionItemEnum.DIMEMBERRANGE.getKey()));

        // An unset member range is appended as the text null, so a dimension named D alone gives
        // "(D,null)".
        sb.append(')');

        dataModel.setValue("functionresult",sb.toString());

    }




}
