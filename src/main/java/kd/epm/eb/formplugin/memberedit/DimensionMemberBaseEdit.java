/*
 * Drives the add and edit form for one dimension member, filling defaults when the form opens,
 * locking fields by dimension kind and view-member source, and checking permission, parent
 * existence and sequence before save. Ids for the model, dimension, view and parent come from the
 * form's own fields first and from the opener's custom parameters otherwise, so the opener must
 * pass those parameters. Custom properties run in a fixed order: getEntityType adds one dynamic
 * field per property, loadCustomPropertyTree builds their controls and caches a DimPropInfo map in
 * the page cache, edits and F7 picks update that cache, and saveCustomProperty writes it back
 * before a BGMD save. State shared across events (view member id, entered numbers, property info)
 * lives in the page cache.
 */
package kd.epm.eb.formplugin.memberedit;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.AdvConChildPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.applyTemplate.helper.CustomControlHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.dimension.property.PropertyEnum;
import kd.epm.eb.common.ebcommon.common.enums.dimension.SysDimensionEnum;
import kd.epm.eb.common.entity.property.CustomPropertyUtils;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.dimensionEnums.DimMembActionEnum;
import kd.epm.eb.common.enums.dimensionEnums.ViewMemberSourceEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.CloseCallBackUtil;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.xk.XKMerge;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.ebBusiness.serviceHelper.OlapServiceHelper;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.dimension.action.ActionFactory;
import kd.epm.eb.formplugin.dimension.action.IAction;
import kd.epm.eb.formplugin.utils.MemberEditUtils;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.model.utils.DimMemberNumberUtil;
import kd.epm.eb.olap.service.view.ViewMemberManager;

/**
 * description: 新增|修改维度成员列表
 */
