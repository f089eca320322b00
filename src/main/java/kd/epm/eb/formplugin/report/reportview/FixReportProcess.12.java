package kd.epm.eb.formplugin.report.reportview;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.template.templateview.FixTemplateProcessHelper;
import kd.epm.eb.formplugin.utils.FixReportSortUtils;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.ContextMenuWorkArea;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import org.apache.commons.collections4.CollectionUtils;

/**
 * Report plugin for fixed reports. It drives the template hyperlink, sort and float-row context
 * menus and the status bar member text for the current selection.
 */
public class FixReportProcess extends AbstractReportPlugin implements BeforeF7SelectListener, ITemplateModelSupport, ApproveBillEditSupport, IRptMutexSupport {


	private Log log = LogFactory.getLog(FixReportProcess.class);


	/**
	 * Adds the "report drill" menu only for a single selected cell. The cell must carry a template
	 * number that matches a template in the current model. Preview mode never shows it.
	 */
	protected void showTemplateHyperLink(SpreadSelector selector) {
		getView().getEntityId();

		if (getIsPreview()) {
			return;
		}
		AreaInfo areaInfo = null;

		// Cached link info and the menu item are cleared first. This stops a previous selection's
		// template from being offered for the current cell.
		this.getPageCache().remove("templateInfo");
		this.getPageCache().remove("cellMemberInfo");
		getspreadContainer().deleteContextMenuItems("reportHyperLink");

		Long templateId = 0L;


		if (selector != null && getSpreadManager() != null && ((areaInfo = getSpreadManager().getAreaInfoByRowCol(selector.getStartRow(), selector.getStartCol())) != null && areaInfo.getRelativerow() >= 0 && areaInfo.getRelativecol() >= 0)) {

			if (selector.getStartRow() == selector.getEndRow() && selector.getStartCol() == selector.getEndCol()) {//选中单个单元格


				MultiAreaManager multiAreaManager = areaInfo.getMultiAreaManager();
				if (!multiAreaManager.isHasCellHyperLinkInfo()) {
					return;
				}
				ISheet dataSheet = multiAreaManager.getData().getDataSheet();

				String rect = getSpreadSelector().getRect();
				CellArea e = new CellArea(rect);

				ECell cell;
				try {
					// The selection's sheet coordinates are shifted into the data sheet by
					// subtracting the value area start. For example, row 10 and column 5 with a
					// value area starting at row 3, column 2 reads data cell (7, 3). Any lookup
					// error is logged, and the method returns with no menu.
					cell = dataSheet.getECell(e.getR() - multiAreaManager.getValueAreaStart().getRow_start(), e.getC() - multiAreaManager.getValueAreaStart().getCol_start());
				} catch (Exception ex) {
					log.error("获取单元格错误");
					return;
				}

				if (cell == null) {
					log.info("cell is null");
					return;
				}
				Point point = ExcelUtils.pos2Point(selector.getStartPosition());
				// Member info is cached before the template lookup. It therefore stays cached even
				// when no template is found below.
				Map<String, String> allDimMembNumByCell = getAllDimMembNumByCell(point);
				if (allDimMembNumByCell != null) {
					this.getPageCache().put("cellMemberInfo", SerializationUtils.toJsonString(allDimMembNumByCell));
				}


				String templateName = "";
				Object templatenumber = cell.getUserObject("templatenumber");
				if (templatenumber == null) {
					return;
				}

				// The template is looked up by number within the current model only.
				QFilter qFilter = new QFilter("number", "=", templatenumber);
				qFilter.and(new QFilter("model", "=", getModelId()));
				DynamicObject dynamicObject1 = BusinessDataServiceHelper.loadSingle("eb_templateentity", "id", new QFilter[]{qFilter});
				if (dynamicObject1 != null) {
					templateId = dynamicObject1.getLong("id");
				}

				if (IDUtils.isNull(templateId)) {
					return;
				}
				Object templateName1 = cell.getUserObject("templateName");
				if (templateName1 != null) {
					templateName = String.valueOf(templateName1);
				}
				Map<String, Object> templateInfo = new HashMap<>(2);
				templateInfo.put("id", templateId);

				// replace removes every "[" and not only the leading one. For example, "[A]"
				// becomes "A]".
				if (templateName.startsWith("[")) {
					templateName = templateName.replace("[", "");
				}
				templateInfo.put("name", templateName);

				this.getPageCache().put("templateInfo", SerializationUtils.toJsonString(templateInfo));
				getspreadContainer().addContextMenuItems("reportHyperLink", ResManager.loadKDString("报表联查", "FixReportSortUtils_4", "epm-eb-formplugin"), new ContextMenuWorkArea().setViewport(true));

			}

		} else {
			//非数据预算表格的 手动编辑 超链接excel
			getspreadContainer().deleteContextMenuItems("reportHyperLink");
			if (selector != null && selector.getStartRow() == selector.getEndRow() && selector.getStartCol() == selector.getEndCol()) {//选中单个单元格
				// This branch runs only when the start cell is in no area. A cell in an area with
				// a negative relative row or column gets no link menu at all.
				if (areaInfo == null && getSpreadManager() != null && !getSpreadManager().getOutAreaHyperLink().isEmpty()) {//单元格的超链接
					List<String> curRactHyperLink = getCurRactHyperLink(getSpreadSelector(), getSpreadManager().getOutAreaHyperLink());
					if (CollectionUtils.isNotEmpty(curRactHyperLink)) {
						// Only the first overlapping hyperlink key is used. Which key is first
						// follows the key order of the map.
						Map<String, String> map = (Map<String, String>) getSpreadManager().getOutAreaHyperLink().get(curRactHyperLink.get(0));
						if (map == null || map.get("number") == null) {
							return;
						}
						QFilter qFilter = new QFilter("number", "=", map.get("number"));
						qFilter.and(new QFilter("model", "=", getModelId()));
						DynamicObject dynamicObject1 = BusinessDataServiceHelper.loadSingle("eb_templateentity", "id,name", new QFilter[]{qFilter});
						if (dynamicObject1 == null) {
							return;
						}
						templateId = dynamicObject1.getLong("id");

						if (IDUtils.isNull(templateId)) {
							return;
						}
						Map<String, Object> templateInfo = new HashMap<>(2);
						templateInfo.put("id", templateId);
						templateInfo.put("name", dynamicObject1.getString("name"));

						this.getPageCache().put("templateInfo", SerializationUtils.toJsonString(templateInfo));
						getspreadContainer().addContextMenuItems("reportHyperLink", ResManager.loadKDString("报表联查", "FixReportSortUtils_4", "epm-eb-formplugin"), new ContextMenuWorkArea().setViewport(true));
					}

				}
			}

		}


	}

