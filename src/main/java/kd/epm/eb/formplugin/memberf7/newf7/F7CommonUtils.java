/*
 * Supports a member-selection dialog by turning chosen member ids into rows of the selected-member
 * grid, keeping the selection in the page cache, unchecking tree nodes when the selection is
 * cleared, and building QFilter search conditions from typed text. addMember resolves ids through
 * the dimension (or its view) and the property cache carried by MemberF7Parameter, writes one grid
 * row per resolved member, then stores the same members through the ISelectedF7Cache helpers
 * getSelectedIdsFromCache, putSelectedMember and cacheSelectMember. clearMemberRange uses those
 * helpers in reverse: it reads the cached selection, unchecks the matching nodes, empties the
 * cache and deletes the grid rows.
 */
package kd.epm.eb.formplugin.memberf7.newf7;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.member.f7.F7Constant;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.compress.CompressUtils;
import kd.epm.eb.formplugin.memberf7.newf7.face.ISelectedF7Cache;
import kd.epm.eb.spread.template.TemplateRemoveHelper;

import org.jetbrains.annotations.NotNull;

public class F7CommonUtils implements ISelectedF7Cache {

    public final static Log log = LogFactory.getLog(F7CommonUtils.class);

    /**
     * Each call returns a new instance; the class has no instance fields, so any instance behaves
     * the same.
     */
    public static F7CommonUtils get() {
        return new F7CommonUtils();
    }

    /**
     * Maps a control key to a one-letter data type: lefttree gives A, treeproperty gives C,
     * entryentity gives B, and any other key falls back to A.
     */
    public static String getDataType(@NotNull Control control) {
        String controlKey = control.getKey();
        String dataType = "A";
        if ("lefttree".equals(controlKey)) {
            dataType = "A";
        } else if ("treeproperty".equals(controlKey)) {
            dataType = "C";
        } else if ("entryentity".equals(controlKey)) {
            dataType = "B";
        }
        return dataType;
    }

    /**
     * 是否变量：父节点为变量分类节点，或文本以@开头
     */
    public static boolean isVar(Map<String, Object> node) {
        // A null or empty node is never a variable.
        if (node == null || node.isEmpty()) return false;
        Long parentId = IDUtils.toLong(node.get("parentid"));
        if (F7Constant.VAR_TYPE_ID.compareTo(parentId) == 0
                || F7Constant.MULTI_VAR_ID.compareTo(parentId) == 0
                || F7Constant.SINGLE_VAR_ID.compareTo(parentId) == 0) {
            return true;
        }
        String text = (String) node.get("text");
        // The non-empty check keeps charAt(0) from throwing on an empty text; for example "@Year"
        // counts as a variable even when its parent is not a variable category.
        if (StringUtils.isNotEmpty(text) && text.charAt(0) == '@') {
            return true;
        }
        return false;
    }

    public void clearMemberRange(@NotNull IFormView view,
                                 @NotNull IDataModel dataModel,
                                 @NotNull IPageCache pageCache) {
        // The selection is read before cacheSelectMember(null) runs, because the ids to uncheck
        // come only from that cache.
        Map<String, Map<String, String>> selectData = getSelectedIdsFromCache(pageCache);
        unClearTreeNode(view, new ArrayList<>(selectData.keySet()), selectData);
        cacheSelectMember(pageCache, null);
        dataModel.deleteEntryData("entryentity");
    }

    public void unClearTreeNode(@NotNull IFormView view, List<String> nodes, Map<String, Map<String, String>> selectData) {
        if (nodes == null || nodes.isEmpty())
            return;

        // Sorts ids by their cached "ty" value: type C goes only to the property tree, other types
        // go to the member trees, and ids with no cache entry go to both lists because their
        // origin is unknown. Example: nodes ["1","2"] with only "1" cached as C gives propIds
        // ["1","2"] and memberIds ["2"].
        List<String> memberIds = Lists.newArrayListWithExpectedSize(nodes.size());
        List<String> propIds = Lists.newArrayListWithExpectedSize(nodes.size());
        for (String nodeId : nodes) {
            Map<String, String> propValues = selectData.get(nodeId);
            if (propValues != null) {
                String type = propValues.get("ty");
                if ("C".equals(type)) {
                    propIds.add(nodeId);
                } else {
                    memberIds.add(nodeId);
                }
            } else {
                memberIds.add(nodeId);
                propIds.add(nodeId);
            }
        }

        // Any of the three trees may be absent from the form; a null control or an empty id list
        // skips its uncheck call.
        TreeView treeView = view.getControl("lefttree");
        if (treeView != null && !memberIds.isEmpty())
            treeView.uncheckNodes(memberIds);

        TreeView propView = view.getControl("treeproperty");
        if (propView != null && !propIds.isEmpty())
            propView.uncheckNodes(propIds);

        // The variable tree receives the same ids as the member tree.
        TreeView varView = view.getControl("vartree");
        if (varView != null && !memberIds.isEmpty()) {
            varView.uncheckNodes(memberIds);
        }
    }

