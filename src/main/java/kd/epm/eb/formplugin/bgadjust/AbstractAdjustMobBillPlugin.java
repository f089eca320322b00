/*
 * Renders an adjustment bill's detail rows as a mobile layout built in code. On bind it toggles
 * two panels by report type, then showData loads the usable custom dimensions, decides whether
 * budget balance is shown, totals the four amounts per period and builds a tree of flex panels and
 * labels. That tree replaces the control whose key a subclass supplies. Rows are grouped by the
 * period field a subclass names, and each period gets a separator, a heading, a container holding
 * one strip per row, and a total strip. showData must run before the draw methods, because it
 * fills the custom dimension map, the balance flag and the per-period totals they read.
 */
package kd.epm.eb.formplugin.bgadjust;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.resource.ResUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.formplugin.bgadjust.ext.AdjustExtUtils;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 *
 * 动态添加字段抽象类
 *
 *
 */
public abstract class AbstractAdjustMobBillPlugin extends AbstractMobBillPlugIn{

	protected static final Log log = LogFactory.getLog(AbstractAdjustMobBillPlugin.class);
	/**
	 * Key of the detail entry collection on the bill; showData reads every drawn row from it.
	 */
	protected static final String ADJ_DETAIL_ENTITY = "adjdetailentity";
	/**
	 * Three system dimension keys followed by customdim1 through customdim50; subclasses may
	 * change the list through updateEntryEntityKeys, and no other method in this class reads it.
	 */
	protected List<String> entryEntityKeys = new ArrayList<>(Arrays.asList("Entity", "Account", "Metric", "customdim1","customdim2", "customdim3", "customdim4", "customdim5", "customdim6", "customdim7", "customdim8", "customdim9", "customdim10", "customdim11", "customdim12", "customdim13", "customdim14", "customdim15", "customdim16", "customdim17", "customdim18", "customdim19", "customdim20", "customdim21", "customdim22", "customdim23", "customdim24", "customdim25","customdim26",
			"customdim27", "customdim28", "customdim29", "customdim30", "customdim31", "customdim32", "customdim33", "customdim34", "customdim35", "customdim36", "customdim37", "customdim38", "customdim39", "customdim40", "customdim41", "customdim42",
			"customdim43", "customdim44", "customdim45", "customdim46", "customdim47", "customdim48", "customdim49", "customdim50"));

	/**
	 * Per-period totals keyed by period number, each value being four amounts joined by '|' in the
	 * order budget, adjustment, final, balance; written by showData and parsed back by
	 * showTotalAmount.
	 */
	private Map<String,String> dataMap;
	/**
	 * Set in showData from the control parameters for the model and bill type; when false, each
	 * caption column and value column, in rows and totals alike, leaves out its balance line.
	 */
	protected boolean isShowBudgetBalance;
	/**
	 * Custom dimensions usable by the bill, keyed 'customdim' plus an index; chosen in showData
	 * and read by drawDims to label each row.
	 */
	private Map<String, Dimension> customDimMap;
	@Override
	public void beforeBindData(EventObject e){
		super.beforeBindData(e);
		IDataModel model = this.getModel();
		DynamicObject dataEntity = model.getDataEntity();
		String reportType =  dataEntity.getString("model.reporttype");
		// Report type '7' shows bgmflex and hides bgflex, '6' does the reverse, and any other
		// value leaves both panels as they were; drawing then proceeds whatever the type.
		if("7".equals(reportType)){
			this.getView().setVisible(true, "bgmflex");
			this.getView().setVisible(false, "bgflex");
		}else if("6".equals(reportType)){
			this.getView().setVisible(false, "bgmflex");
			this.getView().setVisible(true, "bgflex");
		}
		// Runs on every bind, rebuilding the whole layout from the current data entity.
		showData(dataEntity);
	}

	/**
	 * Subclass hook for control values; showData calls it after the balance flag is set and before
	 * the empty check, so it runs even for a bill with no detail rows, but not when the model id
	 * is missing.
	 */
	public abstract void updateDataBeforeOpen(DynamicObject dynamicObject);
	/**
	 *
	 *  子类继承，更新维度控件key
	 *
	 */
	public void updateEntryEntityKeys(){

	}



