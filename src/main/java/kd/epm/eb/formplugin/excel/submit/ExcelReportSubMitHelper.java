package kd.epm.eb.formplugin.excel.submit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelOpenReportParams;
import kd.epm.eb.formplugin.excel.excelEntity.submit.ExcelDimRangeUserInfo;
import kd.epm.eb.formplugin.excel.excelEntity.submit.ExcelReportSubMitParams;
import kd.epm.eb.formplugin.excel.report.ExcelOpenReportHelper;

/**
 * The submit of the Excel add-in: its buttons on the task page (submit, batch submit, submit by
 * organisation, cancel), the approval bill it submits with the submit info, and the applier that
 * the bill names.
 */
public class ExcelReportSubMitHelper {

    /** The button of the submit parameters clicked on the task page, with the reports chosen; what the add-in shows. */
    public LinkedHashMap<String, Object> doOperate(ExcelReportSubMitParams reportSubmitParams, ExcelOpenReportParams openReportParams) {
        return new ExcelOpenReportHelper().operate(openReportParams, reportSubmitParams, null);
    }

    /** Makes and submits the approval bill of the submit info; what the add-in shows. */
    public LinkedHashMap<String, Object> doSubMit(ApproveBillSubMitInfo reportSubMitInfo) {
        return new LinkedHashMap<>(new ExcelDimRangeSelect().doSubMit(reportSubMitInfo).getOperateMaps());
    }

    /**
     * The applier of the bill: the current user (bos_user: name, phone, company, dept, position)
     * with the names of its company and department (bos_org) and, with the picture, its avatar;
     * null, with a tip on the view, when the user is not found.
     */
    public ExcelDimRangeUserInfo getSubmitUserInfo(IFormView view, boolean withPicture) {
        long userId = UserUtils.getUserId();
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id,name,phone,company,dept,position", new QFilter("id", "=", userId).toArray());
        if (user == null) {
            view.showTipNotification(ResManager.loadKDString("获取用户信息失败。", "EbAdjustBillEditPlugin_24", "epm-eb-formplugin"));
            return null;
        }
        ExcelDimRangeUserInfo userInfo = new ExcelDimRangeUserInfo();
        userInfo.setUserId(userId);
        userInfo.setUserName(user.getString("name"));
        userInfo.setPhone(user.getString("phone"));
        userInfo.setPosition(user.getString("position"));
        userInfo.setCompanyId(user.getLong("company"));
        userInfo.setDeptId(user.getLong("dept"));
        Map<Long, String> orgNames = new LinkedHashMap<>(2);
        List<Long> orgIds = new ArrayList<>(2);
        orgIds.add(userInfo.getCompanyId());
        orgIds.add(userInfo.getDeptId());
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,name", new QFilter("id", "in", orgIds).toArray())) {
            orgNames.put(org.getLong("id"), org.getString("name"));
        }
        userInfo.setCompanyName(orgNames.get(userInfo.getCompanyId()));
        userInfo.setDeptName(orgNames.get(userInfo.getDeptId()));
        if (withPicture) {
            userInfo.setPicUrl(UserServiceHelper.getUserAvatarPath(Collections.singletonList(userId), true).get(userId));
        }
        return userInfo;
    }
}
