/*
 * Supports pasting rows that create new dimension members under one parent member. It checks
 * whether main/sub model control forbids adding children under that parent. It picks a number for
 * each new member: the pasted number, else the naming formula, else the dimension short number
 * plus a zero-padded counter that is checked against the member tree table. It inserts the new
 * members into the view, then links their custom property values in one transaction. Call
 * newDimMember before insertAttribute, because insertAttribute finds member ids by the numbers
 * that newDimMember writes back onto each FloatPasteInfo. It also reads existing property values
 * per member and turns check results into one message.
 */
package kd.epm.eb.formplugin.report.reportview.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.ViewMember;
import kd.epm.eb.common.dimension.property.PropertyEnum;
import kd.epm.eb.common.dimension.property.PropertyMemObj;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.entity.property.CustomPropertyUtils;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.DimMembActionEnum;
import kd.epm.eb.common.sonmodel.BgmdMainSubControlHelper;
import kd.epm.eb.common.tree.Recorder;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.action.ActionFactory;
import kd.epm.eb.formplugin.dimension.action.IAction;
import kd.epm.eb.model.utils.DimMemberNumberUtil;
import kd.epm.eb.olap.service.view.ViewMemberManager;
import kd.epm.eb.olap.service.view.bean.DimensionViewMember;
import kd.epm.eb.spread.fix.FloatPasteInfo;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class PasteCheckUtils {

    /**
     * Shared singleton; the class has no instance fields, so all callers can use it at once.
     */
    private static final PasteCheckUtils instance = new PasteCheckUtils();
    private static Log log = LogFactory.getLog(PasteCheckUtils.class);

    public static PasteCheckUtils getInstance() {
        return instance;
    }

    /**
     * Checks each list in the map on its own and stops at the first list whose parent is under
     * control, by letting the KDBizException propagate; a null or empty map or a null helper skips
     * all checks.
     */
    public void mainSubModelCheck(Map<String, List<FloatPasteInfo>> pasteInfoMap, IModelCacheHelper modelCacheHelper) {
        if (pasteInfoMap == null || pasteInfoMap.size() == 0 || modelCacheHelper == null) {
            return;
        }
        for (Map.Entry<String, List<FloatPasteInfo>> entry : pasteInfoMap.entrySet()) {
            List<FloatPasteInfo> value = entry.getValue();
            doMainSubModelCheck(modelCacheHelper, value);
        }
    }

    /**
     * Only the first element is read, so every entry in the list must share its parent number,
     * dimension and view. When the parent is not in the cache, nothing is checked.
     */
    public void doMainSubModelCheck(IModelCacheHelper modelCacheHelper, List<FloatPasteInfo> value) {
        if (CollectionUtils.isNotEmpty(value)) {
            FloatPasteInfo pasteInfo = value.get(0);
            String parentNumber = pasteInfo.getParentNumber();
            String dimNumber = pasteInfo.getDimNumber();
            Long viewId = pasteInfo.getViewId();
            Member member = modelCacheHelper.getMember(dimNumber, viewId, parentNumber);
            if (member != null) {
                boolean control = BgmdMainSubControlHelper.getInstance().validateDimControl(modelCacheHelper.getModelobj().getId(), dimNumber, IDUtils.toLong(member.getId()));
                if (control) {
                    throw new KDBizException(ResManager.loadKDString("当前成员主体系设置管控策略为非明细不允许新增下级。", "MainSubModel_29", "epm-eb-formplugin", new Object[0]));
                }
            }
        }
    }

    /**
     * Returns member number to property number to property value number, for example {A: {P1: v1}}
     * when member A links to value v1 of property P1. If a member links two values of the same
     * property, the value handled later overwrites the earlier one.
     */
    public Map<String, Map<String, String>> getPropByMember(Set<Member> memberSet) {
        Map<String, Map<String, String>> memberProps = new HashMap<>(16);
        if (CollectionUtils.isEmpty(memberSet)) {
            return memberProps;
        }
        // The merge function keeps the first number if two members share an id.
        Map<Long, String> idNumberMap = memberSet.stream().collect(Collectors.toMap(BaseCache::getId, BaseCache::getNumber, (v1, v2) -> v1));
        List<Object> memberIds = new ArrayList<>(idNumberMap.keySet());
        List<Map<String, Object>> maps = CustomPropertyUtils.queryAllPropertyValue(memberIds);
        Set<Long> propValueIdSet = new HashSet<>(16);
        Map<Long, Set<Long>> memberPropValueMap = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(maps)) {
            for (Map<String, Object> map : maps) {
                // Groups the linked value ids per member id and also collects all ids, so every
                // value can be loaded in one call.
                Set<Long> propValueIds = memberPropValueMap.computeIfAbsent((Long) map.get("fid"), v -> new HashSet<>(16));
                propValueIds.add((Long) map.get("fpropertyvalueid"));
                propValueIdSet.add((Long) map.get("fpropertyvalueid"));
            }
        }
        Map<Object, DynamicObject> customPropertyValue = CustomPropertyUtils.getCustomPropertyValue(propValueIdSet, null);
        Collection<DynamicObject> values = customPropertyValue.values();
        // Each loaded value is tested against every member's id set, so one value shared by
        // several members is recorded for each of them.
        for (DynamicObject value : values) {
            for (Map.Entry<Long, Set<Long>> entry : memberPropValueMap.entrySet()) {
                Set<Long> propValueIds = entry.getValue();
                if (propValueIds.contains(value.getLong("id"))) {
                    Long memberId = entry.getKey();
                    String memberNumber = idNumberMap.get(memberId);
                    Map<String, String> propMap = memberProps.computeIfAbsent(memberNumber, v -> new HashMap<>(16));
                    propMap.put(value.getString("property.number"), value.getString("number"));
                }
            }
        }
        return memberProps;
    }

    /**
     * Builds one block per tab: a "页签：" line with the tab key, then one indented line per row key,
     * with that row's errors joined by "；" and closed with "。". For example {"S1": {"R3":
     * {"x","y"}}} gives the tab line for S1 followed by "          R3x；y。" (order of x and y
     * follows set iteration). Tabs with null or empty maps are skipped. Returns null for null
     * input or when nothing was appended.
     */
    public String buildMessage(Map<String, Map<String, Set<String>>> totalCheckResult) {
        if (totalCheckResult != null) {
            StringBuilder stringBuilder = new StringBuilder();
            for (Map.Entry<String, Map<String, Set<String>>> mapEntry : totalCheckResult.entrySet()) {
                String key = mapEntry.getKey();
                Map<String, Set<String>> value = mapEntry.getValue();
                if (value == null || value.size() == 0) {
                    continue;
                }
                stringBuilder.append(ResManager.loadKDString("页签：", "", "", new Object[0])).append(key).append("\n");
                value.forEach((indexRow, errorSet) -> {
                    String join = String.join("；", errorSet);
                    stringBuilder.append("          ").append(indexRow).append(join).append("。").append("\n");
                });
            }
            if (stringBuilder.length() > 0) {
                // Drops only the trailing newline of the last line.
                return stringBuilder.substring(0, stringBuilder.length() - 1);
            }
        }
        return null;
    }

    /**
     * Returns all values of one property, ordered by dseq ascending, with the caller's field list.
     */
    public DynamicObjectCollection queryDimensionPropertyValue(Long propertyId, String selectFields) {
        QFilter qFilter =  new QFilter("property", "=", propertyId);
        return QueryServiceHelper.query("eb_custompropertyvalue", selectFields, new QFilter[]{qFilter}, "dseq asc");
    }

    /**
     * Replaces each property's value entries with every value defined for that property, in dseq
     * order; a property with no stored values keeps its current entries. One query runs per
     * property.
     */
    public void setPropMemberObj(List<PropertyObj> propertyObjs, FloatPasteInfo floatPasteInfo) {
        if (floatPasteInfo == null || propertyObjs == null || propertyObjs.size() ==0) {
            return;
        }
        for (PropertyObj propertyObj : propertyObjs) {
            DynamicObjectCollection dynamicObjects = queryDimensionPropertyValue(propertyObj.getId(), "id,number,name,dseq");
            if (dynamicObjects.size() > 0) {
                List<PropertyMemObj> propertyMemObjs = new ArrayList<>(dynamicObjects.size());
                for (DynamicObject dynamicObject : dynamicObjects) {
                    PropertyMemObj propertyMemObj = new PropertyMemObj(dynamicObject.getLong("id"), dynamicObject.getString("name"), dynamicObject.getString("number"), 10);
                    propertyMemObj.setDseq(dynamicObject.getInt("dseq"));
                    propertyMemObjs.add(propertyMemObj);
                }
                propertyObj.setPropertyValueEntries(propertyMemObjs);
            }
        }
    }

    /**
     * Result is null when the add-child pre-check stopped the operation, true when every member
     * was inserted without failures, and false otherwise, including for empty input.
     */
    public Boolean newDimMember(List<FloatPasteInfo> floatPasteInfos, IModelCacheHelper modelCacheHelper, IFormView formView, IFormPlugin formPlugin) {
        Pair<Boolean, List<Pair<DimensionViewMember, String>>> booleanListPair = newDimMember(floatPasteInfos, modelCacheHelper, formView, formPlugin, null);
        if (booleanListPair == null) {
            return null;
        }
        return Boolean.TRUE.equals(booleanListPair.getLeft());
    }



    /**
     * Resolves the parent from the first row, optionally runs the add-child action pre-check,
     * assigns and validates a number per row, and then inserts all rows in one call. It returns
     * (false, failures) when the insert reports failed members, (true, null) on success, (false,
     * null) for empty input and null when the pre-check fails.
     */
    public Pair<Boolean, List<Pair<DimensionViewMember, String>>> newDimMember(List<FloatPasteInfo> floatPasteInfos, IModelCacheHelper modelCacheHelper, IFormView formView, IFormPlugin formPlugin, Integer failValidResultAmountInteger) {
        if (floatPasteInfos == null || floatPasteInfos.size() == 0) {
            return Pair.of(false, null);
        }
        Recorder<Integer> maxnum = null;
        List<DimensionViewMember> dimensionViewMembers = new ArrayList<>(10);
        FloatPasteInfo pasteInfo = floatPasteInfos.get(0);
        String parentNumber = pasteInfo.getParentNumber();
        Long viewId = pasteInfo.getViewId();
        String dimnumber = pasteInfo.getDimNumber();
        Member parentMember = modelCacheHelper.getMember(dimnumber, viewId, parentNumber);
        if (parentMember == null) {
            throw new KDBizException(ResManager.loadResFormat("新增成员的上级成员“%1”不存在。", "FloatPasteCheckPlugin_19", "epm-eb-formplugin", new Object[]{parentNumber}));
        }
        if (formView != null) {
            Long parentMemberId = parentMember.getId();
            // A view member is passed to the action by its view id rather than its member id.
            if (parentMember instanceof ViewMember) {
                parentMemberId = ((ViewMember) parentMember).getVid();
            }
            DimManagerInfo dimInfo = ActionFactory.buildDim(modelCacheHelper.getModelobj().getId(), parentMember.getDimension().getId(), parentMemberId, viewId);
            IAction action = ActionFactory.getAction(DimMembActionEnum.ADDCHILD, formView, formPlugin, formView.getModel(), formView.getPageCache(), dimInfo);
            // The pre-check runs once for the whole batch, before any number is assigned; if it
            // fails, nothing is inserted.
            action.beforeAction();
            if (!action.isBeforeAction()) {
                return null;
            }
        }
        for (FloatPasteInfo floatPasteInfo : floatPasteInfos) {
            // The parent does not change inside the loop, so a disabled parent fails on the first
            // row.
            if (parentMember.isDisable()) {
                throw new KDBizException(ResManager.loadResFormat("新增成员的上级-%1已经禁用，不允许新增成员。", "FloatPasteCheckPlugin_10", "epm-eb-formplugin", new Object[]{parentMember.getNumber()}));
            }
            // The parent record is loaded again for each row and given to the naming formula.
            DynamicObject parent = BusinessDataServiceHelper.loadSingle(parentMember.getId(), "epm_userdefinedmembertree");
            String number = floatPasteInfo.getNumber();
            if (StringUtils.isBlank(number)) {//如果没有number使用命名公式赋值
                number = DimMemberNumberUtil.getCodeNumber(modelCacheHelper, dimnumber, parent, false);
            }
            if (kd.epm.eb.common.utils.StringUtils.isEmpty(number)) {//如果没有number并且命名公式无效，使用系统规则
                // The counter is computed once per call and shared by all later rows, so system
                // numbers in one batch keep rising instead of repeating.
                if (maxnum == null) {
                    maxnum = new Recorder<>(0);
                    getMaxDimMemNumber(floatPasteInfos, maxnum, modelCacheHelper);
                }
                number = getNumberByShortNumber(parentMember.getDimension().getShortNumber(), maxnum, parentMember.getDimension().getId(), dimnumber);
            }
            // Any number, whether pasted, from the formula or from the system, must pass doCheck;
            // the first failing row aborts the batch before anything is inserted.
            String msg = DimMemberNumberUtil.doCheck(number);
            if (msg != null) {
                throw new KDBizException(msg);
            }
            // The number is written back so that insertAttribute can later find the member by it.
            floatPasteInfo.setNumber(number);
            DimensionViewMember dimensionViewMember = new DimensionViewMember();
            dimensionViewMember.setName(floatPasteInfo.getPasteValue());
            dimensionViewMember.setNumber(number);
            dimensionViewMember.setShowNumber(number);
            dimensionViewMembers.add(dimensionViewMember);
        }
        // failValidResultAmountInteger is passed through unchanged; the boolean wrapper passes
        // null.
        List<Pair<DimensionViewMember, String>> pairList = ViewMemberManager.getInstance().insertViewMemberToRawView(modelCacheHelper.getModelobj().getId(), dimnumber, viewId, parentNumber, dimensionViewMembers, failValidResultAmountInteger);
        if (CollectionUtils.isNotEmpty(pairList)) {
            return Pair.of(false, pairList);
        }
        return Pair.of(true, null);
    }

    /**
     * Scans every member of the first row's dimension across all views and parses the part after
     * the short number as an int; suffixes that are not numbers are skipped. Example: short number
     * CC and members CC000007, CC12 and CCX give max 12, so the counter is set to 13.
     */
    public static void getMaxDimMemNumber(List<FloatPasteInfo> floatPasteInfos, Recorder<Integer> maxnum, IModelCacheHelper modelCacheHelper) {
        Dimension dimension = modelCacheHelper.getDimension(floatPasteInfos.get(0).getDimNumber());
        List<Member> members = dimension.getAllMembersByAllView();
        String shortnumber = members.get(0).getDimension().getShortNumber();
        int max = 0;
        for (Member member : members) {
            if (member.getNumber().startsWith(shortnumber)) {
                String temp_maxnum = member.getNumber().substring(member.getDimension().getShortNumber().length());
                try {
                    max = Math.max(max, Integer.parseInt(temp_maxnum));
                } catch (Exception e) {

                }
            }
        }
        maxnum.setRecord(++max);//从0开始++后就是从1开始
    }

    /**
     * Left-pads the counter with zeros to six digits and appends it to the short number, raising
     * the counter while that number already exists. Example: counter 13 gives CC000013; if that
     * exists, CC000014 is returned and the counter ends at 15. Values of seven or more digits are
     * not padded.
     */
    public static String getNumberByShortNumber(String shortnumber, Recorder<Integer> maxnum, Long dimid, String dimnumber) {
        StringBuilder ss = new StringBuilder(String.valueOf(maxnum.getRecord()));
        for (int begin = ss.length(); begin < 6; begin++) {
            ss.insert(0, "0");
        }
        String number = shortnumber + ss;
        while (checkNumberExist(dimid, dimnumber, number)) {
            maxnum.setRecord(maxnum.getRecord() + 1);
            ss = new StringBuilder(String.valueOf(maxnum.getRecord()));
            for (int begin = ss.length(); begin < 6; begin++) {
                ss.insert(0, "0");
            }
            number = shortnumber + ss;
        }
        // Moves past the returned value so the next row starts at a fresh counter.
        maxnum.setRecord(maxnum.getRecord() + 1);

        return number;
    }




    /**
     * Selects the member tree entity from the dimension number and matches the exact number within
     * the given dimension id.
     */
    public static boolean checkNumberExist(Long dimid, String dimnumber, String number) {
        String memtree = SysDimensionEnum.getMemberTreemodelByNumber(dimnumber);
        QFilter qFilter01 = new QFilter("dimension", "=", dimid);
        QFilter qFilter02 = new QFilter("number", "=", number);
        return QueryServiceHelper.exists(memtree, new QFilter[]{qFilter01, qFilter02});
    }

    /**
     * For each pasted row and each of its properties, every value entry with a non-null id adds
     * one link row: member id, value id, per-property sequence and a new global id. Date and text
     * values also get a new value record. The batch insert and the save run in one transaction,
     * which is rolled back and the error rethrown on failure. Nothing is written when there are no
     * link rows.
     */
    public void insertAttribute(List<FloatPasteInfo> value,Long modelId) {
        if (value != null) {
            FloatPasteInfo floatPasteInfo = value.get(0);
            String dimNumber = floatPasteInfo.getDimNumber();
            Long viewId = floatPasteInfo.getViewId();
            List<String> numbers = value.stream().map(FloatPasteInfo::getNumber).collect(Collectors.toList());
            List<DynamicObject> dynamicObjects = ViewMemberManager.getInstance().queryViewMemberByNumber(modelId, dimNumber, viewId, numbers, "id,memberid,number,shownumber,name");
            // Maps numbers to memberid, not to the view row id; for duplicate numbers the first is
            // kept.
            Map<String, Long> numberIdMap = dynamicObjects.stream().collect(Collectors.toMap(dynamicObject -> dynamicObject.getString("number"), dynamicObject -> dynamicObject.getLong("memberid") , (v1, v2) -> v1));
            List<DynamicObject> needSaveDynamic=new ArrayList<>(16);
            List<Object[]> paramsUserList = new ArrayList<>();
            for (int i = 0; i < value.size(); i++) {
                FloatPasteInfo pasteInfo = value.get(i);
                List<PropertyObj> dimPropertys = pasteInfo.getDimPropertys();
                if (CollectionUtils.isEmpty(dimPropertys)){
                    continue;
                }
                for (PropertyObj dimProperty : dimPropertys) {
                   List<PropertyMemObj> propertyValueEntries = dimProperty.getPropertyValueEntries();
                   // The sequence restarts at 1 for each property and only counts entries that
                   // have ids.
                   int seq=1;
                   for (PropertyMemObj propertyValueEntry : propertyValueEntries) {
                       if (IDUtils.isNotNull(propertyValueEntry.getId())){
                           DynamicObject e = buildInsertAttribute(dimProperty, seq, propertyValueEntry);
                           if (e!=null){
                               needSaveDynamic.add(e);
                           }
                           // The array order must match the placeholders fid, fpropertyvalueid,
                           // fseq and fentryid in the SQL below.
                           Object[] objects = new Object[4];
                           objects[0] = numberIdMap.get(pasteInfo.getNumber());
                           objects[1] = propertyValueEntry.getId();
                           objects[2] = seq;
                           objects[3] = GlobalIdUtil.genGlobalLongId();
                           seq++;
                           paramsUserList.add(objects);
                       }
                   }
                }
            }
            String sql = "INSERT into t_eb_memberpropertyvalue(fid,fpropertyvalueid,fseq,fentryid)  values (?,?,?,?)";
            if (CollectionUtils.isNotEmpty(paramsUserList)) {
                try (TXHandle required = TX.required("insertAttribute")) {
                    try {
                        DB.executeBatch(new DBRoute("epm"), sql, paramsUserList);
                        if (CollectionUtils.isNotEmpty(needSaveDynamic)){
                            SaveServiceHelper.save(needSaveDynamic.toArray(new DynamicObject[0]));
                        }
                    } catch (Exception ex) {
                        log.error("insertAttribute error:{}", ex.getMessage());
                        // Marks the transaction for rollback so that the link rows and the saved
                        // value records are undone together.
                        required.markRollback();
                        throw ex;
                    }
                }
            }
        }
    }

    /**
     * Only date and text properties produce a new eb_custompropertyvalue record. It reuses the
     * entry's id, so the link row points to it, and its dseq equals the link sequence. Other
     * property types return null and get only the link row.
     */
    private DynamicObject buildInsertAttribute(PropertyObj dimProperty, int seq, PropertyMemObj propertyValueEntry) {
        if (PropertyEnum.DATE.getType().equals(dimProperty.getType())||PropertyEnum.TEXT.getType().equals(dimProperty.getType())){
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_custompropertyvalue");
            dynamicObject.set("id",propertyValueEntry.getId());
            dynamicObject.set("property",dimProperty.getId());
            dynamicObject.set("dseq",seq);
            dynamicObject.set("source","0");
            dynamicObject.set("creater",UserUtils.getUserId());
            dynamicObject.set("name",propertyValueEntry.getName());
            dynamicObject.set("number",propertyValueEntry.getNumber());
            return dynamicObject;
        }
        return null;
    }
}