	/**
	 * Reads the model id, custom dimensions and balance flag first, since every draw method below
	 * depends on them.
	 */
	public void showData(DynamicObject adjustBill){

		Long modelId = adjustBill.getLong("model.id");

		// With no model the method stops before touching the view, so nothing is drawn and the
		// fields keep whatever they held before.
		if(IDUtils.isNull(modelId)){
			return;
		}

		if (ModelUtil.isEbModel(modelId)) {
			// 非业务模型，取模型下的自定义维度的数据
			customDimMap = AdjustHelper.getCustomDimsByModel(modelId);
		} else {
			// 根据模型和业务模型信息，检查业务模型下被删除、禁用的自定义维度，获取真正可用的自定义维度
			Long bizModelId = adjustBill.getLong("bizmodel.id");
			customDimMap = AdjustHelper.getCustomDimsByBizModel(modelId, bizModelId);
		}

		String billType = adjustBill.getString("billtype");
		this.isShowBudgetBalance = ControlParamsSettingUtil.isShowBudgetBalance(modelId, billType, true);
		// 获取单据行数据
		DynamicObjectCollection detailList = adjustBill.getDynamicObjectCollection(ADJ_DETAIL_ENTITY);
		// 修改控件的值
		this.updateDataBeforeOpen(adjustBill);
		// An empty entry list leaves the view as it was: dataMap is not rebuilt and
		// updateControlMetadata is not called.
		if(CollectionUtils.isEmpty(detailList)){
			return;
		}

		// Rows are filtered for the current form before totals are built, so the totals and the
		// drawn strips cover the same rows.
		AdjustExtUtils.filterMobAdjustDetails(detailList, getView().getEntityId());

		// Rebuilt on each call, so totals never carry over from an earlier bind.
		this.dataMap = new HashMap<>(detailList.size());
		for (DynamicObject billDetail : detailList) {
			DynamicObject period = (DynamicObject) billDetail.get(this.getPeriodName());
			String periodNum = period.getString("number");
			// The four amounts are combined with add and no null checks, so each row is expected
			// to carry all of them.
			BigDecimal budgetData = (BigDecimal) billDetail.get("budgetdata");
			BigDecimal adjustData = (BigDecimal) billDetail.get("adjustdata");
			BigDecimal finalData = (BigDecimal) billDetail.get("finaldata");
			BigDecimal balanceData = (BigDecimal) billDetail.get("budgetbalance");
			// A later row of a period already seen adds its amounts to the stored ones. Example:
			// two rows in period M01 with budget 100 and 50 store budget 150 after the second row;
			// the split indexes 0 to 3 follow the order written below.
			if(this.dataMap.containsKey(periodNum)){
				String oldDataStr = this.dataMap.get(periodNum);
				String[] oldDataArr = oldDataStr.split("\\|");
				budgetData = budgetData.add(new BigDecimal(oldDataArr[0]));
				adjustData = adjustData.add(new BigDecimal(oldDataArr[1]));
				finalData = finalData.add(new BigDecimal(oldDataArr[2]));
				balanceData = balanceData.add(new BigDecimal(oldDataArr[3]));
			}
			// Stored with BigDecimal.toString and parsed back with new BigDecimal, so the running
			// sums keep full precision between rows.
			this.dataMap.put(periodNum, budgetData+"|"+adjustData+"|"+finalData+"|"+balanceData);
		}


		// 创建 FlexPanelAp，进入循环绘制 UI 体现
		FlexPanelAp flexPanelAp = new FlexPanelAp();
		// The same key is passed to updateControlMetadata below, so the tree built here replaces
		// the existing control with that key.
		flexPanelAp.setKey(this.getFlexPanelApId());
		flexPanelAp.setWidth(new LocaleString("100%"));
		// Grow and shrink of 0 keep the panel at its set width instead of stretching or squeezing
		// it.
		flexPanelAp.setGrow(0);
		flexPanelAp.setShrink(0);
		Margin margin = new Margin();
		margin.setLeft(("3px"));
		Style style = new Style();
		style.setMargin(margin);
		flexPanelAp.setStyle(style);
		// Fills the outer panel in place; it has to finish before createControl turns the metadata
		// into the control sent to the view.
		this.drawDetailFlexAp(detailList,flexPanelAp);
		// 更新 UI 展示
		this.getView().updateControlMetadata(this.getFlexPanelApId(), flexPanelAp.createControl());
	}

	/**
	 * Two passes: the first creates one empty container per distinct period, keyed with the index
	 * of that period's first row; the second draws each row. Creating all containers first means
	 * every row finds its period's container in the map.
	 */
	private void drawDetailFlexAp(DynamicObjectCollection detailList, FlexPanelAp flexPanelAp) {
		Map<String, FlexPanelAp> periodPlexMap = new HashMap<>(16);
		for (int i = 0; i < detailList.size(); i++) {
			// 遍历单据行实体，获取期间，相同的加到同一个 FlexPanelAp 中
			DynamicObject billDetail = detailList.get(i);
			DynamicObject period = (DynamicObject) billDetail.get(this.getPeriodName());
			String periodNumber = period.getString("number");
			// Only the first row of a period creates a container, so periods M01, M02, M01 yield
			// keys row_flexpannelap0 and row_flexpannelap1.
			if(!periodPlexMap.containsKey(periodNumber)){
				FlexPanelAp rowFlexPanelAp = createRowFlexPanelAp(i);
				periodPlexMap.put(periodNumber, rowFlexPanelAp);
			}
		}

		// 将遍历单据行实体，绘制入 rowFlexPanelAp 中
		for (int i = 0; i < detailList.size(); i++) {
			// 遍历单据行实体，获取期间，相同的加到同一个 FlexPanelAp 中
			DynamicObject billDetail = detailList.get(i);
			// Rows are drawn in list order; a row whose period appeared earlier goes into the
			// container that is already placed in the outer panel.
			this.drawRowBody(billDetail, flexPanelAp,periodPlexMap,i);
		}
	}
	/**
	 *
	 * 创建单行FlexPanelAp
	 *
	 * @param row
	 * @return
	 */
	private FlexPanelAp createRowFlexPanelAp(int row) {
		// The row index only makes the key unique; drawRowBody fills the container later.
		FlexPanelAp rowFlexPanelAp = new FlexPanelAp();
		rowFlexPanelAp.setKey("row_flexpannelap" + row);
		rowFlexPanelAp.setWidth(new LocaleString("100%"));
		rowFlexPanelAp.setGrow(0);
		rowFlexPanelAp.setShrink(0);
		// 堆叠方向为 row
		rowFlexPanelAp.setDirection("row");
		// 沿着垂直轴居中对齐，对齐方式为 justify_content 默认值
		rowFlexPanelAp.setJustifyContent("center");
		// 沿着水平轴居中对齐
		rowFlexPanelAp.setAlignItems("center");
		return rowFlexPanelAp;
	}

