/*
 * Drives the report display settings dialog: data unit, member display style and, for dynamic
 * reports only, empty row and column handling. When it opens, it removes long-name combo options
 * if the model has no long-name display parameters, and preselects values from the parent page
 * cache keyed by report process id, falling back to form parameters. On OK it stores the unit and
 * empty-line choices back into that cache and expands the single empty-line choice into separate
 * row and column settings. It then returns the values to the parent view and closes.
 */
package kd.epm.eb.formplugin.reportscheme.v2;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.member.f7.MemberParamsUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.DisplayUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description 编制系统-报表处理-报表设置-动态表设置
 */
public class ReportShowSettingPlugin extends AbstractFormPlugin {

    private static final String BTN_OK = "btn_ok";
    private static final String PANEL_EMPTY_LINE = "emptylinepanel";
    /**
     * Combo keys also act as cache key prefixes, with the report process id appended; for example,
     * process 42 uses "combo_unit42".
     */
    private static final String COMBO_UNIT = "combo_unit";
    private static final String COMBO_DIM_MEM = "combo_dimmem";
    private static final String COMBO_EMPTY_LINE = "combo_emptyline";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK); // 确定
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The empty-line panel is visible only when the reportType parameter equals the dynamic
        // template type.
        this.getView().setVisible(this.isDynamicReport(), PANEL_EMPTY_LINE); // 动态报表参数

        long reportProcessId = this.getReportProcessId();
        IPageCache parentPageCache = this.getView().getParentView().getPageCache();

        List<String> longNameNumKeys = DisplayUtils.getLongNameNumberKeyStringList();

        ComboEdit comboEdit = (ComboEdit) this.getControl(COMBO_DIM_MEM);
        List<String> longNameNumDisplayParams = MemberParamsUtils.getLongNameNumDisplayParamsByCache((Long) this.getCustomFormParam("model"));
        // With no long-name display parameters for the model, options whose values appear in
        // longNameNumKeys are removed. The remaining options keep their original order.
        if (CollectionUtils.isEmpty(longNameNumDisplayParams)) {
            List<ValueMapItem> comboItems = ((ComboProp) comboEdit.getProperty()).getComboItems();
            List<ComboItem> itemList = comboItems.stream().map(item -> {
                        if (longNameNumKeys.contains(item.getValue())) {
                            return null;
                        }
                        return new ComboItem(item.getName(), item.getValue());
                    })
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
            comboEdit.setComboItems(itemList);
        }


        // 数据单位（根据（当前JVM）缓存值默认选中）
        String cacheUnit = parentPageCache.get(COMBO_UNIT + reportProcessId);
        // A cached unit wins. Otherwise the defaultUnit parameter is prefixed with "btn_unit", so
        // a default of "X" selects "btn_unitX".
        if (StringUtils.isNotBlank(cacheUnit)) {
            this.getModel().setValue(COMBO_UNIT, cacheUnit);
        } else {
            String defaultUnit = (String) this.getFormCustomParam("defaultUnit");// 默认单位
            this.getModel().setValue(COMBO_UNIT, "btn_unit" + defaultUnit);
        }
        // 成员显示设置（编码、名称、名称编码），成员显示修改时不做记忆，仍默认使用父页面参数
        Integer showType = (Integer) this.getFormCustomParam("dimShowType");
        if (showType != null) {
            // An index that the enum cannot resolve throws, and the exception is swallowed, so the
            // combo keeps its default value.
            try {
                MemberDisplayTypeEnum memberDisplayTypeByIndex = MemberDisplayTypeEnum.getMemberDisplayTypeByIndex(showType);
                String btnKey = memberDisplayTypeByIndex.getBtnKey();
                // In effect the key is always set, except when long-name options were removed
                // above and the key is one of them; setting a value that was removed is avoided.
                if (CollectionUtils.isNotEmpty(longNameNumDisplayParams) || (CollectionUtils.isEmpty(longNameNumDisplayParams) && !longNameNumKeys.contains(btnKey))) {
                    this.getModel().setValue(COMBO_DIM_MEM, btnKey);
                }
            } catch (Exception ignored) {
            }
        }
        // 处理空行（根据（当前JVM）缓存值默认选中）
        String cacheEmptyLine = parentPageCache.get(COMBO_EMPTY_LINE + reportProcessId);
        // Empty-line handling has no parameter fallback; without a cached value the combo keeps
        // its default.
        if (StringUtils.isNotBlank(cacheEmptyLine)) {
            this.getModel().setValue(COMBO_EMPTY_LINE, cacheEmptyLine);
        }
    }

    /**
     * 获取报表处理ID
     */
    private long getReportProcessId() {
        return IDUtils.toLong(this.getFormCustomParam("reportProcessId"));
    }

    /**
     * 是否动态报表
     */
    private boolean isDynamicReport() {
        String reportType = (String) this.getFormCustomParam("reportType");
        // Returns false for a null reportType, since equals with a null argument returns false.
        return BgTemplateTypeEnum.DYNAMIC.getNumber().equals(reportType);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_OK.equals(key)) {
            // 缓存参数值（使用JVM缓存值无需持久化）
            long reportProcessId = this.getReportProcessId();
            IPageCache parentPageCache = this.getView().getParentView().getPageCache();
            String unit = this.getModel().getValue(COMBO_UNIT).toString();
            // The unit is cached under the same key that afterCreateNewData reads, so reopening
            // the dialog for this report process preselects it.
            parentPageCache.put(COMBO_UNIT + reportProcessId, unit);

            String dimMem = this.getModel().getValue(COMBO_DIM_MEM).toString();

            Map<String, String> map = new HashMap<>(3);
            map.put("unit", unit);
            map.put("dimShow", dimMem);
            // Non-dynamic reports return only unit and dimShow, with no empty-line keys.
            if (this.isDynamicReport()) {
                String emptyLine = this.getModel().getValue(COMBO_EMPTY_LINE).toString();
                parentPageCache.put(COMBO_EMPTY_LINE + reportProcessId, emptyLine);
                // Expands the choice into a row and a column setting. Hide-all hides both,
                // show-all shows both, and the row-only or column-only choices hide that axis and
                // show the other. Any other value adds neither key.
                if (emptyLine.equals("btn_hiddenallempty")) {
                    map.put("emptyLineRow", "btn_hideemptyrows");
                    map.put("emptyLineCol", "btn_hideemptycols");
                } else if (emptyLine.equals("btn_showallempty")) {
                    map.put("emptyLineRow", "btn_showemptyrows");
                    map.put("emptyLineCol", "btn_showemptycols");
                } else if (emptyLine.equals("btn_hideemptyrows")) {
                    map.put("emptyLineRow", emptyLine);
                    map.put("emptyLineCol", "btn_showemptycols");
                } else if (emptyLine.equals("btn_hideemptycols")) {
                    map.put("emptyLineRow", "btn_showemptyrows");
                    map.put("emptyLineCol", emptyLine);
                }
            }

            // The values are handed to the parent before the dialog closes, so the parent receives
            // them from this close.
            this.getView().returnDataToParent(map);
            this.getView().close();
        }
    }
}
