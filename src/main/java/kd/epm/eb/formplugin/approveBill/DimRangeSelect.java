/*
 * Drives a dialog that gathers the applicant, organisation, bail organisations and report
 * templates for a list of submission infos, then creates approval bills for them and submits those
 * bills. The infos arrive serialized in the "rptinfo" custom parameter. Afterwards they are kept,
 * re-serialized, in the page cache under the same key, and getApproveBill reads that copy on each
 * call so edits made by one handler reach later ones. On the OK button, beforeClick filters
 * templates to the selected rows, checks permission and report instances, creates the bills and
 * stores their ids under the toSubmitBills cache key; click then reads those ids and submits them.
 * A single bill may instead be opened in the approvebill container, and its outcome then arrives
 * through closedCallBack and is passed to the parent in the same shape as a direct submit.
 */
package kd.epm.eb.formplugin.approveBill;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.CellStyle;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.epm.eb.business.approveBill.ApproveBillAutoCreate;
import kd.epm.eb.business.approveBill.ApproveBillAutoCreateEB;
import kd.epm.eb.business.approveBill.helper.ApproveBillSubmitHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.bailorg.BailOrgService;
import kd.epm.eb.business.bailorg.pojo.BailOrgRelation;
import kd.epm.eb.business.task.service.BgTaskDeployListService;
import kd.epm.eb.common.approveBill.ApproveBillCommon;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDim;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfoEB;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.common.ebcommon.common.enums.RangeEnum;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.dto.RptSubmitResult;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.utils.ApproveBill.BasicInfoHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.excel.ExcelFormView;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * 提交对象维度选择
 * </p>
 *
 */
