/*
 * Builds and reads budget-period variables ("eb_periodvariable") and the tree that browses them by
 * dimension. initMultiVariable seeds two year variables, @BaseY and @NextY01, for the
 * budget-period dimension. Under each it hangs a half-year, quarter and month hierarchy, which
 * setChildrens and the recursive getChildrens build and save in one batch. getVariableTreeNode
 * lists the dimension variables of a model. It splits the budget-period entry into "year" and
 * "period" child nodes, whose id prefixes getVariableInfo later reads to choose its filter.
 * Calling getVariableInfo or isBudgetPeriod on a budget-period node may therefore save records as
 * a side effect.
 */
package kd.epm.eb.formplugin.rulemanage.variable;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.variable.OffsetTypeEnum;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.utils.FormPluginTipUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 变量
 */
public class VariableUtils {

    /**
     * Id prefix for the "period variables" tree child; getVariableInfo matches it with contains to
     * select ungrouped variables.
     */
    public static final String SINGLE_LEVEL_PREFIX = "singlelevel:";
    /**
     * Id prefix for the "year variables" tree child; getVariableInfo matches it to select grouped
     * variables whose periodtype is 0.
     */
    public static final String MULTI_LEVEL_PREFIX = "multilevel:";
    public static void getChildrens(int i,long parentId ,Set<DynamicObject> saves,String number,ILocaleString name,String dimensionId,int offset,long modelid,long userId) {
        //1-12月 13-16季度1-4 17上半年 18下半年
        long id = GlobalIdUtil.genGlobalLongId();
        // The id is generated before the object is built so that it can be passed as parentId to
        // the children below.
        DynamicObject object= getVariableDynamicObject(id,getNumber(number,i),getName(name,i),dimensionId,offset,
                getPeriodType(i),userId,modelid,parentId);
        saves.add(object);
        if(17==i){
            //1 和 2 季度
            for(int j=13;j<=14;j++){
                getChildrens(j,id,saves,number,name,dimensionId,offset,modelid,userId);
            }
        }else if(18==i){
            for(int j=15;j<=16;j++){
                getChildrens(j,id,saves,number,name,dimensionId,offset,modelid,userId);
            }
        }else if(13==i){
            //1-3
            for(int j=1;j<=3;j++){
                getChildrens(j,id,saves,number,name,dimensionId,offset,modelid,userId);
            }
        }else if(14==i){
            //4-6
            for(int j=4;j<=6;j++){
                getChildrens(j,id,saves,number,name,dimensionId,offset,modelid,userId);
            }
        }else if(15==i){
            //7-9
            for(int j=7;j<=9;j++){
                getChildrens(j,id,saves,number,name,dimensionId,offset,modelid,userId);
            }
        }else if(16==i){
            //10-12
            for(int j=10;j<=12;j++){
                getChildrens(j,id,saves,number,name,dimensionId,offset,modelid,userId);
            }
        }
    }

    /**
     * Adds the two half-year subtrees (slots 17 and 18) under parentId. Each is skipped when a
     * variable with that half-year number already exists for the model and dimension. Only the
     * half-year number is checked, so a missing half-year gets its full quarter and month subtree
     * added.
     */
    public static void setChildrens(String number,ILocaleString name,String dimensionId,int offset,Set<DynamicObject> saves, long modelid, long userId,
                                    long parentId){
        //  17 上半年  18 下半年 添加
        for(int i=17;i<19;i++){
            // This resolves to the private overload, whose argument order is dimension, number,
            // model, unlike the public checkVariable.
            if(!checkVariable(Long.valueOf(dimensionId),getNumber(number,i),
                    Long.valueOf(modelid))){
                getChildrens(i,parentId,saves,number,name,dimensionId,offset,modelid,userId);
            }
        }
    }

    /**
     * Builds an unsaved child variable with the given id and parent. It differs from the public
     * overload by also setting offsettype to self-adaption and defineperiod to "0".
     */
    private static DynamicObject getVariableDynamicObject(Long id, String number, ILocaleString name,String dimensionId,
                    int offset, int periodType,long userId, long modelid,long parentId){
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_periodvariable");
        dynamicObject.set("id", id);
        dynamicObject.set("number", number);//number
        dynamicObject.set("name", name);//名称
        dynamicObject.set("dimension", dimensionId);//隶属维度
        dynamicObject.set("periodtype", periodType);//2:季度;3:月
        dynamicObject.set("grouptype", 2);//是否归组
        dynamicObject.set("offset", offset);//偏移量
        dynamicObject.set("createtime", new Date(System.currentTimeMillis()));
        dynamicObject.set("creater", userId);//创建人
        dynamicObject.set("model", modelid);
        dynamicObject.set("parentid", parentId);
        // Children are always marked self-adapting; getYearOffsetVars only picks up records whose
        // offsettype is year offset.
        dynamicObject.set("offsettype",OffsetTypeEnum.SELF_ADAPTION.getKey());
        dynamicObject.set("defineperiod","0");
        return dynamicObject;
    }