	/**
	 *
	 *  绘制每一行（不包括合计行）UI具体内容
	 *
	 * @param dynamicObject
	 * @param flexPanelAp
	 * @param periodPlexMap
	 * @param row
	 */
	private void drawRowBody(DynamicObject dynamicObject, FlexPanelAp flexPanelAp,Map<String, FlexPanelAp> periodPlexMap,int row) {
		// 单个页签的灰条
		FlexPanelAp bodyFlexPanelAp = new FlexPanelAp();
		// One strip per detail row: left half for dimension labels, right half for captions and
		// values, with a dashed bottom border below it.
		bodyFlexPanelAp.setKey("flex_panelAp" + row);
		Style style = new Style();
		Margin margin = new Margin();
		margin.setTop("10px");
		style.setMargin(margin);
		Border border = new Border();
		border.setBottom("1px_dashed_#e5e5e5");
		style.setBorder(border);
		Padding padding = new Padding();
		padding.setBottom("10px");
		padding.setLeft("10px");
		padding.setRight("10px");
		style.setPadding(padding);
		bodyFlexPanelAp.setWidth(new LocaleString("100%"));
		bodyFlexPanelAp.setGrow(0);
		bodyFlexPanelAp.setShrink(0);
		bodyFlexPanelAp.setDirection("row");
		bodyFlexPanelAp.setJustifyContent("center");
		bodyFlexPanelAp.setAlignItems("center");
		bodyFlexPanelAp.setStyle(style);


		// 左侧标签
		FlexPanelAp rowHeadFlexPanelAp = new FlexPanelAp();
		// drawDims sets the key, width and column direction itself; only the empty panel is
		// created here.
		this.drawDims(dynamicObject, rowHeadFlexPanelAp, row);
		// 添加左侧标签到行 FlexPanelAp 中，布局为左侧
		bodyFlexPanelAp.getItems().add(rowHeadFlexPanelAp);

		// 右侧实际内容
		FlexPanelAp rowEndFlexPanelAp = new FlexPanelAp();
		rowEndFlexPanelAp.setKey("flex_end" + row);
		rowEndFlexPanelAp.setWidth(new LocaleString("50%"));
		rowEndFlexPanelAp.setGrow(0);
		rowEndFlexPanelAp.setShrink(0);
		rowEndFlexPanelAp.setDirection("row");
		rowEndFlexPanelAp.setJustifyContent("space-between");
		rowEndFlexPanelAp.setAlignItems("center");

		// 调整前。。。的样式布局
		FlexPanelAp adjustNameFlex = new FlexPanelAp();
		// Captions and values are built as separate columns, and both add their lines in the same
		// order so each caption sits beside its amount.
		this.drawAdjustName(adjustNameFlex,row);

		// 数值的样式布局
		FlexPanelAp adjustValueFlex = new FlexPanelAp();
		this.drawAdjustValue(dynamicObject, adjustValueFlex,row);
		// 实际内容添加至右侧面板中
		rowEndFlexPanelAp.getItems().add(adjustNameFlex);
		rowEndFlexPanelAp.getItems().add(adjustValueFlex);
		// 将右侧添加至灰条中
		bodyFlexPanelAp.getItems().add(rowEndFlexPanelAp);


		// 每期间数据最后放在该期间最后
		DynamicObject period = (DynamicObject) dynamicObject.get(this.getPeriodName());
		String periodNumber = period.getString("number");
		// drawDetailFlexAp created a container for every period in the list, so this lookup finds
		// the one for this row's period.
		FlexPanelAp rowFlexPanelAp = periodPlexMap.get(periodNumber);
		rowFlexPanelAp.getItems().add(bodyFlexPanelAp);

		// True only for a period's first row. Before its container enters the outer panel, the
		// separator, period heading, container and total strip are appended in that order. Later
		// rows of the period land inside the container, which already sits above the total.
		// Example: periods M01, M02, M01 give line0, head0, container0 (rows 0 and 2), total0,
		// then line1, head1, container1 (row 1), total1.
		if(!flexPanelAp.getItems().contains(rowFlexPanelAp)){

				this.drawSplitLine(flexPanelAp,row);

				this.drawRowHead(dynamicObject,flexPanelAp,row);

				flexPanelAp.getItems().add(rowFlexPanelAp);

				// The total reads dataMap, which already holds the whole period, so it is right
				// even though later rows of the period are drawn after it.
				this.drawTotalFlexPanelAp(dynamicObject,flexPanelAp,row);

		}
	}



	/**
	 *
	 * 灰色分割线绘制
	 *
	 * @param flexPanelAp
	 * @param row
	 */
	private void drawSplitLine(FlexPanelAp flexPanelAp,int row){
		// A 5px tinted bar placed before each period group.
		FlexPanelAp lineFlexPanelAp = new FlexPanelAp();
		lineFlexPanelAp.setKey("line_flexpanelap" + row);
		lineFlexPanelAp.setWidth(new LocaleString("100%"));
		lineFlexPanelAp.setHeight(new LocaleString("5px"));
		lineFlexPanelAp.setGrow(0);
		lineFlexPanelAp.setShrink(0);
		lineFlexPanelAp.setBackColor("#F2F6F9");
		flexPanelAp.getItems().add(lineFlexPanelAp);
	}