	/**
	 * Returns the keys of out-of-area hyperlinks whose ranges overlap the current selection.
	 * Returns null when the selector is null or the map is empty. outAreaHyperLink must not be
	 * null.
	 */
	public List<String> getCurRactHyperLink(SpreadSelector spreadSelector, Map<String, Map<String, String>> outAreaHyperLink) {
		if (spreadSelector != null && !outAreaHyperLink.isEmpty()) {
			String rect = spreadSelector.getRect();
			List<String> collect = outAreaHyperLink.keySet().stream().filter(e -> ExcelUtils.isOverlap(rect, e)).collect(Collectors.toList());
			return collect;

		}
		return null;
	}

	/**
	 * 动态显示排序菜单
	 *
	 * @param selector
	 */
	protected void showSortMenu(SpreadSelector selector) {

		if (getIsPreview()) {
			// 预览模式下不显示排序菜单
			return;
		}

		AreaInfo areaInfo = null;

		getspreadContainer().deleteContextMenuItems("showSortMenu");


		if (selector != null && getSpreadManager() != null && ((areaInfo = getSpreadManager().getAreaInfoByRowCol(selector.getStartRow(), selector.getStartCol()))) != null && areaInfo.getRelativerow() >= 0 && areaInfo.getRelativecol() >= 0) {

			// -1 无浮动
			if (areaInfo.getMultiAreaManager().getFloatonWhere() == -1) {
				return;
			}
			AreaInfo areaInfoend = getSpreadManager().getAreaInfoByRowCol(selector.getEndRow(), selector.getEndCol());

			// The selection's start and end must fall in the same area group.
			if (areaInfoend == null || !areaInfo.getMultiAreaManager().getAreaIndex().equals(areaInfoend.getMultiAreaManager().getAreaIndex())) {//选区的开始结束跨分组
				return;
			}

			MultiAreaManager.ValueArea valueAreaStart = areaInfo.getMultiAreaManager().getValueAreaStart();

			//如果不在整行的维度名称上

			RangeModel areaRange = areaInfo.getMultiAreaManager().getAreaRange();
			RangeModel rangeSelect = new RangeModel(selector.getStartRow(), selector.getEndRow(), selector.getStartCol(), selector.getEndCol());

			// The dimension header block runs from the value area's first row to the area's last
			// row. Its columns run from the value area's first column up to the column before the
			// data columns. For example, col_start 2 and data_col_start 5 give columns 2 to 4.
			RangeModel dimRange = new RangeModel(valueAreaStart.getRow_start(), areaRange.getY_end(), valueAreaStart.getCol_start(), valueAreaStart.getData_col_start() - 1);

			// Sorting is offered only when the whole selection lies inside that header block.
			if (!ExcelUtils.isInDimRange(rangeSelect, dimRange)) {
				return;
			}

			getspreadContainer().addContextMenuItems("showSortMenu", ResManager.loadKDString("排序", "FixReportSortUtils_0", "epm-eb-formplugin"), FixReportSortUtils.getSubMenus(), new ContextMenuWorkArea().setViewport(true));
		} else {
			getspreadContainer().deleteContextMenuItems("showSortMenu");
			return;

		}

	}