public class DimRangeSelect extends AbstractFormPlugin {
    private final static Log log = LogFactory.getLog(DimRangeSelect.class);
    /**
     * Page-cache key that links the two click phases: createAndSaveBills stores the created bill
     * ids here during beforeClick, and click reads them back to submit.
     */
    private static final String TO_SUBMIT_BILLS = "toSubmitBills";
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // OK starts creation and submission, switchdept opens the department picker and
        // btn_copydesc opens the batch description page; click routes each key.
        addClickListeners("btnok", "switchdept", "btn_copydesc");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // setOtherParams runs last because it reads the applicant fields filled before it and is
        // the first call to write the infos to the page cache. Until then, getApproveBill reads
        // them from the show parameter.
        fillUserInfo();
        fillOtherInfo();
        setOtherParams();
    }

    /**
     * 在审批单内提交时默认选中全部报表行
     */
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Only the first info's flag decides whether rows are preselected.
        List<ApproveBillSubMitInfo> rptInfoList = getApproveBill();
        if (CollectionUtils.isEmpty(rptInfoList)) {
            return;
        }
        ApproveBillSubMitInfo rptInfo = rptInfoList.get(0);
        if (!rptInfo.isSubmitInApproveBill()) {
            return;
        }

        int rowCount = getModel().getEntryRowCount("tempentry");
        if (rowCount <= 0) {
            return;
        }
        // Builds the index array 0..rowCount-1, so three rows give {0,1,2} and every template row
        // starts selected.
        int[] rows = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rows[i] = i;
        }
        EntryGrid entryGrid = (EntryGrid) getControl("tempentry");
        entryGrid.selectRows(rows, 0);
    }

    private void fillUserInfo() {
        IDataModel dataModel = getModel();
        // The applier is set to the current user before BasicInfoHelper fills the rest of the
        // form, and is read back as a base-data object below. If it cannot be resolved, a tip is
        // shown and the labels and avatar stay unset.
        dataModel.setValue("applier", UserUtils.getUserId());

        BasicInfoHelper.setFormInfo(dataModel, getView(), true);

        DynamicObject object = (DynamicObject) dataModel.getValue("applier");
        if (object == null) {
            getView().showTipNotification(ResManager.loadKDString("获取用户信息失败。", "EbAdjustBillEditPlugin_24", "epm-eb-formplugin"));
            return;
        }

        Label label = getControl("appliertag");
        label.setText(object.getString("name"));

        label = getControl("userphone");
        label.setText(object.getString("phone"));

        // 设置用户头像
        Image pic = getControl("userpic");
        Long userId = object.getLong("id");
        // The avatar lookup takes a list, so the single user id is wrapped; the returned map is
        // keyed by user id.
        List<Long> userIds = new ArrayList<>();
        userIds.add(userId);
        Map<Long, String> userPics = UserServiceHelper.getUserAvatarPath(userIds, true);
        pic.setUrl(userPics.get(userId));
    }

    /**
     * Copies the applicant context from the model into every submit info: the creator is the
     * current user, company and department ids fall back to 0, and position and note fall back to
     * an empty string when their fields are empty. It runs again after a department switch, and it
     * ends by re-serializing the list into the page cache, which later getApproveBill calls read
     * instead of the show parameter.
     */
    private void setOtherParams() {

        List<ApproveBillSubMitInfo> rptInfoList = getApproveBill();
        if (CollectionUtils.isEmpty(rptInfoList)) {
            return;
        }

        for (ApproveBillSubMitInfo rptInfo : rptInfoList) {

            IDataModel dataModel = getModel();
            rptInfo.setCreaterId(UserUtils.getUserId());

            Label label = null;
            // 属性设置
            DynamicObject dynamicObjectCompany = (DynamicObject) dataModel.getValue("company");
            // 创建组织
            rptInfo.setCreateOrgId(dynamicObjectCompany == null ? 0 : (Long) ((DynamicObject) dataModel.getValue("company")).getLong("id"));

            // The companytag label shows the company name or is cleared when no company is set;
            // both branches are skipped when the control is absent.
            if (dynamicObjectCompany != null && (label = getControl("companytag")) != null) {
                label.setText(dynamicObjectCompany.getString("name"));
            } else {
                if (dynamicObjectCompany == null && (label = getControl("companytag")) != null) {
                    label.setText("");
                }
            }

            // 部门
            rptInfo.setDepartment((DynamicObject) dataModel.getValue("department") == null ? 0 : (Long) ((DynamicObject) dataModel.getValue("department")).getLong("id"));
            // 岗位
            rptInfo.setPosition(dataModel.getValue("position") == null ? "" : dataModel.getValue("position").toString());
            // 审批说明
            rptInfo.setApproveNote(dataModel.getValue("approveinfo") == null ? "" : dataModel.getValue("approveinfo").toString());
            // The description panel is hidden as soon as any info is not submitted inside an
            // approval bill, and nothing here makes it visible again.
            if(!rptInfo.isSubmitInApproveBill()) {
                getView().setVisible(false,"descpanel");
            }
        }
        getPageCache().put("rptinfo", ObjectSerialUtil.toByteSerialized(rptInfoList));
    }

    private void fillOtherInfo() {
        List<ApproveBillSubMitInfo> rptInfoList = getApproveBill();
        // Base dimensions, organisation text and bail organisation come from the first info only,
        // while the template grid lists the templates of every info.
        fillBaseCtrl(rptInfoList.get(0));
        fillOrgCtrl(rptInfoList.get(0));
        fillTempEntry(rptInfoList);
    }

    /**
     * Prefers the page-cache copy, which reflects changes made by earlier handlers, and falls back
     * to the serialized custom parameter before the cache is first written. Each call deserializes
     * a fresh list, so changes to the returned objects are lost unless the caller writes the list
     * back to the cache.
     */
    protected List<ApproveBillSubMitInfo> getApproveBill() {
        String rptInfoCache = getPageCache().get("rptinfo");
        List<ApproveBillSubMitInfo> rptInfoList;
        if (StringUtils.isEmpty(rptInfoCache)) {
            FormShowParameter formShowParameter = getView().getFormShowParameter();
            rptInfoList = (List<ApproveBillSubMitInfo>) ObjectSerialUtil.deSerializedBytes((String) formShowParameter.getCustomParam("rptinfo"));
        } else {
            rptInfoList = (List<ApproveBillSubMitInfo>) ObjectSerialUtil.deSerializedBytes(rptInfoCache);
        }
        // 同步界面上的申请说明与提交信息中的审批说明
        Object approveinfo = getModel().getValue("approveinfo");

        // Only the first info takes part in the sync. If the field is empty and that info has a
        // note, the field is filled from the note; otherwise the note is overwritten with the
        // field, so an empty field and an empty note leave the note empty. A field value that is
        // not a String skips the sync entirely.
        if (approveinfo instanceof String && CollectionUtils.isNotEmpty(rptInfoList)) {
            ApproveBillSubMitInfo rptInfo = rptInfoList.get(0);
            if (StringUtils.isEmpty(approveinfo.toString())
                    && StringUtils.isNotEmpty(rptInfo.getApproveNote())) {
                getModel().setValue("approveinfo", rptInfo.getApproveNote());
            } else {
                rptInfo.setApproveNote((String) approveinfo);
            }
        }
        return rptInfoList;
    }

    private void fillBaseCtrl(ApproveBillSubMitInfo rptInfo) {
        getModel().setValue("baseperiod", rptInfo.getSubmitDims().getYearPeriodId());
        getModel().setValue("basedatatype", rptInfo.getSubmitDims().getDataTypeId());
        getModel().setValue("baseversion", rptInfo.getSubmitDims().getVersionId());
    }

    private void fillOrgCtrl(ApproveBillSubMitInfo rptInfo) {
        // The organisation member is resolved from the info's submit dimensions; an unknown id
        // stops the dialog with a business exception that names the id.
        Member entityMember = ApproveBillCommon.getOrgMember(rptInfo,null);
        if (entityMember == null) {
            throw new KDBizException(ResManager.loadResFormat("组织ID“%1”不存在。", "DimRangeSelect_4", "epm-eb-formplugin", rptInfo.getSubmitDims().getOrgId()));
        }
        // Joined without separators into "number (name)" followed by the name of range value 50,
        // so number ORG01 and name HQ give "ORG01 (HQ)" plus that range name.
        String[] strArr1 = new String[]{entityMember.getNumber(), " (", entityMember.getName(), ")", RangeEnum.getRangeByVal(50).getName()};
        getModel().setValue("orgtext", StringUtils.join(strArr1));
        fillBailOrg(rptInfo,entityMember);
    }

    /**
     * 保证金组织
     */
    private void fillBailOrg(ApproveBillSubMitInfo rptInfo,Member member) {
        Long modelId = rptInfo.getSubmitDims().getModelId();
        String number  = member.getNumber();
        // The relation is found by model id and organisation number. With no relation, the bailorg
        // field keeps its value; otherwise it is set to the default bail id, wrapped in an array
        // because the field holds a collection, as addBailOrg reads it.
        BailOrgRelation bailOrgRelation = BailOrgService.getInstance().getBailOrgRelation(modelId,number);
        if (bailOrgRelation != null){
            Long bailOrgId = bailOrgRelation.getDefaultBailId();
            getModel().setValue("bailorg",new Object[]{bailOrgId});
        }
    }

    /**
     * Rows follow the concatenated template lists in info order, so row i is the i-th template
     * overall. The status map records, for each status code, which row indices carry it, and
     * setStateColor uses it for colouring.
     */
    private void fillTempEntry(List<ApproveBillSubMitInfo> rptInfoList) {
        if (CollectionUtils.isEmpty(rptInfoList)) {
            return;
        }
        List<ApproveBillRptTemp> rptTemps = new ArrayList<>(16);
        for (ApproveBillSubMitInfo rptInfo : rptInfoList) {
            rptTemps.addAll(rptInfo.getRptTemps());
        }
        if (rptTemps == null || rptTemps.size() == 0) {
            return;
        }
        TableValueSetter tableValueSetter = new TableValueSetter("tempnumber");
        Set<Long> tempids = ApproveBillCommon.getTempIds(rptTemps);
        // Sub-task names are fetched once for all distinct sub-task ids; a template whose sub-task
        // has no name gets a null taskname.
        Set<Long> subTaskIds = rptTemps.stream().map(ApproveBillRptTemp::getSubTaskId).collect(Collectors.toSet());
        Map<Long, String> subTaskName = BgTaskDeployListService.getInstance().getSubTaskName(subTaskIds);
        getModel().beginInit();
        for (Long tempid : tempids) {
            tableValueSetter.addRow(new Object[]{tempid});
        }
        Map<String, Set<Integer>> map = new HashMap<>(16);
        // Existing rows are removed before exactly one new row per template is created, so indices
        // 0..n-1 line up with the loop counter i.
        getModel().deleteEntryData("tempentry");
        int i = 0;
        getModel().batchCreateNewEntryRow("tempentry",rptTemps.size());
        for (ApproveBillRptTemp approveBillRptTemp : rptTemps) {
            getModel().setValue("tempnumber", approveBillRptTemp.getTempId(), i);
            getModel().setValue("taskname",subTaskName.get(approveBillRptTemp.getSubTaskId()),i);
            getModel().setValue("temporg", approveBillRptTemp.getOrgId(), i);
            getModel().setValue("approvedesc", approveBillRptTemp.getApproveDesc(), i);
            String status = approveBillRptTemp.getStatus();
            // Linked sets keep row order; for example, statuses A, B, A give A→{0,2} and B→{1}.
            Set<Integer> statusSet = map.computeIfAbsent(status, v -> Sets.newLinkedHashSet());
            statusSet.add(i);
            getModel().setValue("status", getBgTaskStateDesc(status), i);
            i++;
        }
        getModel().endInit();
        setStateColor(map);
        getView().updateView("tempentry");
        // The task name column is shown only when at least one sub-task name was found.
        getView().setVisible(subTaskName.size() > 0,"taskname");
    }

    /**
     * Builds one foreground-colour cell style on the status column for each recorded row.
     * Unprepared and incomplete statuses take COLOR[0], completed takes COLOR[1], and every other
     * status, including null, takes COLOR[2].
     */
    private void setStateColor(Map<String, Set<Integer>> map) {
        if (map == null || map.isEmpty()) {
            return;
        }
        List<CellStyle> styleList = new ArrayList<>(16);
        for(Map.Entry<String, Set<Integer>> entry : map.entrySet()){
            String key = entry.getKey();
            Set<Integer> value = entry.getValue();
            // A one-element array gives the lambda below an effectively final holder for the
            // chosen colour.
            String[] color = {""};
            if(BgTaskStateEnum.UNPREPARED.getNumber().equals(key) || BgTaskStateEnum.INCOMPLETE.getNumber().equals(key)) {
                color[0] = BgConstant.COLOR[0];
            } else if(BgTaskStateEnum.COMPLETED.getNumber().equals(key)) {
                color[0] = BgConstant.COLOR[1];
            } else {
                color[0] = BgConstant.COLOR[2];
            }
            value.forEach(it->{
                CellStyle style = new CellStyle();
                style.setFieldKey("status");
                style.setRow(it);
                style.setForeColor(color[0]);
                styleList.add(style);
            });
        }
        EntryGrid entryGrid = (EntryGrid) getView().getControl("tempentry");
        entryGrid.setCellStyle(styleList);
    }

    /**
     * The incomplete status is labelled as a failed review instead of with its enum name. Any
     * other status is matched to its enum's name by number, and an unknown or null status yields
     * an empty string.
     */
    private String getBgTaskStateDesc(String status) {
        if (BgTaskStateEnum.INCOMPLETE.getNumber().equals(status)){
            return ResManager.loadKDString("审核未通过","BgTaskExecutePlugin_98",  "epm-eb-formplugin");
        }
        for(BgTaskStateEnum value:BgTaskStateEnum.values()){
            if(StringUtils.equals(value.getNumber(),status)){
                return value.getName();
            }
        }
        return "";
    }

    /**
     * 创建提制审批单
     */
    private Object[] createApproveBillAuto(ApproveBillSubMitInfo rptInfo) {
        Object[] approveBillIds = null;
        // An EB info is also an ApproveBillSubMitInfo, so it is kept from the base creator and
        // created only by the EB creator. A null
        // info returns null, which makes the stream in the callers throw.
        if (rptInfo instanceof ApproveBillSubMitInfo && !(rptInfo instanceof ApproveBillSubMitInfoEB)){
            approveBillIds = new ApproveBillAutoCreate().createApproveBillAuto(rptInfo);
        }
        if (rptInfo instanceof ApproveBillSubMitInfoEB){
            approveBillIds = new ApproveBillAutoCreateEB().createApproveBillAuto(rptInfo);
        }
        return approveBillIds;
    }

    /**
     * Runs before click for the OK button and prepares everything click needs: template filtering,
     * the parent-commit check, re-caching and bill creation. Every cancel below returns before any
     * bill is created.
     */
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (!"btnok".equals(key)) {
            return;
        }
        List<ApproveBillSubMitInfo> rptInfoList = getApproveBill();

        for (ApproveBillSubMitInfo rptInfo : rptInfoList) {
            // For submission inside an approval bill, only templates whose ids are among the
            // selected grid rows are kept. For example, selecting rows for templates 11 and 12 out
            // of 11, 12 and 13 keeps two templates and sets the dimension template ids to {11,
            // 12}.
            if (rptInfo.isSubmitInApproveBill()) {
                EntryGrid entryGrid = (EntryGrid) getControl("tempentry");
                int[] rows = entryGrid.getSelectRows();
                // No selected row shows a tip and cancels the event.
                if(rows.length == 0){
                    getView().showTipNotification(ResManager.loadKDString("请选择需要提交的报表。", "", ""));
                    evt.setCancel(true);
                    return;
                }
                Set<Long> tempIds = new HashSet<>(16);
                for (int row : rows) {
                    Long tempId = (Long) this.getEntryValue("tempentry", "tempnumber", "id", row);
                    tempIds.add(tempId);
                }
                // When the selected ids or the filtered templates are empty, the handler returns
                // without cancelling and without creating bills.
                if (tempIds.size() == 0) {
                    return;
                }
                Collection<ApproveBillRptTemp> rptTemps = rptInfo.getRptTemps();
                List<ApproveBillRptTemp> rptTemps_new = new ArrayList<>(16);
                for (ApproveBillRptTemp rptTemp : rptTemps) {
                    Long tempId = rptTemp.getTempId();
                    if (tempIds.contains(tempId)) {
                        rptTemps_new.add(rptTemp);
                    }
                }
                if (rptTemps_new.size() == 0) {
                    return;
                }
                rptInfo.setRptTemps(rptTemps_new);
                rptInfo.getSubmitDims().setTempIds(tempIds);
            }
            // When the model forbids committing a parent on its own, CommitCommandUtil checks the
            // child approval bills; any message it returns is shown and cancels the submit.
            if (ControlParamsSettingUtil.forbidCommitParent(rptInfo.getSubmitDims().getModelId())) {
                String commitMsg = CommitCommandUtil.checkChildrenApproveBill(rptInfo);
                if (StringUtils.isNotEmpty(commitMsg)) {
                    getView().showMessage("", commitMsg, MessageTypes.Default);
                    evt.setCancel(true);
                    return;
                }
            }
        }

        // The filtered infos are written back because createAndSaveBills rereads them through
        // getApproveBill; without this step the template filter would be lost.
        getPageCache().put("rptinfo", ObjectSerialUtil.toByteSerialized(rptInfoList));

        // 首先创建审批单
        createAndSaveBills();
    }

    @Override
    public void click(EventObject evt) {
        try {
            super.click(evt);
            String key = ((Control) evt.getSource()).getKey();
            if ("btnok".equals(key)) {
                List<ApproveBillSubMitInfo> rptInfoList = getApproveBill();
                log.info("submitReport_submitBills");
                // The btnok branch submits the bill ids stored during beforeClick, with a new
                // empty list as the default; an empty list makes submitBills show the
                // bill-creation failure tip.
                List<Long> toSubmitBills = getCache(TO_SUBMIT_BILLS, ArrayList.class, () -> new ArrayList<>(16));
                submitBills(toSubmitBills, rptInfoList);
                log.info("submitReport_ok");
            } else if ("switchdept".equals(key)) {
                selectDept();
            } else if ("btn_copydesc".equals(key)) {
                openCopyDescPage();
            }
        } catch (KDBizException e) {
            throw e;
        } catch (Exception ex) {
            log.info(StringUtils.join("submitReport_fail!", ex.getMessage(), Arrays.toString(ex.getStackTrace())));
            throw new KDBizException(
                String.format(
                    ResManager.loadKDString("报表提交失败，请联系管理员查看日志:traceId[%1$s]。",
                        "DimRangeSelect_1", "epm-eb-formplugin"),
                    RequestContext.get().getTraceId()));
        }
    }

    /**
     * 提交标准审批单至工作流
     */
    protected void submitBill() {
        // Does in one call what beforeClick and click do in two: it checks permission against the
        // first info, checks report instances, fills bail organisations, creates the bills of
        // every info and submits all collected ids together.
        log.info("submitReport_getApproveBill");
        List<ApproveBillSubMitInfo> rptInfoList = getApproveBill();
        if (CollectionUtils.isEmpty(rptInfoList)) {
            return;
        }
        checkPerm(rptInfoList.get(0));
        List<Long> approveBillIdList = new ArrayList<>(16);

        for (ApproveBillSubMitInfo rptInfo : rptInfoList) {
            log.info("submitReport_checkReportProcess");
            if (!checkReportProcess(rptInfo)) {
                return;
            }
            log.info("submitReport_addBailOrg");
            addBailOrg(rptInfo);

            log.info("submitReport_createApproveBillAuto");
            Object[] approveBillArr = createApproveBillAuto(rptInfo);
            // Each created bill is a DynamicObject, and only its id is collected.
            List<Long> approveBillIds = Arrays.stream(approveBillArr).map(p -> ((DynamicObject) p).getLong("id"))
                    .collect(Collectors.toList());
            approveBillIdList.addAll(approveBillIds);
        }
        log.info("submitReport_submitBills");
        submitBills(approveBillIdList, rptInfoList);
        log.info("submitReport_ok");
    }

    /**
     * 创建并保存单据
     */
    protected void createAndSaveBills() {
        // Runs the same checks and creation as submitBill, but stores the ids under the
        // toSubmitBills cache key for click to submit; an early return stores nothing.
        log.info("submitReport_getApproveBill");
        List<ApproveBillSubMitInfo> rptInfoList = getApproveBill();
        if (CollectionUtils.isEmpty(rptInfoList)) {
            return;
        }
        checkPerm(rptInfoList.get(0));
        List<Long> approveBillIdList = new ArrayList<>(16);

        for (ApproveBillSubMitInfo rptInfo : rptInfoList) {
            log.info("submitReport_checkReportProcess");
            if (!checkReportProcess(rptInfo)) {
                return;
            }

            log.info("submitReport_addBailOrg");
            addBailOrg(rptInfo);

            log.info("submitReport_createApproveBillAuto");
            Object[] approveBillArr = createApproveBillAuto(rptInfo);
            approveBillIdList.addAll(Arrays.stream(approveBillArr).map(p -> ((DynamicObject) p).getLong("id"))
                    .collect(Collectors.toList()));
        }
        putCache(TO_SUBMIT_BILLS, approveBillIdList);
    }

    /**
     * 添加保证金组织
     */
    protected void addBailOrg(ApproveBillSubMitInfo rptInfo) {
        // Reads the bailorg multi-value field, whose rows hold the selected organisation id in
        // fbasedataid_id, into a set on the info. Duplicates collapse and an empty field gives an
        // empty set; a value that is not a collection leaves the info's bail ids unchanged.
        Object bailOrgObj = getModel().getValue("bailorg");
        if (bailOrgObj instanceof DynamicObjectCollection) {
            DynamicObjectCollection bailOrg  = (DynamicObjectCollection) bailOrgObj;
            Set<Long> bailOrgSet = bailOrg.stream().map(e -> e.getLong("fbasedataid_id")).collect(Collectors.toSet());
            rptInfo.setBailOrgIds(bailOrgSet);
        }
    }
    /**
     * 打开批量复制页面
     */
    private void openCopyDescPage() {
        // Needs the first info's submit dimensions for the model id. The batch page opens over the
        // tempentry grid with the keys from getInvisibleKeys passed as invisible.
        List<ApproveBillSubMitInfo> rptInfoList = getApproveBill();
        if (CollectionUtils.isEmpty(rptInfoList)) {
            return;
        }
        ApproveBillSubMitDim submitDims = rptInfoList.get(0).getSubmitDims();
        if(submitDims==null){
            return;
        }
        ApproveOptimization.getInstance().openBatchSetPage(getView(), this.getPluginName(), getInvisibleKeys(), submitDims.getModelId(), "tempentry");
    }

    private String getInvisibleKeys() {
        // Returned as a JSON array of three field keys.
        List<String> invisibleKeys = new ArrayList<>(16);
        invisibleKeys.add("needreject");
        invisibleKeys.add("mustreject");
        invisibleKeys.add("opinion");
        return SerializationUtils.toJsonString(invisibleKeys);
    }

    /**
     * 校验提交的报表实例是否存在
     */
    private Boolean checkReportProcess(ApproveBillSubMitInfo rptInfo) {
        // Counts the report processes found for the info's organisation, view, period, data type
        // and version and its template ids, and throws when the count differs from the number of
        // template ids. For example, three template ids with only two processes found fails.
        // Otherwise returns true, including for a null info or null dimensions.
        if (rptInfo != null) {
            ApproveBillSubMitDim submitDims = rptInfo.getSubmitDims();
            if(submitDims!=null){
                Set<Long> tempIds = submitDims.getTempIds();
                Set<Long> entityIds = new HashSet<>(16);
                entityIds.add(submitDims.getOrgId());
                List<ReportProcess> list = ReportProcessServiceImpl.getInstance().getReportProcessList(submitDims.getModelId(), submitDims.getViewId(),
                        entityIds, tempIds, submitDims.getYearPeriodId(),
                        submitDims.getDataTypeId(), submitDims.getVersionId());
                if (list.size() != tempIds.size()) {
                    throw new KDBizException(ResManager.loadKDString("报表实例不存在。", "ExportCommand_22", "epm-eb-formplugin"));
                }
            }
        }
        return true;
    }

    /**
     * 切换部门
     */
    private void selectDept() {
        // Opens the eb_userdeptlist picker modally with the current choice: the department is
        // passed only together with a user, and the position only when both are set. The
        // switchdept branch of closedCallBack applies what the picker returns.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setShowTitle(true);
        formShowParameter.setFormId("eb_userdeptlist");
        Object user = getModel().getValue("applier");
        Object dept = getModel().getValue("department");
        String position = (String) getModel().getValue("position");

        if (user instanceof DynamicObject) {
            formShowParameter.setCustomParam("user", ((DynamicObject) user).getString("id"));
            if (dept instanceof DynamicObject) {
                formShowParameter.setCustomParam("dept.id", ((DynamicObject) dept).getString("id"));
                if (position != null) {
                    formShowParameter.setCustomParam("position", position);
                }
            }
        }

        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "switchdept"));
        getView().showForm(formShowParameter);
    }

    /**
     * The first info supplies the app id, form id and model id for every bill. The OK and cancel
     * buttons are disabled before submitting and are re-enabled only in the dimrangeselect
     * callback.
     */
    private void submitBills(List<Long> toSubmitBills, List<ApproveBillSubMitInfo> rptInfoList) {
        if (CollectionUtils.isEmpty(rptInfoList)) {
            return;
        }
        ApproveBillSubMitInfo rptInfo = rptInfoList.get(0);
        if (toSubmitBills != null && toSubmitBills.size() > 0) {
            String appid = ApproveBillCommon.getAppId(rptInfo);
            String formId = ApproveBillCommon.getFormId(rptInfo);
            Long modelId = rptInfo.getSubmitDims().getModelId();
            log.info(StringUtils.join("submitReport_appid:", appid, formId));
            OperateOption op = OperateOption.create();
            addApproveDesc(op);

            op.setVariableValue("currbizappid", appid);

            getView().setEnable(false, "btnok", "btncancel");
            OperationResult operationResult = null;
            // 单个审批单且界面有formId时在容器内打开审批单，否则直接提交
            String viewFormId = this.getView().getFormShowParameter().getFormId();
            // The outer size check means this branch sees exactly one bill. If the current view
            // has a form id, that bill opens in the approvebill container and operationResult
            // stays null, so the block below is skipped and closedCallBack handles the outcome.
            if (toSubmitBills.size() <= 1 && !StringUtils.isBlank(viewFormId)) {
                this.showApproveBillFormInContainer(toSubmitBills.get(0), formId, op, modelId);
            } else {
                operationResult = ApproveBillSubmitHelper.getInstance().submitApproveBillWithShowMessage(getView(),
                        appid, formId, rptInfo.getSubmitDims().getModelId(),new HashSet<>(toSubmitBills),op);
            }

            if (operationResult != null) {
                RptSubmitResult rptSubmitResult = new RptSubmitResult();
                String submitType = (String) getView().getFormShowParameter().getCustomParam("submitType");
                rptSubmitResult.setSubmitType(submitType);
                // A view without a form id shows the result notification itself.
                if (StringUtils.isBlank(viewFormId)){
                    showEpmOperationResult(operationResult);
                }
                //手动提交报表提交成功，更新退回状态
                Set<Long> pkIds = operationResult.getSuccessPkIds().stream().map(ConvertUtils::toLong).collect(Collectors.toSet());
                //保存提交信息到返回业务
                ApproveUtils.getInstance().saveSubmitInfos(pkIds);
                ApproveUtils.getInstance().saveApproveBillAuditType(pkIds);
                Set<Long> approveReportProcessIds = ApproveUtils.getInstance().getApproveReportProcessIds(pkIds);
                ApproveUtils.getInstance().updateRejectBillStatus(pkIds ,approveReportProcessIds);
                String passiveCommitMsg = "";
                // Each iteration overwrites the message, so the one from the last info is the one
                // returned.
                for (ApproveBillSubMitInfo approveBill : rptInfoList) {
                    passiveCommitMsg = CommitCommandUtil.checkChildPassiveCommit(approveBill, operationResult.getSuccessPkIds());
                }
                rptSubmitResult.setPassiveCommitMsg(passiveCommitMsg);
                // Success ids are cleared before the result is serialized for the parent, after
                // every use of them above.
                operationResult.setSuccessPkIds(new ArrayList<>(16));
                rptSubmitResult.setOpResult(SerializationUtils.toJsonString(operationResult));

                // The confirmation that children's reports are submitted with the parent appears
                // only for a view without a form id and a non-empty message.
                if(StringUtils.isBlank(viewFormId) && StringUtils.isNotEmpty(passiveCommitMsg)){
                    String title = ResManager.loadKDString("提交上级组织的报表会将下级组织未提交的报表一起提交，请确认。", "DimRangeSelect_2",  "epm-eb-formplugin");
                    ((ExcelFormView) getView()).showMessage(title,passiveCommitMsg,true);
                }
                // The parent receives the JSON of the submit type, the passive-commit message and
                // the result, and then the dialog closes.
                getView().returnDataToParent(SerializationUtils.toJsonString(rptSubmitResult));
                getView().close();
            }

        } else {
            getView().showTipNotification(ResManager.loadKDString("审批单创建失败。", "BgDimRangeSelect_1", "epm-eb-formplugin"));
        }
        log.info("submitReport_aftersubmitBills");
    }

    protected void addApproveDesc(OperateOption op) {
        // Collects non-empty row descriptions keyed by template id string, for example
        // {"11":"text"}, and passes the JSON as the descInfo option variable; a later row with the
        // same template overwrites an earlier one.
        DynamicObjectCollection entity = getModel().getEntryEntity("tempentry");
        Map<String, String> descMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : entity) {
            String approveDesc = dynamicObject.getString("approvedesc");
            if (StringUtils.isEmpty(approveDesc)) {
                continue;
            }
            DynamicObject temp = dynamicObject.getDynamicObject("tempnumber");
            descMap.put(temp.getString("id"),approveDesc);
        }
        op.setVariableValue("descInfo", SerializationUtils.toJsonString(descMap));
        log.info("submitReport_aftersubmitBills");
    }

    private void showApproveBillFormInContainer(Object id, String formId, OperateOption option,Long modelId) {
        // Opens the bill by primary key in the approvebill container, passing the description JSON
        // from the option and the model id; closing it triggers the dimrangeselect branch of
        // closedCallBack.
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.getOpenStyle().setTargetKey("approvebill");
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.setPkId(id);
        formShowParameter.setCustomParam("from", "dimrangeselect");
        formShowParameter.setCustomParam("descInfo", option.getVariableValue("descInfo"));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "dimrangeselect"));
        formShowParameter.setCustomParam("model",modelId);
        getView().showForm(formShowParameter);
    }

    private void checkPerm(ApproveBillSubMitInfo rptInfo) {
        // The view's app id is kept only when it is the BGRP app number; any other or missing id
        // is replaced by the one derived from the info. The permission service is then asked about
        // the submit button for this model, the current user, that app and the form.
        String appid = null;
        String formId = ApproveBillCommon.getFormId(rptInfo);
        IFormView view = this.getView();
        if (view != null) {
            appid = view.getFormShowParameter().getAppId();
        }
        if (appid == null || !appid.equals(ApplicationTypeEnum.BGRP.getAppnum())){
            appid = ApproveBillCommon.getAppId(rptInfo);
        }
        DispatchServiceHelper.invokeBizService(
                "epm", "eb", "EPMPermissionService",
                "checkPermission", new Object[]{rptInfo.getSubmitDims().getModelId(), UserUtils.getUserId(), AppMetadataCache.getAppInfo(appid).getId(), formId, "btn_submit"}
        );
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("switchdept".equals(actionId)) {
            String data = (String) closedCallBackEvent.getReturnData();
            // Applies the returned department data and reruns setOtherParams so the infos and the
            // page cache pick up the new values; null return data changes nothing.
            if (data != null) {
                IDataModel dataModel = getModel();
                Map<String, String> dataMap = SerializationUtils.fromJsonString(data, Map.class);
                BasicInfoHelper.setFormInfo(dataModel, getView(), dataMap);
                setOtherParams();
            }
        }else if("batchSet".equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }
            // The batch result is a JSON map. Its submitdesc, or an empty string when the key is
            // absent, is written to the description of every selected row; nothing changes without
            // a selection.
            Map<String,String> retData = (Map)SerializationUtils.fromJsonString(returnData.toString(),HashMap.class);
            EntryGrid entryGrid = (EntryGrid) this.getControl("tempentry");
            int[] rows = entryGrid.getSelectRows();
            if (rows.length == 0) {
                return;
            }
            String submitDesc = retData.getOrDefault("submitdesc","");
            for (int row:rows) {
                getModel().setValue("approvedesc",submitDesc,row);
            }
        } else if ("dimrangeselect".equals(actionId)) {
            if (closedCallBackEvent.getReturnData() != null) {
                Object returnData = closedCallBackEvent.getReturnData();
                // The returned map carries the submit result as a Base64-serialized
                // OperationResult under submitResult; a blank value shows a retry tip instead.
                Map<String,String> returnDataMap = (Map<String,String>) returnData;
                String submitResult = returnDataMap.get("submitResult");
                RptSubmitResult rptSubmitResult = new RptSubmitResult();
                if (StringUtils.isNotBlank(submitResult)) {
                    OperationResult operationResult = (OperationResult) SerializationUtils.deSerializeFromBase64(submitResult);

                    FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                    String submitType = (String) formShowParameter.getCustomParam("submitType");
                    // 判断核心框架非独立界面提交是否成功
                    if (!operationResult.isSuccess() || (operationResult.isShowMessage() && StringUtils.isNotBlank(operationResult.getMessage()))) {
                        rptSubmitResult.setOpResult( SerializationUtils.toJsonString(operationResult));
                    }
                    rptSubmitResult.setSubmitType(submitType);

                    List<Object> successPkIds = operationResult.getSuccessPkIds();
                    if (StringUtils.isBlank(this.getView().getFormShowParameter().getFormId())){
                        showEpmOperationResult(operationResult);
                    }
                    List<ApproveBillSubMitInfo> rptInfoList = getApproveBill();
                    if (CollectionUtils.isEmpty(rptInfoList)){
                        return;
                    }
                    String  passiveCommitMsg = "";
                    // As in submitBills, the message from the last info is the one kept.
                    for (ApproveBillSubMitInfo rptInfo : rptInfoList) {
                        passiveCommitMsg = CommitCommandUtil.checkChildPassiveCommit(rptInfo,successPkIds);
                    }
                    rptSubmitResult.setPassiveCommitMsg(passiveCommitMsg);
                    if(StringUtils.isBlank(this.getView().getFormShowParameter().getFormId()) && StringUtils.isNotEmpty(passiveCommitMsg)){
                        String title = ResManager.loadKDString("提交上级组织的报表会将下级组织未提交的报表一起提交，请确认。", "DimRangeSelect_2",  "epm-eb-formplugin");
                        ((ExcelFormView) getView()).showMessage(title,passiveCommitMsg,true);
                    }
                    getView().returnDataToParent(SerializationUtils.toJsonString(rptSubmitResult));
                    getView().close();
                } else {
                    getView().showTipNotification(ResManager.loadKDString("提交失败，请稍后再试。", "DimRangeSelect_0", "epm-eb-formplugin"));
                }

            }
            // The buttons disabled in submitBills are re-enabled whenever this callback fires,
            // even without return data.
            getView().setEnable(true, "btnok", "btncancel");
        }

    }

    public void showEpmOperationResult(OperationResult operationResult){
        // Shows a success notification on success and a tip otherwise. It uses the result's own
        // message when that message is marked for display and not blank, and a default submitted
        // or failed text otherwise.
        if (operationResult.isSuccess()) {
            // 当成功且想使用operationResult.getMessage()需要自定义message
            if (operationResult.isShowMessage() && StringUtils.isNotBlank(operationResult.getMessage())){
                this.getView().showSuccessNotification(operationResult.getMessage());
            }else {
                String title = ResManager.loadKDString("提交成功。", "ApproveBillList_001", "epm-eb-formplugin");
                this.getView().showSuccessNotification(title);
            }
        } else {
            if (operationResult.isShowMessage() && StringUtils.isNotBlank(operationResult.getMessage())){
                this.getView().showTipNotification(operationResult.getMessage());
            }else {
                String title = ResManager.loadKDString("提交失败。", "ApproveBillList_002", "epm-eb-formplugin");
                this.getView().showTipNotification(title);
            }
        }
    }
}