    /**
     * Existence test on model, dimension and number; true when at least one matching record is
     * found.
     */
    private static Boolean checkVariable(Long dimensionId, String number,
                                                Long modelId) {
        return QueryServiceHelper.exists("eb_periodvariable",
                new QFilter("model", "=", modelId)
                        .and("dimension", "=", dimensionId)
                        .and("number", "=", number).toArray());
    }

    private static String getNumber(String number, int i) {
        switch (i) {
            case 1:
                return number+".M01";
            case 2:
                return number+".M02";
            case 3:
                return number+".M03";
            case 4:
                return number+".M04";
            case 5:
                return number+".M05";
            case 6:
                return number+".M06";
            case 7:
                return number+".M07";
            case 8:
                return number+".M08";
            case 9:
                return number+".M09";
            case 10:
                return number+".M10";
            case 11:
                return number+".M11";
            case 12:
                return number+".M12";
            case 13:
                return number+".Q1";
            case 14:
                return number+".Q2";
            case 15:
                return number+".Q3";
            case 16:
                return number+".Q4";
            case 17:
                return number+".HF1";
            case 18:
                return number+".HF2";
            // Any slot outside 1-18 is rejected with a business exception rather than producing a
            // number.
            default:
                throw new KDBizException(ResManager.loadKDString("输入参数有误",
                        "VariableManagerList_01", "epm-eb-formplugin", new Object[0]));

        }
    }

    /**
     * Builds a multilingual name by joining the parent name and a slot suffix for each language.
     * The same 1-18 slot range as getNumber applies, and other values throw.
     */
    private static ILocaleString getName(ILocaleString name,int i) {

        ILocaleString suffix;
        switch (i) {
            case 1:
                suffix = ResManager.getLocaleString("1月", "VariableUtils_6", "epm-eb-formplugin");
                break;
            case 2:
                suffix = ResManager.getLocaleString("2月", "VariableUtils_7", "epm-eb-formplugin");
                break;
            case 3:
                suffix = ResManager.getLocaleString("3月","VariableUtils_8", "epm-eb-formplugin");
                break;
            case 4:
                suffix = ResManager.getLocaleString("4月","VariableUtils_9", "epm-eb-formplugin");
                break;
            case 5:
                suffix = ResManager.getLocaleString("5月","VariableUtils_10", "epm-eb-formplugin");
                break;
            case 6:
                suffix = ResManager.getLocaleString("6月","VariableUtils_11", "epm-eb-formplugin");
                break;
            case 7:
                suffix = ResManager.getLocaleString("7月","VariableUtils_12", "epm-eb-formplugin");
                break;
            case 8:
                suffix = ResManager.getLocaleString("8月","VariableUtils_13", "epm-eb-formplugin");
                break;
            case 9:
                suffix = ResManager.getLocaleString("9月","VariableUtils_14", "epm-eb-formplugin");
                break;
            case 10:
                suffix = ResManager.getLocaleString("10月", "VariableUtils_15", "epm-eb-formplugin");
                break;
            case 11:
                suffix = ResManager.getLocaleString("11月","VariableUtils_16", "epm-eb-formplugin");
                break;
            case 12:
                suffix = ResManager.getLocaleString("12月", "VariableUtils_17", "epm-eb-formplugin");
                break;
            case 13:
                suffix = ResManager.getLocaleString("1季度", "VariableUtils_18", "epm-eb-formplugin");
                break;
            case 14:
                suffix = ResManager.getLocaleString("2季度","VariableUtils_19", "epm-eb-formplugin");
                break;
            case 15:
                suffix = ResManager.getLocaleString("3季度","VariableUtils_20", "epm-eb-formplugin");
                break;
            case 16:
                suffix = ResManager.getLocaleString("4季度", "VariableUtils_21", "epm-eb-formplugin");
                break;
            case 17:
                suffix = ResManager.getLocaleString("上半年", "VariableUtils_22", "epm-eb-formplugin");
                break;
            case 18:
                suffix = ResManager.getLocaleString("下半年","VariableUtils_23", "epm-eb-formplugin");
                break;
            default:
                throw new KDBizException(ResManager.loadKDString("输入参数有误",
                        "VariableManagerList_01", "epm-eb-formplugin", new Object[0]));

        }
        // The "%1%2" template's language set decides which languages the result carries; languages
        // present only in name are dropped.
        ILocaleString nameLocal = ResManager.getLocaleString("%1%2", "VariableUtils_4", "epm-eb-formplugin");
        for (Map.Entry<String, String> entry : nameLocal.entrySet()) {
            String lang = entry.getKey();
            String preName = name.get(lang);
            String suffixName = suffix.get(lang);
            String value = entry.getValue();
            // If either the parent name or the suffix lacks this language, that language gets an
            // empty name instead of a partial one.
            if (StringUtils.isEmpty(preName) || StringUtils.isEmpty(suffixName)) {
                value = "";
            } else {
                // For a language whose template is "%1%2", name "基准年" and suffix "2季度" give
                // "基准年2季度".
                value = value.replaceFirst("%1", preName);
                value = value.replaceFirst("%2", suffixName);
            }
            nameLocal.setItem(lang, value);
        }
        return nameLocal;
    }

