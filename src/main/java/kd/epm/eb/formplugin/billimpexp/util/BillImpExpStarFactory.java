package kd.epm.eb.formplugin.billimpexp.util;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.formplugin.bgadjust.impexp.AdjustImpExpUtil;
import kd.epm.eb.formplugin.billimpexp.star.BillExportStart;

/**
 * The export of a bill entity: an adjustment bill's (bgm_adjustbill, bgm_adjpstbill and the expense
 * budget's eb_adjustbill, eb_adjpstbill) exports its detail (adjdetailentity) without the columns
 * its import hides, so that the import reads the sheet again.
 */
public class BillImpExpStarFactory {
    private static final String DETAIL = "adjdetailentity";

    private BillImpExpStarFactory() {
    }

    /** The export of the bill entity with the parameters the page passes. */
    public static BillExportStart getExportStart(String billKey, Map<String, Object> params) {
        Set<String> hidden = new HashSet<>(16);
        if (billKey.startsWith("bgm_")) {
            hidden.addAll(AdjustImpExpUtil.getBgmHeadHiddenColumns());
            hidden.addAll(AdjustImpExpUtil.getBgmDetailHiddenColumns());
        } else {
            hidden.addAll(AdjustImpExpUtil.getHeadHiddenColumns());
            hidden.addAll(AdjustImpExpUtil.getDetailHiddenColumns());
        }
        return new BillExportStart(billKey, DETAIL, hidden);
    }
}
