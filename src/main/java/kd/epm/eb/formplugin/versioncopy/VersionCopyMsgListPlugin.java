/*
 * Fills a read-only entry grid with the detail rows of one version-copy record and remembers the
 * grid's page size for each user. When data is created, it restores the saved page size, loads the
 * record's rows newest first, and passes them to handleEntry. handleEntry builds one display text
 * per dimension and gives user-defined dimensions spare text columns named dim1, dim2 and so on.
 * It then writes every row in one batch. When the form closes, it saves the page size under the
 * same key that getKeyGroup builds, so the load and the save must agree on that key.
 */
package kd.epm.eb.formplugin.versioncopy;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.userremember.entity.UserRememberEntity;
import kd.epm.eb.business.userremember.service.UserRememberService;
import kd.epm.eb.business.versioncopy.CopyRecordOptDimDto;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonMethod;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.versioncopy.CopyConditionTypeEnum;
import kd.epm.eb.common.versioncopy.VersionCopyConditionDto;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.model.utils.ModelUtil;

public class VersionCopyMsgListPlugin extends AbstractFormPlugin implements CommonMethod {

    private static final Log log = LogFactory.getLog(VersionCopyMsgListPlugin.class);

    private static final String ENTRYENTITY = "entryentity";

    /**
     * The saved page size is looked up under this name together with getKeyGroup, so it is kept
     * separately for each app, form and model.
     */
    private static final String USER_PAGE_REMEMBER = "userPageRowRemember";

