/*
 * Edits the arguments of the Attribute rule function and keeps the form consistent while they
 * change. dealPropertyChange lets the superclass handle each event first. A new dimension clears
 * the dependent member range and attribute, and a new attribute clears the attribute value, along
 * with the page-cache entries holding nested-formula state. updateFunctionShow builds the
 * displayed formula text from the four fields. dealCheckData reads the cached child formula to
 * reject an inner Attribute that uses the same attribute.
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;

public class ABFunctionEdit extends AbstractFunctionEditPlugin {

    @Override
    public boolean dealPropertyChange(PropertyChangedArgs e) {
        // If the superclass already handled the event, its result is returned unchanged and no
        // clearing happens here.
        boolean dealed = super.dealPropertyChange(e);
        if(dealed){
            return dealed;
        }

        String key = e.getProperty().getName();

        if(key.equals(FunctionItemEnum.DIMENSIONLIST.getKey())){
            // The new dimension number refreshes the attribute choices, and the member range and
            // attribute picked for the old dimension are then reset.
            updatePropList((String)e.getChangeSet()[0].getNewValue());

            //设置维度后 清空字段值
            getDataModel().setValue(FunctionItemEnum.DIMEMBERRANGE.getKey(),null);
            getDataModel().setValue(FunctionItemEnum.ATTRIBUTE.getKey(),null);
            //清空子公式 和 设置的参数值
            getPageCache().remove(FunctionItemEnum.DIMEMBERRANGE.getKey());
            // Dropping these cache entries stops a nested formula built for the previous dimension
            // from being validated later.
            getPageCache().remove("childIsFun");
            getPageCache().remove("allvals_view_number");

        }else if(key.equals(FunctionItemEnum.ATTRIBUTE.getKey())){
            //更新属性值
            getDataModel().setValue(FunctionItemEnum.ATTRIBUTEVAL.getKey(),null);
            // The attribute value depends on the chosen attribute, so it is cleared in both the
            // model and the page cache.
            getPageCache().remove(FunctionItemEnum.ATTRIBUTEVAL.getKey());

            getPageCache().remove("childIsFunByAttributeVal");
        }

        // This returns true even for a key that matches neither branch.
        return true;
    }

    @Override
    public void updateFunctionShow() {
        IDataModel dataModel = getDataModel();

        //Attribute(dimList,dimMember,attributeList,attributeVal)
        StringBuilder sb = new StringBuilder();

        //函数名称
        sb.append(RuleFunctionEnum.Attribute.getName());
        sb.append('(');

        //维度
        String dimNumber=(String)dataModel.getValue(FunctionItemEnum.DIMENSIONLIST.getKey());
        // With no dimension selected, only the separator is written and that slot stays empty.
        if(StringUtils.isNotEmpty(dimNumber)){
            IModelCacheHelper modelCache= ModelCacheContext.getOrCreate(getModelId());
            Dimension dimension=modelCache.getDimension(dimNumber);
            sb.append(dimension.getName());
        }
        sb.append(',');

        //维度成员
        sb.append((String)dataModel.getValue(FunctionItemEnum.DIMEMBERRANGE.getKey()));
        sb.append(',');

        //属性
        String atNumber=(String)dataModel.getValue(FunctionItemEnum.ATTRIBUTE.getKey());
        if(StringUtils.isNotEmpty(atNumber)){
            long modelId=getModelId();
            QFBuilder qf=new QFBuilder("model","=",modelId);
            qf.add(new QFilter("number","=",atNumber));
            // The attribute is looked up by model id plus number, and only its name is shown.
            DynamicObject atDoj=QueryServiceHelper.queryOne("eb_customproperty","id,number,name,dimension,dseq,version", qf.toArray());
            sb.append(atDoj.getString("name"));
        }
        sb.append(',');

        //属性值
        String attributeVal=(String)dataModel.getValue(FunctionItemEnum.ATTRIBUTEVAL.getKey());
        sb.append(attributeVal);

        sb.append(')');
        // For example, dimension name D, range R, attribute name A and value V give the function
        // name followed by (D,R,A,V).
        dataModel.setValue("functionresult",sb.toString());

    }


    @Override
    boolean dealCheckData() {
        //校验当子公式是Attribute时 当前公式的属性不能跟当前属性相同

        //子公式的值
        String childIsFun = getPageCache().get("childIsFun");

        // The check runs only when the child flag holds the true string; in every other case the
        // data passes.
        if(BgConstant.TRUE_STR.equals(childIsFun)){
            //嵌套了公式  判断嵌套的公式是否是Attribute

            //页面缓存中的公式值
            String dimMemberRange = getPageCache().get(FunctionItemEnum.DIMEMBERRANGE.getKey());
            if(StringUtils.isEmpty(dimMemberRange)){
                getFormView().showTipNotification(ResManager.loadKDString("请按要求填写“维度成员”。", "ABFunctionEdit_1", "epm-eb-formplugin"));
                return false;
            }
            // The cached member range holds the nested function as JSON. If it does not parse to
            // an Attribute function, nothing more is checked.
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(dimMemberRange);

            if(childFun!=null && RuleFunctionEnum.Attribute.getName().equals(childFun.getFunctionName())){
                //获取属性
                Map<String, Object> allValues = childFun.getAllVals();

                // The child's attribute is read from its value map under the same key the outer
                // form uses.
                String childFunAttribute = (String)allValues.get(FunctionItemEnum.ATTRIBUTE.getKey());

                //获取数据模型中属性值
                String attribute = (String)this.getDataModel().getValue(FunctionItemEnum.ATTRIBUTE.getKey());

                // attribute is the outer field value; if it was left empty there is nothing to
                // compare.
                if(attribute != null && attribute.equals(childFunAttribute)){
                    getFormView().showTipNotification(ResManager.loadKDString("Attribute的属性与嵌套的属性不能相同，请检查。", "ABFunctionEdit_0", "epm-eb-formplugin"));
                    return false;
                }
            }
        }

        // True lets the edit proceed.
        return true;
    }
}
