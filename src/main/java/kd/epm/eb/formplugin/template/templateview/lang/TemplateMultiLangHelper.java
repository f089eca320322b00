/*
 * Keeps a per-cell, per-language copy of the text a budget template's spreadsheet shows outside
 * its data areas. It holds that copy in the form's page cache as a Base64-serialized map from cell
 * key to a language-number-to-content map until it is saved. Button clicks open the language or
 * import dialogs, export, or reset; close events and sheet events then feed switchLanguage,
 * importDataCallback, multiLanguageInit and updateCellContent, which rewrite the cache and push
 * the chosen language's text into the sheet. Row and column changes, and area recalculation, move
 * the cached cell keys, and vanished cells are collected in a second cached set that
 * saveMultiLangData deletes. The selected language and a one-shot save flag also live in the page
 * cache, so instance fields hold only the model id, view and template model.
 */
package kd.epm.eb.formplugin.template.templateview.lang;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.inte.api.EnabledLang;
import kd.epm.eb.business.template.FixTemplateHelper;
import kd.epm.eb.business.template.TemplateFormulaUtil;
import kd.epm.eb.business.template.lang.TemplateMultiLangDao;
import kd.epm.eb.business.template.lang.TemplateMultiLangService;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.memberimport.LanguageHelper;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.ebSpread.util.DataAndJsonTranslator;
import kd.epm.eb.spread.command.event.CellValueEvent;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.domain.view.js.SpreadProperties;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.utils.AutoFloatHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class TemplateMultiLangHelper {

    /**
     * Base key of the toolbar button: itemClick matches this plus "_export", "_import" or
     * "_reset", and treats any other key, the bare button included, as a request to open the
     * language switch page.
     */
    public static final String BTN_MULTI_LANGUAGE = "btn_multilan";
    /**
     * Page-cache key of the language whose text the sheet currently shows; getSelectedLang fills
     * it from getCurrLang when it is blank.
     */
    public static final String SELECTED_LANG = "selected_lang";
    /**
     * 缓存多语言数据，key = cell -> Map(langNumber, content)，编辑多语言内容时临时存入缓存，暂不入库
     */
    public static final String MULTI_LANG_CACHE_KEY = "multi_lang_update_key";
    /**
     * 缓存删除多语言key
     */
    public static final String MULTI_LANG_DELETE_KEY = "multi_lang_delete_key";

    /**
     * Model id passed to every DAO and service call and to both dialogs; together with the
     * template id it scopes the stored rows.
     */
    private final long modelId;
    private final IFormView formView;
    private final ITemplateModel templateModel;

    public TemplateMultiLangHelper(long modelId, ITemplateModel templateModel, IFormView formView) {
        this.modelId = modelId;
        this.formView = formView;
        this.templateModel = templateModel;
    }

    /**
     * Only caches the selected language: getSelectedLang already stores getCurrLang when nothing
     * is cached, and the same value is then written again unchanged.
     */
    public void createMultiLangButton() {
        cacheSelectedLang(getSelectedLang());
    }

    public void itemClick(String key, ISpreadContainer spreadContainer) {
        switch (key) {
            case BTN_MULTI_LANGUAGE + "_export":
                exportData();
                break;
            case BTN_MULTI_LANGUAGE + "_import":
                importData();
                break;
            case BTN_MULTI_LANGUAGE + "_reset":
                reInitData(spreadContainer);
                break;
            default:
                showLangSwitchPage();
        }
    }

    /**
     * Opens the language picker as a modal dialog, passing the model and the language now shown;
     * the close callback names a handler class and an action key for routing the result.
     */
    private void showLangSwitchPage() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_template_lang_sel");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("model", modelId);
        showParameter.setCustomParam("currLang", getSelectedLang());
        CloseCallBack closeCallBack = new CloseCallBack("kd.epm.eb.formplugin.template.templateview.FixTemplateProcess",
                "templateMultiLangSelect");
        showParameter.setCloseCallBack(closeCallBack);
        formView.showForm(showParameter);
    }

    /**
     * Export receives only the model id, template id, template number and view, so edits still
     * held in the page cache are not passed to it.
     */
    private void exportData() {
        BgTemplate templateBaseInfo = templateModel.getTemplateBaseInfo();
        TemplateMultiLangExportHelper.exportData(modelId, templateBaseInfo.getId(), templateBaseInfo.getNumber(), formView);
    }

    /**
     * The import dialog gets the model and the template id and number; importDataCallback accepts
     * its result only as the string "SUCCESS".
     */
    private void importData() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_template_multilan_impo");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("model", modelId);
        showParameter.setCustomParam("templateId", templateModel.getTemplateBaseInfo().getId());
        showParameter.setCustomParam("templateNumber", templateModel.getTemplateBaseInfo().getNumber());
        CloseCallBack closeCallBack = new CloseCallBack("kd.epm.eb.formplugin.template.templateview.FixTemplateProcess",
                "templateMultiLangImport");
        showParameter.setCloseCallBack(closeCallBack);
        formView.showForm(showParameter);
    }

    /**
     * Only the exact string "SUCCESS" counts: the stored rows are then reloaded into the page
     * cache, replacing any unsaved edits there, and the sheet is redrawn in the selected language.
     * Null or any other return data does nothing.
     */
    public void importDataCallback(ClosedCallBackEvent evt, ISpreadContainer spreadContainer) {
        Object returnData = evt.getReturnData();
        if (returnData == null) {
            return;
        }
        if (returnData instanceof String && "SUCCESS".equals(returnData.toString())) {
            formView.showSuccessNotification(ResManager.loadKDString("导入成功。", "TemplateMultiLangHelper_15",
                    "epm-eb-formplugin", new Object[0]));
            Long templateId = templateModel.getTemplateBaseInfo().getId();
            loadMultiLangData(templateId);
            refreshMultiLangStyle(spreadContainer);
        }
    }

    /**
     * Reset drops the stored rows of this template and rebuilds them from the sheet's current
     * text; a template without an id is skipped.
     */
    private void reInitData(ISpreadContainer spreadContainer) {
        Long templateId = templateModel.getTemplateBaseInfo().getId();
        // 如果刚新建模板，则不用重新初始化
        if (IDUtils.isNull(templateId)) {
            return;
        }
        TemplateMultiLangDao.getInstance().deleteByTemplate(modelId, Collections.singletonList(templateId));
        // needSave true makes multiLanguageInit write the rebuilt cache back. The page cache is
        // not cleared, so cached cells keep their other languages and only the session language's
        // text is overwritten.
        initSpreadCell(spreadContainer, true);
    }

    /**
     * Ignores any return that is not a Map; the "lang" entry becomes the selected language and the
     * sheet is redrawn in it.
     */
    public void switchLanguage(ClosedCallBackEvent evt, ISpreadContainer spreadContainer) {
        Object returnData = evt.getReturnData();
        if (returnData == null) {
            return;
        }
        if (!(returnData instanceof Map)) {
            return;
        }
        Map<String, String> map = (Map<String, String>) returnData;
        String lang = map.get("lang");
        cacheSelectedLang(lang);
        refreshMultiLangStyle(spreadContainer);
    }

    /**
     * 初始化数据
     *
     * @param spreadContainer 电子表格
     * @param needSave        是否需要保存
     * @return true.已存入库，false.未入库，会下发sprd初始化数据
     */
    public boolean initSpreadCell(ISpreadContainer spreadContainer, boolean needSave) {
        // 还没有开启多语言时，不需要初始化数据
        if (!TemplateMultiLangService.getInstance().openMultiLang(modelId)) {
            return false;
        }
        // 已存在数据时，不需要重新初始化
        long templateId = templateModel.getTemplateBaseInfo().getId();
        if (!TemplateMultiLangDao.getInstance().exists(modelId, templateId)) {
            // 先存入缓存中
            formView.getPageCache().put("initNeedSave", String.valueOf(needSave));
            // The needSave flag is parked in the page cache because the sheet JSON is requested
            // under the key "multiLanguageInit" rather than returned here; multiLanguageInit reads
            // the flag and removes it.
            spreadContainer.getSpreadJson("multiLanguageInit");
            return false;
        }
        // Stored rows already exist, so the sheet is not read and nothing is saved.
        return true;
    }

    /**
     * 电子表格数据信息，在打开多语言开关时才触发，初始化电子表格数据，默认语言是当前语言
     *
     * @param param json数据
     */
    @SuppressWarnings("unchecked")
    public void multiLanguageInit(Object param) {
        if (!(param instanceof Map)) {
            return;
        }
        String spreadserial = ((Map<String, Object>) param).get("data") + "";
        JSONObject spreadJson = DataAndJsonTranslator.fromSpreadJson(spreadserial);
        JSONObject dataTable = DataAndJsonTranslator.getDataTable(spreadJson, "Sheet1");
        if (dataTable == null) {
            return;
        }
        // Initial text is filed under the session language from getCurrLang, not under the
        // language picked in the switch page.
        String lang = getCurrLang();
        // 初始化，是以前面所有语言为基准，所以不能删除原来记录和选择语言
        Map<String, Map<String, String>> multiLangList = getMultiLangListCache(formView.getPageCache());
        for (Map.Entry<String, Object> rowEntry : dataTable.entrySet()) {
            int row = Integer.parseInt(rowEntry.getKey());
            JSONObject columns = (JSONObject) rowEntry.getValue();
            for (Map.Entry<String, Object> columnEntry : columns.entrySet()) {
                int col = Integer.parseInt(columnEntry.getKey());
                if (FixTemplateHelper.isInDataRange(row, col, templateModel)) {
                    continue;
                }
                JSONObject column = (JSONObject) columnEntry.getValue();
                String content = column.getString("value");
                // 没有内容、公式等数据，不需要存数据库
                if (StringUtils.isNotBlank(content) && StringUtils.isBlank(column.getString("formula"))) {
                    // Example: a label with no formula at row 2, column 1 is stored under
                    // xy2Pos(1, 2) for the session language, replacing earlier text in that
                    // language while the cell's other languages stay.
                    String cell = ExcelUtils.xy2Pos(col, row);
                    multiLangList.computeIfAbsent(cell, k -> new HashMap<>(1))
                            .put(lang, content);
                }
            }
        }
        cacheMultiLangList(multiLangList, formView.getPageCache());
        // Flag parked by initSpreadCell; a missing flag parses as false, so such a callback only
        // updates the cache.
        boolean needSave = Boolean.parseBoolean(formView.getPageCache().get("initNeedSave"));
        // 表示有新数据，需要保存，不是原来已存在，则不需要重复存
        if (needSave) {
            long templateId = templateModel.getTemplateBaseInfo().getId();
            saveMultiLangData(templateId);
        }
        formView.getPageCache().remove("initNeedSave");
    }

    /**
     * 切换语言后，下发电子表格，刷新列头
     *
     */
    public void refreshMultiLangStyle(ISpreadContainer spreadContainer) {
        Map<String, Map<String, String>> multiLangListCache = getMultiLangListCache(formView.getPageCache());
        String currLang = getSelectedLang();
        if (MapUtils.isNotEmpty(multiLangListCache)) {
            List<Map<String, Object>> parameters = new ArrayList<>(multiLangListCache.size());
            for (Map.Entry<String, Map<String, String>> entry : multiLangListCache.entrySet()) {
                String cell = entry.getKey();
                if (MapUtils.isNotEmpty(entry.getValue())) {
                    // 语言切换后，直接更新电子表格的内容，如果所选语言没有内容，则取中文进行显示
                    Map<String, String> langMap = entry.getValue();
                    String content;
                    // Example: with langMap {zh_CN: "A"} and en_US selected the cell shows "A"; if
                    // the selected key exists but holds null, or neither key exists, the cell is
                    // set to an empty string.
                    if (!langMap.containsKey(currLang)) {
                        content = langMap.get("zh_CN");
                    } else {
                        content = langMap.get(currLang);
                    }
                    if (content == null) {
                        content = StringUtils.EMPTY;
                    }
                    // Here y is used as the row and x as the column, matching the key order of
                    // xy2Pos(col, row).
                    Point point = ExcelUtils.pos2Point(cell);
                    Map<String, Object> valMap = new HashMap<>();
                    valMap.put(SpreadProperties.UpdataValueMethod.R.k(), point.y);
                    valMap.put(SpreadProperties.UpdataValueMethod.C.k(), point.x);
                    valMap.put(SpreadProperties.UpdataValueMethod.V.k(), content);
                    parameters.add(valMap);
                }
            }
            // One batched update covers all cached cells; nothing is sent when the cache is empty.
            spreadContainer.updateCellValue(parameters);
        }
    }

    /**
     * 电子表格有单元格值改变时，更新数据到缓存中，保存的是当前所选语言的内容
     *
     * @param cellValueEvent 改变的单元格信息
     */
    public void updateCellContent(CellValueEvent cellValueEvent) {
        Object newValue = cellValueEvent.getNewValue();
        ECell eCell = cellValueEvent.getCell();
        // y row x col
        int r = eCell.getRow();
        int c = eCell.getCol();
        // 不支持数据区域，只支持非数据区域
        if (FixTemplateHelper.isInDataRange(r, c, templateModel)) {
            return;
        }
        String newValueStr;
        if (newValue == null) {
            newValueStr = null;
        } else {
            try {
                // A value whose string conversion throws is recorded as an empty string.
                newValueStr = String.valueOf(newValue);
            } catch (Exception e) {
                newValueStr = StringUtils.EMPTY;
            }
        }
        // Edits are filed under the selected language, so typing while another language is shown
        // changes only that language's text.
        String lang = getSelectedLang();
        // 修改时，缓存中存入所选语言的新内容
        Map<String, Map<String, String>> multiLangList = getMultiLangListCache(formView.getPageCache());
        String cell = ExcelUtils.xy2Pos(c, r);
        Map<String, String> langMap = multiLangList.computeIfAbsent(cell, k -> new HashMap<>(1));
        String oldValueStr = langMap.get(lang);
        // An empty edit on a cell that has no text in this language is ignored. Returning before
        // cacheMultiLangList also drops the empty map computeIfAbsent just added, because the
        // cache holds its own serialized copy.
        if (oldValueStr == null && StringUtils.isBlank(newValueStr)) {
            return;
        }
        // A null new value is stored as null, so refreshMultiLangStyle later shows an empty cell
        // instead of falling back to zh_CN.
        langMap.put(lang, newValueStr);
        cacheMultiLangList(multiLangList, formView.getPageCache());
    }

    /**
     * 保存更新后的数据到数据库
     *
     * @param templateId 模板id
     */
    public void saveMultiLangData(long templateId) {
        Map<String, Map<String, String>> multiLangList = getMultiLangListCache(formView.getPageCache());
        Set<String> delMultiLangSet = getDelMultiLang(formView.getPageCache());
        // Cells that are cached again, such as a key vacated by one shift and reused by another,
        // are not deleted. Example: deleted {X, Y} with Y cached sends only X. The trimmed set is
        // not written back to the page cache.
        delMultiLangSet.removeAll(multiLangList.keySet());
        TemplateMultiLangService.getInstance().update(modelId, templateId, multiLangList, delMultiLangSet);
    }

    /**
     * 加载数据值缓存
     *
     * @param templateId 模板id
     */
    public void loadMultiLangData(long templateId) {
        DynamicObjectCollection dataList = TemplateMultiLangDao.getInstance().queryByLang(modelId, templateId, null);
        Map<String, Map<String, String>> multiLangList = new LinkedHashMap<>(dataList.size());
        if (CollectionUtils.isNotEmpty(dataList)) {
            // Rows are grouped by cell: each row becomes a one-entry map, and rows that share a
            // cell are merged, a later row with the same language overwriting the earlier one.
            // When rows exist, the LinkedHashMap is replaced by the map Collectors.toMap builds,
            // which makes no order guarantee.
            multiLangList = dataList.stream()
                    .collect(Collectors.toMap(d -> d.getString("cell"), d -> {
                                String lang = d.getString("langnumber");
                                Map<String, String> data = new HashMap<>(1);
                                data.put(lang, d.getString("content"));
                                return data;
                            },
                            (m1, m2) -> {
                                m1.putAll(m2);
                                return m1;
                            }));
        }
        // Replaces the whole cached map, so unsaved edits are lost; the cached delete set is left
        // untouched.
        cacheMultiLangList(multiLangList, formView.getPageCache());
    }

    /**
     * 电子表格有添加行列/删除行列时，修改缓存的多语言的行列信息，真实清除操作是保存时
     *
     * @param indexes 操作的数据
     * @param isRow   是否是行
     * @param isAdd   true.添加，false.删除
     */
    public static void adjustMultiLangRowCol(List<Integer> indexes, boolean isRow, boolean isAdd, IPageCache pageCache) {
        if (CollectionUtils.isEmpty(indexes)) {
            return;
        }
        Map<String, Map<String, String>> multiLangList = getMultiLangListCache(pageCache);
        if (MapUtils.isEmpty(multiLangList)) {
            return;
        }
        Set<String> delMultiLangSet = getDelMultiLang(pageCache);
        // 升序排列，最小行/列
        List<Integer> optIndexList = new ArrayList<>(indexes);
        optIndexList.sort(Comparator.comparingInt(Integer::intValue));
        int min = optIndexList.get(0);
        TemplateFormulaUtil templateFormulaUtil = TemplateFormulaUtil.getInstance();
        Set<String> newCellSet = new HashSet<>(multiLangList.size());
        Set<String> oldCellSet = new HashSet<>(multiLangList.size());
        Map<String, Map<String, String>> replaceCellMap = new HashMap<>(multiLangList.size());
        for (Map.Entry<String, Map<String, String>> entry : multiLangList.entrySet()) {
            String cell = entry.getKey();
            Map<String, String> langMap = entry.getValue();
            String newCell = null;
            Point point = ExcelUtils.pos2Point(cell);
            if (isRow) {
                int row = point.y;
                if (row < min) {
                    continue;
                }
                // Insert example: indexes [5, 3] sort to [3, 5]; a cell on row 4 moves to row 6,
                // while one on row 2 stays. Every cell at or past the smallest index moves by the
                // full count of inserted rows.
                if (isAdd) {
                    int moveCount = optIndexList.size();
                    newCell = ExcelUtils.xy2Pos(point.x, row + moveCount);
                } else {
                    // 被删行，删除该内容，否则，判断是不是在被删行一下，需要处理
                    if (optIndexList.contains(row)) {
                        oldCellSet.add(cell);
                    } else {
                        // A cell after the deleted rows moves up by the count existLargerSums
                        // returns for its row; a zero count leaves it in place.
                        int moveCount = templateFormulaUtil.existLargerSums(row, optIndexList);
                        if (moveCount > 0) {
                            newCell = ExcelUtils.xy2Pos(point.x, row - moveCount);
                        }
                    }
                }
            } else {
                int col = point.x;
                if (col < min) {
                    continue;
                }
                // Columns follow the same rules as rows, using x in place of y.
                if (isAdd) {
                    int moveCount = optIndexList.size();
                    newCell = ExcelUtils.xy2Pos(col + moveCount, point.y);
                } else {
                    // 被删列，删除该内容，否则，判断是不是在被删列一下，需要处理
                    if (optIndexList.contains(col)) {
                        oldCellSet.add(cell);
                    } else {
                        int moveCount = templateFormulaUtil.existLargerSums(col, optIndexList);
                        if (moveCount > 0) {
                            newCell = ExcelUtils.xy2Pos(col - moveCount, point.y);
                        }
                    }
                }
            }
            // A moved cell's text goes under its new key, and the old key is marked for removal.
            if (newCell != null) {
                replaceCellMap.put(newCell, langMap);
                oldCellSet.add(cell);
                newCellSet.add(newCell);
            }
        }
        // 避免某些情况下，移动添加和删除之间相互冲突
        if (CollectionUtils.isNotEmpty(oldCellSet)) {
            if (CollectionUtils.isNotEmpty(newCellSet)) {
                // A key that is both vacated and a move target is kept out of removal, since
                // putAll below overwrites it with the moved text. Only keys left empty are removed
                // and added to the delete set that saveMultiLangData sends.
                oldCellSet.removeAll(newCellSet);
            }
            oldCellSet.forEach(multiLangList::remove);
            delMultiLangSet.addAll(oldCellSet);
            cacheDelMultiLang(delMultiLangSet, pageCache);
        }
        if (MapUtils.isNotEmpty(replaceCellMap)) {
            multiLangList.putAll(replaceCellMap);
        }
        cacheMultiLangList(multiLangList, pageCache);
    }

    /**
     * The map is serialized whole, so every change must be re-cached to last; objects returned by
     * the getters are fresh deserialized copies.
     */
    private static void cacheMultiLangList(Map<String, Map<String, String>> multiLangList, IPageCache pageCache) {
        pageCache.put(MULTI_LANG_CACHE_KEY, SerializationUtils.serializeToBase64(multiLangList));
    }

    private static Map<String, Map<String, String>> getMultiLangListCache(IPageCache pageCache) {
        String cache = pageCache.get(MULTI_LANG_CACHE_KEY);
        if (StringUtils.isNotBlank(cache)) {
            // The cast is unchecked; in this class only cacheMultiLangList writes this key. A
            // blank cache yields a new empty map.
            return (Map<String, Map<String, String>>) SerializationUtils.deSerializeFromBase64(cache);
        }
        return new LinkedHashMap<>(16);
    }

    private static void cacheDelMultiLang(Set<String> deleteCells, IPageCache pageCache) {
        pageCache.put(MULTI_LANG_DELETE_KEY, SerializationUtils.serializeToBase64(deleteCells));
    }

    private static Set<String> getDelMultiLang(IPageCache pageCache) {
        String cache = pageCache.get(MULTI_LANG_DELETE_KEY);
        if (StringUtils.isNotBlank(cache)) {
            // The cast is unchecked; in this class only cacheDelMultiLang writes this key. A blank
            // cache yields a new empty set.
            return (Set<String>) SerializationUtils.deSerializeFromBase64(cache);
        }
        return new HashSet<>(16);
    }

    private void cacheSelectedLang(String lang) {
        formView.getPageCache().put(SELECTED_LANG, lang);
    }

    /**
     * Falls back to the session language and caches it, so later calls keep the same value even if
     * the session language changes.
     */
    private String getSelectedLang() {
        String lang = formView.getPageCache().get(SELECTED_LANG);
        if (StringUtils.isBlank(lang)) {
            lang = getCurrLang();
            cacheSelectedLang(lang);
        }
        return lang;
    }

    /**
     * 模板重新计算固定区域时，检查语言，对缓存的语言数据外扩，返回新的语言缓存
     *
     * @return 返回外扩后的多语言多信息 【key = cell, key = Map（langNumber, content）】
     */
    public static Map<String, Map<String, String>> updateMultiLangMap(Map<String, Map<String, String>> multiLangMap,
                                                                      ITemplateModel templateModel, IEbSpreadManager spreadManager) {
        // Returns an immutable empty map, discarding the input, when there is no text or there are
        // no area settings. Otherwise cells inside an area rectangle go through
        // updateInDataRangeCell and the rest through updateOutDataRangeCell; on a key clash the
        // outside cells win.
        if (MapUtils.isEmpty(multiLangMap)) {
            return Collections.emptyMap();
        }
        List<IMultiAreaSetting> areaSettings = templateModel.getAreaRanges();
        if (CollectionUtils.isEmpty(areaSettings)) {
            return Collections.emptyMap();
        }
        // The copy starts with every cell; updateInDataRangeCell removes the cells it claims,
        // leaving the outside ones. The input map itself also loses entries through that method's
        // iterator.
        Map<String, Map<String, String>> outDataRangeCells = new HashMap<>(multiLangMap);
        Map<String, Map<String, String>> newMultiLangMap = updateInDataRangeCell(multiLangMap, templateModel, areaSettings, outDataRangeCells);
        updateOutDataRangeCell(templateModel, spreadManager, areaSettings, outDataRangeCells);
        newMultiLangMap.putAll(outDataRangeCells);
        return newMultiLangMap;
    }

    /**
     * 更新数据区域的单元格值，存在数据区域，则删除，返回新语言包，和非数据区域集合
     *
     * @param multiLangMap       原来的数据
     * @param templateModel      模板模型
     * @param areaSettings       区域数据
     * @param outDataRangeCells  输出参数，获取非数据区域数据，后续处理
     * @return 重新计算后的多语言值，或在数据区域的单元格数据
     */
    private static Map<String, Map<String, String>> updateInDataRangeCell(Map<String, Map<String, String>> multiLangMap,
                                                                          ITemplateModel templateModel, List<IMultiAreaSetting> areaSettings, Map<String, Map<String, String>> outDataRangeCells) {
        String overlap = null;
        // With several areas, the overlap kind later compared against "col" and "row" is computed
        // and the areas are sorted; a single area gets neither, so earlier results never shift.
        if (areaSettings.size() > 1) {
            overlap = FixTemplateHelper.checkRowColOverlapOnAreas(areaSettings);
            FixTemplateHelper.sortAreas(areaSettings);
        }
        // 保存当前区域下的数据范围，后面的区域移动时，影响前面区域重新计算数据
        Map<String, Map<String, String>> newMultiLangMap = new HashMap<>(multiLangMap.size());
        Map<String, Map<String, String>> areaMultiLangMap = new HashMap<>(multiLangMap.size());
        // Areas are walked from last to first. Each pass first folds the previous pass's results
        // into newMultiLangMap, then shifts them by this area's dimension counts when the areas
        // overlap.
        for (int i = areaSettings.size() - 1; i >= 0; i--) {
            // 将外扩的数据放入新对象中
            newMultiLangMap.putAll(areaMultiLangMap);
            areaMultiLangMap.clear();
            IMultiAreaSetting areaSetting = areaSettings.get(i);
            Map<String, List<PropertyObj>> propertyMap = areaSetting.getDimPropertys();
            // coldims becomes the number of header rows to compress and rowdims the number of
            // header columns; column property counts join coldims only when the float type is
            // neither 0 nor 1. Example: 2 column dims plus 1 property outside float gives 3.
            boolean isFloat = areaSetting.getFloatOnWhere() == 0 || areaSetting.getFloatOnWhere() == 1;
            int coldims = areaSetting.getColdims().size();
            int rowdims = areaSetting.getRowdims().size();
            if (propertyMap != null) {
                if (!isFloat) {
                    coldims += FixTemplateHelper.getPropertyCount(propertyMap, areaSetting.getColdims());
                }
                rowdims += FixTemplateHelper.getPropertyCount(propertyMap, areaSetting.getRowdims());
            }
            // 数据区域
            Point dataPoint = FixTemplateHelper.getAbsolutePosPoint(areaSetting.getAreaRange(),
                    areaSetting.getStartPosition());
            // An area whose absolute start point is unknown is skipped entirely, including the
            // shift of results gathered so far.
            if (dataPoint != null) {
                CellArea dataArea = new CellArea(areaSetting.getAreaRange());
                // 获取数据区域的范围
                int dataAreaRowStart = dataArea.getR();
                int dataAreaColStart = dataArea.getC();
                int dataAreaRowNum = dataArea.getRc();
                int dataAreaColNum = dataArea.getCc();
                Iterator<Map.Entry<String, Map<String, String>>> iterator = multiLangMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, Map<String, String>> entry = iterator.next();
                    String key = entry.getKey();
                    Map<String, String> langMap = entry.getValue();
                    CellArea area = new CellArea(key);
                    int row = area.getR();
                    int col = area.getC();
                    int newRow = area.getR();
                    int newCol = area.getC();
                    // 处理固化区域下维度分析范围，删除数据行列范围内的，否则，进行移动
                    if (FixTemplateHelper.isInDataRange(row, col, templateModel)) {
                        iterator.remove();
                        outDataRangeCells.remove(key);
                        continue;
                    }
                    // 多语言数据是否在数据范围内，如果在，则判断行列，处理行列内容数据
                    if (row >= dataAreaRowStart && col >= dataAreaColStart
                            && row < dataAreaRowStart + dataAreaRowNum
                            && col < dataAreaColStart + dataAreaColNum) {
                        // 在数据区域内的移除外扩单元格数据
                        outDataRangeCells.remove(key);
                        // 单元格所在的区域，是否在数据范围中，如果在，判断行列数字，区域范围大于列数，则在数据范围内
                        if (row >= dataPoint.y) {
                            // 区域范围小于列数，在列维度范围内，则压缩掉，并不是所有的都需要调整
                            if (row < dataPoint.y + coldims) {
                                iterator.remove();
                                continue;
                            }
                            // Example with dataPoint.y 5 and coldims 2: rows 5 and 6 were dropped
                            // above, row 8 becomes row 6, and row 4 keeps its row.
                            newRow = row - coldims;
                        }
                        // Columns follow the same rule, using dataPoint.x and rowdims.
                        if (col >= dataPoint.x) {
                            if (col < dataPoint.x + rowdims) {
                                iterator.remove();
                                continue;
                            }
                            newCol = col - rowdims;
                        }
                        // The cell is recorded under its compressed key but stays in the input
                        // map, so passes for earlier areas examine it again.
                        areaMultiLangMap.put(ExcelUtils.xy2Pos(newCol, newRow), langMap);
                    }
                }
                // 根据上次处理重叠区域时，处理新的区域数据，重叠列，行需要修改最开始行/列位置
                Set<String> newCellSet = new HashSet<>(newMultiLangMap.size());
                Set<String> oldCellSet = new HashSet<>(newMultiLangMap.size());
                Map<String, Map<String, String>> replaceCellMap = new HashMap<>(newMultiLangMap.size());
                for (Map.Entry<String, Map<String, String>> entry : newMultiLangMap.entrySet()) {
                    String oldCell = entry.getKey();
                    Map<String, String> langMap = entry.getValue();
                    CellArea area = new CellArea(oldCell);
                    int row = area.getR();
                    int col = area.getC();
                    int newRow = area.getR();
                    int newCol = area.getC();
                    // Example under "col" overlap with dataPoint.y 5 and coldims 2: a result on
                    // row 9 from a later area moves to row 7. Under "row" overlap columns shift by
                    // rowdims instead; any other overlap leaves keys unchanged.
                    if ("col".equals(overlap)) {
                        if (row >= dataPoint.y) {
                            newRow = row - coldims;
                        }
                    } else if ("row".equals(overlap)) {
                        if (col >= dataPoint.x) {
                            newCol = col - rowdims;
                        }
                    }
                    // 替换新的单元格
                    String newCell = ExcelUtils.xy2Pos(newCol, newRow);
                    if (!newCell.equals(oldCell)) {
                        replaceCellMap.put(newCell, langMap);
                        oldCellSet.add(oldCell);
                        newCellSet.add(newCell);
                    }
                }
                if (CollectionUtils.isNotEmpty(oldCellSet)) {
                    if (CollectionUtils.isNotEmpty(newCellSet)) {
                        // As in adjustMultiLangRowCol, a key that is both vacated and a target is
                        // not removed, because putAll below overwrites it.
                        oldCellSet.removeAll(newCellSet);
                    }
                    oldCellSet.forEach(newMultiLangMap::remove);
                }
                if (MapUtils.isNotEmpty(replaceCellMap)) {
                    newMultiLangMap.putAll(replaceCellMap);
                }
            }
        }
        // Results of the first area are added last, without any shift.
        newMultiLangMap.putAll(areaMultiLangMap);
        return newMultiLangMap;
    }

    /**
     * 更新多语言中，非数据区域的单元格
     *
     * @param templateModel      模板模型
     * @param spreadManager      spread模型
     * @param areaSettings       区域数据
     * @param outDataRangeCells  多语言的外扩单元格数据
     */
    private static void updateOutDataRangeCell(ITemplateModel templateModel, IEbSpreadManager spreadManager,
                                               List<IMultiAreaSetting> areaSettings,
                                               Map<String, Map<String, String>> outDataRangeCells) {
        // row[RxC], col[CxR]
        Pair<Boolean, Boolean> pair = FixTemplateHelper.canDeleteRowCol(areaSettings, templateModel);
        AutoFloatHelper autoFloatHelper = new AutoFloatHelper(null, spreadManager, null, templateModel);
        String overlapType = autoFloatHelper.checkRowColOverlap();
        // A true flag from canDeleteRowCol wins; otherwise removal is allowed unless the overlap
        // runs in that direction, e.g. a false left flag with overlap "row" forbids row removal.
        boolean canDeleteRow = pair.getLeft() ? pair.getLeft() : !"row".equals(overlapType);
        boolean canDeleteCol = pair.getRight() ? pair.getRight() : !"col".equals(overlapType);
        TemplateFormulaUtil templateFormulaUtil = TemplateFormulaUtil.getInstance();
        // 区域依次处理
        for (int i = areaSettings.size() - 1; i >= 0; i--) {
            IMultiAreaSetting areaSetting = areaSettings.get(i);
            Map<String, List<PropertyObj>> propertyMap = areaSetting.getDimPropertys();
            boolean isFloat = areaSetting.getFloatOnWhere() == 0 || areaSetting.getFloatOnWhere() == 1;
            int coldims = areaSetting.getColdims().size();
            int rowdims = areaSetting.getRowdims().size();
            if (propertyMap != null) {
                if (!isFloat) {
                    coldims += FixTemplateHelper.getPropertyCount(propertyMap, areaSetting.getColdims());
                }
                rowdims += FixTemplateHelper.getPropertyCount(propertyMap, areaSetting.getRowdims());
            }
            // The area's first cell reference, before the colon, identifies its MultiAreaManager;
            // areas without a matching manager are skipped.
            String areaIndex = areaSetting.getAreaRange().split(":")[0];
            Optional<MultiAreaManager> first = spreadManager.getMultiAreaManager().stream()
                    .filter(a -> areaIndex.equals(a.getAreaIndex()))
                    .findFirst();
            if (first.isPresent()) {
                // spread区域信息
                MultiAreaManager areaManager = first.get();
                // 维度值数量比较多
                List<Integer> rowIndexes = new ArrayList<>(coldims);
                List<Integer> colIndexes = new ArrayList<>(rowdims);
                if (canDeleteRow) {
                    // The rows taken as removed are the coldims rows just past the manager's Y
                    // end: Y_end 10 and coldims 2 give [12, 11]; columns use rowdims past X_end.
                    for (int k = coldims; k > 0; k--) {
                        rowIndexes.add(k + areaManager.getAreaRange().getY_end());
                    }
                }
                if (canDeleteCol) {
                    for (int k = rowdims; k > 0; k--) {
                        colIndexes.add(k + areaManager.getAreaRange().getX_end());
                    }
                }
                Set<String> newCellSet = new HashSet<>(outDataRangeCells.size());
                Set<String> oldCellSet = new HashSet<>(outDataRangeCells.size());
                Map<String, Map<String, String>> replaceCellMap = new HashMap<>(outDataRangeCells.size());
                // 依次处理每一行每一列数据，需要时移动
                for (Map.Entry<String, Map<String, String>> entry : outDataRangeCells.entrySet()) {
                    String oldCell = entry.getKey();
                    Map<String, String> langMap = entry.getValue();
                    CellArea area = new CellArea(oldCell);
                    int row = area.getR();
                    int col = area.getC();
                    int newRow = area.getR();
                    int newCol = area.getC();
                    // 判断是否在重叠移动的行数范围中
                    int rowSums = templateFormulaUtil.existLargerSums(row, rowIndexes);
                    if (rowSums != 0) {
                        newRow = row - rowSums;
                    }
                    int colSums = templateFormulaUtil.existLargerSums(col, colIndexes);
                    if (colSums != 0) {
                        newCol = col - colSums;
                    }
                    String newCell = ExcelUtils.xy2Pos(newCol, newRow);
                    // 存在变动，则进行移动，删除
                    if (!newCell.equals(oldCell)) {
                        replaceCellMap.put(newCell, langMap);
                        oldCellSet.add(oldCell);
                        newCellSet.add(newCell);
                    }
                }
                if (CollectionUtils.isNotEmpty(oldCellSet)) {
                    if (CollectionUtils.isNotEmpty(newCellSet)) {
                        oldCellSet.removeAll(newCellSet);
                    }
                    oldCellSet.forEach(outDataRangeCells::remove);
                }
                if (MapUtils.isNotEmpty(replaceCellMap)) {
                    outDataRangeCells.putAll(replaceCellMap);
                }
                // When neither rows nor columns can be removed, the index lists stay empty and
                // nothing moves, so the walk ends after the first matched area.
                if (!canDeleteRow && !canDeleteCol) {
                    return;
                }
            }
        }
    }

    /**
     * Matches the session language case-insensitively against the enabled languages and returns
     * the enabled entry's own spelling, so cache keys use that spelling; an unmatched language is
     * returned as it is.
     */
    public static String getCurrLang() {
        String currLang = ResManager.getLanguage();
        List<EnabledLang> enabledLangList = LanguageHelper.getEnabledLangList();
        for (EnabledLang enabledLang : enabledLangList) {
            if (enabledLang.getNumber().equalsIgnoreCase(currLang)) {
                return enabledLang.getNumber();
            }
        }
        return currLang;
    }

}