    @Override
    public void afterCreateNewData(EventObject e) {
        Object pkid = this.getView().getFormShowParameter().getCustomParam("pkid");
        EntryGrid billList = (EntryGrid) this.getControl(ENTRYENTITY);
        if (billList != null) {
            UserRememberEntity userRemember = UserRememberService.getInstance().getUserRemember(USER_PAGE_REMEMBER, getKeyGroup());
            if (userRemember != null) {
                String pageRow = userRemember.getValue();
                // If the stored value is not an integer, it is ignored and the grid keeps its
                // default page size.
                try {
                    billList.setPageRow(Integer.parseInt(pageRow));
                } catch (Exception e1) {
                    //NOSONAR
                }
            }
        }
        // The model and business model come only from the first loaded row, so the newest-first
        // order decides which row supplies them.
        DynamicObject[] ids = BusinessDataServiceHelper.load("eb_copyrecord_entity", "bizmodel.id,model.id,entity,account,dimmemberjson,failmsg",
                new QFilter[]{new QFilter("recordid", "=", IDUtils.toLong(pkid))}, " createdate desc");
        // When no row matches, the grid stays empty and no column captions change.
        if (ids != null && ids.length > 0) {
            handleEntry(ids);
        }
    }


    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        EntryGrid billList = (EntryGrid) this.getControl(ENTRYENTITY);
        if (billList != null) {
            // The page size at close is stored under the key that afterCreateNewData reads, so the
            // next opening restores it.
            int pageRow = billList.getPageRow();
            UserRememberService.getInstance().saveRemember(USER_PAGE_REMEMBER, pageRow, getKeyGroup());
        }
        super.beforeClosed(e);
    }

    /**
     * The key joins the app index, form id and model id with backquotes. For example, index "1",
     * form "f" and model 100 give "1`f`100".
     */
    public String getKeyGroup() {
        ApplicationTypeEnum app = ModelUtil.queryApp(this.getView());
        String formId = this.getView().getEntityId();
        // If no application type is found, the index comes from ModelUtil.getOtherAppNum instead.
        String appIndex = app == null ? ModelUtil.getOtherAppNum(this.getView()) : app.getIndex();//处理其他应用
        return appIndex + '`' + formId + "`" + getModelId();
    }

    @SuppressWarnings("unlikely-arg-type")
    private void handleEntry(DynamicObject[] dynamicObjects) {
        DynamicObject dynamicObject = dynamicObjects[0];
        // One model and business model are used for every row, because both come from the first
        // row.
        Long modelId = dynamicObject.getLong("model.id");
        Long bizmodelId = dynamicObject.getLong("bizmodel.id");
        // Without a model id, no dimensions can be resolved, so the grid is left empty.
        if (IDUtils.isNull(modelId)) {
            log.info("model is null");
            return;
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensionList =new ArrayList<>(16);
        // The new form type shows every dimension of the model; otherwise only the dimensions of
        // the business model are shown.
        if (isNewEbForm()){
            dimensionList = modelCacheHelper.getDimensionList();
        }else {
            dimensionList = modelCacheHelper.getDimensionListByBusModel(bizmodelId);
        }
        // Only dimensions backed by the user-defined member tree get spare dimN columns.
        List<Dimension> epm_userdefinedmembertree = dimensionList.stream()
                .filter(x -> x.getMemberModel().equals("epm_userdefinedmembertree")).collect(Collectors.toList());
        Map<String,String> fieldKeys=new HashMap<>(16);
        // TAR-type entries in this parameter remove a dimension from the spare columns.
        // NORMAL-type entries are added to the row conditions further down.
        String dimmemberjson1 = (String) getView().getFormShowParameter().getCustomParam("dimmemberjson");
        List<VersionCopyConditionDto> showFormDimension = new ArrayList<>(16);
        Set<String> excludeDim = new HashSet<>(16);
        if (StringUtils.isNotEmpty(dimmemberjson1)) {
            try {
                showFormDimension =
                        SerializationUtils.fromJsonStringToList(dimmemberjson1, VersionCopyConditionDto.class);
                excludeDim=showFormDimension.stream().filter(x -> CopyConditionTypeEnum.TAR.getCode().equals(x.getType())).map(VersionCopyConditionDto::getDimNumber).collect(Collectors.toSet());
            }
            catch (Exception e) {
                // A parse failure returns before any caption or row is changed.
                log.error("Failed to parse dimmemberjson1: {}", dimmemberjson1, e);
                return;
            }
        }
        if (CollectionUtils.isNotEmpty(epm_userdefinedmembertree)) {
            // seq moves on only for dimensions that are not excluded. With user-defined dimensions
            // A, B and C and B excluded, A gets dim1 and C gets dim2. If a dimN control is
            // missing, seq still moves on and that dimension gets no column.
            int seq=1;
            for (Dimension dim : epm_userdefinedmembertree) {
                if (excludeDim.contains(dim.getNumber())) {
                    continue;
                }
                log.info("add textEdit:{}", ("dim"+seq));
                TextEdit textEdit = (TextEdit) getControl("dim"+(seq++));
                if (textEdit==null) {
                    continue;
                }

                textEdit.setCaption(new LocaleString(dim.getName()));

                textEdit.setVisible(null,true);
                // Maps each dimension number to its column key. The map is used to fill the
                // columns and to turn the execution dimension into a field key.
                fieldKeys.put(dim.getNumber(), textEdit.getKey());
            }
        }

        TableValueSetter vs = new TableValueSetter();

        int index=0;
        String dimmemberjson = dynamicObject.getString("dimmemberjson");
        List<VersionCopyConditionDto> dimmemberjsonList = new ArrayList<>(16);
        if (StringUtils.isNotEmpty(dimmemberjson)) {
            // The first row's stored conditions come before the form's NORMAL conditions. For a
            // dimension that appears in both, findFirst picks the stored one.
            dimmemberjsonList =
                    SerializationUtils.fromJsonStringToList(dimmemberjson, VersionCopyConditionDto.class);
        }
        if (CollectionUtils.isNotEmpty(showFormDimension)) {
            List<VersionCopyConditionDto> collect = showFormDimension.stream().filter(x -> CopyConditionTypeEnum.NORMAL.getCode().equals(x.getType())).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(collect)){
                dimmemberjsonList.addAll(collect);
            }
        }
        Map<String,String> commonDimInfoMap=new HashMap<>(16);
        List<String> name=new ArrayList<>(16);
        // Builds one text per dimension from its conditions, joined by ";". For example,
        // conditions "A01 Cash" and "A02 Bank" without a known range give "A01 Cash;A02 Bank". A
        // known range name is appended directly after the member name, with no space. A dimension
        // without conditions gets its own number, its name and the ALL range name.
        for (Dimension dimension : dimensionList) {
            // name is reused for each dimension, so it must start empty.
            name.clear();
            if (CollectionUtils.isNotEmpty(dimmemberjsonList)) {
                Optional<VersionCopyConditionDto> first = dimmemberjsonList.stream().filter(x -> x.getDimNumber().equals(dimension.getNumber())).findFirst();
                if (first.isPresent()) {
                    VersionCopyConditionDto versionCopyConditionDto = first.get();
                    List<MemberCondition> conditions = versionCopyConditionDto.getConditions();
                    if (CollectionUtils.isNotEmpty(conditions)) {
                        for (MemberCondition condition : conditions) {
                            RangeEnum rangeByVal = RangeEnum.getRangeByVal(condition.getRange());
                            if (rangeByVal != null) {
                                name.add(condition.getNumber() + " " + condition.getName() + rangeByVal.getName());
                            } else {
                                name.add(condition.getNumber() + " " + condition.getName());
                            }
                        }
                    }
                }
                if (CollectionUtils.isNotEmpty(name)) {
                    commonDimInfoMap.put(dimension.getNumber(), String.join(";", name));
                } else {
                    commonDimInfoMap.put(dimension.getNumber(), dimension.getNumber() + " " + dimension.getName() + RangeEnum.ALL.getName());
                }
            } else {
                commonDimInfoMap.put(dimension.getNumber(), dimension.getNumber() + " " + dimension.getName() + RangeEnum.ALL.getName());
            }
        }
        // All rows are collected in one TableValueSetter and created by a single
        // batchCreateNewEntryRow call between beginInit and endInit. index numbers the rows from 0
        // in load order.
        this.getModel().beginInit();
        for (DynamicObject object : dynamicObjects) {
            String entity = object.getString("entity");
            String account = object.getString("account");
            vs.set("entity",entity,index);
            vs.set("account",account,index);
            // The dimension texts are computed once, so they are the same on every row. Only
            // entity, account, msg and the execution-dimension column differ between rows.
            vs.set("period",commonDimInfoMap.get(SysDimensionEnum.BudgetPeriod.getNumber()),index);
            vs.set("curency",commonDimInfoMap.get(SysDimensionEnum.Currency.getNumber()),index);
            vs.set("datatype",commonDimInfoMap.get(SysDimensionEnum.DataType.getNumber()),index);
            vs.set("changetype",commonDimInfoMap.get(SysDimensionEnum.ChangeType.getNumber()),index);
            vs.set("metric",commonDimInfoMap.get(SysDimensionEnum.Metric.getNumber()),index);
            vs.set("incompany",commonDimInfoMap.get(SysDimensionEnum.InternalCompany.getNumber()),index);
            if (CollectionUtils.isNotEmpty(fieldKeys)) {

                for (Map.Entry<String, String> entry : fieldKeys.entrySet()) {
                    vs.set(entry.getValue(),commonDimInfoMap.get(entry.getKey()),index);
                }
            }
            vs.set("msg",object.getString("failmsg"),index);

            try {
                // account holds a CopyRecordOptDimDto as JSON. If it does not parse, or its
                // execution dimension is null, the exception is swallowed and the row keeps the
                // raw account and the shared texts.
                CopyRecordOptDimDto optDimDto = JSON.parseObject(account, CopyRecordOptDimDto.class);
                String exeDim = optDimDto.getExeDim();//执行维度
                // An execution dimension that is user defined is turned into its dimN field key.
                if (fieldKeys.containsKey(exeDim)) {
                    exeDim=fieldKeys.get(exeDim);
                }

                // The member list replaces the shared text only when that field has already been
                // set on the setter. The check uses the lower-cased dimension name.
                if (vs.getFields().contains(exeDim.toLowerCase())) {

                    vs.set(exeDim,JSON.toJSONString(optDimDto.getMemberList()),index);

                }
                // For any execution dimension other than the account, the account column is
                // overwritten with a localized text that names the dataset.
                if (!org.apache.commons.lang3.StringUtils.equalsAnyIgnoreCase(SysDimensionEnum.Account.getNumber(), exeDim)){//如果执行维度不是科目 默认在科目上显示所有
                    String txt = ResManager.loadResFormat("数据集[%1]所有科目", "VersionCopyMsgListPlugin_1", "epm-eb-formplugin", optDimDto.getDatasetName());
                    vs.set("account",txt,index);
                }
            }  catch (Exception ignored) {}
            // index moves on even after a swallowed exception, so each record still gets its own
            // row.
            index++;
        }

        ((AbstractFormDataModel)this.getModel()).batchCreateNewEntryRow("entryentity",vs);
        this.getModel().endInit();

        // The entry grid is refreshed so that the new rows and captions are shown.
        this.getView().updateView("entryentity");
    }

}
