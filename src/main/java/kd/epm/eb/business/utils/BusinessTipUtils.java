package kd.epm.eb.business.utils;

import kd.bos.dataentity.resource.ResManager;

/**
 * Texts of the business tips shown by several forms.
 */
public class BusinessTipUtils {

    private static final String PROJECT = "epm-eb-business";

    private BusinessTipUtils() {
    }

    /** The adjustment's lines may not name an internal company while the parameter is on. */
    public static String adjustICParam(String paramNumber) {
        return ResManager.loadResFormat("参数“%1”已启用，调整明细不允许录入往来组织。", "BusinessTipUtils_0", PROJECT, paramNumber);
    }

    /** The adjustment has lines with an internal company while the parameter is on. */
    public static String adjustICEntry(String paramNumber) {
        return ResManager.loadResFormat("参数“%1”已启用，存在录入了往来组织的调整明细，请修改后重试。", "BusinessTipUtils_1", PROJECT, paramNumber);
    }

    /** Title of the list of members that are controlled by the ERP distribution and cannot be moved. */
    public static String erpControlMemberAdjust() {
        return ResManager.loadKDString("以下成员受下发管控，不允许调整：", "BusinessTipUtils_2", PROJECT);
    }
}