	/**
	 *
	 *  期间绘制
	 *
	 */
	private void drawRowHead(DynamicObject dynamicObject, FlexPanelAp flexPanelAp,int row){
		// The heading shows the period's name, while grouping and totals use its number.
		FlexPanelAp headFlexPanelAp = new FlexPanelAp();
		headFlexPanelAp.setKey("row_head" + row);
		headFlexPanelAp.setWidth(new LocaleString("100%"));
		headFlexPanelAp.setGrow(0);
		headFlexPanelAp.setShrink(0);
		FlexPanelAp periodFlexPanelAp = new FlexPanelAp();
		periodFlexPanelAp.setWidth(new LocaleString("100%"));
		periodFlexPanelAp.setKey("period_flexpanelap" + row);
		periodFlexPanelAp.setJustifyContent("flex-start");
		Style periodStyle = new Style();
		Padding periodPadding = new Padding();
		periodPadding.setTop("5px");
		periodPadding.setLeft("10px");
		periodStyle.setPadding(periodPadding);
		periodFlexPanelAp.setGrow(0);
		periodFlexPanelAp.setShrink(0);


		// 期间Lable
		LabelAp periodLabel = new LabelAp();
		periodLabel.setKey("period_label" + row);
		periodLabel.setFontSize(14);
		periodLabel.setForeColor("#666666");
		DynamicObject period = (DynamicObject) dynamicObject.get(getPeriodName());
		String periodName = period.getString("name");
		periodLabel.setName(new LocaleString(periodName));
		// The padding style is attached to the inner period panel, not to the label.
		periodFlexPanelAp.setStyle(periodStyle);

		periodFlexPanelAp.getItems().add(periodLabel);
		headFlexPanelAp.getItems().add(periodFlexPanelAp);
		flexPanelAp.getItems().add(headFlexPanelAp);
	}
	/**
	 *
	 * 单行维度绘制
	 *
	 * @param dynamicObject
	 * @param rowHeadFlexPanelAp
	 * @param row
	 */
	private void drawDims(DynamicObject dynamicObject, FlexPanelAp rowHeadFlexPanelAp,int row){
		// Labels stack in a column inside the left half of the strip.
		rowHeadFlexPanelAp.setKey("row_head" + row);
		rowHeadFlexPanelAp.setWidth(new LocaleString("50%"));
		rowHeadFlexPanelAp.setGrow(0);
		rowHeadFlexPanelAp.setShrink(0);
		rowHeadFlexPanelAp.setDirection("column");

		//左侧标签 组织
		LabelAp entityLabel = new LabelAp();
		entityLabel.setKey("entity_label" + row);
		entityLabel.setFontSize(12);
		entityLabel.setForeColor("#999999");
		entityLabel.setAutoTextWrap(true);
		DynamicObject entity = (DynamicObject) dynamicObject.get("entity");
		// Entity and account labels are always added, with empty text when the row has no value;
		// metric, internal company and custom dimension labels are added only when a value is
		// present.
		if(entity != null){
			String entityName = entity.getString("name");
			// The resource pattern has a placeholder that loadLocale fills with the entity name.
			ILocaleString name = ResManager.getLocaleString("组织：%1", "EbAdjustMobBillPlugIn_5", "epm-eb-formplugin");
			name = ResUtils.loadLocale(name, entityName);
			entityLabel.setName((LocaleString) name);
		}else{
			entityLabel.setName(new LocaleString(""));
		}
		rowHeadFlexPanelAp.getItems().add(entityLabel);

		//左侧标签科目
		LabelAp accountLabel = new LabelAp();
		accountLabel.setKey("account_label" + row);
		accountLabel.setFontSize(12);
		accountLabel.setForeColor("#999999");
		accountLabel.setAutoTextWrap(true);
		DynamicObject account = (DynamicObject) dynamicObject.get("account");
		if(account != null){
			String accountName = account.getString("name");
			ILocaleString name = ResManager.getLocaleString("科目：%1", "EbAdjustMobBillPlugIn_6", "epm-eb-formplugin");
			name = ResUtils.loadLocale(name, accountName);
			accountLabel.setName((LocaleString) name);
		}else{
			accountLabel.setName(new LocaleString(""));
		}
		rowHeadFlexPanelAp.getItems().add(accountLabel);


		DynamicObject metric = (DynamicObject) dynamicObject.get("metric");


		// 模型下是否存在度量维
		if(metric != null){
			// 左侧标签度量
			String metricName = metric.getString("name");
			ILocaleString name = ResManager.getLocaleString("度量：%1", "EbAdjustMobBillPlugIn_7", "epm-eb-formplugin");
			name = ResUtils.loadLocale(name, metricName);
			LabelAp metricLabel = new LabelAp();
			metricLabel.setKey("metric_label" + row);
			metricLabel.setFontSize(12);
			metricLabel.setForeColor("#999999");
			metricLabel.setAutoTextWrap(true);
			metricLabel.setName((LocaleString) name);
			rowHeadFlexPanelAp.getItems().add(metricLabel);
		}

		// 内部公司
		if (dynamicObject.containsProperty(SysDimensionEnum.InternalCompany.getNumber().toLowerCase())
				&& dynamicObject.get(SysDimensionEnum.InternalCompany.getNumber().toLowerCase()) != null) {
			DynamicObject icObject = (DynamicObject) dynamicObject.get(SysDimensionEnum.InternalCompany.getNumber().toLowerCase());
			String icName = icObject.getString("name");
			ILocaleString name = ResManager.getLocaleString("%1：%2", "EbAdjustMobBillPlugIn_8", "epm-eb-formplugin");
			name = ResUtils.loadLocale(name, SysDimensionEnum.InternalCompany.getChineseName(), icName);
			LabelAp icLabel = new LabelAp();
			icLabel.setKey("ic_label" + row);
			icLabel.setFontSize(12);
			icLabel.setForeColor("#999999");
			icLabel.setAutoTextWrap(true);
			icLabel.setName((LocaleString) name);
			rowHeadFlexPanelAp.getItems().add(icLabel);
		}

		// 自定义维度
		for (int i = 1; i <= this.customDimMap.size(); i++) {
			DynamicObject customDim = (DynamicObject) dynamicObject.get("customdim" + i);
			if(customDim != null){
				Dimension dimension = this.customDimMap.get("customdim" + i);
				if(dimension != null){
					String customDimName = customDim.getString("name");
					ILocaleString name = ResManager.getLocaleString("%1：%2", "EbAdjustMobBillPlugIn_8", "epm-eb-formplugin");
					name = ResUtils.loadLocale(name, dimension.getName(), customDimName);
					LabelAp customDimLabel = new LabelAp();
					// The key joins row index and dimension index as digits, e.g. row 3 with
					// dimension 5 gives custom_dim_label35.
					customDimLabel.setKey("custom_dim_label" + row + i);
					customDimLabel.setFontSize(12);
					customDimLabel.setForeColor("#999999");
					customDimLabel.setAutoTextWrap(true);
					customDimLabel.setName((LocaleString) name);
					rowHeadFlexPanelAp.getItems().add(customDimLabel);
				}
			}
		}
	}
	/**
	 *
	 * 调整前，调整数，调整后布局
	 *
	 * @param adjustNameFlex
	 */
	private void drawAdjustName(FlexPanelAp adjustNameFlex,int row){
		// The caption column takes 35% of the right half, with a left border separating it from
		// the dimension labels.
		adjustNameFlex.setKey("adjust_name_flex" + row);
		adjustNameFlex.setWidth(new LocaleString("35%"));
		adjustNameFlex.setGrow(0);
		adjustNameFlex.setShrink(0);
		adjustNameFlex.setDirection("column");
		adjustNameFlex.setJustifyContent("center");
		adjustNameFlex.setAlignItems("flex-start");
		Border border = new Border();
		border.setLeft("1px_solid_#e5e5e5");
		Style style = new Style();
		Padding padding = new Padding();
		padding.setLeft("10px");
		style.setBorder(border);
		style.setPadding(padding);
		adjustNameFlex.setStyle(style);

		LabelAp balanceLabel = new LabelAp();
		balanceLabel.setKey("balance_label" + row);
		balanceLabel.setFontSize(12);
		balanceLabel.setForeColor("#ffaa56");
		balanceLabel.setName(new LocaleString(ResManager.loadKDString("预算余额:", "EbAdjustMobBillPlugIn_4", "epm-eb-formplugin")));
		Style balanceStyle = new Style();
		Margin balanceMargin = new Margin();
		balanceMargin.setBottom("3px");
		balanceStyle.setMargin(balanceMargin);
		balanceLabel.setStyle(balanceStyle);


		LabelAp budgetLabel = new LabelAp();
		budgetLabel.setKey("budget_label" + row);
		budgetLabel.setFontSize(12);
		budgetLabel.setForeColor("#ffaa56");
		budgetLabel.setName(new LocaleString(ResManager.loadKDString("调整前:", "EbAdjustMobBillPlugIn_0", "epm-eb-formplugin")));
		Style budgetStyle = new Style();
		Margin budgetMargin = new Margin();
		budgetMargin.setBottom("3px");
		budgetStyle.setMargin(budgetMargin);
		budgetLabel.setStyle(budgetStyle);

		LabelAp adjustLabel = new LabelAp();
		adjustLabel.setKey("adjust_label" + row);
		adjustLabel.setFontSize(12);
		adjustLabel.setForeColor("#ffaa56");
		adjustLabel.setName(new LocaleString(ResManager.loadKDString("调整数:", "EbAdjustMobBillPlugIn_1", "epm-eb-formplugin")));
		Style adjustStyle = new Style();
		Margin adjustMargin = new Margin();
		adjustMargin.setBottom("3px");
		adjustStyle.setMargin(adjustMargin);
		adjustLabel.setStyle(adjustStyle);

		LabelAp finalLabel = new LabelAp();
		finalLabel.setKey("final_label" + row);
		finalLabel.setFontSize(12);
		finalLabel.setForeColor("#ffaa56");
		finalLabel.setName(new LocaleString(ResManager.loadKDString("调整后:", "EbAdjustMobBillPlugIn_2", "epm-eb-formplugin")));
		Style finalStyle = new Style();
		Margin finalMargin = new Margin();
		finalMargin.setBottom("3px");
		finalStyle.setMargin(finalMargin);
		finalLabel.setStyle(finalStyle);

		// The balance caption comes first when enabled; the order balance, before, adjustment,
		// after matches drawAdjustValue and getDataSelf.
		if (isShowBudgetBalance) {
			adjustNameFlex.getItems().add(balanceLabel);
		}
		adjustNameFlex.getItems().add(budgetLabel);
		adjustNameFlex.getItems().add(adjustLabel);
		adjustNameFlex.getItems().add(finalLabel);
	}