public class DimensionMemberBaseEdit extends AbstractBasePlugin implements ClickListener, BeforeF7SelectListener,
        TreeNodeClickListener, RowClickEventListener, F7SelectedListRemoveListener {

    /**
     * Custom parameter keys that openNewPage passes to the next form; the getters below read the
     * same keys, so both sides must keep the same spelling.
     */
    protected static final String DIMENSIONID = "dimensionId";
    protected static final String DIMENSIONNUMBER = "dimensionNumber";
    protected static final String DIMENSIONNAME = "dimensionName";
    protected static final String MEMBERKEY = "memberKey";
    protected static final String MODEL = "model";

    /**
     * Key prefixes for the dynamic custom-property fields; a property whose number is "color"
     * becomes "cptext_color", or "cpdate_color" when it is a date type. propertyChanged, click,
     * onGetControl and getPropInfoByKey all choose their branch by these prefixes.
     */
    protected static final String PREFIX_PROP_TEXT = "cptext_";
    protected static final String PREFIX_PROP_DATE = "cpdate_";
    protected static final String CUSTOM_PROP_PANEL = "customproppanelap";
    /**
     * Control key of the custom-property area; hiddenElements hides it and initCustomProperty
     * shows it again only when the dimension has custom properties.
     */
    protected static final String customProperty = "customproperty_v2";
    /**
     * Page cache keys: the first holds the whole serialized property map keyed by lowercase
     * property number, the second holds the one property whose value picker is open.
     */
    protected static final String cache_properties = "dimensionProperties";
    protected static final String cache_select_property = "dimensionSelectProperty";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        try {
            super.afterCreateNewData(e);
            this.getView().setEnable(Boolean.FALSE, "parent");
            this.initbefore();
            this.hiddenElements();
            this.initCustomProperty();
            this.initIsAllChild();
            this.getModel().setDataChanged(false);
            String dimensionNumber = this.getDimensionNumber();
            Long modelId = this.getModelId();
            DynamicObject parent = (DynamicObject) this.getModel().getValue("parent");
            // Asks the coding rule for an automatic number under the chosen parent; when one comes
            // back, the number is filled in and locked so the user cannot override it.
            String number = DimMemberNumberUtil.getCodeNumber(ModelCacheContext.getOrCreate(modelId), dimensionNumber, parent, true);
            if (StringUtils.isNotEmpty(number)) {
                this.getModel().setValue("number", number);
                this.getView().setEnable(Boolean.FALSE, "number");
            }
        } catch (KDBizException ex) {
            throw ex;
        } catch (Exception ex) {
            log.error(ex);
            throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员【tranceId:%1】。",
                    "EbExamineEditPlugin_75", "epm-eb-formplugin", RequestContext.get().getTraceId()));
        }
    }

    /**
     * The "showchildren" field is shown only when all four hold: the dimension has views, the app
     * is not classic EB, the form is in edit status, and the opener passed isAllChild as true. In
     * every other case it is hidden.
     */
    private void initIsAllChild() {
        if (!View.NoViewDimNums.contains(this.getDimensionNumber()) && !isEB()) {
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            if (OperationStatus.EDIT != status) {
                this.getView().setVisible(false, "showchildren");
                return;
            }
            Boolean isAllChild = (Boolean)this.getView().getFormShowParameter().getCustomParam("isAllChild");
            if (isAllChild) {
                this.getView().setVisible(true, "showchildren");
            } else {
                this.getView().setVisible(false, "showchildren");
            }
        } else {
            this.getView().setVisible(false, "showchildren");
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        try {
            super.afterLoadData(e);
            this.hiddenElements();
            this.initCustomProperty();
            this.initIsAllChild();
            this.initIndividuationField();
            this.autoFillValueWhenEdit();
            this.getModel().setDataChanged(false);
        } catch (KDBizException ex) {
            throw ex;
        } catch (Exception ex) {
            log.error(ex);
            throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员【tranceId:%1】。",
                    "EbExamineEditPlugin_75", "epm-eb-formplugin", RequestContext.get().getTraceId()));
        }
    }

    /**
     * For view-based dimensions, the values shown come from the view member record rather than
     * from the dimension member. Its id is kept in the page cache so getViewMemberId finds it on
     * later requests.
     */
    private void initIndividuationField() {
        Dimension dimension = this.getIModelCacheHelper().getDimension(this.getDimensionId());
        if (!View.NoViewDimNums.contains(dimension.getNumber()) && !isEB()) {
            long viewMemberId = (Long)this.getView().getFormShowParameter().getCustomParam("viewMemberId");
            this.getView().getPageCache().put("viewMemberId", String.valueOf(viewMemberId));
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(viewMemberId, "eb_viewmember");
            long parentViewId = dynamicObject.getLong("parent.id");
            DynamicObject parent = BusinessDataServiceHelper.loadSingle(parentViewId, "eb_viewmember");
            String aggoprt = dynamicObject.getString("aggoprt");
            // The parent field holds a dimension member, so the parent view member is translated
            // to its memberid before it is set below.
            Long parentId = parent.getLong("memberid");
            // A member that is an inner reference gets setEnable locks; if its parent view member
            // is also an inner reference, aggoprt is locked as well. An outer reference gets the
            // lighter set of locks.
            if (ViewMemberSourceEnum.INNER_REF.getIndex().equals(dynamicObject.getString("membersource"))) {
                if (!ViewMemberSourceEnum.INNER_REF.getIndex().equals(parent.getString("membersource"))) {
                    this.setEnable(ViewMemberSourceEnum.INNER_REF);
                } else if (ViewMemberSourceEnum.INNER_REF.getIndex().equals(dynamicObject.getString("membersource"))) {
                    this.setEnable(ViewMemberSourceEnum.INNER_REF);
                    this.getView().setEnable(Boolean.FALSE, "aggoprt");
                } else if (ViewMemberSourceEnum.PRESET.getIndex().equals(dynamicObject.getString("membersource"))) {
                    this.setEnable(ViewMemberSourceEnum.INNER_REF);
                    this.getView().setEnable(Boolean.FALSE, "aggoprt", "baritemaddlevel", "bar_save");
                }
            } else if (ViewMemberSourceEnum.OUTER_REF.getIndex().equals(dynamicObject.getString("membersource"))) {
                this.setEnable(ViewMemberSourceEnum.OUTER_REF);
            }
            this.getModel().setValue("name", dynamicObject.getString("name"));
            this.getModel().setValue("shownumber", dynamicObject.getString("shownumber"));
            this.getModel().setValue("isleaf", dynamicObject.getString("isleaf"));
            this.getModel().setValue("level", dynamicObject.getString("level"));
            this.getModel().setValue("dseq", dynamicObject.getString("dseq"));
            this.getModel().setValue("longnumber", dynamicObject.getString("longnumber"));
            this.getModel().setValue("parent", parentId);
            this.getModel().setValue("aggoprt", aggoprt);
            if (SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())) {
                this.getModel().setValue("mergernode", dynamicObject.getBoolean("mergernode"));
                this.getModel().setValue("isoffsetentry", dynamicObject.getBoolean("isoffsetentry"));
            }
            this.getModel().setValue("disable", dynamicObject.getBoolean("disable"));
            this.getModel().setValue("showchildren", dynamicObject.getBoolean("showchildren"));
        }

        if (this.isEB()) {
            this.getView().setEnable(Boolean.FALSE, "shownumber");
        }
    }

    /**
     * Name, number, show number and description are locked for any referenced member, because they
     * belong to the source member; aggoprt stays editable. Inner references also lock the disable
     * flag, and for the Entity dimension more fields are locked, with inner references locking
     * more of them than outer ones.
     */
    private void setEnable(ViewMemberSourceEnum viewMemberSourceEnum) {
        this.getView().setEnable(Boolean.FALSE, "number");
        this.getView().setEnable(Boolean.TRUE, "aggoprt");
        this.getView().setEnable(Boolean.FALSE, "shownumber");
        this.getView().setEnable(Boolean.FALSE, "name", "simplename", "description");
        if (viewMemberSourceEnum == ViewMemberSourceEnum.INNER_REF) {
            this.getView().setEnable(Boolean.FALSE, "disable");
            if (kd.epm.eb.common.enums.SysDimensionEnum.Entity.getNumber().equals(this.getDimensionNumber())) {
                this.getView().setEnable(Boolean.FALSE, "currency", "mergernode", "owner", "executor", "customproperty", "customproperty_v2", "isoffsetentry");
            }
        } else if (viewMemberSourceEnum == ViewMemberSourceEnum.OUTER_REF) {
            if (kd.epm.eb.common.enums.SysDimensionEnum.Entity.getNumber().equals(this.getDimensionNumber())) {
            this.getView().setEnable(Boolean.FALSE, "currency", "owner", "executor", "customproperty", "customproperty_v2");
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        try {
            super.afterBindData(e);
            OperationStatus os = this.getView().getFormShowParameter().getStatus();
            if (OperationStatus.EDIT.equals(os)) {
                this.getView().setEnable(Boolean.FALSE, "number");
            }
            String dimensionNumber = this.getDimensionNumber();
            boolean bgmdAuditTrailAggFlag = "AuditTrail".equals(dimensionNumber) && isBGMD();
            boolean entityAggFlag = kd.epm.eb.common.enums.SysDimensionEnum.Entity.getNumber().equals(dimensionNumber);
            boolean icEntityAggFlag = kd.epm.eb.common.enums.SysDimensionEnum.InternalCompany.getNumber().equals(dimensionNumber);
            // aggoprt is locked for system dimensions except Account, ChangeType, Entity,
            // InternalCompany, and AuditTrail under BGMD. Custom dimensions (isSysDim false)
            // always keep it editable.
            if (!"Account".equals(dimensionNumber)
                    && !"ChangeType".equals(dimensionNumber)
                    && !bgmdAuditTrailAggFlag
                    && !entityAggFlag
                    && !icEntityAggFlag
                    && isSysDim()) {
                this.getView().setEnable(Boolean.FALSE, "aggoprt");
            }
            this.getView().setEnable(Boolean.FALSE, "parent");

            //对于系统的非维度，该菜单不显示
            if (!kd.epm.eb.common.enums.SysDimensionEnum.Entity.getNumber().equals(dimensionNumber)
                    && !kd.epm.eb.common.enums.SysDimensionEnum.Account.getNumber().equals(dimensionNumber)
                    && !kd.epm.eb.common.enums.SysDimensionEnum.DataType.getNumber().equals(dimensionNumber)
                    && !kd.epm.eb.common.enums.SysDimensionEnum.Version.getNumber().equals(dimensionNumber)
                    && !kd.epm.eb.common.enums.SysDimensionEnum.InternalCompany.getNumber().equals(dimensionNumber)
                    && this.isSysDim()) {
                this.getView().setVisible(Boolean.FALSE, "disable");
            } else {
                this.getView().setVisible(Boolean.TRUE, "disable");
            }
            // disabledate and disabler are shown only while the member is disabled, matching what
            // propertyChanged does when the flag changes.
            Boolean disable = (Boolean) this.getModel().getValue("disable");
            if (disable) {
                this.getView().setVisible(Boolean.TRUE, "disabledate", "disabler");
            } else {
                this.getView().setVisible(Boolean.FALSE, "disabledate", "disabler");
            }
            PluginUtils.checkErpControl(this.getView());
            MemberEditUtils.hideWhenPresetMember(this.getView());

            this.getModel().setDataChanged(false);
        } catch (KDBizException ex) {
            throw ex;
        } catch (Exception ex) {
            log.error(ex);
            throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员【tranceId:%1】。",
                    "EbExamineEditPlugin_75", "epm-eb-formplugin", RequestContext.get().getTraceId()));
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("advcontoolbarap1", "tbmain", "customproptoolbar");
        BasedataEdit basedataEdit = this.getControl("parent");
        if (basedataEdit != null) {
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        try {
            super.propertyChanged(e);
            String key = e.getProperty().getName();
            if ("parent".equals(key)) {
                DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue("parent");
                if (dynamicObject != null) {
                    int level = dynamicObject.getInt("level");
                    this.getModel().setValue("level", level + 1);
                }
            } else if ("disable".equals(key)) {
                Boolean disable = (Boolean) this.getModel().getValue("disable");
                if (disable) {
                    this.getView().setVisible(Boolean.TRUE, "disabledate", "disabler");
                    this.getModel().setValue("disabledate", TimeServiceHelper.now());
                    this.getModel().setValue("disabler", UserUtils.getUserId());
                } else {
                    this.getView().setVisible(Boolean.FALSE, "disabledate", "disabler");
                }
            } else if (key.startsWith(PREFIX_PROP_TEXT) || key.startsWith(PREFIX_PROP_DATE)) {
                ChangeData changeData = e.getChangeSet()[0];
                this.changeCustomPropertyValue(key, changeData.getNewValue());
            }
        } catch (KDBizException ex) {
            throw ex;
        } catch (Exception ex) {
            log.error(ex);
            throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员【tranceId:%1】。",
                    "EbExamineEditPlugin_75", "epm-eb-formplugin", RequestContext.get().getTraceId()));
        }
    }

    @Override
    public void click(EventObject evt) {
        try {
            super.click(evt);
            String key = ((Control)evt.getSource()).getKey();
            if (key.startsWith(PREFIX_PROP_TEXT)) {
                this.showCustomPropertyValue(key);
            }
        } catch (KDBizException ex) {
            throw ex;
        } catch (Exception ex) {
            log.error(ex);
            throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员【tranceId:%1】。",
                    "EbExamineEditPlugin_75", "epm-eb-formplugin", RequestContext.get().getTraceId()));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        try {
            super.itemClick(evt);
            String key = evt.getItemKey();
            ((ClientViewProxy)this.getView().getService(IClientViewProxy.class)).removeAction("showConfirm");
            if ("bar_close".equals(key)) {
                this.getView().close();
            } else if ("btn_setproperty_v2".equals(key)) {
                this.defendCustomProperty();
            }
        } catch (KDBizException ex) {
            throw ex;
        } catch (Exception ex) {
            log.error(ex);
            throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员【tranceId:%1】。",
                    "EbExamineEditPlugin_75", "epm-eb-formplugin", RequestContext.get().getTraceId()));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        try {
            String operateKey = ((FormOperate) args.getSource()).getOperateKey();
            if ("save".equals(operateKey) || "addcontinue".equals(operateKey)) {
                // The numbers as entered are cached so afterDoOperation can restore them if
                // validation fails. Then each empty number is filled from the other one, e.g. only
                // shownumber "A01" entered gives number "A01" too.
                this.getPageCache().put("currNumber", (String) this.getModel().getValue("number"));
                this.getPageCache().put("showNumber", (String)this.getModel().getValue("showNumber"));
                if (StringUtils.isEmpty((String) this.getModel().getValue("number"))) {
                    this.getModel().setValue("number", this.getModel().getValue("shownumber"));
                }
                if (StringUtils.isEmpty((String) this.getModel().getValue("shownumber"))) {
                    this.getModel().setValue("shownumber", this.getModel().getValue("number"));
                }
            }
            super.beforeDoOperation(args);
            //eb校验权限
            String error = this.checkEbMembPerm(args.getSource());
            // An empty string from checkEbMembPerm means allowed; any other text is shown as the
            // reason and the operation is cancelled.
            if (!error.equals("")){
                this.getView().showTipNotification(error);
                args.setCancel(true);
                return;
            }

            if ("save".equals(operateKey) || "addcontinue".equals(operateKey)) {
                ((FormOperate) args.getSource()).getOption().setVariableValue("viewId", this.getViewId().toString());
                if (OperationStatus.ADDNEW == this.getView().getFormShowParameter().getStatus()) {
                    Object id = this.getView().getFormShowParameter().getCustomParam("id");
                    ((FormOperate) args.getSource()).getOption().setVariableValue("viewMemberId", id.toString());
                } else if (this.getViewMemberId() != null) {
                    ((FormOperate) args.getSource()).getOption().setVariableValue("viewMemberId", String.valueOf(this.getViewMemberId()));
                }

                DynamicObject parent = (DynamicObject) this.getModel().getValue("parent");
                // The parent must exist in the member entity's table at save time; a parent that
                // is missing or was deleted since the form opened cancels the save.
                if (parent == null || !QueryServiceHelper.exists(this.getBizEntityNumber(), parent.getLong("id"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("上级成员不存在，请检查。", "DimensionMemberSaveValidator_12", "epm-eb-cube"));
                    args.setCancel(true);
                    return;
                }

                OperationStatus status = this.getView().getFormShowParameter().getStatus();
                // Only new members get a sequence. View-based dimensions count it among the
                // parent's children in eb_viewmember for this view; other dimensions count it in
                // the member tree entity.
                if (OperationStatus.EDIT != status) {
                    int dseq;
                    if (!isEB() && !View.NoViewDimNums.contains(this.getDimensionNumber())) {
                        dseq = DimensionServiceHelper.getDSeq(this.getParentId(), "eb_viewmember", this.getViewId());
                    } else {
                        dseq = DimensionServiceHelper.getDSeq(this.getParentId(), this.getTreeModelType());
                    }
                    this.getModel().setValue("dseq", dseq);
                }
            }

            // BGMD writes custom property values before the save so the propertyentry rows go out
            // with the member. Other apps skip that and instead cancel if the cube's data source
            // is offline.
            if (this.isBGMD()) {
                if ("save".equals(operateKey) || "addcontinue".equals(operateKey)) {
                    this.saveCustomProperty();
                }
            } else {
                long modelId = this.getModelId();
                if (!OlapServiceHelper.checkIsOnlineByCube(modelId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("数据源链接不可用。",
                            "DimensionMemberBaseEdit_6", "epm-eb-formplugin"));
                    args.setCancel(true);
                }
            }

            this.getModel().setValue("status", "C");
            this.getModel().setValue("enable", "1");
        } catch (KDBizException ex) {
            throw ex;
        } catch (Exception ex) {
            log.error(ex);
            throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员【tranceId:%1】。",
                    "EbExamineEditPlugin_75", "epm-eb-formplugin", RequestContext.get().getTraceId()));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        try {
            super.afterDoOperation(e);
            if (e.getOperationResult() == null) {
                return;
            }
            String operateKey = e.getOperateKey();
            if (!e.getOperationResult().getValidateResult().isSuccess()) {
                if ("save".equals(operateKey)) {
                    this.getModel().setValue("number", this.getPageCache().get("currNumber"));
                    this.getModel().setValue("shownumber", this.getPageCache().get("showNumber"));
                }
                return;
            }
            switch (operateKey) {
                case "save": {
                    if (isBGMD() && this.hasCustomProperty()) {
                        this.loadCustomPropertyTree();
                    }
                    if (this.isEB()) {
                        this.getView().setEnable(Boolean.FALSE, "shownumber");
                    }
                    // For view-based dimensions, the save result message carries the saved view
                    // member id. Caching it makes later saves on this form use that view member
                    // instead of looking it up again.
                    if (e.getOperationResult().isSuccess() && !View.NoViewDimNums.contains(this.getDimensionNumber()) && !isEB()) {
                        String message = e.getOperationResult().getMessage();
                        if (StringUtils.isNotEmpty(message)) {
                            this.getView().getPageCache().put("viewMemberId", message);
                        }
                        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "DimensionMemberBaseEdit_9", "epm-eb-formplugin"));
                    }
                }
                // "save" has no break and falls through into this block. There it locks the number
                // and turns the form into edit status, while "addcontinue" opens a fresh form.
                // Both paths then update the parent's sub flag, write the log and clear the cached
                // model, so the next read reloads the changed members.
                case "addcontinue": {
                    if ("save".equals(operateKey)) {
                        this.getView().setEnable(Boolean.FALSE, "number");
                        this.getPageCache().put("addcontinue", "0");
                        this.getView().setStatus(OperationStatus.EDIT);
                        IDataModel iDataModel = this.getModel();
                        iDataModel.setDataChanged(false);
                    } else {
                        this.openNewPage();
                    }
                    //更新主子表控制码
                    this.mainSubUpdate();
                    String number = this.getModel().getValue("number").toString();
                    MultiLangEnumBridge opName = new MultiLangEnumBridge("新增或修改成员", "DimensionMemberBaseEdit_0", "epm-eb-formplugin");
                    MultiLangEnumBridge opDescription = new MultiLangEnumBridge("已新增或修改维度“%1$s”的一个成员“%2$s”。", "DimensionMemberBaseEdit_1", "epm-eb-formplugin");
                    String[] opDescArgs = new String[]{this.getDimensionName(), number};
                    this.writeLog(number, "save", opName, opDescription, opDescArgs);
                    break;
                }
                // Any other operation returns here and leaves the model cache in place.
                default:
                    return;
            }
            ModelCacheContext.removeModel(this.getModelId());
        } catch (KDBizException ex) {
            throw ex;
        } catch (Exception ex) {
            log.error(ex);
            throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员【tranceId:%1】。",
                    "EbExamineEditPlugin_75", "epm-eb-formplugin", RequestContext.get().getTraceId()));
        }
    }

    /* 修改主子表控制码
     * */
    private void mainSubUpdate() {
        // When the parent was still a leaf with a number and a non-zero id, updateSubSign is told
        // it now has a child.
        if (this.getModel().getValue("parent") != null
                && ((DynamicObject) this.getModel().getValue("parent")).getBoolean("isleaf") == true
                && StringUtils.isNotEmpty(((DynamicObject) this.getModel().getValue("parent")).getString("number"))
        ) {
            Long parentId = ((DynamicObject) this.getModel().getValue("parent")).getLong("id");
            if (parentId != 0) {
                this.updateSubSign("save", ((DynamicObject) this.getModel().getValue("parent")).getString("number"), null);
            }
        }
    }

    //EB校验权限
    private String checkEbMembPerm(Object operation) {
        // Only Save operations are checked. addcontinue checks ADDAGAIN, and an edit-mode save
        // checks EDIT; a first save of a new member returns "" without a check.
        if (operation instanceof Save) {
            String operateKey = ((FormOperate) operation).getOperateKey();
            IDataModel dataModel = this.getModel();
            Long viewMemberId = this.getViewMemberId();
            DimMembActionEnum actionEnum;
            long memberId;

            // Without a view member, the id checked is the form's own id. With one, add-again
            // checks the parent member and edit checks the view member id.
            if ("addcontinue".equals(operateKey)) {
                //续行保存
                actionEnum = DimMembActionEnum.ADDAGAIN;
                if (viewMemberId == null || viewMemberId == 0){
                    memberId = Long.parseLong(dataModel.getValue("id").toString());
                }else {
                    memberId = ((DynamicObject) dataModel.getValue("parent")).getLong("id");
                }
            } else if("save".equals(operateKey) && this.getView().getFormShowParameter().getStatus().equals((OperationStatus.EDIT))){
                //编辑
                actionEnum = DimMembActionEnum.EDIT;
                if (viewMemberId == null || getViewMemberId() == 0){
                    memberId = Long.parseLong(dataModel.getValue("id").toString());
                }else {
                    memberId = viewMemberId;
                }
            }else {
                //新增保存不作校验
                return "";
            }
            long modelId = ((DynamicObject)dataModel.getValue("model")).getLong("id");
            long dimensionId = this.getDimensionId();
            DimManagerInfo dimInfo;
            // View-based dimensions build the permission scope from the model, dimension, view
            // member and view; other dimensions use model, dimension and member id.
            if (!View.NoViewDimNums.contains(this.getDimensionNumber()) && !isEB()) {
                dimInfo = new DimManagerInfo(this.getModelId(), dimensionId, this.getViewMemberId(), this.getViewId());
            } else {
                dimInfo = new DimManagerInfo(modelId, dimensionId, memberId);
            }
            IAction action = ActionFactory.getMemberPermAction(this.getView(), this, this.getModel(), this.getPageCache(), dimInfo, "btn_editmember", actionEnum);
            action.beforeAction();
            return action.getResult();
        }
        return "";
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        try {
            super.beforeClosed(e);
            this.refreshEbTemplateListView();
        } catch (KDBizException ex) {
            throw ex;
        } catch (Exception ex) {
            log.error(ex);
            throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员【tranceId:%1】。",
                    "EbExamineEditPlugin_75", "epm-eb-formplugin", RequestContext.get().getTraceId()));
        }
    }

    /**
     * Before closing, resets the opener page whose id came in the parentpageid parameter.
     */
    private void refreshEbTemplateListView() {
        CloseCallBackUtil.reSetParentView(this.getView(), (String) this.getView().getFormShowParameter().getCustomParam("parentpageid"));
    }

    /**
     * Fills the defaults for a new member: it starts as a leaf, and level comes from the "level"
     * parameter (default 1). For view-based dimensions the "parentId" parameter is a view member
     * id and is resolved to its dimension member id; otherwise it is parsed as a member id.
     */
    public void initbefore() {
        Long modelId = this.getModelId();
        long dimensionId = this.getDimensionId();
        this.getModel().setValue("model", modelId);
        this.getModel().setValue("dimension", dimensionId);
        this.getModel().setValue("isleaf", 1);
        int level = 1;
        String _level = (String) this.getView().getFormShowParameter().getCustomParam("level");
        if (StringUtils.isNotEmpty(_level)) {
            level = Integer.parseInt(_level);
        }
        Dimension dimension = this.getIModelCacheHelper().getDimension(dimensionId);
        String openTarget = (String) this.getView().getFormShowParameter().getCustomParam("addcontinue");
        Long parentMemberId;
        if (!View.NoViewDimNums.contains(dimension.getNumber()) && !isEB()) {
            Object parentVidStr = this.getView().getFormShowParameter().getCustomParam("parentId");
            Long viewMemberId = IDUtils.toLong(parentVidStr);
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(viewMemberId, "eb_viewmember");
            parentMemberId = dynamicObject.getLong("memberid");
        } else {
            parentMemberId = Long.parseLong(this.getView().getFormShowParameter().getCustomParam("parentId").toString());
        }
        // Unless the opener passed addcontinue "0", the serialized field map from openNewPage is
        // applied. With no map, nothing is copied.
        if (!"0".equals(openTarget)) {
            String map = (String) this.getView().getFormShowParameter().getCustomParam("map");
            if (map != null) {
                Map<String, Object> temp = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(map);
                this.setContinueAddDefaultValue(temp);
            }
        }
        this.getModel().setValue("parent", parentMemberId);
        this.getModel().setValue("level", level);
    }

    /**
     * Lookup order: page cache (filled after load or save), then the viewMemberId parameter, then
     * the id parameter, and last a query by model, dimension, view and this member's primary key.
     */
    protected Long getViewMemberId() {
        String viewMemberIdString = this.getView().getPageCache().get("viewMemberId");
        if (!StringUtils.isEmpty(viewMemberIdString)) {
            return IDUtils.toLong(viewMemberIdString);
        } else {
            Object viewMemberId = this.getView().getFormShowParameter().getCustomParam("viewMemberId");
            if (viewMemberId != null) {
                return IDUtils.toLong(viewMemberId);
            } else {
                viewMemberId = this.getView().getFormShowParameter().getCustomParam("id");
                if (viewMemberId != null) {
                    return IDUtils.toLong(viewMemberId);
                } else {
                    return ViewMemberManager.getInstance().getViewMemberByDimMemberId(this.getModelId(), this.getDimensionId(), this.getViewId(), IDUtils.toLong(this.getModel().getDataEntity().getPkValue()));
                }
            }
        }
    }

    /**
     * View-based dimensions return the parentId parameter, which is a view member id and is cast
     * directly to Long. Other dimensions return the id of the parent member in the form.
     */
    private Long getParentId() {
        if (!isEB() && !View.NoViewDimNums.contains(this.getDimensionNumber())) {
            return (Long) this.getView().getFormShowParameter().getCustomParam("parentId");
        }
        return ((DynamicObject) this.getModel().getValue("parent")).getLong("id");
    }


    /**
     * Makes "save and add next" work by copying every property of the current data entity into a
     * map. The map is serialized to Base64 and passed as "map", so initbefore in the next form can
     * apply defaults from it. The next form gets the same parent; the close callback is handed on
     * before this form closes.
     */
    protected void openNewPage() {
        DataEntityPropertyCollection procol = this.getModel().getDataEntityType().getProperties();
        DynamicObject dot = this.getModel().getDataEntity();
        Map<String, Object> teMap = new HashMap<>(16);
        for (IDataEntityProperty iDataEntityProperty : procol) {
            String name = iDataEntityProperty.getName();
            teMap.put(name, dot.get(name));
        }
        long dimensionid = this.getDimensionId();
        String dimensionName = this.getDimensionName();
        String memberKey = this.getTreeModelType();
        long modelId = this.getModelId();
        String pageId = (String) this.getView().getFormShowParameter().getCustomParam("pageid");
        String level = this.getModel().getValue("level").toString();
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId(memberKey);
        showParameter.setCustomParam("viewMemberId", getViewMemberId());
        showParameter.setCustomParam("parentId", getParentId());
        showParameter.setCustomParam("id", getParentId());
        showParameter.setCustomParam(DIMENSIONNAME, dimensionName);
        showParameter.setCustomParam(MEMBERKEY, memberKey);
        showParameter.setCustomParam(MODEL, String.valueOf(modelId));
        showParameter.setCustomParam(DIMENSIONID, dimensionid);
        showParameter.setCustomParam(DIMENSIONNUMBER, this.getDimensionNumber());
        showParameter.setCustomParam("viewId", this.getViewId());
        showParameter.setCustomParam("isSysDim", this.isSysDim() ? "1" : "0");
        showParameter.setCustomParam("addcontinue", "1");
        showParameter.setCustomParam("map", SerializationUtils.serializeToBase64(teMap));
        // Account trees also pass this member's number as parentNumber, and under BGMD its dataset
        // id; the dataset field must then be filled.
        if ("epm_accountmembertree".equals(memberKey)) {
            if (this.isBGMD()) {
                DynamicObject dataSet = (DynamicObject) this.getModel().getValue("dataset");
                showParameter.setCustomParam("dataset", dataSet.getString("id"));
            }
            //下层复制父节点编码
            showParameter.setCustomParam("parentNumber", this.getModel().getValue("number"));
        }
        showParameter.setCustomParam("pageid", pageId);
        showParameter.setParentPageId(pageId);
        showParameter.setCustomParam("level", level);
        // With no dimension name, the caption falls back to the Chinese name of the system
        // dimension found by tree key; an unknown tree key throws from requireNonNull.
        if (StringUtils.isEmpty(dimensionName)) {
            dimensionName = Objects.requireNonNull(kd.epm.eb.common.enums.SysDimensionEnum.getEnumByTreeNumber(memberKey)).getChineseName();
        }
        showParameter.setCaption(ResManager.loadResFormat("%1成员", "DimensionMemberBaseEdit_3", "epm-eb-formplugin", dimensionName));
        XKMerge.setMainNewTabPage(this.getView(), showParameter, this.getBizAppId());
        showParameter.setCloseCallBack(this.getView().getFormShowParameter().getCloseCallBack());
        this.getView().showForm(showParameter);
        this.getView().close();
    }

    /**
     * The custom property area starts hidden and is shown again only by initCustomProperty. BGMD
     * hides storage type, and classic EB locks the number.
     */
    private void hiddenElements() {
        this.getView().setVisible(false, customProperty);
        if (this.isBGMD()) {
            this.getView().setVisible(false, "storagetype");
        }
        if (this.isEB()) {
            this.getView().setEnable(false, "number");
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        try {
            String key = evt.getProperty().getName();
            if ("parent".equals(key)) {
                setParentFilter(evt);
                if (evt.getSource() instanceof BasedataEdit) {
                    BasedataEdit basedataEdit = (BasedataEdit)evt.getSource();
                    String controlKey = basedataEdit.getKey();
                    Long modelId = this.getModelId();
                    MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, this.getCurrentDimNumber(controlKey)), ListSelectedRow.class.getName());
                    NewF7Utils.openF7(evt, f7Param);
                }
            }
        } catch (KDBizException ex) {
            throw ex;
        } catch (Exception ex) {
            log.error(ex);
            throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员【tranceId:%1】。",
                    "EbExamineEditPlugin_75", "epm-eb-formplugin", RequestContext.get().getTraceId()));
        }
    }

    @Override
    public String getCurrentDimNumber(String controlKey) {
        return this.getDimensionNumber();
    }

    /**
     * Empty hook; subclasses can override it to add filters before the parent picker opens.
     */
    protected void setParentFilter(BeforeF7SelectEvent evt) {
    }

    /**
     * Of the copied field map, only aggoprt carries over by default; subclasses can override this
     * to copy more fields.
     */
    protected void setContinueAddDefaultValue(Map<String, Object> temp) {
        this.getModel().setValue("aggoprt", temp.get("aggoprt"));
    }

    // region handle custom properties

    /**
     * 初始化自定义属性
     */
    protected void initCustomProperty() {
        // Classic EB and dimensions without custom properties keep the area hidden that
        // hiddenElements set.
        if (this.isEB() || !this.hasCustomProperty()) {
            return;
        }
        this.getView().setVisible(Boolean.TRUE, customProperty);
        this.loadCustomPropertyTree();
    }

    /**
     * 是否含有自定义属性
     */
    protected boolean hasCustomProperty() {
        return CustomPropertyUtils.hasCustomProperty(this.getDimensionNumber());
    }

    /**
     * 加载自定义属性值树
     */
    protected void loadCustomPropertyTree() {
        // Builds one field per custom property and fills it with the member's current value. It
        // also rebuilds the cached property map from scratch, so it runs again after a save or
        // after the setup dialog closes.
        DynamicObjectCollection properties = this.queryCustomProperty(this.getModelId(), this.getDimensionId());
        if (properties.size() == 0) {
            return;
        }

        boolean canEditProp = canEditProp();

        // Current values from propertyentry are keyed by property id, each as [id, number, name];
        // index 2 (name) is what the field shows.
        Map<Long, List<String>> map = new HashMap<>(16);
        DynamicObjectCollection propertyentry = this.getModel().getEntryEntity("propertyentry");
        if (propertyentry != null && propertyentry.size() > 0) {
            for (DynamicObject value : propertyentry) {
                DynamicObject propertyvalue = value.getDynamicObject("propertyvalue");
                if (propertyvalue == null) {
                    continue;
                }
                List<String> list = new ArrayList<>(4);
                list.add(propertyvalue.getString("id"));
                list.add(propertyvalue.getString("number"));
                list.add(propertyvalue.getString("name"));
                map.put(propertyvalue.getLong("property.id"), list);
            }
        }

        Map<String, DimPropInfo> propInfoMap = new HashMap<>(properties.size());

        AdvConChildPanelAp panelAp = new AdvConChildPanelAp();
        panelAp.setKey(CUSTOM_PROP_PANEL);
        Style style = new Style();
        Padding padding = new Padding();
        padding.setTop("10px");
        style.setPadding(padding);
        panelAp.setStyle(style);

        for (DynamicObject property : properties) {
            long propId = property.getLong("id");
            // Numbers are lowercased so the keys match registerDynamicProps and getPropInfoByKey.
            // A property with no type counts as a list.
            String propNumber = property.getString("number").toLowerCase();
            String propName = property.getString("name");
            List<String> propValueInfo = map.get(propId);
            String type = property.getString("type");
            type = StringUtils.isEmpty(type) ? PropertyEnum.LIST.getType() : type;

            String fieldKey;
            if (PropertyEnum.DATE.getType().equals(type)) {
                fieldKey = PREFIX_PROP_DATE + propNumber;
            } else {
                fieldKey = PREFIX_PROP_TEXT + propNumber;
            }

            // 构建文本控件
            FieldAp fieldAp = CustomControlHelper.createDynamicFieldAp(fieldKey, propName, Collections.emptyMap());

            // 前端锁定
            if (canEditProp) {
                fieldAp.setLock("");
            } else {
                fieldAp.setLock("new,edit,view");
            }

            if (PropertyEnum.DATE.getType().equals(type)) {
                DateField dateField = CustomControlHelper.createDynamicDateField(fieldKey, propName);
                fieldAp.setField(dateField);
            } else {
                // 非日期类型都用文本控件，非文本类型（如列表型）设为按钮编辑样式
                TextField textField = CustomControlHelper.createDynamicTextField(fieldKey, propName);
                // List-type properties use a button-style text editor, so the user picks a value
                // through showCustomPropertyValue instead of typing.
                if (!PropertyEnum.TEXT.getType().equals(type)) {
                    textField.setEditStyle(1);
                }
                fieldAp.setField(textField);
            }

            panelAp.getItems().add(fieldAp);

            DimPropInfo propInfo = new DimPropInfo(propId, propNumber, type);
            propInfoMap.put(propNumber, propInfo);

            if (propValueInfo != null) {
                this.getModel().setValue(fieldKey, propValueInfo.get(2));
                this.getView().updateView(fieldKey);
                propInfo.propValId = IDUtils.toLong(propValueInfo.get(0));
                propInfo.propValNum = propValueInfo.get(1);
                propInfo.propValName = propValueInfo.get(2);
            }
        }
        // The panel is rebuilt as a whole, replacing any controls from an earlier load.
        this.getView().updateControlMetadata(CUSTOM_PROP_PANEL, panelAp.createControl());
        // 避免setvalue 更新产生 dataChanged 状态。
        this.getModel().setDataChanged(false);
        this.cachePropInfoList(propInfoMap);
    }

    /**
     * Properties cannot be edited when the page cache marks ERP control. Non-view dimensions and
     * classic EB can always edit them. A view member that is an inner or outer reference cannot,
     * since its values come from the source member.
     */
    private boolean canEditProp() {
        if (StringUtils.isNotEmpty(this.getPageCache().get("iserpcontrol"))) {
            return false;
        }
        // 视图非引用的属性可以编辑
        Dimension dimension = this.getIModelCacheHelper().getDimension(this.getDimensionId());
        if (View.NoViewDimNums.contains(dimension.getNumber()) || isEB()) {
            return true;
        }

        Long viewMemberId = (Long) this.getView().getFormShowParameter().getCustomParam("viewMemberId");
        if (viewMemberId != null) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(viewMemberId, "eb_viewmember");
            return !org.apache.commons.lang3.StringUtils.equalsAny(dynamicObject.getString("membersource"),
                    ViewMemberSourceEnum.INNER_REF.getIndex(), ViewMemberSourceEnum.OUTER_REF.getIndex());
        }
        return true;
    }

    /**
     * The map is stored serialized in the page cache, so later events (clicks, callbacks, save)
     * can read it without this object keeping fields.
     */
    protected void cachePropInfoList(Map<String, DimPropInfo> propInfoMap) {
        getPageCache().put(cache_properties, SerializationUtils.serializeToBase64(propInfoMap));
    }

    /**
     * Returns a new empty map when nothing was cached, so callers never get null.
     */
    protected Map<String, DimPropInfo> getPropInfoList() {
        String cacheStr = getPageCache().get(cache_properties);
        if (StringUtils.isNotEmpty(cacheStr)) {
            return (Map<String, DimPropInfo>) SerializationUtils.deSerializeFromBase64(cacheStr);
        }
        return new HashMap<>(16);
    }

    private void cacheCurrPropInfo(DimPropInfo dimPropInfo) {
        getPageCache().put(cache_select_property, SerializationUtils.serializeToBase64(dimPropInfo));
    }

    /**
     * Returns the property whose picker was opened by showCustomPropertyValue; if the cache is
     * empty it throws, asking the user to reopen the page.
     */
    private DimPropInfo getCurrPropInfo() {
        String cacheStr = getPageCache().get(cache_select_property);
        if (StringUtils.isNotEmpty(cacheStr)) {
            return (DimPropInfo) SerializationUtils.deSerializeFromBase64(cacheStr);
        }
        throw new KDBizException(ResManager.loadKDString("属性信息不正确，请关闭当前页面重新进入。",
                "DimensionMemberBaseEdit_10", "epm-eb-formplugin"));
    }

    /**
     * Takes the prefix off the field key to get the map key, e.g. "cpdate_due" gives "due". An
     * unknown key throws the same reopen message.
     */
    protected DimPropInfo getPropInfoByKey(String propKey) {
        String prefix = propKey.startsWith(PREFIX_PROP_DATE) ? PREFIX_PROP_DATE : PREFIX_PROP_TEXT;
        String propNumber = propKey.substring(propKey.indexOf(prefix) + prefix.length());
        Map<String, DimensionMemberBaseEdit.DimPropInfo> propInfoMap = this.getPropInfoList();
        DimPropInfo dimPropInfo = propInfoMap.get(propNumber);
        if (dimPropInfo == null) {
            throw new KDBizException(ResManager.loadKDString("属性信息不正确，请关闭当前页面重新进入。",
                    "DimensionMemberBaseEdit_10", "epm-eb-formplugin"));
        }
        return dimPropInfo;
    }

    private DynamicObjectCollection queryCustomProperty(Long modelId, Long dimensionId) {
        // Returns the dimension's properties in dseq order, which is the order the panel shows its
        // fields.
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        qfBuilder.add("dimension", "=", dimensionId);
        return QueryServiceHelper.query("eb_customproperty",
                "id,number,name,type", qfBuilder.toArray(), "dseq");
    }

    // endregion

    // region filter and property reloading


    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
    }

    @Override
    public void RemoveClick(F7SelectedListRemoveEvent evt) {
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            // 初始化模型容器
            MainEntityType newEntityType = (MainEntityType) e.getOriginalEntityType().clone();
            // 注册动态属性， 记住修改了MainEntityType就会影响绑定，那么需要clear绑定
            registerDynamicProps(newEntityType);
            // 返回新的模型容器
            e.setNewEntityType(newEntityType);
        } catch (CloneNotSupportedException ex) {
            throw new KDException(ex, new ErrorCode("getEntityType", ex.getMessage()));
        }
    }

    /**
     * Reads model and dimension ids only from the show parameters, so the opener must pass "model"
     * and "dimensionId". Keys are built as in loadCustomPropertyTree: date types get cpdate_,
     * anything else (even a null type) gets cptext_, so both agree.
     */
    private void registerDynamicProps(MainEntityType mainEntityType) {
        if (mainEntityType == null) {
            mainEntityType = this.getModel().getDataEntityType();
        }

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long modelId = Long.valueOf(formShowParameter.getCustomParam(MODEL).toString());
        Long dimensionId = Long.valueOf(formShowParameter.getCustomParam(DIMENSIONID).toString());
        DynamicObjectCollection properties = this.queryCustomProperty(modelId, dimensionId);
        if (properties.size() == 0) {
            return;
        }

        for (DynamicObject property : properties) {
            String propNumber = property.getString("number").toLowerCase();
            String propName = property.getString("name");
            String type = property.getString("type");

            String fieldKey;
            if (PropertyEnum.DATE.getType().equals(type)) {
                fieldKey = PREFIX_PROP_DATE + propNumber;
            } else {
                fieldKey = PREFIX_PROP_TEXT + propNumber;
            }

            if (PropertyEnum.DATE.getType().equals(type)) {
                DateProp dateProp = CustomControlHelper.createDynamicDateProp(fieldKey, propName);
                mainEntityType.addProperty(dateProp);
            } else {
                // 非日期类型都走文本控件
                TextProp textProp = CustomControlHelper.createDynamicTextProp(fieldKey, propName);
                mainEntityType.addProperty(textProp);
            }
        }
    }


    // endregion

    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Supplies editors for the dynamic fields. Only text editors get the click listener that
        // opens the value picker; date editors are edited in place.
        String ctrlKey = e.getKey();
        if (ctrlKey.startsWith(PREFIX_PROP_TEXT)) {
            TextEdit edit = CustomControlHelper.createDynamicTextEdit(ctrlKey, this.getModel(), this.getView());
            edit.addClickListener(this);
            e.setControl(edit);
        } else if (ctrlKey.startsWith(PREFIX_PROP_DATE)) {
            DateEdit edit = CustomControlHelper.createDynamicDateEdit(ctrlKey, this.getModel(), this.getView());
            e.setControl(edit);
        }
    }

    /**
     * 保存自定义属性值
     */
    protected void saveCustomProperty() {
        // Rebuilds propertyentry from the cached map. Text and date values are created, renamed or
        // deleted in eb_custompropertyvalue; list values only reference existing records.
        if (this.isEB() || !this.hasCustomProperty()) {
            return;
        }

        // 删除明细数据
        this.getModel().deleteEntryData("propertyentry");

        Map<String, DimPropInfo> propInfoList = this.getPropInfoList();
        if (propInfoList == null || propInfoList.size() <= 0) {
            return;
        }

        List<Long> newObjIds = new ArrayList<>(propInfoList.size());
        List<DynamicObject> newObjects = new ArrayList<>(propInfoList.size());
        List<DynamicObject> updateObjects = new ArrayList<>(propInfoList.size());
        List<Long> deleteIds = new ArrayList<>(propInfoList.size());
        int newObjIndex = 0;
        // One id is reserved for each property; that is always enough, since each property adds at
        // most one new value record.
        long[] newIds = GlobalIdUtil.genGlobalLongIds(propInfoList.size());

        // Existing text and date value records are loaded in one query so the loop below can
        // rename them without loading each one.
        List<Long> updateValIds = propInfoList.values().stream().filter(p -> (
                PropertyEnum.DATE.getType().equals(p.type) || PropertyEnum.TEXT.getType().equals(p.type)
        ) && IDUtils.isNotEmptyLong(p.propValId)).map(p -> p.propValId).collect(Collectors.toList());
        Map<Long, DynamicObject> updateObjectMap = Collections.emptyMap();
        if (CollectionUtils.isNotEmpty(updateValIds)) {
            DynamicObject[] dataObjs = BusinessDataServiceHelper.load(updateValIds.toArray(new Long[0]),
                    EntityMetadataCache.getDataEntityType("eb_custompropertyvalue"));
            updateObjectMap = Arrays.stream(dataObjs).collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (o1, o2) -> o2));
        }

        for (DimPropInfo propInfo : propInfoList.values()) {
            if (!PropertyEnum.DATE.getType().equals(propInfo.type) && !PropertyEnum.TEXT.getType().equals(propInfo.type)) {
                // 列表类型[下拉框]，不处理
                continue;
            }
            Long propId = propInfo.propId;
            Long propValId = propInfo.propValId;
            String propValName = propInfo.propValName;

            // For text and date values, an empty id with a name creates a record, an id with an
            // empty name deletes it, an id with a name renames it, and no id and no name is
            // skipped.
            if (IDUtils.isEmptyLong(propValId) && StringUtils.isEmpty(propValName)) {
                continue;
            }
            if (IDUtils.isEmptyLong(propValId) && StringUtils.isNotEmpty(propValName)) {
                // 新增属性
                long id = newIds[newObjIndex++];
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_custompropertyvalue");
                dynamicObject.set("id", id);
                dynamicObject.set("number", String.valueOf(id));
                dynamicObject.set("name", propValName);
                dynamicObject.set("property", propId);
                dynamicObject.set("creater", UserUtils.getUserId());
                dynamicObject.set("modifier", UserUtils.getUserId());
                dynamicObject.set("createdate", TimeServiceHelper.now());
                dynamicObject.set("modifydate", TimeServiceHelper.now());
                dynamicObject.set("dseq", 1);
                dynamicObject.set("source", 0);
                newObjects.add(dynamicObject);
            } else if (IDUtils.isNotEmptyLong(propValId) && StringUtils.isEmpty(propValName)) {
                // 属性清空
                deleteIds.add(propValId);
            } else {
                // 修改属性
                DynamicObject dyObj = updateObjectMap.get(propValId);
                if (dyObj != null) {
                    dyObj.set("name", propValName);
                    updateObjects.add(dyObj);
                }
            }
        }
        if (CollectionUtils.isNotEmpty(newObjects)) {
            // 创建属性值
            Object[] saveObjs = SaveServiceHelper.save(newObjects.toArray(new DynamicObject[0]));
            for (Object obj : saveObjs) {
                newObjIds.add(((DynamicObject) obj).getLong("id"));
            }
        }
        if (CollectionUtils.isNotEmpty(updateObjects)) {
            // 修改属性值
            SaveServiceHelper.save(updateObjects.toArray(new DynamicObject[0]));
        }
        if (CollectionUtils.isNotEmpty(deleteIds)) {
            // 删除属性值
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("eb_custompropertyvalue"),
                    deleteIds.toArray(new Long[0]));
        }
        // 保存自定义属性明细表
        this.getModel().batchCreateNewEntryRow("propertyentry", propInfoList.size());
        int row = 0;
        for (Map.Entry<String, DimensionMemberBaseEdit.DimPropInfo> entry : propInfoList.entrySet()) {
            DimPropInfo propInfo = entry.getValue();
            if (deleteIds.contains(propInfo.propValId)) {
                continue;
            }
            if (IDUtils.isEmptyLong(propInfo.propValId)) {
                continue;
            }
            // An id with no number is skipped. A text or date value typed in this session has one
            // only if it was loaded with the record.
            if (IDUtils.isNotEmptyLong(propInfo.propValId) && StringUtils.isEmpty(propInfo.propValNum)) {
                continue;
            }
            this.getModel().setValue("propertyvalue", propInfo.propValId, row);
            row++;
        }
        if (newObjIds.size() > 0) {
            for (Long newObjId : newObjIds) {
                this.getModel().setValue("propertyvalue", newObjId, row);
                row++;
            }
        }
    }

    /**
     * Opens the property setup dialog for this member as a modal; its close callback
     * "defendCustomProperty" reloads the panel.
     */
    private void defendCustomProperty() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_setcustomproperty");
        showParameter.setCustomParam("model", String.valueOf(this.getModelId()));
        showParameter.setCustomParam("dimensionId", this.getDimensionId());
        showParameter.setCustomParam("memberId", this.getModel().getValue("id"));
        showParameter.setCustomParam("dataMeta", this.getBizEntityNumber());
        showParameter.setCustomParam("membernumber", this.getModel().getValue("number"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "defendCustomProperty");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    // region handle list property events

    private void showCustomPropertyValue(String propKey) {
        // The chosen property is cached before the picker opens, because the close callback runs
        // later and reads it back through getCurrPropInfo.
        DimPropInfo dimPropInfo = this.getPropInfoByKey(propKey);

        this.cacheCurrPropInfo(dimPropInfo);

        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("eb_custompropertyvalue");
        showParameter.setFormId("bos_listf7");
        OpenStyle openStyle = showParameter.getOpenStyle();
        openStyle.setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("960");
        css.setHeight("580");
        openStyle.setInlineStyleCss(css);

        showParameter.setShowTitle(true);
        // 界面不显示首页和快捷方式
        showParameter.setLookUp(true);
        // 单选
        showParameter.setMultiSelect(false);
        // 设置默认选择
        if (IDUtils.isNotNull(dimPropInfo.propValId)) {
            showParameter.setSelectedRow(dimPropInfo.propValId);
        }
        // Only values belonging to this property are listed, and the current value is preselected
        // when there is one.
        ArrayList<QFilter> filters = Lists.newArrayList(new QFilter("property", "=", dimPropInfo.propId));
        showParameter.getListFilterParameter().setQFilters(filters);
        showParameter.setCloseCallBack(new CloseCallBack(this, "selectCustomPropertyValue"));
        this.getView().showForm(showParameter);
    }

    /**
     * Ignores any return that is not a row collection, such as a cancelled picker. Otherwise the
     * first selected row supplies id, number and name, which go into the cached map and the field.
     * List values always sit in cptext_ fields.
     */
    private void selectCustomPropertyValue(Object returnData) {
        if (!(returnData instanceof ListSelectedRowCollection)) {
            return;
        }
        DimPropInfo dimPropInfo = this.getCurrPropInfo();

        ListSelectedRow selectedRow = ((ListSelectedRowCollection)returnData).get(0);
        Object propValId = selectedRow.getPrimaryKeyValue();
        String propValNum = selectedRow.getNumber();
        String propValName = selectedRow.getName();

        dimPropInfo.propValId = IDUtils.toLong(propValId);
        dimPropInfo.propValNum = propValNum;
        dimPropInfo.propValName = propValName;

        Map<String, DimensionMemberBaseEdit.DimPropInfo> propertyInfo = this.getPropInfoList();
        propertyInfo.put(dimPropInfo.propNum, dimPropInfo);
        this.cachePropInfoList(propertyInfo);

        String fieldKey = PREFIX_PROP_TEXT + dimPropInfo.propNum;
        this.getModel().setValue(fieldKey, propValName);
    }

    private void changeCustomPropertyValue(String key, Object newValue) {
        // A non-empty value sets the name for text and date types; a Date becomes a year-month-day
        // string first. An empty value clears id and number for list types, and the name becomes
        // null for a null value or "" for an empty one.
        DimPropInfo dimPropInfo = this.getPropInfoByKey(key);
        if (!Objects.isNull(newValue) && !"".equals(newValue.toString())) {
            if (newValue instanceof Date) {
                newValue = new SimpleDateFormat("yyyy-MM-dd").format((Date)newValue);
            }
            if (PropertyEnum.DATE.getType().equals(dimPropInfo.type) || PropertyEnum.TEXT.getType().equals(dimPropInfo.type)) {
                dimPropInfo.propValName = newValue.toString();
            }
        } else {
            if (PropertyEnum.LIST.getType().equals(dimPropInfo.type)) {
                dimPropInfo.propValId = null;
                dimPropInfo.propValNum = null;
            }
            dimPropInfo.propValName = Objects.isNull(newValue) ? null : "";
        }
        Map<String, DimensionMemberBaseEdit.DimPropInfo> propertyInfo = this.getPropInfoList();
        propertyInfo.put(dimPropInfo.propNum, dimPropInfo);
        this.cachePropInfoList(propertyInfo);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        try {
            // Routes dialog results by action id: property setup reloads the panel, and the value
            // picker stores the chosen value.
            super.closedCallBack(evt);
            String actionId = evt.getActionId();
            if ("defendCustomProperty".equals(actionId)) {
                loadCustomPropertyTree();
            } else if ("selectCustomPropertyValue".equals(actionId)) {
                selectCustomPropertyValue(evt.getReturnData());
            }
        } catch (KDBizException ex) {
            throw ex;
        } catch (Exception ex) {
            log.error(ex);
            throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员【tranceId:%1】。",
                    "EbExamineEditPlugin_75", "epm-eb-formplugin", RequestContext.get().getTraceId()));
        }
    }

    @Override
    public Long getModelId() {
        Object customParam;
        Long modelId = (Long)this.getModel().getValue("model_id");
        if (IDUtils.isNotNull(modelId)) {
            return modelId;
        } else {
            customParam = this.getView().getFormShowParameter().getCustomParam("model");
            if (customParam instanceof String) {
                return Long.valueOf(customParam.toString());
            } else {
                return (Long)customParam;
            }
        }
    }

    /**
     * Prefers the form's dimension field, else parses the "dimensionId" parameter; it throws if
     * neither is set.
     */
    protected Long getDimensionId() {
        Long dimensionId = (Long)this.getModel().getValue("dimension_id");
        if (IDUtils.isNotNull(dimensionId)) {
            return dimensionId;
        } else {
            Object customParam = this.getView().getFormShowParameter().getCustomParam("dimensionId");
            return Long.valueOf(customParam.toString());
        }
    }

    /**
     * The dimension field must be set, which initbefore does for new members. A blank name or
     * number falls back to the opener's parameter.
     */
    protected String getDimensionName() {
        DynamicObject dimension = (DynamicObject)this.getModel().getValue("dimension");
        String dimensionName = dimension.getString("name");
        return StringUtils.isNotEmpty(dimensionName) ? dimensionName : (String) this.getView().getFormShowParameter().getCustomParam("dimensionName");
    }

    protected String getDimensionNumber() {
        DynamicObject dimension = (DynamicObject)this.getModel().getValue("dimension");
        String dimensionNumber = dimension.getString("number");
        return StringUtils.isNotEmpty(dimensionNumber) ? dimensionNumber : (String) this.getView().getFormShowParameter().getCustomParam("dimensionNumber");
    }

    /**
     * No viewId parameter gives 0. A viewId of "0" means the dimension's base view, which is
     * queried; any other value is parsed.
     */
    protected Long getViewId() {
        Object customParam = this.getView().getFormShowParameter().getCustomParam("viewId");
        if (customParam == null) {
            return 0L;
        } else {
            String viewId = customParam.toString();
            return "0".equals(viewId) ? DimensionViewServiceHelper.getInstance().queryBaseViewId(this.getModelId(), this.getDimensionId()) : Long.valueOf(viewId);
        }
    }

    /**
     * True when the number matches a system dimension enum; any other dimension counts as custom.
     */
    protected boolean isSysDim() {
        String dimensionNumber = this.getDimensionNumber();
        return kd.epm.eb.common.enums.SysDimensionEnum.getEnumByNumber(dimensionNumber) != null ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * Uses the memberKey parameter, else the dimension's membermodel; it returns null when neither
     * is found.
     */
    protected String getTreeModelType() {
        String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("memberKey");
        if (StringUtils.isEmpty(entityNumber)) {
            long dimensionId = this.getDimensionId();
            DynamicObject dimension = QueryServiceHelper.queryOne("epm_dimension", "id, membermodel", new QFilter[] {new QFilter("id", "=", dimensionId)});
            if (dimension != null) {
                entityNumber = dimension.getString("membermodel");
            }
        }
        return entityNumber;
    }

    /**
     * Fills empty fields of a loaded member: storagetype "2", shownumber copied from number, and
     * datatype 0 for non-preset dimensions.
     */
    protected void autoFillValueWhenEdit() {
        IDataModel dataModel = this.getModel();
        Object storagetype = dataModel.getValue("storagetype");
        if (storagetype == null || StringUtils.isEmpty(storagetype.toString())) {
            dataModel.setValue("storagetype", "2");
        }
        String shownumber = (String) dataModel.getValue("shownumber");
        if (StringUtils.isEmpty(shownumber)) {
            String number = (String) dataModel.getValue("number");
            dataModel.setValue("shownumber", number);
        }
        Dimension dimension = this.getIModelCacheHelper().getDimension(this.getDimensionId());
        if (!dimension.isPreset()) {
            String datatype = (String) dataModel.getValue("datatype");
            if (StringUtils.isEmpty(datatype)) {
                dataModel.setValue("datatype", 0);
            }
        }
    }

    /**
     * BGMD app or a new EB model counts as BGMD, and isEB is true only for the EB app on a model
     * that is not new. So a new EB model takes the BGMD paths and not the classic EB ones.
     */
    protected boolean isBGMD(){
        return ApplicationTypeEnum.BGMD.getAppnum().equals(this.getAppNum()) || NewEbAppUtil.isNewEbModel(this.getModelId());
    }

    protected boolean isEB(){
        return ApplicationTypeEnum.EB.getAppnum().equals(this.getAppNum()) && !NewEbAppUtil.isNewEbModel(this.getModelId());
    }

    protected String getAppNum(){
        return this.getView().getFormShowParameter().getAppId();
    }

    // endregion

    // region DimPropInfo

    protected static class DimPropInfo implements Serializable {
        private static final long serialVersionUID = 6531977468197205418L;
        private final long propId;
        private final String propNum;
        private final String type;
        private Long propValId;
        private String propValNum;
        private String propValName;

        DimPropInfo(long propId, String propNum, String type) {
            this.propId = propId;
            this.propNum = propNum;
            this.type = type;
        }
    }

    // endregion
}