    public void showSelectedSize(@NotNull IFormView view, @NotNull IPageCache pageCache, int selectedSize) {
        String cacheAllSize = pageCache.get("CACHE_TREE_ALL");
        // The total comes from the CACHE_TREE_ALL entry and is 0 when that entry is missing; 3
        // selected with a cached total of 40 shows "(3/40)".
        int allSize = StringUtils.isNotEmpty(cacheAllSize)? Integer.parseInt(cacheAllSize) : 0;
        Label labSelected = view.getControl("selected");
        if (labSelected != null) {
            labSelected.setText(ResManager.loadResFormat("(%1/%2)", "", "epm-eb-formplugin", selectedSize, allSize));
        }
    }


    public void addMember(@NotNull IFormView view,
                          @NotNull IDataModel dataModel,
                          @NotNull IPageCache pageCache,
                          @NotNull Map<Long, Integer> members,
                          @NotNull Long modelId,
                          @NotNull Long dimensionId,
                          Long viewId,
                          @NotNull String controlKey,
                          @NotNull MemberF7Parameter f7Param) {
        if (members == null || members.isEmpty())
            return;
        // Map keys are member ids and values are scope (range) values; the first loop resolves
        // members, the second writes grid rows, so unresolved ids never create empty rows.
        boolean isLockRange = f7Param.isLockRangeSelect();
        boolean isShowLevel = f7Param.isShowLevel();
        int index = 0;

        List<SelectedMember> selMembers = Lists.newArrayListWithExpectedSize(members.size());
        Map<String, Map<String, String>> selectedMembers = Maps.newLinkedHashMapWithExpectedSize(members.size());

        IModelCacheHelper modelCacheHelper = f7Param.getModelCacheHelper();
        Dimension dimension = modelCacheHelper.getDimension(dimensionId);
        // When no view is found, members are resolved against the whole dimension instead.
        View _view = dimension.getView(viewId);
        MemberPropCache propCache = f7Param.getPropCache();

        for (Map.Entry<Long, Integer> entry : members.entrySet()) {
            SelectedMember member;
            // The system variable id is not looked up; it becomes a synthetic member of type E
            // numbered @SYS_CUR.
            if (F7Constant.ENTITY_SYSTEM_VAR_ID.compareTo(entry.getKey()) == 0) {
                member = new SelectedMember();
                member.setScope(entry.getValue());
                member.setType("E");
                member.setId(entry.getKey());
                member.setName(ResManager.loadKDString("当前成员", "DynamicTreeBuilder_1", "epm-eb-business"));
                member.setShowNumber("@SYS_CUR");
                member.setNumber("@SYS_CUR");
            } else if (_view != null) {
                member = SelectedMember.of(entry.getKey(), entry.getValue(), _view, propCache);
            } else {
                member = SelectedMember.of(entry.getKey(), entry.getValue(), dimension, propCache);
            }

            // Ids missing from the dimension or property cache are logged and skipped.
            if (member == null) {
                log.warn("member or propertyValue not find." + JSON.toJSONString(entry));
                continue;
            }
            selMembers.add(member);
        }

        if (!selMembers.isEmpty()) {
            // Rows are created in one batch between beginInit and endInit, and the index counter
            // pairs the k-th resolved member with the k-th returned row number.
            dataModel.beginInit();
            int[] rows = dataModel.batchCreateNewEntryRow(controlKey, selMembers.size());
            for (SelectedMember member : selMembers) {
                int rowIndex = rows[index++];
                dataModel.setValue("memberid", member.getId(), rowIndex);
                dataModel.setValue("name", member.getName(), rowIndex);
                // In EB mode the number column holds the internal number; otherwise it shows the
                // display number and the internal number goes to the interior column further down.
                if (f7Param.isEb()) {
                    dataModel.setValue("number", member.getNumber(), rowIndex);
                } else {
                    dataModel.setValue("number", member.getShowNumber(), rowIndex);
                }
                RangeEnum range = RangeEnum.getRangeByVal(member.getScope());

                if (range != null) {
                    // When the parent form is eb_floatsetting and a custom range list is set, a
                    // range missing from it is stored by name instead of index; with cusRange
                    // ["0","1"] and a range index of 2, the scope gets the range name.
                    if (isFloatSetting(view) && CollectionUtils.isNotEmpty(f7Param.getCusRange()) && !f7Param.getCusRange().contains(String.valueOf(range.getIndex()))) {
                        dataModel.setValue("scope", RangeEnum.getRangeByVal(range.getIndex()).getName(), rowIndex);
                    } else {
                        dataModel.setValue("scope", String.valueOf(range.getIndex()), rowIndex);
                    }
                    if (isShowLevel) {
                        // This call has no row index, so the level field's state follows the row
                        // processed last: enabled only for LEVEL or LEVEL_EXCLUDE.
                        view.setEnable(range == RangeEnum.LEVEL || range == RangeEnum.LEVEL_EXCLUDE, new String[]{"level"});
                    }
                }
                // Scope is locked per row when the parameter locks ranges or the member is a
                // property (type C).
                if (isLockRange || "C".equals(member.getType())) {
                    view.setEnable(false, rowIndex, new String[]{"scope"});
                }
                if (f7Param.isShowLevel() && f7Param.getRangeLevel() != null) {
                    Integer rangeLevel = f7Param.getRangeLevel().get(member.getId());
                    // Only a positive preset level is written; null or 0 leaves the level column
                    // untouched.
                    if (rangeLevel != null && rangeLevel > 0) {
                        member.setLevel(rangeLevel);
                        dataModel.setValue("level", member.getLevel(), rowIndex);
                    }
                }
                if (f7Param.isShowExclude()) {
                    if (f7Param.getExcludeMemberIds() != null && f7Param.getExcludeMemberIds().contains(member.getId())) {
                        member.setExclude(true);
                        dataModel.setValue("exclude", Boolean.TRUE, rowIndex);
                    }
                    // TemplateRemoveHelper decides, per parameter and member type, whether the
                    // exclude checkbox of this row is disabled.
                    if (TemplateRemoveHelper.getInstance().needSetNotEnableBoolan(f7Param, member.getType())) {
                        view.setEnable(Boolean.FALSE, rowIndex, new String[]{"exclude"});
                    }
                }
                // Types with no RangeF7PropertyCataEnum match leave the type column empty.
                RangeF7PropertyCataEnum typeEnum = RangeF7PropertyCataEnum.of(member.getType());
                if (typeEnum != null) {
                    dataModel.setValue("type", typeEnum.getIndex(), rowIndex);
                }
                if (!f7Param.isEb()) {
                    dataModel.setValue("interior", member.getNumber(), rowIndex);
                }
                // Members are collected in a linked map, so the cached selection keeps grid order.
                putSelectedMember(selectedMembers, member);
            }
            dataModel.endInit();
            view.updateView(controlKey);
        }
        //缓存选择成员
        cacheSelectMember(pageCache, selectedMembers);
        // These remove calls run after caching whether or not any row was added; the map cached
        // above is empty when no member resolved.
        ModelCacheContext.remove();
        MemberPropCacheService.remove();
    }