	/**
	 *
	 * 调整前，调整数，调整后数据布局
	 *
	 * @param dynamicObject
	 * @param adjustValueFlex
	 * @param row
	 */
	private void drawAdjustValue(DynamicObject dynamicObject,FlexPanelAp adjustValueFlex,int row){
		// The value column takes the other 65% of the right half and aligns its lines to the end.
		adjustValueFlex.setKey("adjust_value_flex" + row);
		adjustValueFlex.setWidth(new LocaleString("65%"));
		adjustValueFlex.setGrow(0);
		adjustValueFlex.setShrink(0);
		adjustValueFlex.setDirection("column");
		adjustValueFlex.setAlignItems("flex-end");
		adjustValueFlex.setAlignContent("flex-end");

		LabelAp balanceDataLabel = new LabelAp();
		balanceDataLabel.setKey("balance_data_label" + row);
		balanceDataLabel.setFontSize(12);
		balanceDataLabel.setForeColor("#999999");
		// Per-row amounts come straight from the detail row and pass through getStringData, which
		// needs a non-null value.
		BigDecimal balanceData = (BigDecimal) dynamicObject.get("budgetbalance");
		balanceDataLabel.setName(new LocaleString(getStringData(balanceData)));
		Style balanceDataStyle = new Style();
		Margin balanceDataMargin = new Margin();
		balanceDataMargin.setBottom("3px");
		balanceDataStyle.setMargin(balanceDataMargin);
		balanceDataLabel.setStyle(balanceDataStyle);

		LabelAp budgetDataLabel = new LabelAp();
		budgetDataLabel.setKey("budget_data_label" + row);
		budgetDataLabel.setFontSize(12);
		budgetDataLabel.setForeColor("#999999");
		BigDecimal budgetData = (BigDecimal) dynamicObject.get("budgetdata");
		budgetDataLabel.setName(new LocaleString(getStringData(budgetData)));
		Style budgetDataStyle = new Style();
		Margin budgetDataMargin = new Margin();
		budgetDataMargin.setBottom("3px");
		budgetDataStyle.setMargin(budgetDataMargin);
		budgetDataLabel.setStyle(budgetDataStyle);

		LabelAp adjustDataLabel = new LabelAp();
		adjustDataLabel.setKey("adjust_data_label" + row);
		adjustDataLabel.setFontSize(12);
		adjustDataLabel.setForeColor("#999999");
		BigDecimal adjustData = (BigDecimal) dynamicObject.get("adjustdata");
		adjustDataLabel.setName(new LocaleString(getStringData(adjustData)));
		Style adjustDataStyle = new Style();
		Margin adjustDataMargin = new Margin();
		adjustDataMargin.setBottom("3px");
		adjustDataStyle.setMargin(adjustDataMargin);
		adjustDataLabel.setStyle(adjustDataStyle);

		LabelAp finalDataLabel = new LabelAp();
		finalDataLabel.setKey("labelap9"+row);
		finalDataLabel.setFontSize(12);
		finalDataLabel.setForeColor("#999999");
		BigDecimal finalData = (BigDecimal) dynamicObject.get("finaldata");
		finalDataLabel.setName(new LocaleString(getStringData(finalData)));
		Style finalDataStyle = new Style();
		Margin finalDataMargin = new Margin();
		finalDataMargin.setBottom("3px");
		finalDataStyle.setMargin(finalDataMargin);
		finalDataLabel.setStyle(finalDataStyle);

		// Same gate and order as the captions in drawAdjustName, so the Nth value lines up with
		// the Nth caption.
		if (isShowBudgetBalance) {
			adjustValueFlex.getItems().add(balanceDataLabel);
		}
		adjustValueFlex.getItems().add(budgetDataLabel);
		adjustValueFlex.getItems().add(adjustDataLabel);
		adjustValueFlex.getItems().add(finalDataLabel);
	}


