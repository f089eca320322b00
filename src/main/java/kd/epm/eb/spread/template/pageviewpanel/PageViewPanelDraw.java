/*
 * Builds the page panel as plain maps for JSON. The caller constructs it with a view, a template
 * and a spread manager, sets the options, and then calls build. For each page dimension, build
 * filters the offered members and picks one through a fixed chain of fallbacks. It writes that
 * choice back into the spread manager's shared page-member and used-member maps, so the panel and
 * the sheet show the same members.
 */
package kd.epm.eb.spread.template.pageviewpanel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

/**
 * Draws the page panel of a report: one entry per page dimension (and, when asked, per hidden
 * dimension) with the members offered (when asked, those the user may read) and the one chosen. The
 * chosen members become the spread manager's page members (and the members it uses of their
 * dimensions); the panel is kept in the page cache ("pageViewPanel") for the form.
 */
public class PageViewPanelDraw {

    private final IFormView view;
    private final ITemplateModel templateModel;
    private final IEbSpreadManager spreadManager;
    /**
     * Maps a dimension number to a member number; build checks this first when choosing a member.
     */
    private Map<String, String> cellMember = new LinkedHashMap<>();
    /**
     * Maps a dimension number to a member id, which is looked up in the model cache when no cell
     * member is given.
     */
    private Map<String, Long> defaultDimMember = new LinkedHashMap<>();
    private String drillthrough_key;
    private Map<String, QFilter> extraQfilter = new LinkedHashMap<>();
    /**
     * When true, build loads each dimension's read-permitted member numbers and leaves out the
     * rest.
     */
    private boolean needCheckPerm;
    private boolean needlockpage;
    private boolean showHideDim;
    private Map<String, List<MemberCondition>> sysCurVarMemberMap = new LinkedHashMap<>();

    public PageViewPanelDraw(IFormView view, ITemplateModel templateModel, IEbSpreadManager spreadManager) {
        this.view = view;
        this.templateModel = templateModel;
        this.spreadManager = spreadManager;
    }

    /** Works out the panel; the page members of the spread manager follow the choice (drilled cell members first, then the default members). */
    public List<Map<String, Object>> build() {
        List<Map<String, Object>> panel = new ArrayList<>();
        // Without a template, build returns an empty panel and writes nothing to the page cache.
        if (templateModel == null) {
            return panel;
        }
        for (IPageDimensionEntry e : templateModel.getPagemembentry()) {
            if (e.getDimension() == null) {
                continue;
            }
            String dim = e.getDimension().getNumber();
            List<String> numbers = new ArrayList<>();
            // Null means no permission filter. With a set, a member number outside it is neither
            // listed nor kept as the choice.
            Set<String> permitted = needCheckPerm ? DimMembPermHelper.getPermMembNumbers(dim, templateModel.getModelId(),
                    templateModel.getTemplateBaseInfo().getBizModel(), templateModel.getDimemsionViews().get(dim), DimMembPermType.READ, true) : null;
            for (IDimensionMember m : e.getMembers()) {
                if (permitted == null || permitted.contains(m.getNumber())) {
                    numbers.add(m.getNumber());
                }
            }
            // Sources are tried in order: the drilled cell member, the default member id resolved
            // to its number, the spread manager's current page member, then the first listed
            // number. For example, with no cell member, a default id the cache does not know, and
            // a manager holding A: A is kept if permitted, otherwise the first listed number is
            // taken.
            String chosen = cellMember.get(dim);
            if (chosen == null && defaultDimMember.get(dim) != null) {
                Member member = ModelCacheContext.getOrCreate(templateModel.getModelId()).getMember(dim, templateModel.getDimemsionViews().get(dim), defaultDimMember.get(dim));
                chosen = member == null ? null : member.getNumber();
            }
            if (chosen == null && spreadManager != null && spreadManager.getPageViewDims().get(dim) != null) {
                chosen = spreadManager.getPageViewDims().get(dim).getNumber();
            }
            // This check runs after the first three sources. A pick from any of them that is not
            // permitted falls through to the first permitted number, or stays null when none is
            // listed.
            if (chosen != null && permitted != null && !permitted.contains(chosen)) {
                chosen = null;
            }
            // When the list is empty and no earlier source gave a member, chosen stays null and
            // the entry carries a null value.
            if (chosen == null && !numbers.isEmpty()) {
                chosen = numbers.get(0);
            }
            // The locked flag of every page-dimension entry follows needlockpage.
            panel.add(entry(dim, numbers, chosen, needlockpage));
            // Writes back only a non-null choice. The new PageViewDimMember replaces any earlier
            // one for the dimension, while the used-member set only gains the number.
            if (spreadManager != null && chosen != null) {
                spreadManager.getPageViewDims().put(dim, new PageViewDimMember(chosen, true));
                spreadManager.getAlldimensionWithMembers().computeIfAbsent(dim, k -> new LinkedHashSet<>()).add(chosen);
            }
        }
        // Hidden dimensions are fixed to their single member and always locked. They leave the
        // spread manager untouched.
        if (showHideDim) {
            for (IViewPointDimensionEntry e : templateModel.getHidedimentry()) {
                if (e.getDimension() != null && e.getMember() != null) {
                    List<String> numbers = new ArrayList<>();
                    numbers.add(e.getMember().getNumber());
                    panel.add(entry(e.getDimension().getNumber(), numbers, e.getMember().getNumber(), true));
                }
            }
        }
        if (view != null) {
            // Stores the entry maps as a JSON array under "pageViewPanel". Without a view, the
            // list is only returned.
            view.getPageCache().put("pageViewPanel", JSON.toJSONString(panel));
        }
        return panel;
    }

    /**
     * The keys "dimension", "members", "value" and "locked" make up each object in that JSON
     * array.
     */
    private static Map<String, Object> entry(String dim, List<String> members, String chosen, boolean locked) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("dimension", dim);
        entry.put("members", members);
        entry.put("value", chosen);
        entry.put("locked", locked);
        return entry;
    }

    public void setCellMember(Map<String, String> cellMember) {
        // A null map becomes an empty one so build can call get without a null check. The other
        // map setters do the same.
        this.cellMember = cellMember == null ? new LinkedHashMap<>() : cellMember;
    }

    public void setDefaultDimMember(Map<String, Long> defaultDimMember) {
        this.defaultDimMember = defaultDimMember == null ? new LinkedHashMap<>() : defaultDimMember;
    }

    public void setDrillthrough_key(String drillthroughKey) {
        this.drillthrough_key = drillthroughKey;
    }

    public void setExtraQfilter(Map<String, QFilter> extraQfilter) {
        this.extraQfilter = extraQfilter == null ? new LinkedHashMap<>() : extraQfilter;
    }

    public void setNeedCheckPerm(boolean needCheckPerm) {
        this.needCheckPerm = needCheckPerm;
    }

    public void setNeedlockpage(boolean needlockpage) {
        this.needlockpage = needlockpage;
    }

    public void setShowHideDim(boolean showHideDim) {
        this.showHideDim = showHideDim;
    }

    public void setSysCurVarMemberMap(Map<String, List<MemberCondition>> sysCurVarMemberMap) {
        this.sysCurVarMemberMap = sysCurVarMemberMap == null ? new LinkedHashMap<>() : sysCurVarMemberMap;
    }
}