    private static boolean isFloatSetting(IFormView formView) {
        // Compares the parent view's entity id with eb_floatsetting.
        IFormView view = CommonServiceHelper.getParentView(formView);
        return "eb_floatsetting".equals(view.getEntityId());
    }


    /**
     * Returns null for empty input. Otherwise tries space-separated terms joined by OR, then
     * &-separated terms joined by AND, and finally one LIKE over number and name, plus shownumber
     * and simplename when flagged. Example: "cash a&b" gives cash OR (a AND b), because each
     * space-separated term is itself tried with &.
     */
    public static QFilter getSearchFilter(String searchText, boolean isShowShowNumber, boolean haSimpleName) {
        if (StringUtils.isEmpty(searchText)) return null;
        String _searchText = searchText.trim();

        _searchText = filterIllegality(_searchText);

        QFilter searchFilter = getSearchFilter(_searchText, " ", true, isShowShowNumber, haSimpleName);

        if (searchFilter == null) {
            searchFilter = getSearchFilter(_searchText, "&", false, isShowShowNumber, haSimpleName);
        }

        if (searchFilter == null) {
            searchFilter = new QFilter("number", QCP.like, "%" + _searchText + "%")
                    .or("name", QCP.like, "%" + _searchText + "%");

            if (isShowShowNumber) {
                searchFilter = searchFilter.or("shownumber", QCP.like, "%" + _searchText + "%");
            }
            if (haSimpleName) {
                searchFilter = searchFilter.or("simplename", QCP.like, "%" + _searchText + "%");
            }
        }
        return searchFilter;
    }

    /**
     * Full-width space and ampersand are turned into their ASCII forms so the space and & splits
     * below see them; % is dropped, and the " and " / " or " keys carry the (?i) flag syntax with
     * surrounding spaces.
     */
    private static final HashMap<String, String> replaceArgs = new HashMap<>();
    static {
        replaceArgs.put("　", " "); // 全角空格替换成半角空格
        replaceArgs.put("＆", "&");
        replaceArgs.put("%", "");
        replaceArgs.put("(?i) and ", "");
        replaceArgs.put("(?i) or ", "");
    }