	/**
	 *
	 *  显示合计行的具体资源
	 */
	public void drawTotalFlexPanelAp(DynamicObject dynamicObject, FlexPanelAp flexPanelAp,int count){
		// count is the index of the period's first row, so every key built here is unique per
		// period.
		FlexPanelAp flexPanelAP = new FlexPanelAp();// 单独页签的灰条样式，比如说合计的灰条
		FlexPanelAp totalFlexPanelAp = new FlexPanelAp();// 左侧标题
		FlexPanelAp endFlex = new FlexPanelAp();// 右侧标题（具体内容）
		FlexPanelAp dataFlexPanelAp = new FlexPanelAp();// 调整前,调整数，调整后布局
		FlexPanelAp finalDataFlex = new FlexPanelAp();// 合计中的调整前，调整数，调整后数据布局

		flexPanelAP.setKey("flexPanelAP" + count);// flexPanelAp的key值
		Style style_panelAp = new Style();// 设置样式
		Margin margin_panelAp = new Margin();// 布局
		margin_panelAp.setTop("10px");
		margin_panelAp.setBottom("10px");
		style_panelAp.setMargin(margin_panelAp);// 合计标签上灰条的布局
		Padding padding = new Padding();
		padding.setLeft("10px");
		padding.setRight("10px");
		style_panelAp.setPadding(padding);// 合计标签左右空隙
		flexPanelAP.setWidth(new LocaleString("100%"));
		flexPanelAP.setGrow(0);
		flexPanelAP.setShrink(0);
		flexPanelAP.setDirection("row");
		flexPanelAP.setJustifyContent("center");
		flexPanelAP.setAlignItems("center");
		flexPanelAP.setStyle(style_panelAp);

		// The right half of the total strip is laid out like a row's right half, 50% wide with
		// captions and values spaced apart, so total amounts align with row amounts above.
		endFlex.setKey("endFlex"+count);
		endFlex.setWidth(new LocaleString("50%"));
		endFlex.setGrow(0);
		endFlex.setShrink(0);
		endFlex.setDirection("row");
		endFlex.setJustifyContent("space-between");
		endFlex.setAlignItems("center");

		//合计 左面标
		this.showTotalFlexAp(totalFlexPanelAp,count);
		//合计  右侧标签
		this.getDataSelf(dataFlexPanelAp,count);
		//  右侧标签，下面数据
		this.showTotalAmount(dynamicObject, finalDataFlex,count);
		//  放入右侧区间中
		endFlex.getItems().add(dataFlexPanelAp);
		endFlex.getItems().add(finalDataFlex);
		//  把左侧标题放入合计标签灰条中
		flexPanelAP.getItems().add(totalFlexPanelAp);
		//  把右侧区间放入合计标签灰条中
		flexPanelAP.getItems().add(endFlex);
		// 把合计标签灰条放入总FlexPanelAp中
		flexPanelAp.getItems().add(flexPanelAP);
	}