    /**
     * int类型：1-12：首先我们默认的情况是eb_periodvariable 属性periodtype 分为2-季度；3-月；1-年
     * • 1-12：3
     * • 13-16：2
     * • 17-18：1
     */
    private static int getPeriodType(int i){
        if (i > 0 && i <= 12) {
            return 3;
        } else if (i > 12 && i <= 16) {
            return 2;
        } else if (i > 16 && i <= 18) {
            return 1;
        }
        // Any slot outside 1-18 falls through to 4, a value outside the three documented types.
        return 4;
    }

    /**
     * 获取年偏移变量类型运算组内的变量号码
     *
     * @param modelId 模型Id
     *
     * @return 所有年偏移变量类型 运算组内的变量号码
     */
    public static Set<String> getYearOffsetVars(Long modelId) {

        // The empty set is returned when nothing matches, so callers get an empty set rather than
        // null.
        Set<String> yearOffsetVars = new HashSet<>(16);

        // Restricted to the model and to the year-offset type; only the number column is read, and
        // duplicate numbers collapse in the set.
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("offsettype", "=", OffsetTypeEnum.YEAR_OFFSET.getKey());

        DynamicObjectCollection periodVars = QueryServiceHelper.query("eb_periodvariable",
                "number", qFilter.toArray());

        if (CollectionUtils.isNotEmpty(periodVars)) {
            yearOffsetVars = periodVars.stream().map(periodVar
                    -> periodVar.getString("number")).collect(Collectors.toSet());
        }

        return yearOffsetVars;
    }