    /**
     * 输入字符串过滤SQL非法字符串
     */
    public static String filterIllegality(String searchText) {
        // Null or empty text is returned unchanged.
        if (StringUtils.isEmpty(searchText)) return searchText;
        searchText = StringUtils.replace(searchText, replaceArgs);
        return searchText;
    }

    private static QFilter getSearchFilter(String searchText, String SEP_MARK, boolean isOr, boolean isShowShowNumber, boolean haSimpleName) {
        QFilter searchFilter = null;
        // indexOf must be greater than 0, so a separator only at the start does not split; "&abc"
        // returns null here and ends up as one plain LIKE term.
        if (searchText.indexOf(SEP_MARK) > 0) {
            String[] tmpStr = searchText.split(SEP_MARK);
            for (String s : tmpStr) {
                String _tmpStr = s.trim();
                // Empty pieces from repeated separators, as in "a  b", are skipped; if every piece
                // is empty the result stays null.
                if (StringUtils.isEmpty(_tmpStr)) continue;

                // Each piece is first tried as an &-joined group, so AND groups nest inside the OR
                // of spaces.
                QFilter tmpFilter = getSearchFilter(_tmpStr, "&", false, isShowShowNumber, haSimpleName);
                if (tmpFilter == null) {
                    tmpFilter = new QFilter("number", QCP.like, "%" + _tmpStr + "%")
                            .or("name", QCP.like, "%" + _tmpStr + "%");
                    if (isShowShowNumber) {
                        tmpFilter = tmpFilter.or("shownumber", QCP.like, "%" + _tmpStr + "%");
                    }
                    if (haSimpleName) {
                        tmpFilter = tmpFilter.or("simplename", QCP.like, "%" + _tmpStr + "%");
                    }
                }
                if (searchFilter == null) {
                    searchFilter = tmpFilter;
                } else {
                    if (isOr) {
                        searchFilter.or(tmpFilter);
                    } else {
                        searchFilter.and(tmpFilter);
                    }
                }
            }
        }

        return searchFilter;
    }



    /**
     * 获取选择或不选择的数据, key:id, value: {0:id, 1:number, 2:name, 3:null, 4:memberType}
     */
    public static Map<String, List<String>> getSelectedDataByCurrPage(IPageCache pageCache, BillList billList, boolean isSelected, String memberType) {

        if (pageCache == null || billList == null)
            return Collections.emptyMap();

        // Row indices are positions within the cached virtual page. Selected mode with no selected
        // rows returns nothing, while unselected mode with no selected rows returns every cached
        // row.
        int[] rows = billList.getEntryState().getSelectedRows();
        if (isSelected && (rows == null || rows.length == 0))
            return Collections.emptyMap();

        Map<String, List<String>> selectedData = Maps.newLinkedHashMap();

        String cacheData = pageCache.get("CACHE_VIRTUAL_PAGE_DATA");
        if (StringUtils.isNotEmpty(cacheData)) {
            // The cached page is stored compressed and unpacked into a list of row maps; list
            // position i is matched against the selected row indices.
            List<Map<String, Object>> pageData = CompressUtils.get().unCompress(cacheData, List.class);
            if (pageData != null) {
                Set<Integer> rowIndex = new HashSet<>(rows == null ? 0 : rows.length);
                if (rows != null) {
                    for (int row : rows) {
                        rowIndex.add(row);
                    }
                }
                for (int i = 0, in = pageData.size(); i < in; i++) {
                    Map<String, Object> data = pageData.get(i);
                    String id = IDUtils.toString(data.get("id"));
                    String number = (String) data.get("number");
                    String name = (String) data.get("name");
                    if (isSelected) {
                        // Example: a page of three rows with row 1 selected returns row 1 when
                        // isSelected is true and rows 0 and 2 otherwise; a repeated id keeps its
                        // first position but takes the later values.
                        if (rowIndex.contains(i))
                            selectedData.put(id, CollectionUtils.asList(id, number, name, null, memberType));
                    } else {
                        if (!rowIndex.contains(i))
                            selectedData.put(id, CollectionUtils.asList(id, number, name, null, memberType));
                    }
                }
            }
        }
        return selectedData;
    }

    public String getPropSettingString(MemberF7Parameter memberF7Parameter, IDataModel dataModel) {
        // The propsetting value is read only when an in-container parameter exists and custom
        // properties are both shown and allowed; otherwise null is returned.
        if (memberF7Parameter.getInContainerF7Param() != null
                && memberF7Parameter.isShowCustomProperty() && memberF7Parameter.canShowCustomProperty()) {
            return ObjUtils.getString(dataModel.getValue("propsetting"));
        } else {
            return null;
        }
    }
}
