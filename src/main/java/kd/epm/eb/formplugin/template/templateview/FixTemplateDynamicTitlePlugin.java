/*
 * Runs a dialog where the user maps rectangular title ranges of a fixed template area to column
 * dimensions, with split and prefix/suffix settings, and returns them to the parent form. On open,
 * a base64-serialized open pojo from the custom parameters is decoded once and cached; it supplies
 * the model, the selectable column dimensions and any existing titles. Stored titles are relative
 * offsets, so rows are rebuilt into absolute cell ranges here and turned back into offsets on
 * confirm. Edits are checked for duplicate dimension/range pairs, then for range containment and
 * overlap before the return pojo is sent back. Grid selection is mirrored into the parent's page
 * cache after row adds, deletes and cell clicks.
 */
package kd.epm.eb.formplugin.template.templateview;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.template.TitleSplitTypeEnum;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.SpreadAreaUtil;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.spread.template.afix.multisetting.FixTemplateDynLocalStringTitle;
import kd.epm.eb.spread.template.afix.multisetting.FixTemplateDynTitle;
import kd.epm.eb.spread.template.afix.multisetting.FixTemplateDynTitleOpenPojo;
import kd.epm.eb.spread.template.afix.multisetting.FixTemplateDynTitleReturnPojo;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 一维动态标题设置页面
 */
public class FixTemplateDynamicTitlePlugin extends AbstractFormPlugin implements CellClickListener {

    /**
     * 坐标分隔符
     */
    private static final String SPLIT_MARK = ":";
    /**
     * Decoded open parameters, filled on first use by getOrCreateFixTemplateDynTitleOpenPojo and
     * reused by later calls on this plugin instance.
     */
    private FixTemplateDynTitleOpenPojo fixTemplateDynTitleOpenPojo = null;

    /**
     * Lazy getter: returns the cached pojo if present, otherwise reads the
     * FIX_TEMPLATE_DYN_TITLE_OPEN_POJO custom parameter as a base64 string, deserializes it and
     * stores it in the field before returning it.
     */
    public FixTemplateDynTitleOpenPojo getOrCreateFixTemplateDynTitleOpenPojo() {
        if (fixTemplateDynTitleOpenPojo != null) {
            return fixTemplateDynTitleOpenPojo;
        }
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        String valueString = (String)customParams.get("FIX_TEMPLATE_DYN_TITLE_OPEN_POJO");
        fixTemplateDynTitleOpenPojo = (FixTemplateDynTitleOpenPojo)SerializationUtils.deSerializeFromBase64(valueString);
        return fixTemplateDynTitleOpenPojo;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 添加默认数据
        setDefaultData();
        // Runs after the default rows are filled, so the parent starts with this page's id and an
        // empty selection.
        clearCache();
    }