	/**
	 * 单元格右下角显示维度-成员信息
	 *
	 * @param selector
	 */
	protected void showDimensionInfoOnBottom(SpreadSelector selector) {
		AreaInfo areaInfo = null;
		if (selector != null && getSpreadManager() != null && ((areaInfo = getSpreadManager().getAreaInfoByRowCol(selector.getStartRow(), selector.getStartCol()))) != null && areaInfo.getRelativerow() >= 0 && areaInfo.getRelativecol() >= 0) {
			ECell cell = null;

			cell = areaInfo.getMultiAreaManager().getData().getDataSheet().getECellNotAdd(areaInfo.getRelativerow(), areaInfo.getRelativecol());
			String dimnumber = null;
			String floatDimNumber = null;
			String propertyName = "";

			//边上
			Map<String, CellDimMember> dimMemberMap = new LinkedHashMap<>();
			boolean onfloatcell = false;
			MultiAreaManager multiAreaManager = areaInfo.getMultiAreaManager();


			//列表维度属性分区 顺延property填值需求
			int rowPropetyCount = 0;
			int colPropetyCount = 0;
			//列表维度属性分区 顺延property填值需求
			Map<String, Integer> rowDimIndex = TemplateHelper.getDimPosMap(multiAreaManager.getRowHeaders());
			Map<String, Integer> colDimIndex = TemplateHelper.getDimPosMap(multiAreaManager.getColHeaders());
			if (multiAreaManager != null && multiAreaManager.getDimPropertys() != null) {
				//表格范围内分区 可能有多组维度属性隐藏 属性列需要顺延，获取分区属性个数
				rowPropetyCount += FixTemplateProcessHelper.getPropertyCount(multiAreaManager.getDimPropertys(), multiAreaManager.getRowpartitionDims());
				colPropetyCount += FixTemplateProcessHelper.getPropertyCount(multiAreaManager.getDimPropertys(), multiAreaManager.getColpartitionDims());
			}


			if (areaInfo.getMultiAreaManager().getFloatonWhere() == 0) {//行浮动
				//点选到条件行的维度列
				if (areaInfo.getRelativecol() < areaInfo.getMultiAreaManager().getRowpartitionDims().size() + rowPropetyCount) {
					cell = areaInfo.getMultiAreaManager().getData().getDataSheet().getECellNotAdd(areaInfo.getRelativerow(), areaInfo.getRelativecol());

					//列表维度属性分区 顺延property填值需求
					dimnumber = TemplateHelper.getDimNumByPos(rowDimIndex, areaInfo.getRelativecol());

					onfloatcell = true;
					//点选到该维度浮动单元格
					if (cell != null && cell.isFloatCell()) {
						floatDimNumber = dimnumber;
					}
				}
			} else if (areaInfo.getMultiAreaManager().getFloatonWhere() == 1) {//列浮动
				//点选到条件列的维度区
				if (areaInfo.getRelativerow() < areaInfo.getMultiAreaManager().getColpartitionDims().size() + colPropetyCount) {
					cell = areaInfo.getMultiAreaManager().getData().getDataSheet().getECellNotAdd(areaInfo.getRelativerow(), areaInfo.getRelativecol());
					//列表维度属性分区 顺延property填值需求
					dimnumber = TemplateHelper.getDimNumByPos(colDimIndex, areaInfo.getRelativerow());
					onfloatcell = true;

				}
			}

			if (!onfloatcell) {
				Map<String, CellDimMember> rowMems = areaInfo.getMultiAreaManager().getRowpartitionDimMemsByRow(areaInfo.getRelativerow());
				if (rowMems != null) {
					dimMemberMap.putAll(rowMems);
				}

				Map<String, CellDimMember> colMems = areaInfo.getMultiAreaManager().getColpartitionDimMemsByCol(areaInfo.getRelativecol());

				if (colMems != null) {
					dimMemberMap.putAll(colMems);
				}
				Map<String, PageViewDimMember> pageViewDimMemberMap = areaInfo.getMultiAreaManager().getAreaPageViewDims();
				if (pageViewDimMemberMap != null) {
					for (Map.Entry<String, PageViewDimMember> entry : pageViewDimMemberMap.entrySet()) {
						dimMemberMap.put(entry.getKey(), new CellDimMember(entry.getValue().isIsleaf(), entry.getValue().getNumber()));
					}
				}

				//万一点击到边角单元格 单元格维度个数与所选列表数据不一致 对其不响应

				if (dimMemberMap.size() != getTemplateModel().getRowcolDims().size()) {
					setStatusBarContent("", "", "");
					getspreadContainer().deleteContextMenuItems("insertFloatRows");//插入浮动行移除
					return;
				}//if
			}//if

			StringBuilder sb = new StringBuilder();
			Map<String, Long> dimensionViews = getSpreadManager().getDimemsionViews();
			// This is written on every call, including null when no float cell is selected.
			getPageCache().put("floatDimNumber", floatDimNumber);
			if (floatDimNumber != null) {
				getspreadContainer().addContextMenuItems("insertFloatRows", ResManager.loadKDString("插入浮动行", "ContextMenuItemsEnum_33", "epm-eb-spread"), new ContextMenuWorkArea().setViewport(true));
			} else {
				getspreadContainer().deleteContextMenuItems("insertFloatRows");

			}

			if (cell != null && dimnumber != null) {
				Dimension dim = getModelCacheHelper().getDimension(dimnumber);
				if (dim != null) {
					sb.append(dim.getName()).append("：");
					// A property cell shows its text only when it carries both typename and
					// memnum. A plain cell needs a number.
					if (TemplateHelper.checkPropertyCell(cell)) {
						if (cell.containsUserObjectKey("typename") && cell.containsUserObjectKey("memnum")) {
							String cellValue = cell.getValue() == null ? "" : cell.getValue().toString();
							String property = ResManager.loadResFormat("属性[%1：%2]", "FixReportProcess_11", "epm-eb-formplugin", new Object[]{cell.getUserObject("typename"), cellValue});
							Member m = getModelCacheHelper().getMember(dimnumber, DimensionViewServiceHelper.getViewId(dimensionViews, dimnumber, areaInfo.getMultiAreaManager().getAreaIndex()), String.valueOf((Object) cell.getUserObject("memnum")));
							if (m != null) {
								sb.append(m.getNumber()).append(" ").append(m.getName()).append(" ").append(property).append("，");
							}
						}
					} else if (cell.containsUserObjectKey("number")) {
						Member m = getModelCacheHelper().getMember(dimnumber, DimensionViewServiceHelper.getViewId(dimensionViews, dimnumber, areaInfo.getMultiAreaManager().getAreaIndex()), String.valueOf((Object) cell.getUserObject("number")));
						if (m != null) {
							sb.append(m.getNumber()).append(" ").append(m.getName()).append("，");
						}
					}
				}

			} else {
				for (Map.Entry<String, CellDimMember> entry : dimMemberMap.entrySet()) {
					if (entry.getValue() == null) {
						continue;
					}
					Dimension dim = getModelCacheHelper().getDimension(entry.getKey());
					if (dim != null) {
						sb.append(dim.getName()).append("：");
					} else {
						continue;
					}
					Member m = getModelCacheHelper().getMember(entry.getKey(), DimensionViewServiceHelper.getViewId(dimensionViews, entry.getKey(), areaInfo.getMultiAreaManager().getAreaIndex()), entry.getValue().getDimMemberNumber());
					if (m != null) {
						sb.append(m.getNumber()).append(" ").append(m.getName()).append("，");
					}
				}
			}
			if (sb.length() > 0) {
				// Drops the last character, which is the trailing "，" when the last member
				// resolved.
				sb.setLength(sb.length() - 1);

				setStatusBarContent("", sb.toString(), "");
			}
		} else {
			setStatusBarContent("", "", "");
			getspreadContainer().deleteContextMenuItems("insertFloatRows");//插入浮动行移除
			return;

		}

	}