	/**
	 *
	 *  显示合计Label标签
	 */
	public void showTotalFlexAp(FlexPanelAp totalFlexPanelAp,int count){
		// The left half of the total strip holds only the total caption.
		totalFlexPanelAp.setKey("total"+count);
		totalFlexPanelAp.setWidth(new LocaleString("50%"));
		totalFlexPanelAp.setGrow(0);
		totalFlexPanelAp.setShrink(0);
		totalFlexPanelAp.setDirection("column");
		totalFlexPanelAp.setJustifyContent("center");
		totalFlexPanelAp.setAlignItems("flex-start");

		//左侧标签
		LabelAp totalLabelAp = new LabelAp();
		totalLabelAp.setKey("total_label"+count);
		totalLabelAp.setFontSize(12);
		totalLabelAp.setForeColor("#999999");
		totalLabelAp.setAutoTextWrap(true);
		totalLabelAp.setName(new LocaleString(ResManager.loadKDString("合计", "PanelUtils_20", "epm-eb-formplugin")));
		totalFlexPanelAp.getItems().add(totalLabelAp);
	}
	/**
	 *
	 * 合计中的调整前，调整数，调整后的布局
	 *
	 * @param dataFlexPanelAp
	 * @param count
	 */
	public void getDataSelf(FlexPanelAp dataFlexPanelAp,int count){
		// Same width, border and caption order as drawAdjustName, so the total captions line up
		// with the row captions above them.
		dataFlexPanelAp.setKey("dataFlexPanelAp"+count);
		dataFlexPanelAp.setWidth(new LocaleString("35%"));
		dataFlexPanelAp.setGrow(0);
		dataFlexPanelAp.setShrink(0);
		dataFlexPanelAp.setDirection("column");
		dataFlexPanelAp.setJustifyContent("center");
		dataFlexPanelAp.setAlignItems("flex-start");
		Border border = new Border();
		border.setLeft("1px_solid_#e5e5e5");
		Style style = new Style();
		style.setBorder(border);
		Padding padding = new Padding();
		padding.setLeft("10px");
		style.setPadding(padding);
		dataFlexPanelAp.setStyle(style);

		LabelAp balanceLabel = new LabelAp();
		balanceLabel.setKey("balanceLabel"+count);
		balanceLabel.setFontSize(12);
		balanceLabel.setForeColor("#ffaa56");
		balanceLabel.setName(new LocaleString(ResManager.loadKDString("预算余额:", "EbAdjustMobBillPlugIn_4", "epm-eb-formplugin")));
		Style balanceStyle  = new Style();
		Margin balanceMargin = new Margin();
		balanceMargin.setBottom("3px");
		balanceStyle.setMargin(balanceMargin);
		balanceLabel.setStyle(balanceStyle);

		LabelAp labelAp4 = new LabelAp();
		labelAp4.setKey("labelAp4"+count);
		labelAp4.setFontSize(12);
		labelAp4.setForeColor("#ffaa56");
		labelAp4.setName(new LocaleString(ResManager.loadKDString("调整前:", "EbAdjustMobBillPlugIn_0", "epm-eb-formplugin")));
		Style labelApStyle4  = new Style();
		Margin labelApMargin4 = new Margin();
		labelApMargin4.setBottom("3px");
		labelApStyle4.setMargin(labelApMargin4);
		labelAp4.setStyle(labelApStyle4);

		LabelAp labelAp5 = new LabelAp();
		labelAp5.setKey("labelAp5"+count);
		labelAp5.setFontSize(12);
		labelAp5.setForeColor("#ffaa56");
		labelAp5.setName(new LocaleString(ResManager.loadKDString("调整数:", "EbAdjustMobBillPlugIn_1", "epm-eb-formplugin")));
		Style style_labelap5  = new Style();
		Margin margin_labelap5 = new Margin();
		margin_labelap5.setBottom("3px");
		style_labelap5.setMargin(margin_labelap5);
		labelAp5.setStyle(style_labelap5);

		LabelAp labelAp6 = new LabelAp();
		labelAp6.setKey("labelAp6"+count);
		labelAp6.setFontSize(12);
		labelAp6.setForeColor("#ffaa56");
		labelAp6.setName(new LocaleString(ResManager.loadKDString("调整后:", "EbAdjustMobBillPlugIn_2", "epm-eb-formplugin")));
		Style labelApStyle6  = new Style();
		Margin labelApMargin6 = new Margin();
		labelApMargin6.setBottom("3px");
		labelApStyle6.setMargin(labelApMargin6);
		labelAp6.setStyle(labelApStyle6);

		if (isShowBudgetBalance) {
			dataFlexPanelAp.getItems().add(balanceLabel);
		}
		dataFlexPanelAp.getItems().add(labelAp4);
		dataFlexPanelAp.getItems().add(labelAp5);
		dataFlexPanelAp.getItems().add(labelAp6);

	}

