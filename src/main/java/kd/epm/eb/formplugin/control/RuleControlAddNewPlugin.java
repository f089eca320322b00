/*
 * Drives the form that creates or edits one budget control rule: an eb_bgcontrolrulemain record
 * with its account rows, a single custom-dimension row and an organization range.
 * afterCreateNewData reads the model, page state and business model passed by the caller. It lays
 * out up to seven userdefined F7 fields from the model's non-system dimensions and, in edit mode,
 * refills the form from the stored rule. The slot-to-dimension maps are kept in the page cache so
 * later requests (initialize, onGetControl, beforeF7Select, saving) can rebuild them. Saving runs
 * checkData, an optional tolerance confirmation, then saveData or editData inside one transaction.
 * A snapshot from cacheOldData lets beforeClosed warn about unsaved changes.
 */
package kd.epm.eb.formplugin.control;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.central.OrgMemberDto;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SingleF7TypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.log.BcmLogFactory;
import kd.epm.eb.common.log.WatchLogger;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.utils.SingleMemberF7Util;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * 规则控制字段新增、编辑插件
 * <p>
 */
public class RuleControlAddNewPlugin extends AbstractFormPlugin implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener, AllotOrg {
    /**
     * Plain logger; here it only traces the save-and-new permission branch in saveOrEdit.
     */
    private static Log log1 = LogFactory.getLog(RuleControlAddNewPlugin.class);
    /**
     * 体系
     */
    private static final String MODEL_KEY = "model";
    /**
     * Filled lazily by getCustomDimKeyNum from the cached "userdefinedMap" (dimension number to
     * userdefinedN key); once loaded, this plugin instance keeps reusing it.
     */
    private Map<String, String> customDimKeyNums;
    /**
     * Initial capacity used for the maps and lists built throughout this form.
     */
    private static final int DEFAULT_SIZE = 16;
    /**
     * Watch logger that records the message of any exception raised while saving in saveOrEdit().
     */
    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, RuleControlAddNewPlugin.class);
    /**
     * Rule header fields handled as a group: backfillData2Page fills them,
     * setModelData2DynamicObject copies them into the entity, and checkDataChanged compares them,
     * so a key added here takes part in all three.
     */
    private static final String MAIN_FIELDS = "controltype,periodclassify,coefficient,isbeyond,effectivedate,invaliddate";
    /**
     * 自定义维度id
     */
    private static final String USER_DEFINED_DIM_IDS = "userDefinedDimIds";

    @Override
    public void initialize() {
        super.initialize();
        // afterCreateNewData only runs when the page is created, so each later request
        // re-registers the custom userdefined F7 controls from the cached map; while that cache
        // entry is still empty nothing is registered.
        initDefineF7();
    }

    @Override
    public void registerListener(EventObject e) {
        BasedataEdit basedataEditModel = this.getControl(MODEL_KEY);
        if (basedataEditModel != null) {
            basedataEditModel.addBeforeF7SelectListener(this);
        }
        // Both toolbar buttons and the orgrange field are routed to click().
        addClickListeners(new String[]{"bar_save", "bar_addnew", "orgrange"});//设置监听
        //科目
        BasedataEdit dataEdit = this.getControl("mulquota");
        if (dataEdit != null) {
            dataEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit basedataEditBuss = this.getControl("bussmodel");
        if (basedataEditBuss != null) {
            basedataEditBuss.addBeforeF7SelectListener(this);
        }
        // Only the slots userdefined1 to userdefined7 are wired; a slot whose control is absent
        // from the form is skipped.
        for (int i = 1; i <= 7; i++) {
            BasedataEdit basedataEdit = this.getControl("userdefined" + i);
            if (basedataEdit != null) {
                basedataEdit.addBeforeF7SelectListener(this);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The caller must pass the model id as a numeric string; a missing value makes
        // Long.valueOf throw NumberFormatException.
        Long modelId = Long.valueOf((String) customParams.get(MODEL_KEY));
        // pageState decides the branch below: "edit" refills an existing rule, "add" presets the
        // business model, and any other value just leaves the form empty.
        String pageState = (String) customParams.get("pageState");//页面状态，新增新增并再增加，编辑
        String userDefinedDimIds = (String) customParams.get("userDefinedDimIds");
        this.getModel().setValue(MODEL_KEY, modelId);
        this.getPageCache().put("KEY_MODEL_ID", modelId.toString());
        this.getPageCache().put("pageState", pageState);
        // Stored as received; backfillData2Page reads it back under USER_DEFINED_DIM_IDS and
        // decodes it from Base64 into a slot-to-dimension-id map.
        this.getPageCache().put("userDefinedDimIds", userDefinedDimIds);


        //初始化维度
        Map<String, String> defineDim2F7key = new HashMap<>(DEFAULT_SIZE);//自定义维度
        Map<String, String> difineDimKey2Names = new HashMap<>(DEFAULT_SIZE);//自定义维度f7名称
        Map<String, Long> difineDimKey2Ids = new HashMap<>(DEFAULT_SIZE);//自定义维度f7id
        // Non-system dimensions of the model in dseq order; each one that survives the filter
        // below gets the next free userdefined slot.
        DynamicObjectCollection dims = QueryServiceHelper.query("epm_dimension", "id,number,name", new QFBuilder().add("model", QCP.equals, modelId)
                .add("issysdimension", QCP.equals, '0')
                .toArray(), "dseq");
        // This method has not yet filled bussmodel at this point, so the business-model filter
        // uses whatever the field already holds; setDefVisable further down repeats the layout
        // once bussmodel is set.
        List<Long> businessModel = getBusinessModel(modelId);
        boolean bgmdModel = CommonUtils.isBgmdModel(modelId);
        int i = 1;
        for (DynamicObject defineDim : dims) {
            Long id = defineDim.getLong("id");
            // For BGMD or BG models, a dimension not bound to the current business model is
            // skipped; other models keep every custom dimension.
            if (!businessModel.contains(id) && (bgmdModel || ModelUtil.isBGModel(modelId))) {
                //过滤不属于业务模型的数据
                continue;
            }
            String name = defineDim.getString("name");
            String number = defineDim.getString("number");
            // Slots are numbered by shown dimensions only. For example, with dimensions A, B, C of
            // which only B is bound to the business model, B gets userdefined1.
            String f7key = "userdefined" + (i++);
            difineDimKey2Names.put(f7key, name);
            defineDim2F7key.put(number, f7key);
            difineDimKey2Ids.put(f7key, id);
            BasedataEdit control = this.getControl(f7key);
            control.setCaption(new LocaleString(name));
            this.getView().setVisible(true, new String[]{f7key});
        }
        // These three maps are read later by initDefineF7, getCustomDimKeyNum, onGetControl and
        // setModelData2DynamicObject, so they must be cached before any of those run.
        this.getPageCache().put("userdefinedMap", ObjectSerialUtil.toByteSerialized(defineDim2F7key));//缓存自定义维度f7key
        this.getPageCache().put("difineDimNames", ObjectSerialUtil.toByteSerialized(difineDimKey2Names));
        this.getPageCache().put("difineDimIds", ObjectSerialUtil.toByteSerialized(difineDimKey2Ids));
        if (pageState.equals("edit")) {//编辑
            // pkid identifies the stored rule; it stays in the page cache so editData and
            // checkData can find the record again.
            Long pkid = IDUtils.toLong(customParams.get("pkid"));
            this.getPageCache().put("pkid", pkid.toString());
            backfillData2Page(pkid);
            // Organization range and period classification cannot change on an existing rule.
            this.getView().setEnable(false, new String[]{"orgrange", "periodclassify"});
            // Once control records exist for this model and business model, the business model is
            // locked too.
            boolean isExit = BgControlUtils.hasBgControlRecord(getModelId(), getBussModelId());
            if (isExit) {
                this.getView().setEnable(false, new String[]{"bussmodel"});
            }
        } else if ("add".equalsIgnoreCase(pageState)) {
            // In add mode the caller must pass the business model id as a numeric string.
            Long bussModelId = (Long.valueOf((String) customParams.get("bussmodel")));
            this.getModel().setValue("bussmodel", bussModelId);
        }
        // needfresh is false here, so the custom slots are re-laid out for the now-known business
        // model without clearing values that were just backfilled.
        setDefVisable(modelId, false);
        // The snapshot is taken after all filling so that beforeClosed only reports changes made
        // by the user.
        this.cacheOldData();
        // The custom F7 registration uses the slot keys from the first layout pass above and
        // treats every slot as a leaf-member selector.
        initSingleMemberF7(new ArrayList<>(difineDimKey2Names.keySet()), SingleF7TypeEnum.LEAF);
        this.setDTAndATVisible();
        this.getView().setVisible(false, new String[]{"controlallowance"});
        // Hides the tolerance field, and zeroes it, when the rule allows exceeding the budget.
        this.setAllowance((Boolean) this.getModel().getValue("isbeyond"));
    }

    /**
     * 设置自定义维度字段是否可见
     *
     * @param modelId
     */
    private void setDefVisable(Long modelId, Boolean needfresh) {
        // Rebuilds which userdefined slots are shown for the current business model and rewrites
        // the three cached slot maps. With needfresh true (the business model changed) it also
        // clears the account field and every custom slot value, since those were chosen under the
        // old business model.
        Map<String, String> difineDimKey2Names = new HashMap<>(DEFAULT_SIZE);//自定义维度f7名称
        Map<String, Long> difineDimKey2Ids = new HashMap<>(DEFAULT_SIZE);//自定义维度f7id
        Map<String, String> defineDim2F7key = new HashMap<>(DEFAULT_SIZE);//自定义维度
        DynamicObjectCollection dims = QueryServiceHelper.query("epm_dimension", "id,number,name", new QFBuilder().add("model", QCP.equals, modelId).add("issysdimension", QCP.equals, "0").toArray(), "dseq");
        List<Long> businessModel = getBusinessModel(modelId);
        boolean bgmdModel = CommonUtils.isBgmdModel(modelId);
        // getDefDimension applies the same BGMD/BG business-model filter, so the list already
        // holds only dimensions to show, in dseq order.
        List<DynamicObject> defDimension = getDefDimension(dims, businessModel, bgmdModel);//找到需要显示的业务维度
        //生成用于隐藏清空所有用户自定义维度
        Stream.iterate(1, x -> x + 1).limit(10).forEach(index -> {
            String f7key = "userdefined" + index;

            this.getView().setVisible(false, new String[]{f7key});
            if (needfresh) {
                this.getModel().setValue("mulquota", null);
                this.getModel().setValue(f7key, null);
            }
        });
        //设置用于刷新清空f7组件的值
        if (needfresh) {
            // Refreshes the view so the cleared F7 values are redrawn.
            this.getView().updateView();
        }
        // Numbering restarts at 1, so slot keys match the order of the dimensions shown for the
        // current business model.
        int i = 1;
        if (defDimension.size() != 0) {
            for (DynamicObject defineDim : defDimension) {
                Long id = defineDim.getLong("id");
                if (!businessModel.contains(defineDim.getLong("id")) && (bgmdModel || ModelUtil.isBGModel(modelId))) {
                    //过滤不属于业务模型的数据
                    continue;
                }
                String name = defineDim.getString("name");
                String number = defineDim.getString("number");
                String f7key = "userdefined" + (i++);
                difineDimKey2Names.put(f7key, name);
                defineDim2F7key.put(number, f7key);
                difineDimKey2Ids.put(f7key, id);
                BasedataEdit control = this.getControl(f7key);
                control.setCaption(new LocaleString(name));
                this.getView().setVisible(true, new String[]{f7key});
            }
        }
        // Overwrites the maps written by afterCreateNewData, so later saves take slot dimension
        // ids from this layout.
        this.getPageCache().put("userdefinedMap", ObjectSerialUtil.toByteSerialized(defineDim2F7key));//缓存自定义维度f7key
        this.getPageCache().put("difineDimNames", ObjectSerialUtil.toByteSerialized(difineDimKey2Names));
        this.getPageCache().put("difineDimIds", ObjectSerialUtil.toByteSerialized(difineDimKey2Ids));
    }

    /**
     * 获取需要显示的自定义维度
     *
     * @param dims
     * @param businessModel
     * @return
     */
    private List<DynamicObject> getDefDimension(DynamicObjectCollection dims, List<Long> businessModel, Boolean isBgmd) {
        // Models that are neither BGMD nor BG show all custom dimensions; the check uses
        // getModelId() rather than a passed id.
        if (!isBgmd && !ModelUtil.isBGModel(getModelId())) {
            return dims.stream().collect(Collectors.toList());
        }
        // Keeps only the dimensions whose id appears in the business model's control dimension
        // list; an empty list hides every slot.
        List<DynamicObject> list = new ArrayList<>(businessModel.size());
        for (DynamicObject dynamicObject : dims) {
            if (businessModel.contains(dynamicObject.getLong("id"))) {
                list.add(dynamicObject);
            }
        }
        return list;
    }

    private void initSingleMemberF7(List<String> dimkeys, SingleF7TypeEnum f7type) {
        // Gives every key the same F7 type and registers the keys as custom controls so their
        // client events reach this plugin; the type map is cached under dimKeyMap2Type. A null key
        // list registers nothing.
        Map<String, SingleF7TypeEnum> f7map = new HashMap<>(DEFAULT_SIZE);
        if (dimkeys == null) {
            dimkeys = new ArrayList<>(DEFAULT_SIZE);
        }
        dimkeys.forEach(dimkey -> {
            f7map.put(dimkey, f7type);
        });
        this.getView().addCustomControls(f7map.keySet().toArray(new String[0]));
        this.getPageCache().put("dimKeyMap2Type", ObjectSerialUtil.toByteSerialized(f7map));
    }

    private List<Long> getBusinessModel(Long modelid) {
        // Returns the dimension ids configured for the model and the current bussmodel field
        // value; the list is empty unless the model's reporttype is BGMD or BG.
        DynamicObject model = ModelUtils.getModel(modelid);
        //业务模型id
        List<Long> dimId = new ArrayList<>(DEFAULT_SIZE);
        if (ApplicationTypeEnum.BGMD.getIndex().equals(model.get("reporttype")) || ApplicationTypeEnum.BG.getIndex().equals(model.get("reporttype"))) {
            DynamicObjectCollection query = QueryServiceHelper.query("eb_bgmcontroldimension", "entryentity.dimensionid",
                    new QFilter[]{new QFilter("model", QCP.equals, model.getLong("id")).and("businessmodel", QCP.equals, getBussModelId())});
            for (DynamicObject dynamicObject : query) {
                dimId.add(dynamicObject.getLong("entryentity.dimensionid"));
            }
        }
        return dimId;
    }

    @SuppressWarnings("unchecked")
    private void backfillData2Page(Long mainid) {
        // Header values are read from the first row while account ids are gathered from every row,
        // because the query returns the account entries as separate rows of the same rule.
        IDataModel model = this.getModel();
        //回填主数据
        DynamicObjectCollection mainRows = QueryServiceHelper.query("eb_bgcontrolrulemain", ControlRuleHelper.MAIN_SELECTFIELDS, new QFilter[]{new QFilter("id", QCP.equals, mainid)});
        for (String param : MAIN_FIELDS.split(",")) {
            model.setValue(param, mainRows.get(0).get(param));
        }
        model.setValue("controlallowance", mainRows.get(0).get("controlallowance"));
        // Restricts the control type options to the stored period classification; needNull is
        // false so the controltype value just set is kept.
        setControlType(mainRows.get(0).getString("periodclassify"), false);
        this.getModel().setValue("number", mainRows.get(0).getString("number"));
        this.getModel().setValue("bussmodel", mainRows.get(0).getString("bussmodel"));
        //回填主科目数据
        List<Long> accountIds = new ArrayList<>(DEFAULT_SIZE);
        for (DynamicObject row : mainRows) {
            accountIds.add((Long) row.get("accounts.account.id"));
        }
        // An array of account ids fills the multi-select account field.
        model.setValue("mulquota", accountIds.toArray());
        //回填自定义维度dynamicobject
        String serialized = this.getPageCache().get(USER_DEFINED_DIM_IDS);
        Map<String, Long> userDefinedDimIds = new HashMap<>(10);
        if (StringUtils.isNotBlank(serialized)) {
            userDefinedDimIds = (Map<String, Long>) SerializationUtils.deSerializeFromBase64(serialized);
        }
        // Stored slot numbers may differ from the current layout, so each form slot i searches
        // stored slots j for the same dimension id. For example, if stored userdefineddimid2 is
        // 500 and form slot userdefined1 now shows dimension 500, userdefined1 receives
        // dimentions.userdefined2.id.
        for (int i = 1; i <= 7; i++) {
            Long userDefinedDimId = userDefinedDimIds.get("userdefined" + i);
            for (int j = 1; j <= 7; j++) {
                Long userDefinedDimIdByData = mainRows.get(0).getLong("dimentions.userdefineddimid" + j);
                // A null or 0 dimension id marks an unused stored slot; setModelData2DynamicObject
                // writes 0 for slots without a dimension.
                if (userDefinedDimIdByData == null || userDefinedDimIdByData == 0 || !userDefinedDimIdByData.equals(userDefinedDimId)) continue;
                model.setValue("userdefined" + i,
                        mainRows.get(0).getString("dimentions.userdefined" + j + ".id"));
                break;
            }
        }
        //回填组织
        List<OrgMemberDto> records = ControlRuleHelper.getOrgList(new QFilter[]{new QFilter("controlrulemainid", QCP.equals, mainid)});
        String orgrange = records.stream().map(OrgMemberDto::getName).collect(Collectors.joining(","));
        this.getPageCache().put("checkedOrgs", ObjectSerialUtil.toByteSerialized(records));
        this.getModel().setValue("orgrange", orgrange);
        // The description field is read through a separate single-record load rather than from the
        // query rows above.
        DynamicObject illustrateObj = BusinessDataServiceHelper.loadSingle(mainid, "eb_bgcontrolrulemain", "id,illustrate");
        Object illustrate = illustrateObj.get("illustrate");
        this.getModel().setValue("illustrate", illustrate);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Only delegates; the toolbar buttons are handled in click() through the listeners
        // registered in registerListener.
        super.itemClick(evt);
    }

    /**
     * 保存前校验数据
     */
    private void checkData() {
        // Rules enforced: coefficient must lie in (0, 9.99]; the tolerance is required when
        // exceeding the budget is not allowed; a filled number must pass the number rule and be
        // unique. For example, coefficient 0 or 10 fails, 9.99 passes.
        IDataModel model = this.getModel();
        BigDecimal coefficient = (BigDecimal) model.getValue("coefficient");
        // Both bounds come from the comparisons: compareTo at most 0 against 9.99 includes 9.99,
        // and greater than 0 excludes zero.
        if (coefficient.compareTo(new BigDecimal("9.99")) <= 0 && coefficient.compareTo(new BigDecimal("0")) > 0) {

            Boolean isbeyond = (Boolean) this.getModel().getValue("isbeyond");
            // A rule that forbids exceeding the budget needs an explicit tolerance value.
            if (!isbeyond && this.getModel().getValue("controlallowance") == null) {
                throw new KDBizException(ResManager.loadKDString("设置控制方式不允许超预算时，控制容差为必填项。", "RuleControlAddNewPlugin_18", "epm-eb-formplugin", new Object[0]));
            }
            if (this.getModel().getValue("number") != null) {
                String number = (String) this.getModel().getValue("number");
                //编码规则校验
                String numberCheckMsg = NumberCheckUtils.checkNumberRule(number);
                if (StringUtils.isNotEmpty(numberCheckMsg)) {
                    throw new KDBizException(numberCheckMsg);
                }
                Long modelId = getModelId();
                QFilter qFilter = new QFilter("model", QCP.equals, modelId);
                Boolean hasBusinessModel = CommonUtils.hasBusinessModel(modelId);
                // Uniqueness is checked per business model when the model has business models,
                // otherwise across the whole model.
                if (hasBusinessModel) {
                    qFilter.and("bussmodel", QCP.equals, getBussModelId());
                }
                qFilter.and("number", QCP.equals, number);
                if ("edit".equals(this.getPageCache().get("pageState"))) {//编辑
                    Long pkid = IDUtils.toLong(this.getPageCache().get("pkid"));
                    // In edit mode the rule's own record is excluded, so saving with an unchanged
                    // number does not count as a duplicate.
                    qFilter.and("id", QCP.not_equals, pkid);
                }
                if (QueryServiceHelper.exists("eb_bgcontrolrulemain", new QFilter[] { qFilter })) {
                    String errMsg = hasBusinessModel ? ResManager.loadKDString("相同业务模型下存在重复编码，请检查。", "RuleControlAddNewPlugin_16", "epm-eb-formplugin", new Object[0]) : ResManager.loadKDString("相同体系下存在重复编码，请检查。", "RuleControlAddNewPlugin_15", "epm-eb-formplugin", new Object[0]);
                    throw new KDBizException(errMsg);
                }
            }
        } else {
            // Reached for any coefficient outside (0, 9.99].
            throw new KDBizException(ResManager.loadKDString("请按要求填写“柔性系数”。", "RuleControlAddNewPlugin_9", "epm-eb-formplugin", new Object[0]));
        }
    }

    @Override
    public void beforeSingleMemberF7Select(BeforeF7SelectEvent evt) {
        // Adjusts the member selector before it opens: the account field hides the exchange rate,
        // and every field turns off the dimension combo and the add-share option and gets the same
        // caption.
        String propName = evt.getProperty().getName();
        FormShowParameter showParam = evt.getFormShowParameter();
        if (propName.equals("mulquota")) {
            showParam.setCustomParam("isShowExchangeRate", "false");
        }
        showParam.setCustomParam("addNewShare", null);
        showParam.setCustomParam("showDimCombo", "false");

        showParam.setCaption(ResManager.loadKDString("成员选择", "RuleControlAddNewPlugin_0", "epm-eb-formplugin", new Object[0]));
    }

    /**
     * 修改
     */
    private List<String> editData() {
        //从缓存中获值值，以便进行赋值
        Long pkid = IDUtils.toLong(this.getPageCache().get("pkid"));
        //修改：先删除原数据再保存新数据
        DynamicObject toUpdateMain = BusinessDataServiceHelper.newDynamicObject("eb_bgcontrolrulemain");
        // Editing rebuilds the whole rule as a new entity that keeps the old id, creator, create
        // date, group and model. It then deletes the stored rule and saves the rebuilt one, so
        // account and dimension rows are always rewritten rather than patched.
        DynamicObject oldMain = BusinessDataServiceHelper.loadSingle(pkid, "eb_bgcontrolrulemain");
        //设置主数据
        setModelData2DynamicObject(toUpdateMain, MAIN_FIELDS.split(","));
        //设置说明
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Object illustrate = dataEntity.get("illustrate");
        // Reusing pkid keeps references to the rule stable across the delete-and-save.
        toUpdateMain.set("id", pkid.toString());
        toUpdateMain.set("creater", oldMain.get("creater"));//获取原始创建人与时间
        toUpdateMain.set("createdate", oldMain.get("createdate"));
        toUpdateMain.set("group", oldMain.get("group"));
        toUpdateMain.set("model", oldMain.get("model"));
        toUpdateMain.set("illustrate", illustrate);
        toUpdateMain.set("controlallowance", this.getModel().getValue("controlallowance"));
        //编辑时，更新业务模型字段
        if (oldMain.get("bussmodel") != null && this.getModel().getValue("bussmodel") != null) {
            if (!((DynamicObject) oldMain.get("bussmodel")).getString("id").equals(((DynamicObject) this.getModel().getValue("bussmodel")).getString("id"))) {
                toUpdateMain.set("bussmodel", ((DynamicObject) this.getModel().getValue("bussmodel")).getString("id"));
            } else {
                toUpdateMain.set("bussmodel", oldMain.get("bussmodel"));
            }
        }
        toUpdateMain.set("modifier", UserUtils.getUserId());
        toUpdateMain.set("modifydate", TimeServiceHelper.now());
        toUpdateMain.set("number", (String) this.getModel().getValue("number"));
        //主科目
        DynamicObjectCollection accounts = (DynamicObjectCollection) this.getModel().getValue("mulquota");
        List<String> accountIds = new ArrayList<>(DEFAULT_SIZE);
        accounts.forEach(account -> {
            String id = account.getString("fbasedataid_id");
            accountIds.add(id);
        });
        // Account names are joined for the showaccount display field, which is only set when the
        // text is non-empty and shorter than 600 characters.
        DynamicObjectCollection accountNameList = QueryServiceHelper.query("epm_accountmembertree",
                "name", new QFilter("id", QCP.in, IDUtils.toLongs(accountIds)).toArray());
        String showAccount = accountNameList.stream().map(k -> k.getString("name")).collect(Collectors.joining(","));
        if (StringUtils.isNotEmpty(showAccount) && showAccount.length() < 600) {
            toUpdateMain.set("showaccount", showAccount);
        }
        // Each selected account becomes its own entry row with a freshly generated id.
        for (int i = 0; i < accountIds.size(); i++) {
            //将dynamicobjectcollection录入主数据中
            DynamicObjectCollection childAccounts = toUpdateMain.getDynamicObjectCollection("accounts");
            DynamicObject rowAccount = new DynamicObject(childAccounts.getDynamicObjectType());
            rowAccount.set("id", DBServiceHelper.genGlobalLongId());
            rowAccount.set("account", accountIds.get(i));
            childAccounts.add(rowAccount);
        }
        // A rule carries exactly one dimension row; setModelData2DynamicObject fills userdefinedN
        // and the matching userdefineddimidN on it.
        DynamicObjectCollection childDefineds = toUpdateMain.getDynamicObjectCollection("dimentions");
        DynamicObject rowAccount = new DynamicObject(childDefineds.getDynamicObjectType());
        //设置自定义维度
        setModelData2DynamicObject(rowAccount, "userdefined1,userdefined2,userdefined3,userdefined4,userdefined5,userdefined6,userdefined7".split(","));
        childDefineds.add(rowAccount);

        // A non-empty result from valideBeforeSave stops the edit before anything is deleted; the
        // caller shows these messages as the conflict list.
        List<String> result = valideBeforeSave(new DynamicObject[]{toUpdateMain});
        if (!result.isEmpty()) {
            return result;
        }
        // The organization range is attached only after validation has passed.
        setOrg(toUpdateMain);//存组织字段
        //先删除原数据
        DeleteServiceHelper.delete("eb_bgcontrolrulemain",new QFilter("id", QCP.equals, pkid).toArray());
        SaveServiceHelper.save(new DynamicObject[]{toUpdateMain});
        // Marks the edit as finished so beforeClosed no longer asks about unsaved data.
        this.getPageCache().put("editEnd", "true");
        String isbeyond = String.valueOf(this.getModel().getValue("isbeyond"));
        String cacheIsBeyond = this.getPageCache().get("cacheIsBeyond");
        // cacheIsBeyond is only set when isbeyond was toggled on this page; if it differs from the
        // current value the log records the switch. For example, off at load and switched on gives
        // cacheIsBeyond "false" and current "true", so the "enabled" message is logged.
        if (cacheIsBeyond != null && !isbeyond.equals(cacheIsBeyond)) {
            DynamicObject model = (DynamicObject) this.getModel().getValue("model");
            String modelCode = model.getString("showNumber");
            DynamicObjectCollection mulquota = (DynamicObjectCollection) this.getModel().getValue("mulquota");
            List<String> accountNames = new ArrayList<>(mulquota.size());
            for (DynamicObject dynamicObject : mulquota) {
                DynamicObject fbasedataid = (DynamicObject) dynamicObject.get("fbasedataid");
                accountNames.add(String.valueOf(fbasedataid.get("name")));
            }
            // List.toString gives the account names in bracketed form, such as "[A, B]", for the
            // log text.
            String accountName = accountNames.toString();
            if ("true".equals(isbeyond)) {
                writeLog(null, "save",
                        new MultiLangEnumBridge("修改保存",
                                "RuleControlAddNewPlugin_1", "epm-eb-formplugin"),
                        new MultiLangEnumBridge("体系编码“%1$s”，科目“%2$s”已开启允许超预算。",
                                "RuleControlAddNewPlugin_13", "epm-eb-formplugin"),
                        new String[]{modelCode, accountName});
            } else if ("false".equals(isbeyond)) {
                writeLog(null, "save",
                        new MultiLangEnumBridge("修改保存",
                                "RuleControlAddNewPlugin_1", "epm-eb-formplugin"),
                        new MultiLangEnumBridge("体系编码“%1$s”，科目“%2$s”已关闭允许超预算。",
                                "RuleControlAddNewPlugin_14", "epm-eb-formplugin"),
                        new String[]{modelCode, accountName});
            }
        } else {
            // Without an isbeyond switch, a plain save entry is logged with the rule id.
            MultiLangEnumBridge opName = new MultiLangEnumBridge("修改保存", "RuleControlAddNewPlugin_1", "epm-eb-formplugin");
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("编号“%1$s”，保存成功。", "RuleControlAddNewPlugin_5", "epm-eb-formplugin");
            OperationLogUtil.log(getBizAppId(), getBizEntityNumber(), null, "save", opName, opDesc, new String[]{String.valueOf(pkid)});
        }
        return result;
    }

    /**
     * 适配节点获取组织成员
     *
     * @return
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<OrgMemberDto> getCheckedOrg() {
        // Returns the organizations cached by writebackOrg or backfillData2Page; it returns an
        // empty list when none are cached or the entry was cleared in propertyChanged.
        String orgIdsStr = this.getPageCache().get("checkedOrgs");
        List<OrgMemberDto> orgRangeIds = orgIdsStr == null ? new ArrayList<>(DEFAULT_SIZE) : (List<OrgMemberDto>) ObjectSerialUtil.deSerializedBytes(orgIdsStr);
        return orgRangeIds;
    }

    /**
     * 保存
     */
    private List<String> saveData() {
        // A new rule gets a freshly generated id and the current user as creator and modifier; the
        // account and dimension rows are assembled the same way as in editData.
        DynamicObject main = BusinessDataServiceHelper.newDynamicObject("eb_bgcontrolrulemain");
        setModelData2DynamicObject(main, MAIN_FIELDS.split(","));
        Long mainId = DBServiceHelper.genGlobalLongId();
        main.set("id", mainId);
        main.set("model", getModelId());
        main.set("creater", UserUtils.getUserId());
        main.set("createdate", TimeServiceHelper.now());
        main.set("modifier", UserUtils.getUserId());
        main.set("modifydate", TimeServiceHelper.now());
        // 0 is stored when no business model is chosen.
        main.set("bussmodel", getBussModelId());
        main.set("number", (String) this.getModel().getValue("number"));
        main.set("controlallowance", this.getModel().getValue("controlallowance"));
        //主科目
        DynamicObjectCollection accounts = (DynamicObjectCollection) this.getModel().getValue("mulquota");
        List<String> accountIds = new ArrayList<>(DEFAULT_SIZE);
        accounts.forEach(account -> {
            String id = account.getString("fbasedataid_id");
            accountIds.add(id);
        });
        DynamicObjectCollection accountNameList = QueryServiceHelper.query("epm_accountmembertree",
                "name", new QFilter("id", QCP.in, IDUtils.toLongs(accountIds)).toArray());
        String showAccount = accountNameList.stream().map(k -> k.getString("name")).collect(Collectors.joining(","));
        if (StringUtils.isNotEmpty(showAccount) && showAccount.length() < 600) {
            main.set("showaccount", showAccount);
        }
        for (int i = 0; i < accountIds.size(); i++) {
            //将dynamicobjectcollection录入主数据中
            DynamicObjectCollection childAccounts = main.getDynamicObjectCollection("accounts");
            DynamicObject rowAccount = new DynamicObject(childAccounts.getDynamicObjectType());
            rowAccount.set("id", DBServiceHelper.genGlobalLongId());
            rowAccount.set("account", accountIds.get(i));
            childAccounts.add(rowAccount);
        }
        DynamicObjectCollection childDefineds = main.getDynamicObjectCollection("dimentions");
        DynamicObject rowAccount = new DynamicObject(childDefineds.getDynamicObjectType());
        setModelData2DynamicObject(rowAccount, "userdefined1,userdefined2,userdefined3,userdefined4,userdefined5,userdefined6,userdefined7".split(","));
        childDefineds.add(rowAccount);

        // Conflicts are returned before organizations, description or saving, so nothing is
        // written when validation fails.
        List<String> result = valideBeforeSave(new DynamicObject[]{main});
        if (!result.isEmpty()) {
            return result;
        }

        setOrg(main);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Object illustrate = dataEntity.get("illustrate");
        main.set("illustrate", illustrate);
        SaveServiceHelper.save(new DynamicObject[]{main});
        // 保存成功
        MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("新增保存", "RuleControlAddNewPlugin_4", "epm-eb-formplugin");
        MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("编号“%1$s”，保存成功。", "RuleControlAddNewPlugin_5", "epm-eb-formplugin");
        // The log entry carries the application's metadata id and the new rule id.
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(AppMetadataCache.getAppInfo(getBizAppId()).getId(), getBizEntityNumber(), null, "save", opNameBridge, opDescBridge, new String[]{String.valueOf(mainId)});
        OperationLogUtil.log(logInfo);
        return result;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if (key.equals("orgrange")) {
            // Clearing the organization text to an empty string also drops the cached organization
            // list.
            if ("".equals(e.getChangeSet()[0].getNewValue())) {
                this.getPageCache().put("checkedOrgs", null);
            }
        } else if (key.equals("periodclassify")) {
            String newVal = String.valueOf(e.getChangeSet()[0].getNewValue());
            // A new period classification changes which control types are valid, so the options
            // are rebuilt and the current control type is cleared.
            setControlType(newVal, true);
        } else if ("effectivedate".equals(key)) {
            // Changing the start date clears the end date, so it must be picked again against the
            // new start.
            updateValueForNull(Collections.singletonList("invaliddate"));
        } else if ("invaliddate".equals(key)) {
            checkDate();
        } else if ("bussmodel".equals(key)) {
            // Organizations and custom dimension values belong to the previous business model, so
            // they are cleared and the slots are laid out again.
            this.getModel().setValue("orgrange", null);
            setDefVisable(getModelId(), true);
        } else if ("isbeyond".equals(key)) {
            //记录修改前的值，用于保存时判断是否需要记录日志
            String isbeyond = String.valueOf(this.getModel().getValue("isbeyond"));
            if ("true".equals(isbeyond)) {
                this.getPageCache().put("cacheIsBeyond", "false");
            } else {
                this.getPageCache().put("cacheIsBeyond", "true");
            }
            // Shows or hides the tolerance to match the new setting and zeroes it when exceeding
            // is allowed.
            Boolean canBeyond = (Boolean) e.getChangeSet()[0].getNewValue();
            setAllowance(canBeyond);
        } else if ("controlallowance".equals(key)) {
            //容差不允许为负数，重置为0时跳过本次回调
            if (this.getPageCache().get("controlallowance_clear") == null) {
                BigDecimal controlAllowance = (BigDecimal) this.getModel().getValue("controlallowance");
                if (controlAllowance != null && controlAllowance.compareTo(BigDecimal.ZERO) < 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("“控制容差”不允许设置负数", "", "epm-eb-formplugin", new Object[0]));
                    this.getPageCache().put("controlallowance_clear", "1");
                    // Negative tolerance is replaced by 0 after the notice is shown.
                    this.getModel().setValue("controlallowance", 0d);
                }
            } else {
                this.getPageCache().remove("controlallowance_clear");
            }
        }
    }

    /**
     * 校验生效日期与失效日期
     */
    private void checkDate() {
        // An end date without a start date is cleared; an end date earlier than the start date is
        // cleared too, while an equal date passes because before() is strict.
        Object effObj = this.getModel().getValue("effectivedate");
        Object invObj = this.getModel().getValue("invaliddate");
        if (invObj != null && effObj == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请设置“生效日期”。", "ControlVersionEditPlugin_5", "epm-eb-formplugin", new Object[0]));
            updateValueForNull(Collections.singletonList("invaliddate"));
        } else {
            Object invaobj = this.getModel().getValue("invaliddate");
            if (invaobj != null && ((Date) invaobj).before((Date) effObj)) {
                this.getView().showTipNotification(ResManager.loadKDString("失效日期必须大于生效日期。", "ControlVersionEditPlugin_6", "epm-eb-formplugin", new Object[0]));
                updateValueForNull(Collections.singletonList("invaliddate"));
            }
        }
    }

    private void updateValueForNull(List<String> keys) {
        // beginInit and endInit keep these setValue calls from raising change events, so clearing
        // invaliddate does not re-enter checkDate.
        this.getModel().beginInit();
        for (String key : keys) {
            this.getModel().setValue(key, null);
            this.getView().updateView(key);
        }
        this.getModel().endInit();
    }

    /**
     * 设置主数据到dynamicobject当中，不需要写经典的set
     *
     * @param dy
     * @param keys
     */
    @SuppressWarnings("unchecked")
    private void setModelData2DynamicObject(DynamicObject dy, String... keys) {
        // Copies each named form value into the entity under the same key. For a userdefinedN key
        // it also writes userdefineddimidN with the dimension id shown in that slot, or 0 when the
        // slot has none; for example, userdefined3 also sets userdefineddimid3.
        String serialized = this.getPageCache().get("difineDimIds");
        Map<String, Long> difineDimIds = new HashMap<>(10);
        if (StringUtils.isNotBlank(serialized)) {
            difineDimIds = (Map<String, Long>) ObjectSerialUtil.deSerializedBytes(serialized);
        }
        IDataModel model = this.getModel();
        for (String key : keys) {
            dy.set(key, model.getValue(key));
            if (key.startsWith("userdefined")) {
                Long id = IDUtils.toLong(difineDimIds.get(key));
                if (id == null) {
                    id = 0L;
                }
                String replace = key.replace("userdefined", "userdefineddimid");
                dy.set(replace, id);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public void initDefineF7() {
        // The values of userdefinedMap are the slot keys, which are re-registered as leaf-member
        // custom controls.
        String userdefinedStr = this.getPageCache().get("userdefinedMap");
        if (!StringUtils.isEmpty(userdefinedStr)) {
            Map<String, String> userdefinedMap = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(userdefinedStr);
            List<String> difineF7 = Lists.newArrayList(userdefinedMap.values());
            initSingleMemberF7(difineF7, SingleF7TypeEnum.LEAF);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String key = e.getActionId();
        switch (key) {
            case "mulquota": {
                // For the account selector, only leaf accounts are kept and the field is replaced
                // with them; for example, selecting one parent and two leaves leaves the two
                // leaves. A missing selectRows ends handling with no change.
                Map<String, Object> resultMap = (Map<String, Object>) e.getReturnData();
                if (resultMap != null && resultMap.size() > 0) {
                    DynamicObject[] dynamicObjects = (DynamicObject[]) resultMap.get("selectRows");
                    if (dynamicObjects == null){
                        break;
                    }
                    List<Long> accountIds = new ArrayList<>(dynamicObjects.length);
                    for (DynamicObject account : dynamicObjects) {
                        accountIds.add(account.getLong("id"));
                    }
                    QFilter qIds = new QFilter("id", QCP.in, accountIds);
                    String selectField = "id,isleaf,parent";
                    // Reloads the chosen accounts to read isleaf, since the returned rows are only
                    // used for their ids.
                    DynamicObject[] docs = BusinessDataServiceHelper.load("epm_accountmembertree", selectField, new QFilter[]{qIds});

                    List<DynamicObject> accounts = new ArrayList<>(DEFAULT_SIZE);
                    for (DynamicObject doc : docs) {
                        boolean isleaf = doc.getBoolean("isleaf");
                        if (isleaf) {
                            accounts.add(doc);
                        }
                    }
                    DynamicObject[] arr = accounts.toArray(new DynamicObject[accounts.size()]);
                    List<Object> collect = Stream.of(arr).map(v -> v.getPkValue()).collect(Collectors.toList());
                    this.getModel().setValue(key, collect.toArray());
                }
                break;
            }
            case "orgSelect": {
                // Closing the organization selector without a result changes nothing.
                if (e.getReturnData() == null) {
                    return;
                }
                DynamicObjectCollection returnData = (DynamicObjectCollection) e.getReturnData();
                // Each returned row becomes an OrgMemberDto before being written back to the form
                // and the cache.
                List<OrgMemberDto> chooseOrgIds = returnData.stream().map(k -> new OrgMemberDto(k)).collect(Collectors.toList());
                if (chooseOrgIds != null) {
                    writebackOrg(chooseOrgIds);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * 组织成员回写
     *
     * @param params-选择组织返回的对象
     */
    private void writebackOrg(List<OrgMemberDto> params) {
        // The field shows comma-joined names, while the cache keeps the full list that
        // getCheckedOrg and the save path read.
        String rangeStr = params.stream().map(k -> k.getName()).collect(Collectors.joining(","));
        this.getModel().setValue("orgrange", rangeStr);
        this.getPageCache().put("checkedOrgs", ObjectSerialUtil.toByteSerialized(params));
    }

    @Override
    public void click(EventObject evt) {
        // Both save buttons share one path; the key only decides the message returned to the
        // parent.
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "bar_save":
            case "bar_addnew": {
                saveOrEdit(key);
                break;
            }
            case "orgrange":
                // For BGMD or BG models the organization range depends on the business model, so
                // one must be chosen first.
                if ((CommonUtils.isBgmdModel(getModelId()) || ModelUtil.isBGModel(getModelId()))
                        && IDUtils.isEmptyLong(getBussModelId())) {
                    throw new KDBizException(ResManager.loadKDString("请选择业务模型。", "AddDimmaterule_10",
                            "epm-eb-formplugin", new Object[0]));
                }
                // Opens the organization allotment form with this plugin as its handler.
                this.showOrgAllotForm(this);
                break;
            default:
                break;
        }
    }

    private void saveOrEdit(String key) {
        // Validation errors are shown as a tip and stop the save without closing the form.
        try {
            checkData();//必填校验
        } catch (KDBizException e) {
            this.getView().showTipNotification(e.getMessage());
            return;
        }
        // saveMsg is returned to the parent after saving: "editSuccess", "addSuccess", or
        // "newAgain" for save-and-new.
        String retMsg = "edit".equals(this.getPageCache().get("pageState")) ? "editSuccess" : "addSuccess";
        if ("bar_addnew".equals(key)) {
            // Save-and-new switches the message to "newAgain" only when this permission check
            // returns non-zero.
            int permissionResult = checkItemPermission(getUserId(), getModelId(), "bgc", "eb_rulecontrollist", "47156aff000000ac");
            if (permissionResult != 0) {
                log1.info("saveOrEdit-newAgain");
                retMsg = "newAgain";
            }

        }
        this.getPageCache().put("saveMsg", retMsg);
        Boolean isbeyond = (Boolean) this.getModel().getValue("isbeyond");
        BigDecimal controlallowance = (BigDecimal)this.getModel().getValue("controlallowance");
        // Forbidding exceeding while setting a positive tolerance needs user confirmation;
        // confirmCallBack resumes the save on Yes, and a tolerance of 0 saves at once.
        if (!isbeyond && controlallowance.compareTo(BigDecimal.ZERO) > 0) {
            this.getView().showConfirm(ResManager.loadKDString("设置容差值可能会导致预算余额为负数，是否保存？", "RuleControlAddNewPlugin_17", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("saveWithControlAllowabce", this));
        } else {
            saveOrEdit();
        }
    }

    private void saveOrEdit() {
        List<String> result;
        // Opens or joins a transaction; any exception marks it for rollback and is rethrown as a
        // business exception carrying the same message.
        try (TXHandle th = TX.required()) {
            try {
                if ("edit".equals(this.getPageCache().get("pageState"))) {//编辑
                    result = editData();
                    // Conflicts are shown in an error list and the method returns early, leaving
                    // the form open for correction.
                    if (!result.isEmpty()) {

                        CommonServiceHelper.showErrorInfoForm(this.getView(), result,
                                ResManager.loadKDString("规则冲突列表",
                                        "RuleControlAddNewPlugin_10", "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                    // After a successful save the snapshot is refreshed so closing the form does
                    // not report the saved values as unsaved changes.
                    cacheOldData();
                    this.getView().returnDataToParent(this.getPageCache().get("saveMsg"));
                } else {
                    result = saveData();
                    if (result.isEmpty()) {
                        cacheOldData();
                        this.getView().returnDataToParent(this.getPageCache().get("saveMsg"));
                    } else {
                        CommonServiceHelper.showErrorInfoForm(this.getView(), result, ResManager.loadKDString("规则冲突列表", "RuleControlAddNewPlugin_10", "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                }
            } catch (Exception e) {
                th.markRollback();
                log.error(e.getMessage());
                throw new KDBizException(e.getMessage());
            }
        }
        // Reached only when no conflict list was shown.
        this.getView().close();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // The business model selector is limited to the current model; every other field opens the
        // member F7 for the dimension bound to that field.
        String f7key = ((BasedataEdit) event.getSource()).getKey();
        if ("bussmodel".equals(f7key)) {
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit) getControl("bussmodel")).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>(DEFAULT_SIZE);
            }
            qFilterList.add(new QFilter("model", QCP.equals, getModelId()));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        } else {

            Long modelId = getModelId();
            Long busModelId = getBussModelId();
            BasedataEdit basedataEdit = (BasedataEdit) event.getSource();
            String controlKey = basedataEdit.getKey();
            // Resolves the dimension number from the slot map, or the account dimension for
            // mulquota.
            String currentDimNumber = getCurrentDimNumber(controlKey);
            MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId,
                    NewF7Utils.getDimension(modelId, currentDimNumber), ListSelectedRow.class.getName());
            f7Param.setBusModelId(busModelId);
            // Account selection is multi-select, limited to the business model's datasets, and
            // does not allow the root member.
            if (SysDimensionEnum.Account.getNumber().equals(currentDimNumber)) {
                f7Param.setDatasetIds(BusinessModelServiceHelper.getInstance().queryDataSetIds(f7Param.getBusModelId()));
                f7Param.setCanSelectRoot(false);
                f7Param.setMultiSelect(true);
            }
            if (CommonUtils.isBgmdModel(getModelId()) || ModelUtil.isBGModel(getModelId())) {
                // BGMD and BG models need a business model, whose view for this dimension is then
                // forced on the selector.
                if (busModelId == 0) {
                    throw new KDBizException(ResManager.loadKDString("请选择业务模型。", "RuleControlAddNewPlugin_12",
                            "epm-eb-formplugin", new Object[0]));
                }
                Long viewId = BusinessModelServiceHelper.getInstance().getViewId(busModelId, currentDimNumber, getModelId());
                f7Param.setSwitchViewBySelMem(false);
                f7Param.setViewId(viewId);
            }
            NewF7Utils.openF7(event, f7Param);
        }
    }

    @Override
    public String getCurrentDimNumber(String controlKey) {
        // Reverse lookup of the slot map. For example, if dimension number X is mapped to
        // userdefined2, the key userdefined2 returns X; mulquota returns the account dimension
        // number, and any other key returns null.
        Map<String, String> customDimKeyNum = getCustomDimKeyNum();
        if (customDimKeyNum != null && customDimKeyNum.containsValue(controlKey)) {
            for (Map.Entry<String, String> keyNum : customDimKeyNum.entrySet()) {
                if (keyNum.getValue().equals(controlKey)) {
                    return keyNum.getKey();
                }
            }
        }

        if ("mulquota".equals(controlKey)) {
            return SysDimensionEnum.Account.getNumber();
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public Map<String, String> getCustomDimKeyNum() {
        // Loads the map once from the page cache and keeps it in customDimKeyNums; it stays null
        // while the cache entry is missing.
        if (customDimKeyNums == null) {
            String userdefinedStr = this.getPageCache().get("userdefinedMap");
            if (userdefinedStr != null) {
                customDimKeyNums = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(userdefinedStr);
            }
        }
        return customDimKeyNums;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        // For keys in the cached slot map, supplies a BasedataEdit built here with this plugin as
        // its F7 listener.
        String f7Key = e.getKey();
        String userdefinedStr = this.getPageCache().get("userdefinedMap");
        if (!StringUtils.isEmpty(userdefinedStr)) {
            Map<String, String> userdefinedMap = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(userdefinedStr);
            List<String> difineF7 = Lists.newArrayList(userdefinedMap.values());
            if (difineF7.contains(f7Key)) {
                BasedataEdit basedataEdit = newBaseDataEdit(getView(), f7Key);
                basedataEdit.addBeforeF7SelectListener(this);
                e.setControl(basedataEdit);
            }
        }
    }

    private BasedataEdit newBaseDataEdit(IFormView view, String key) {
        // The control shows the name property and is indexed in the view so it can be found by
        // key.
        BasedataEdit basedataEdit = new BasedataEdit();
        basedataEdit.setKey(key);
        basedataEdit.setView(view);
        basedataEdit.setDisplayProp("name");
        view.createControlIndex(Lists.newArrayList(new Control[]{basedataEdit}));
        return basedataEdit;
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            // Hands the form a clone of the original entity type rather than the original
            // instance.
            e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * 设置控制方法
     *
     * @param needNull 是否需要设置默认值为null
     */
    public void setControlType(String periodclassify, boolean needNull) {
        // Period classification "1" passes an empty code list, "2" passes codes "1" and "4", and
        // "3" passes "1", "4", "2" and "5"; any other value sets null options.
        final ComboEdit combo = this.getControl("controltype");
        List<ComboItem> items = null;
        switch (periodclassify) {
            case "1":
                items = ControlRuleHelper.createControlTypeList(new ArrayList<String>(DEFAULT_SIZE));
                break;
            case "2":
                items = ControlRuleHelper.createControlTypeList(Arrays.asList("1", "4"));
                break;
            case "3":
                items = ControlRuleHelper.createControlTypeList(Arrays.asList("1", "4", "2", "5"));
                break;
            default:
                break;
        }
        combo.setComboItems(items);
        // With needNull the current control type is cleared, since it may not be among the new
        // options.
        if (needNull) {
            this.getModel().setValue("controltype", null);
        }
    }

    public void cacheOldData() {
        // Snapshot keys are "old" plus the field name. Header values are stored via
        // String.valueOf, dates as yyyy-MM-dd, custom slots as member ids, and accounts and
        // organizations in serialized form. A null date or slot writes no key for that field.
        IDataModel model = this.getModel();
        IPageCache pageCache = this.getPageCache();
        pageCache.put("oldperiodclassify", String.valueOf(model.getValue("periodclassify")));
        pageCache.put("oldcontroltype", String.valueOf(model.getValue("controltype")));
        pageCache.put("oldcoefficient", String.valueOf(model.getValue("coefficient")));
        pageCache.put("oldisbeyond", String.valueOf(model.getValue("isbeyond")));
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        if (model.getValue("effectivedate") != null) {
            pageCache.put("oldeffectivedate", sdf.format(model.getValue("effectivedate")));
        }
        if (model.getValue("invaliddate") != null) {
            pageCache.put("oldinvaliddate", sdf.format(model.getValue("invaliddate")));
        }
        //保存自定义
        for (int i = 1; i < 8; i++) {
            String param = "userdefined" + i;
            Object value = model.getValue(param);
            if (value != null) {
                pageCache.put("old" + param, ((DynamicObject) value).getString("id"));
            }
        }

        DynamicObjectCollection accounts = (DynamicObjectCollection) model.getValue("mulquota");
        List<String> accountIds = new ArrayList<>(DEFAULT_SIZE);
        for (DynamicObject account : accounts) {
            String id = account.getString("fbasedataid_id");
            accountIds.add(id);
        }
        pageCache.put("oldAccountIds", ObjectSerialUtil.toByteSerialized(accountIds));
        this.getPageCache().put("oldorgRangeIds", ObjectSerialUtil.toByteSerialized(this.getCheckedOrg()));
    }

    /**
     * 数据被修改后，关闭规则时触发
     *
     * @param e
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Asks before closing only when no edit has completed and the user has not already
        // confirmed leaving.
        String isClose = this.getPageCache().get("isClose");
        if (!"true".equals(this.getPageCache().get("editEnd")) && isClose == null) {
            if (checkDataChanged()) {
                this.getView().showConfirm(ResManager.loadKDString("数据已更改，确认不保存并退出？", "ControlRuleGroupAddPlugin_43", "epm-eb-formplugin", new Object[]{}), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("isClose"));
                // Closing is cancelled until the user confirms through confirmCallBack.
                e.setCancel(true);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Yes on "isClose" marks the page so the next beforeClosed lets it close; Yes on
        // "saveWithControlAllowabce" continues the save that saveOrEdit(key) paused.
        String actionKey = messageBoxClosedEvent.getCallBackId();
        String okCancle = messageBoxClosedEvent.getResultValue();
        if (actionKey.equals("isClose") && okCancle.equals(MessageBoxResult.Yes.name())) {
            this.getPageCache().put("isClose", "true");
            this.getView().close();
        } else if (actionKey.equals("saveWithControlAllowabce") && MessageBoxResult.Yes.name().equals(okCancle)) {
            saveOrEdit();
        }
    }

    /**
     * 校验数据是否改变了
     *
     * @return
     */
    @SuppressWarnings("unchecked")
    public boolean checkDataChanged() {
        // Checks in order: accounts, header fields, custom slots, organizations; the first
        // difference returns true.
        IPageCache pageCache = this.getPageCache();
        IDataModel model = this.getModel();
        Object oldVal = pageCache.get("oldAccountIds");
        List<String> oldAccountIds = oldVal == null ? new ArrayList<>(DEFAULT_SIZE) : (List<String>) ObjectSerialUtil.deSerializedBytes(String.valueOf(oldVal));
        Object newVal = model.getValue("mulquota");
        DynamicObjectCollection accounts = newVal == null ? new DynamicObjectCollection() : (DynamicObjectCollection) newVal;
        List<String> newAccountIds = new ArrayList<>(DEFAULT_SIZE);
        for (DynamicObject account : accounts) {
            String id = account.getString("fbasedataid_id");
            newAccountIds.add(id);
        }
        // Equal sizes are then compared by removing the new ids from the old list. For example,
        // old [1, 2] and new [2, 3] leave [1], which counts as changed.
        if (oldAccountIds.size() != newAccountIds.size()) {
            return true;
        } else {
            oldAccountIds.removeAll(newAccountIds);
            if (oldAccountIds.size() != 0) {
                return true;
            }
        }
        //校验主数据
        String[] params = MAIN_FIELDS.split(",");
        for (String param : params) {
            oldVal = pageCache.get("old" + param);
            newVal = model.getValue(param);
            // Dates are cached as yyyy-MM-dd text and never equal String.valueOf of a Date, so
            // they are compared in that format instead; a time-of-day difference alone is not a
            // change.
            if ((newVal != null && oldVal != null) && !String.valueOf(newVal).equals(String.valueOf(oldVal))) {
                if (newVal instanceof Date
                        && !String.valueOf(oldVal).equals(new SimpleDateFormat("yyyy-MM-dd").format(newVal))) {
                    return true;
                } else if (!(newVal instanceof Date)) {
                    return true;
                }
            } else if (newVal != null && oldVal == null || newVal == null && oldVal != null) {
                return true;
            }
        }
        //校验自定义维度
        for (int i = 1; i <= 7; i++) {
            // Custom slots are compared by member id.
            oldVal = pageCache.get("olduserdefined" + i);
            newVal = model.getValue("userdefined" + i);
            if (newVal != null) {
                newVal = ((DynamicObject) newVal).getString("id");
            }
            if ((newVal != null && oldVal != null)) {
                if (!String.valueOf(newVal).equals(String.valueOf(oldVal))) {
                    return true;
                }
            } else if (newVal != null && oldVal == null || newVal == null && oldVal != null) {
                return true;
            }
        }
        //校验组织
        oldVal = pageCache.get("oldorgRangeIds");
        List<OrgMemberDto> oldOrgIds = oldVal == null ? new ArrayList<>(DEFAULT_SIZE) : (List<OrgMemberDto>) ObjectSerialUtil.deSerializedBytes(String.valueOf(oldVal));
        List<OrgMemberDto> newOrgIds = getCheckedOrg();
        if (oldOrgIds.size() != newOrgIds.size()) {
            return true;
        } else {
            // Organizations are matched by id, so the same members in another order count as
            // unchanged.
            oldOrgIds.removeIf(k -> newOrgIds.stream().anyMatch(v -> v.getId().equals(k.getId())));
            if (oldOrgIds.size() != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * 体系
     *
     * @return 模型id
     */
    @Override
    public Long getModelId() {
        // Prefers the id cached at creation, then falls back to the model field, and returns 0
        // when neither is set.
        Long modelId = 0L;
        String _modelId = getPageCache().get("KEY_MODEL_ID");
        if (_modelId != null) {
            modelId = Long.valueOf(_modelId);
        } else {
            DynamicObject model = (DynamicObject) this.getModel().getValue("model");
            if (model != null) {
                modelId = model.getLong("id");
            }
        }
        return modelId;
    }

    private void setDTAndATVisible() {
        // BGMD models show the business model field. EB models take the period classification from
        // the model's detailed period and hide it. All other models hide it. Period classification
        // is disabled whenever a model is set.
        DynamicObject modelObj = (DynamicObject) this.getModel().getValue(MODEL_KEY);
        if (modelObj == null) {
            return;
        }
        Long modelid = modelObj.getLong("id");
        DynamicObject model = ModelUtils.getModel(modelid);
        String reportType = model.getString("reporttype");
        if (ApplicationTypeEnum.isBGMD(reportType)) {
            this.getView().setVisible(Boolean.TRUE, "bussmodel");
        } else if (ApplicationTypeEnum.isEB(reportType)) {
            //EB模型：按模型的明细期间设置预算期间分类
            String periodclassify = ModelUtils.getDetailedPeriod(modelid);
            this.getModel().setValue("periodclassify", periodclassify);
            setControlType(periodclassify, false);
            this.getView().setVisible(Boolean.FALSE, "bussmodel");
        } else {
            //报表填报模型
            this.getView().setVisible(Boolean.FALSE, "bussmodel");
        }
        this.getView().setEnable(Boolean.FALSE, "periodclassify");
    }

    private void setAllowance(Boolean canBeyond) {
        // Tolerance is shown only when exceeding the budget is forbidden; allowing it forces the
        // tolerance to 0.
        this.getView().setVisible(!canBeyond, "controlallowance");
        // 允许超预算时容差清零
        if (canBeyond) {
            this.getModel().setValue("controlallowance", 0d);
        }
    }

    /**
     * 业务模型
     *
     * @return 业务模型id
     */
    @Override
    public Long getBussModelId() {
        // Returns 0 when no business model is chosen; callers such as beforeF7Select treat 0 as
        // none chosen.
        Object bussmodel = this.getModel().getValue("bussmodel");
        if (bussmodel != null) {
            return ((DynamicObject) bussmodel).getLong("id");
        }
        return 0L;
    }

    public String getBizCtrlRangeKey() {
        return "bussmodel";
    }
}
