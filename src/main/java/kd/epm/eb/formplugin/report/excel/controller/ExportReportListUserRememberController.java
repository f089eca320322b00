/*
 * Reads and saves four remembered settings of the report export page through UserRememberService.
 * Each call pairs a fixed key with the caller's keyGroup, so each group keeps its own values. The
 * class holds no state; the one instance comes from getInstance, and each call goes straight to
 * the service.
 */
package kd.epm.eb.formplugin.report.excel.controller;

import kd.epm.eb.business.userremember.entity.UserRememberEntity;
import kd.epm.eb.business.userremember.service.UserRememberService;

/**
 * What the report export page remembers for each user (per page, the key group): whether cells
 * are split, whether the page dimensions are exported, and the formats of the file and sheet names.
 */
public final class ExportReportListUserRememberController {

    /**
     * Each getter must use the same key as its saver, since the key and the keyGroup are what a
     * saved value is found by.
     */
    private static final String IS_DIVIDE_CELL = "isdividecell";
    private static final String IS_INCLUDE_PAGE_DIM = "isincludepagedim";
    private static final String FILE_NAME = "filename";
    private static final String SHEET_NAME = "sheetname";

    private static final ExportReportListUserRememberController INSTANCE = new ExportReportListUserRememberController();

    private ExportReportListUserRememberController() {
    }

    public static ExportReportListUserRememberController getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the service's entity as is; the caller pulls the remembered value out of it, and
     * what comes back when nothing was saved is up to the service.
     */
    public UserRememberEntity getIsDivideCell(String keyGroup) {
        return UserRememberService.getInstance().getUserRemember(IS_DIVIDE_CELL, keyGroup);
    }

    public UserRememberEntity getIsIncludePageDim(String keyGroup) {
        return UserRememberService.getInstance().getUserRemember(IS_INCLUDE_PAGE_DIM, keyGroup);
    }

    public UserRememberEntity getFileNameRemember(String keyGroup) {
        return UserRememberService.getInstance().getUserRemember(FILE_NAME, keyGroup);
    }

    public UserRememberEntity getSheetNameRemember(String keyGroup) {
        return UserRememberService.getInstance().getUserRemember(SHEET_NAME, keyGroup);
    }

    public void saveIsDivideCell(boolean isDivideCell, String keyGroup) {
        UserRememberService.getInstance().saveRemember(IS_DIVIDE_CELL, isDivideCell, keyGroup);
    }

    public void saveIsIncludePageDim(boolean isIncludePageDim, String keyGroup) {
        UserRememberService.getInstance().saveRemember(IS_INCLUDE_PAGE_DIM, isIncludePageDim, keyGroup);
    }

    /** Remembers the file name format (serialized). */
    public void saveFileNameRemember(String fileNameFormat, String keyGroup) {
        // The format arrives already serialized and is stored as given; nothing here parses or
        // checks it.
        UserRememberService.getInstance().saveRemember(FILE_NAME, fileNameFormat, keyGroup);
    }

    /** Remembers the sheet name format (serialized). */
    public void saveSheetNameRemember(String sheetNameFormat, String keyGroup) {
        UserRememberService.getInstance().saveRemember(SHEET_NAME, sheetNameFormat, keyGroup);
    }
}