    //清除父页面的缓存
    public void clearCache(){
        // With no parent view nothing is published; otherwise the parent's page cache gets this
        // page id and an empty string under selectRows, the same keys cacheSelectRow and
        // afterAddRow fill with base64 row indexes.
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            IPageCache pageCache = parentView.getService(IPageCache.class);
            pageCache.put("pageid", this.getView().getPageId());
            pageCache.put("selectRows", "");
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // 注册事件
        addItemClickListeners("advcontoolbarap");
        // The confirm button needs a click listener so that both beforeClick (required-field
        // check) and click (validation and return) fire for it.
        addClickListeners("btnok");
        EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
        // Cell clicks on the entry grid feed cacheSelectRow, which keeps the parent's copy of the
        // selected rows current.
        entryGrid.addCellClickListener(this);
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 属性改变事件
        String name = e.getProperty().getName();
        // Only the first entry of the change set is read, so the checks below look at a single row
        // per event.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        DynamicObject rowEntity = getModel().getEntryRowEntity("entryentity", rowIndex);
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();

        if ("dimension".equals(name)) {
            // 列维度改变事件
            if (newValue == null){
                // A cleared dimension cannot clash with another row, so no duplicate check is
                // done.
                return;
            }
            String currentTitleRange = rowEntity.getString("titlerange");
            // 比较新值和原有值
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            // A clash needs another row with the same dimension and the same title range, where
            // the ranges are not both empty. Example: row 0 has range A1:C1 and dimension X;
            // setting row 1 (also A1:C1) to X shows the tip and restores row 1's previous
            // dimension.
            for (int i = 0; i < entryEntity.size(); i++) {
                if (rowIndex == i){
                    continue;
                }
                DynamicObject dynamicObject = entryEntity.get(i);
                String dimension = dynamicObject.getString("dimension");
                String titleRange = dynamicObject.getString("titlerange");
                if (Objects.equals(dimension, newValue) && StringUtils.equals(currentTitleRange , titleRange) && !StringUtils.isAllEmpty(currentTitleRange,titleRange)) {
                    // 弹出错误信息
                    this.getView().showTipNotification(ResManager.loadKDString("同一动态列区域取值列维度不能重复。",
                            "FixTemplateDynamicTitlePlugin_1",
                            "epm-eb-formplugin"));
                    // 还原之前的值到界面
                    getModel().setValue("dimension", oldValue, rowIndex);
                    // Stops at the first clash, since the value has already been put back.
                    return;
                }
            }
        } else if ("splittype".equals(name)) {
            // 拆分方式改变事件
            if (newValue == null || Objects.equals(TitleSplitTypeEnum.NONE.getType(),newValue)){
                // With no split type or the NONE type, a split count has no meaning, so the row's
                // count is cleared.
                getModel().setValue("splitcount", null, rowIndex);
            }
        } else if("titlerange".equals(name)){
            // 列区域改变事件
            if (newValue == null){
                // A cleared range cannot duplicate another row, so nothing is checked.
                return;
            }
            String currentDimension = rowEntity.getString("dimension");
            // 比较新值和原有值 判断是否重复
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            // Mirror of the dimension check: rejects the new range when another row already pairs
            // that same range with this row's dimension, and the dimensions are not both empty.
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject dynamicObject = entryEntity.get(i);
                if (rowIndex == i){
                    continue;
                }
                String titleRange = dynamicObject.getString("titlerange");
                String dimension = dynamicObject.getString("dimension");
                if (Objects.equals(titleRange, newValue) && StringUtils.equals(currentDimension , dimension) && !StringUtils.isAllEmpty(currentDimension,dimension)) {
                    // 弹出错误信息
                    this.getView().showTipNotification(ResManager.loadKDString("同一动态列区域取值列维度不能重复。",
                            "FixTemplateDynamicTitlePlugin_1",
                            "epm-eb-formplugin"));
                    // 还原之前的值到界面
                    getModel().setValue("titlerange", oldValue, rowIndex);
                    // Stops after restoring the old range so the same tip is not shown more than
                    // once.
                    return;
                }
            }
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Adds nothing beyond the base class handling.
        super.beforeItemClick(evt);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        // 按钮点击事件
        String key = ((Control) evt.getSource()).getKey();
        // Runs before click: each row must have a title range, a dimension and a split type,
        // otherwise the confirm click is cancelled and click never runs.
        if ("btnok".equals(key) ){
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            for (DynamicObject dynamicObject : entryEntity) {
                String titleRange = dynamicObject.getString("titlerange");
                String dimension = dynamicObject.getString("dimension");
                String splitType = dynamicObject.getString("splittype");
                if (StringUtils.isAnyEmpty(titleRange, dimension,splitType)){
                    // 弹出提示
                    this.getView().showErrorNotification(ResManager.loadKDString("请先按要求填写好动态列设置。",
                            "FixTemplateDynamicTitlePlugin_2",
                            "epm-eb-formplugin"));
                    // Cancelling here stops click from building a return pojo out of incomplete
                    // rows.
                    evt.setCancel(true);
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)){
            // Range containment or overlap errors show their own tip in validate; the dialog then
            // stays open with nothing returned.
            if (!this.validate()){
                return;
            }
            // 获取传入的参数对象
            FixTemplateDynTitleOpenPojo fixTemplateDynTitleOpenPojo = getOrCreateFixTemplateDynTitleOpenPojo();
            // 模板区域范围
            String areaRange = fixTemplateDynTitleOpenPojo.getAreaRangeString();
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            // 组装动态列标题集合
            List<FixTemplateDynTitle> fixTemplateDynTitles = new ArrayList<>(entryEntity.size());
            List<FixTemplateDynLocalStringTitle> fixTemplateDynLocalStringTitleList = new ArrayList<>(entryEntity.size());
            // areaRange是绝对坐标
            String[] split = areaRange.split(FixTemplateDynamicTitlePlugin.SPLIT_MARK);
            // The top-left cell of the template area is the origin that every title cell is
            // measured from.
            Point point = ExcelUtils.pos2Point(split[0]);
            for (DynamicObject dynamicObject : entryEntity) {
                FixTemplateDynTitle fixTemplateDynTitle = new FixTemplateDynTitle();
                // 将绝对坐标转换为相对坐标
                String titleRange = dynamicObject.getString("titlerange");
                String[] strings = titleRange.split(FixTemplateDynamicTitlePlugin.SPLIT_MARK);
                Point startPoint = ExcelUtils.pos2Point(strings[0]);
                Point endPoint = ExcelUtils.pos2Point(strings[1]);
                // 转换成相对position
                fixTemplateDynTitle.setTitleStartPosition(startPoint.x - point.x + SPLIT_MARK + (startPoint.y - point.y));
                fixTemplateDynTitle.setTitleEndPosition(endPoint.x - point.x + SPLIT_MARK + (endPoint.y - point.y));
                // The absolute range is kept too, next to the relative start and end offsets.
                fixTemplateDynTitle.setTitleRange(titleRange);
                fixTemplateDynTitle.setTitleDimension(dynamicObject.getString("dimension"));
                fixTemplateDynTitle.setTitleSplitType(dynamicObject.getString("splittype"));
                // The split count is copied even when the split type is NONE, in which case
                // propertyChanged has already cleared it.
                fixTemplateDynTitle.setTitleSplitCount(dynamicObject.getInt("splitcount"));
                ILocaleString prefixLocalString = dynamicObject.getLocaleString("prefix");
                ILocaleString suffixLocalString = dynamicObject.getLocaleString("suffix");
                // Only the locale value of prefix and suffix goes into the plain title fields, and
                // only when it is non-null; the full locale strings travel in the parallel list
                // below.
                if (prefixLocalString != null && prefixLocalString.getLocaleValue() != null) {
                    fixTemplateDynTitle.setTitlePrefix(prefixLocalString.getLocaleValue());
                }
                if (suffixLocalString != null && suffixLocalString.getLocaleValue() != null) {
                    fixTemplateDynTitle.setTitleSuffix(suffixLocalString.getLocaleValue());
                }
                fixTemplateDynTitles.add(fixTemplateDynTitle);

                // Built at the same index as its FixTemplateDynTitle, because setDefaultData pairs
                // the two lists by position when reloading.
                FixTemplateDynLocalStringTitle fixTemplateDynLocalStringTitle = new FixTemplateDynLocalStringTitle();
                fixTemplateDynLocalStringTitle.setPreTextLocaleString(prefixLocalString);
                fixTemplateDynLocalStringTitle.setSufTextLocaleString(suffixLocalString);
                fixTemplateDynLocalStringTitleList.add(fixTemplateDynLocalStringTitle);
            }
            FixTemplateDynTitleReturnPojo fixTemplateDynTitleReturnPojo = new FixTemplateDynTitleReturnPojo();
            fixTemplateDynTitleReturnPojo.setAreaRangeString(areaRange);
            fixTemplateDynTitleReturnPojo.setFixTemplateDynTitleList(fixTemplateDynTitles);
            fixTemplateDynTitleReturnPojo.setFixTemplateDynLocalStringTitleList(fixTemplateDynLocalStringTitleList);
            // 返回页面数据
            this.getView().returnDataToParent(fixTemplateDynTitleReturnPojo);
            this.getView().close();
        }
    }


    /**
     * Returns false with a tip when a range is outside the allowed area or overlaps another;
     * throws KDBizException when the open parameters are missing or are not "start:end" pairs.
     */
    public boolean validate(){
        // 获取传入的参数对象
        FixTemplateDynTitleOpenPojo fixTemplateDynTitleOpenPojo = getOrCreateFixTemplateDynTitleOpenPojo();
        Object startPosition = fixTemplateDynTitleOpenPojo.getStartPositionString();
        Object areaRange = fixTemplateDynTitleOpenPojo.getAreaRangeString();
        if (startPosition == null || areaRange == null){
            throw new KDBizException(ResManager.loadKDString("参数areaRange异常。",
                    "FixTemplateDynamicTitlePlugin_3",
                    "epm-eb-formplugin"));
        }
        String[] areaSplit = String.valueOf(areaRange).split(FixTemplateDynamicTitlePlugin.SPLIT_MARK);
        String[] positionSplit = String.valueOf(startPosition).split(FixTemplateDynamicTitlePlugin.SPLIT_MARK);
        // Exactly two parts are needed in each, because both indexes 0 and 1 are read below.
        if (areaSplit.length != 2 || positionSplit.length != 2){
            throw new KDBizException(ResManager.loadKDString("参数areaRange异常。",
                    "FixTemplateDynamicTitlePlugin_3",
                    "epm-eb-formplugin"));
        }
        // 获取动态标题的最大坐标
        String mixRowIndex = areaSplit[0].replaceAll("[a-zA-Z]", "");
        String maxColumnIndex = areaSplit[1].replaceAll("[^a-zA-Z]", "");
        //获取行作为动态标题行的row
        String rowPosition = positionSplit[1];
        // The allowed rows end where the title rows end. Example: area "B3:F20" with start
        // position "0:2" gives 3 + 2 - 1 = 4, so the allowed range ends at F4.
        int maxRowIndex = Integer.parseInt(mixRowIndex) + Integer.parseInt(rowPosition)-1;
        // 获取动态标题绝对行坐标
        Point point = ExcelUtils.pos2Point(areaSplit[0]);
        // The allowed range's start is moved past the row header width plus the first
        // start-position part, so title ranges cannot cover the row headers.
        String validPosition = ExcelUtils.xy2Pos(point.x + fixTemplateDynTitleOpenPojo.getRowHeaderSizeInteger() + Integer.parseInt(positionSplit[0]), point.y) + SPLIT_MARK
                + maxColumnIndex + maxRowIndex;
        //动态标题（area）必须完全包含于有效区域
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        for (DynamicObject dynamicObject : entryEntity) {
            // 绝对坐标
            String titleRange = dynamicObject.getString("titlerange");
            // Each row's range must be well-formed per FixTemplateProcessHelper and fully inside
            // validPosition; the first failure shows that range in a tip and stops validation.
            if (!FixTemplateProcessHelper.validateArea(titleRange) || !SpreadAreaUtil.isInArea(titleRange, validPosition)) {
                getView().showTipNotification(ResManager.loadResFormat("请输入%1内的有效区域。",
                        "FixTemplateDynamicTitlePlugin_7",
                        "epm-eb-formplugin",
                        validPosition));
                return false;
            }
        }
        //动态标题（area）不能重叠
        for (int i = 0; i < entryEntity.size(); i++) {
            String titleRange = entryEntity.get(i).getString("titlerange");
            for (int j = i + 1; j < entryEntity.size(); j++) {
                String validRange = entryEntity.get(j).getString("titlerange");
                // Identical ranges are exempt, so one range can carry several rows with different
                // dimensions, as propertyChanged allows; only partial overlaps are rejected.
                if (ExcelUtils.isOverlap(titleRange, validRange) && !StringUtils.equals(titleRange, validRange)) {
                    getView().showTipNotification(ResManager.loadResFormat("动态标题列区域%1与%2存在重叠的区域。",
                            "FixTemplateDynamicTitlePlugin_8",
                            "epm-eb-formplugin",
                            titleRange, validRange));
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
    }

    /**
     * The page cache wins because setDefaultData stores the model id there; without it, the id is
     * read from the open pojo.
     */
    @Override
    public Long getModelId() {
        String model = getPageCache().get("model");
        if (StringUtils.isNotEmpty(model)){
            return IDUtils.toLong(model);
        }
        return getOrCreateFixTemplateDynTitleOpenPojo().getModelIdLong();
    }


    /**
     * 设置默认数据。
     */
    public void setDefaultData(){
        // 1.缓存体系
        // 2.构造列维度下拉项
        // 3.回填已经设置的动态列标题信息
        // 获取传入的参数对象
        FixTemplateDynTitleOpenPojo fixTemplateDynTitleOpenPojo = getOrCreateFixTemplateDynTitleOpenPojo();
        // If the custom parameter did not deserialize to a pojo, the grid is left empty and no
        // controls are disabled.
        if (fixTemplateDynTitleOpenPojo == null) {
            return;
        }

        // A missing model id, column dimension list or row header size disables the content panel
        // and confirm button, since titles cannot be built or checked without them.
        if (!IDUtils.isNotNull(fixTemplateDynTitleOpenPojo.getModelIdLong())) {
            this.getView().showErrorNotification(ResManager.loadKDString("数据异常：体系为空请联系管理员。",
                    "FixTemplateDynamicTitlePlugin_4",
                    "epm-eb-formplugin"));
            this.getView().setEnable(false, "contentpanel", "btnok");
            return;
        }
        // Caches the model id so later getModelId calls, including the one in buildDimensionItem,
        // read it from the page cache.
        this.getPageCache().put("model",String.valueOf(fixTemplateDynTitleOpenPojo.getModelIdLong()));

        List<String> coldimStringList = fixTemplateDynTitleOpenPojo.getColdimStringList();
        if (coldimStringList == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("数据异常：列维度信息为空请联系管理员。",
                    "FixTemplateDynamicTitlePlugin_5",
                    "epm-eb-formplugin"));
            this.getView().setEnable(false, "contentpanel", "btnok");
            return;
        }
        // Fills the dimension combo before rows get values, so stored dimension numbers match
        // existing combo items.
        buildDimensionItem(coldimStringList);

        Integer rowHeaderSizeInteger = fixTemplateDynTitleOpenPojo.getRowHeaderSizeInteger();
        if (rowHeaderSizeInteger == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("数据异常：行标题信息为空请联系管理员。",
                    "FixTemplateDynamicTitlePlugin_6",
                    "epm-eb-formplugin"));
            this.getView().setEnable(false, "contentpanel", "btnok");
            return;
        }

        List<FixTemplateDynTitle> fixTemplateDynTitleList = fixTemplateDynTitleOpenPojo.getFixTemplateDynTitleList();
        // Nothing was set up before, so the dialog opens with an empty grid.
        if (CollectionUtils.isEmpty(fixTemplateDynTitleList)) {
            //动态列区域为空
            return;
        }
        List<FixTemplateDynLocalStringTitle> fixTemplateDynLocalStringTitleList = fixTemplateDynTitleOpenPojo.getFixTemplateDynLocalStringTitleList();

        // 开始赋值
        this.getModel().beginInit();
        int[] entryentities = this.getModel().batchCreateNewEntryRow("entryentity", fixTemplateDynTitleList.size());
        this.getModel().endInit();
        String areaRange = String.valueOf(fixTemplateDynTitleOpenPojo.getAreaRangeString());
        // 相对坐标加上区域起点 转成绝对坐标
        String[] areaSplit = areaRange.split(":");
        String areaStart = areaSplit[0];
        // Same origin as in click, used here in reverse to turn stored offsets back into cell
        // addresses.
        Point point = ExcelUtils.pos2Point(areaStart);
        //遍历动态列区域模板列set到界面的实体列表
        for (int i = 0; i < entryentities.length; i++) {
            FixTemplateDynTitle fixTemplateDynTitle = fixTemplateDynTitleList.get(i);
            String titleStartPosition = fixTemplateDynTitle.getTitleStartPosition();
            String titleEndPosition = fixTemplateDynTitle.getTitleEndPosition();
            // 0:1
            String[] startSplit = titleStartPosition.split(":");
            String[] endSplit = titleEndPosition.split(":");
            // Adds the "dx:dy" offset back onto the origin. Example: origin (2,3) and stored "2:0"
            // give point (4,3), which xy2Pos turns back into a cell address.
            String titleStart = ExcelUtils.xy2Pos(point.x + Integer.parseInt(startSplit[0]), point.y + Integer.parseInt(startSplit[1]));
            String titleEnd = ExcelUtils.xy2Pos(point.x + Integer.parseInt(endSplit[0]), point.y + Integer.parseInt(endSplit[1]));

            this.getModel().setValue("titlerange", titleStart + SPLIT_MARK + titleEnd, i);
            this.getModel().setValue("dimension", fixTemplateDynTitle.getTitleDimension(), i);
            this.getModel().setValue("splittype", fixTemplateDynTitle.getTitleSplitType(), i);
            this.getModel().setValue("splitcount", fixTemplateDynTitle.getTitleSplitCount(), i);
            // Fetches the locale-string entry at the same index; when none comes back, the plain
            // prefix and suffix are wrapped in new LocaleString objects instead.
            FixTemplateDynLocalStringTitle fixTemplateDynLocalStringTitle = LambdaUtils.getIndexTarget(fixTemplateDynLocalStringTitleList, i);
            if (fixTemplateDynLocalStringTitle == null){
                if (fixTemplateDynTitle.getTitlePrefix() != null){
                    this.getModel().setValue("prefix", new LocaleString(fixTemplateDynTitle.getTitlePrefix()), i);
                }
                if (fixTemplateDynTitle.getTitleSuffix() != null){
                    this.getModel().setValue("suffix", new LocaleString(fixTemplateDynTitle.getTitleSuffix()), i);
                }
            } else {
                this.getModel().setValue("prefix", fixTemplateDynLocalStringTitle.getPreTextLocaleString(), i);
                this.getModel().setValue("suffix", fixTemplateDynLocalStringTitle.getSufTextLocaleString(), i);
            }
        }


    }

    /**
     * Combo items show each dimension's name from the model cache and use the dimension number as
     * the stored value, in the order of the list passed in.
     */
    public void buildDimensionItem(List<String> dimensionNumbers) {
        // 设置下拉框中的值
        ComboEdit comboEdit = this.getControl("dimension");
        List<ComboItem> items = new ArrayList<>(dimensionNumbers.size());
        // The model id used here comes from getModelId, which setDefaultData has already cached in
        // the page cache.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        for (String number : dimensionNumbers) {
            items.add( new ComboItem(new LocaleString(modelCacheHelper.getDimension(number).getName()), number));
        }
        comboEdit.setComboItems(items);
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        // Only the first added row is published, as a one-element selection, so the parent treats
        // the new row as the selected one.
        int rowIndex = rowDataEntities[0].getRowIndex();
        int[] selectRows = new int[]{rowIndex};
        IFormView parentView = getView().getParentView();
        if (parentView != null){
            IPageCache pageCache = parentView.getService(IPageCache.class);
            pageCache.put("pageid", this.getView().getPageId());
            pageCache.put("selectRows", SerializationUtils.serializeToBase64(selectRows));
        }

    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // After a delete the grid's own selection is what gets published, so the parent does not
        // keep indexes of removed rows.
        this.cacheSelectRow();
    }

    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        this.cacheSelectRow();
    }

    public void cacheSelectRow(){
        EntryGrid entryGrid = this.getControl("entryentity");
        // The selected row indexes are sent as base64-serialized int arrays under selectRows,
        // paired with this page's id under pageid; with no parent view nothing is stored.
        int[] selectRows = entryGrid.getSelectRows();
        IFormView parentView = getView().getParentView();
        if (parentView != null){
            IPageCache pageCache = parentView.getService(IPageCache.class);
            pageCache.put("pageid", this.getView().getPageId());
            pageCache.put("selectRows", SerializationUtils.serializeToBase64(selectRows));
        }
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }
}
