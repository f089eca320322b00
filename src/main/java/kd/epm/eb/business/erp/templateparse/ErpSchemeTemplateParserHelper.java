/*
 * Drives an IErpSchemeTemplateParser over a template model in a fixed order: the template's
 * viewpoint members, then each page dimension's members, then the viewpoint members of every data
 * area. Each member is passed as a Member kind with its dimension number and position. The first
 * false returned by the parser ends the whole walk and skips every later section.
 */
package kd.epm.eb.business.erp.templateparse;

import java.util.List;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.enums.template.TemplateAreaEnum;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

/**
 * Walks the members a template names: its viewpoint members, its page members and the viewpoint
 * members of each data area, handing each to a parser.
 */
public class ErpSchemeTemplateParserHelper {

    private ErpSchemeTemplateParserHelper() {
    }

    public static void parseTemplateModel(ITemplateModel templateModel, IModelCacheHelper modelCache, IErpSchemeTemplateParser parser) {
        if (!viewpoints(templateModel.getViewpointmembentry(), null, null, parser)) {
            return;
        }
        List<IPageDimensionEntry> pages = templateModel.getPagemembentry();
        if (pages != null) {
            for (IPageDimensionEntry page : pages) {
                if (page.getDimension() == null || page.getMembers() == null) {
                    continue;
                }
                String dim = page.getDimension().getNumber();
                // The index restarts at 0 for each page dimension and advances for every member of
                // it.
                int index = 0;
                for (IDimensionMember member : page.getMembers()) {
                    if (!parser.parse(RangeF7PropertyCataEnum.Member, TemplateAreaEnum.PAGE, null, dim, member, index++, member.getType())) {
                        return;
                    }
                }
            }
        }
        List<IMultiAreaSetting> areas = templateModel.getAreaRanges();
        if (areas != null) {
            for (int i = 0; i < areas.size(); i++) {
                // Area viewpoints carry a null area and the area's list position as text, so the
                // second area is "1"; the template's own viewpoints carry neither.
                if (!viewpoints(areas.get(i).getAreaViewpointmembentry(), null, String.valueOf(i), parser)) {
                    return;
                }
            }
        }
    }

    private static boolean viewpoints(List<IViewPointDimensionEntry> entries, TemplateAreaEnum area, String areaIndex,
                                      IErpSchemeTemplateParser parser) {
        if (entries == null) {
            return true;
        }
        // The index advances only when an entry is passed on, so a skipped entry leaves no gap:
        // with entries A, (no member), B, entry B gets index 1.
        int index = 0;
        for (IViewPointDimensionEntry entry : entries) {
            if (entry.getDimension() == null || entry.getMember() == null) {
                continue;
            }
            if (!parser.parse(RangeF7PropertyCataEnum.Member, area, areaIndex, entry.getDimension().getNumber(),
                    entry.getMember(), index++, entry.getMember().getType())) {
                return false;
            }
        }
        return true;
    }
}