	/**
	 * 保存后刷新整个报表
	 */
	private void refreshSpreadAfterSave() {
		refreshDefaultDimMember();

		setFilterMemberMap(getFilterWithFilterAndCentralized());
		afterCreateNewData(null);

		handleFilterHidden(getFilterWithFilterAndCentralized());
		SpreadSelector selector = getSpreadSelector();
		if (selector != null) {
			getSpreadContainer().setSelections(new CellArea(selector.getStartRow(), selector.getStartCol(), 1, 1), true);
		}
	}

	//刷新默认维度
	protected void refreshDefaultDimMember() {
		Map<String, String> mapping = getDimMapping();
		if (mapping == null) {
			throw new KDBizException(ResManager.loadKDString("页面维维度映射为空，请打开页面重试。", "FixReportProcess_12", "epm-eb-formplugin"));
		}
		Map<String, Long> defaultDimMember = new HashMap<>(16);
		mapping.forEach((f7key, dimnumber) -> {
			DynamicObject dynamicObject = (DynamicObject) getModel().getValue(f7key);
			if (dynamicObject != null) {
				defaultDimMember.put(dimnumber, dynamicObject.getLong("id"));
			}
			// The entity field's own F7 filter is passed on as an extra filter under the Entity
			// dimension number. This happens only when the control exists and has a filter.
			if (f7key.equals("ebf7_entity")) {//单位，特殊处理
				BasedataEdit basedataEdit = (BasedataEdit) getView().getControl(f7key);
				if (basedataEdit != null && basedataEdit.getQFilter() != null) {
					Map<String, QFilter> extraQfilter = new HashMap<>(16);
					extraQfilter.put(SysDimensionEnum.Entity.getNumber(), basedataEdit.getQFilter());
					setExtraQfilter(extraQfilter);
				}


			}

		});
		// Stored serialized in the page cache under "defaultDimMember".
		getPageCache().put("defaultDimMember", ObjectSerialUtil.toByteSerialized(defaultDimMember));
	}


	private Map<String, Long> defaultDimMember;
	private Map<String, QFilter> extraQfilter = new HashMap<>(16);

}