	/**
	 *
	 * 合计数据绘制
	 *
	 * @param dynamicObject
	 * @param totalAmountAp
	 * @param count
	 */
	public void showTotalAmount(DynamicObject dynamicObject, FlexPanelAp totalAmountAp, int count){
		// Looks up the total by period number; showData built dataMap from the same rows, so any
		// period drawn has an entry.
		DynamicObject period = (DynamicObject) dynamicObject.get(this.getPeriodName());
		String periodNum = period.getString("number");
		String totalData = this.dataMap.get(periodNum);
		// Index 0 is budget, 1 adjustment, 2 final and 3 balance, matching the order joined in
		// showData.
		String[] totalDataArr = totalData.split("\\|");


		totalAmountAp.setKey("flex_total"+count);
		totalAmountAp.setWidth(new LocaleString("65%"));
		totalAmountAp.setGrow(0);
		totalAmountAp.setShrink(0);
		totalAmountAp.setDirection("column");
		totalAmountAp.setAlignItems("flex-end");
		totalAmountAp.setAlignContent("flex-end");

		LabelAp balanceDataLabel = new LabelAp();
		balanceDataLabel.setKey("balance_data_labelap"+count);
		balanceDataLabel.setFontSize(12);
		balanceDataLabel.setForeColor("#999999");
		// Balance is parsed and formatted even when hidden; only adding its label to the panel is
		// gated.
		BigDecimal balanceData = new BigDecimal(totalDataArr[3]);
		balanceDataLabel.setName(new LocaleString(getStringData(balanceData)));
		Style balanceStyle  = new Style();
		Margin balanceMargin = new Margin();
		balanceMargin.setBottom("3px");
		balanceStyle.setMargin(balanceMargin);
		balanceDataLabel.setStyle(balanceStyle);

		LabelAp budgetDataLabel = new LabelAp();
		budgetDataLabel.setKey("budget_data_labelap"+count);
		budgetDataLabel.setFontSize(12);
		budgetDataLabel.setForeColor("#999999");
		BigDecimal budgetData = new BigDecimal(totalDataArr[0]);
		budgetDataLabel.setName(new LocaleString(getStringData(budgetData)));
		Style labelApStyle6  = new Style();
		Margin labelApMargin7 = new Margin();
		labelApMargin7.setBottom("3px");
		labelApStyle6.setMargin(labelApMargin7);
		budgetDataLabel.setStyle(labelApStyle6);

		LabelAp adjustDataLabel = new LabelAp();
		adjustDataLabel.setKey("adjust_data_labelap"+count);
		adjustDataLabel.setFontSize(12);
		adjustDataLabel.setForeColor("#999999");
		BigDecimal adjustData = new BigDecimal(totalDataArr[1]);
		adjustDataLabel.setName(new LocaleString(getStringData(adjustData)));
		Style labelApStyle8  = new Style();
		Margin labelApMargin8 = new Margin();
		labelApMargin8.setBottom("3px");
		labelApStyle8.setMargin(labelApMargin8);
		adjustDataLabel.setStyle(labelApStyle8);

		LabelAp finalDataLabel = new LabelAp();
		finalDataLabel.setKey("final_data_labelap"+count);
		finalDataLabel.setFontSize(12);
		finalDataLabel.setForeColor("#999999");
		BigDecimal finalData = new BigDecimal(totalDataArr[2]);
		finalDataLabel.setName(new LocaleString(getStringData(finalData)));
		Style labelApStyle9  = new Style();
		Margin labelApMargin9 = new Margin();
		labelApMargin9.setBottom("3px");
		labelApStyle9.setMargin(labelApMargin9);
		finalDataLabel.setStyle(labelApStyle9);

		if (isShowBudgetBalance) {
			totalAmountAp.getItems().add(balanceDataLabel);
		}
		totalAmountAp.getItems().add(budgetDataLabel);
		totalAmountAp.getItems().add(adjustDataLabel);
		totalAmountAp.getItems().add(finalDataLabel);
	}


	/**
	 *
	 *   削减四舍五入位数
	 *
	 * @param adjustData
	 * @return
	 */
	public static String getStringData(BigDecimal adjustData){
		// Rounds half up to two decimals, e.g. 1234567.125 becomes 1234567.13; with scale 2 the
		// plain string always has a point and exactly two fraction digits, so the substring keeps
		// them unchanged.
		BigDecimal bigDecimal = adjustData.setScale(2,BigDecimal.ROUND_HALF_UP);
		String plainString = bigDecimal.toPlainString();
		String[] split = plainString.split("\\.");
		String substring = split[1].substring(0, 2);
		// Only the integer part is grouped in thousands, so 1234567.13 formats as 1,234,567.13 and
		// -1234.5 as -1,234.50, the sign staying with the integer part.
		BigDecimal decimal = new BigDecimal(split[0]);
		DecimalFormat decimalFormat = new DecimalFormat("#,###");
		// 整数部分为 -0 时符号会丢失，需单独补上
		String sign = (bigDecimal.signum() < 0 && decimal.signum() == 0) ? "-" : "";
		// For -0.4 the pieces are '-', '0' and '40', giving -0.40; a null amount throws at
		// setScale before reaching here.
		return sign+decimalFormat.format(decimal)+"."+substring;
	}


	/***
	 * 获取期间字段名称
	 *
	 */
	public abstract String getPeriodName();

	/**
	 * 获取最大外部布局key
	 *
	 * @return
	 */
	public abstract String getFlexPanelApId();

}