    /**
     * Builds a two-level tree: a root with id "0" and level "1", and one level-"2" child per
     * dimension variable of the model in dseq order. Each child's data carries dimensionId and
     * dimensionNumber, which getVariableInfo and isBudgetPeriod read. Only the budget-period child
     * gets a further split, into year and period nodes.
     */
    public static TreeNode getVariableTreeNode(Long modelId) {

        TreeNode root = new TreeNode(null, "0", FormPluginTipUtils.dimension());
        DynamicObjectCollection dimensionCollection = getVariables(modelId,
                "id, number,dimension.name, dimension.id, dimension.number, dseq");
        Map<String, Object> data = new HashMap<>(16);
        data.put("id", root.getId());
        data.put("name", root.getText());
        data.put("level", "1");
        root.setData(data);
        // The root's child list is created lazily here, so it is only set when the query returns
        // at least one record.
        if (dimensionCollection != null && dimensionCollection.size() != 0) {
            for (DynamicObject dimensionObj : dimensionCollection) {
                List<TreeNode> children = root.getChildren();
                if (children == null) {
                    children = new ArrayList<TreeNode>(16);
                    root.setChildren(children);
                }
                TreeNode relationNode = new TreeNode();
                relationNode.setParentid(root.getId());
                relationNode.setId(dimensionObj.getString("id"));
                // Node text is the dimension name followed by the variable number in parentheses,
                // such as "Period(xx)".
                relationNode.setText(dimensionObj.getString("dimension.name") + '(' + dimensionObj.getString("number") + ')');

                Map<String, Object> data2 = new HashMap<>(16);
                data2.put("id", dimensionObj.getString("id"));
                data2.put("name", dimensionObj.getString("dimension.name"));
                data2.put("level", "2");
                data2.put("dimensionId", dimensionObj.getString("dimension.id"));
                data2.put("dimensionNumber", dimensionObj.getString("dimension.number"));
                relationNode.setData(data2);
                // Only the budget-period dimension gets year and period sub-nodes; other dimension
                // nodes stay leaves.
                if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimensionObj.getString("dimension.number"))) {
                    initMultiTree(relationNode);
                }
                children.add(relationNode);
            }
        }

        return root;
    }

    /**
     * Returns the model's variables for the dimension in node, sorted by number. It returns null
     * both for a null node and for an empty result, so callers must null-check rather than
     * iterate. The node data must hold dimensionId, which the root node built by
     * getVariableTreeNode lacks.
     */
    public static DynamicObjectCollection getVariableInfo(Long modelId,TreeNode node){
        if (node == null){
            return null;
        }

        QFilter qFilter = new QFilter("model", "=", modelId);
        Map<String, Object> data = (Map) node.getData();
        qFilter.and(new QFilter("dimension.id", "=", Long.valueOf(data.get("dimensionId").toString())));
        // Year/period sub-nodes are recognised by the prefix that initMultiTree put into their
        // ids; the "period" branch keeps only ungrouped variables.
        if(node.getId().contains(VariableUtils.SINGLE_LEVEL_PREFIX)){
            qFilter.and(new QFilter("grouptype","!=", '2'));

        }else if(node.getId().contains(VariableUtils.MULTI_LEVEL_PREFIX)){
            // The "year" branch keeps grouped variables with periodtype 0, which are the top-level
            // year records and not their half-year, quarter or month children.
            qFilter.and(new QFilter("grouptype","=", '2').and("periodtype", "=", '0'));

        }else{
            // For the budget-period node itself, both sets above are combined. This call also
            // seeds the default year variables if they are missing, so it saves records before the
            // query runs.
            if(VariableUtils.isBudgetPeriod(modelId, node)){
                qFilter.and(new QFilter("grouptype","!=", '2').
                        or(new QFilter("grouptype","=", '2').and("periodtype", "=", '0')));
            }
        }
        DynamicObjectCollection variableInfos = QueryServiceHelper.query("eb_periodvariable",
                "id, name, number, offset, description,grouptype", new QFilter[]{qFilter}, "number asc");
        if (variableInfos != null && variableInfos.size() != 0) {
            return variableInfos;
        }
        return null;
    }

    /**
     * 返回已创建维度变量的维度id集合
     *
     * @param modelId 模型id
     * @return 已创建维度变量的维度id集合
     */
    public static Set<Long> getExistVariableDimensionIds(Long modelId) {
        // Dimension ids of every period variable in the model; the set removes repeats when a
        // dimension has several variables.
        return QueryServiceHelper.query("eb_periodvariable","dimension",new QFilter("model","=",modelId)
                .toArray()).stream().map(e -> e.getLong("dimension")).collect(Collectors.toSet());
    }

    /**
     * 判断节点是否为预算期间维度，是则初始化年变量
     *
     * @return 返回true 表示预算期间维度
     */
    public static Boolean isBudgetPeriod(Long modelId, TreeNode node){
        // Returns true when the node's dimensionNumber is the budget-period dimension. In that
        // case it first runs initMultiVariable, so a true answer always follows an attempt to
        // create @BaseY and @NextY01.
        if (node == null){
            return false;
        }
        Map<String, String> data = (Map)node.getData();
        if(SysDimensionEnum.BudgetPeriod.getNumber().equals(data.get("dimensionNumber"))){
            initMultiVariable(modelId, data.get("dimensionId"));
            return true;
        }
        return false;
    }


    /**
     * 初始化：年变量及其半年、季度、月的下级变量
     */
    public static void initMultiVariable(Long modelId, String dimensionId) {
        // Seeds @BaseY (offset 0) and @NextY01 (offset 1) as grouped year variables with
        // periodtype 0, each with its 18 half-year, quarter and month children. Each year variable
        // is created only if its number is absent, and all new records are saved in one call. Up
        // to 38 records can be saved: 1 year plus 2 + 4 + 12 children, per year.
        long userId = UserServiceHelper.getCurrentUserId();
        Set<DynamicObject> saves = new HashSet<>(19);
        //多层级维度，默认创建固定的年变量和动态年变量
        if(!checkVariable(modelId, Long.valueOf(dimensionId), "@BaseY")){
            // The year record is built before setChildrens so its generated id can be passed as
            // the parent of the half-years.
            DynamicObject dynamicObject =  getVariableDynamicObject(modelId, "@BaseY", ResManager.getLocaleString("基准年", "VariableManagerList_36", "epm-eb-formplugin"), dimensionId, 0, 0);
            saves.add(dynamicObject);
            setChildrens("@BaseY", ResManager.getLocaleString("基准年", "VariableManagerList_36", "epm-eb-formplugin"),
                    dimensionId, 0, saves, modelId, userId,dynamicObject.getLong("id"));
        }
        if(!checkVariable(modelId, Long.valueOf(dimensionId), "@NextY01")){
            DynamicObject dynamicObject =  getVariableDynamicObject(modelId, "@NextY01", ResManager.getLocaleString("向后偏移1年","VariableManagerList_37", "epm-eb-formplugin"), dimensionId, 1, 0);
            saves.add(dynamicObject);
            // The children receive the offset argument passed here, which is 0 for both year
            // variables.
            setChildrens("@NextY01", ResManager.getLocaleString("向后偏移1年", "VariableManagerList_37", "epm-eb-formplugin"), dimensionId, 0,
                    saves, modelId, userId, dynamicObject.getLong("id"));
        }
        // The save is skipped when both year variables already existed, which avoids an empty save
        // call.
        if (CollectionUtils.isNotEmpty(saves)) {
            SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Builds an unsaved top-level variable with a fresh global id, the current user as creator and
     * grouptype 2. Its parentid is '0', which marks it as a root for the child records that point
     * to its id.
     */
    public static DynamicObject getVariableDynamicObject(Long modelId,String number,ILocaleString name,String dimensionId,
                                                           int offset, int periodType){
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_periodvariable");
        dynamicObject.set("id", GlobalIdUtil.genGlobalLongId());
        dynamicObject.set("number", number);//number
        dynamicObject.set("name", name);//名称
        dynamicObject.set("dimension", dimensionId);//隶属维度
        dynamicObject.set("periodtype", periodType);//2：季度，3月，0年
        dynamicObject.set("grouptype", 2);//是否归组
        dynamicObject.set("offset", offset);//偏移量
        dynamicObject.set("createtime", new Date(System.currentTimeMillis()));
        dynamicObject.set("creater", UserServiceHelper.getCurrentUserId());//创建人
        dynamicObject.set("model", modelId);
        dynamicObject.set("parentid", '0');
        return dynamicObject;
    }

    /**
     * 判断指定变量是否存在
     * @return true:存在
     */
    public static Boolean checkVariable(Long modelId, Long dimensionId, String number) {
        // Existence test on model, dimension and number, in that argument order; initMultiVariable
        // uses it to avoid creating a second @BaseY or @NextY01.
        return QueryServiceHelper.exists("eb_periodvariable",
                new QFilter("model", "=", modelId)
                        .and("dimension", "=", dimensionId)
                        .and("number", "=", number).toArray());
    }

    /**
     * Adds two children to the budget-period node, with ids formed from a prefix plus the parent
     * id. The "year variables" node uses MULTI_LEVEL_PREFIX and type "2"; the "period variables"
     * node uses SINGLE_LEVEL_PREFIX and type "1".
     */
    public static void initMultiTree(TreeNode relationNode) {

        List<TreeNode> childs = new ArrayList<>(16);
        TreeNode childNode1 = new TreeNode();
        childNode1.setParentid(relationNode.getId());
        childNode1.setId(MULTI_LEVEL_PREFIX+ relationNode.getId());
        childNode1.setText(ResManager.loadKDString("年变量", "VariableManagerList_31", "epm-eb-formplugin"));
        childNode1.setType("2");
        // Both children are given the parent's data map, so they carry the dimensionId that
        // getVariableInfo needs when a child is selected.
        childNode1.setData(relationNode.getData());

        TreeNode childNode2 = new TreeNode();
        childNode2.setParentid(relationNode.getId());
        childNode2.setId(SINGLE_LEVEL_PREFIX+ relationNode.getId());
        childNode2.setText(ResManager.loadKDString("期间变量", "VariableManagerList_32", "epm-eb-formplugin"));
        childNode2.setType("1");
        childNode2.setData(relationNode.getData());

        childs.add(childNode1);
        childs.add(childNode2);
        relationNode.addChildren(childs);
    }

    /**
     * Reads the given fields of the model's dimension variables ("eb_dimensionvariable") ordered
     * by dseq; getVariableTreeNode relies on this order for its child nodes.
     */
    public static DynamicObjectCollection getVariables(Long modelId, String selectFields){
        return QueryServiceHelper.query("eb_dimensionvariable", selectFields, new QFilter[]{new QFilter("model", "=", modelId)}, "dseq");
    }
}
