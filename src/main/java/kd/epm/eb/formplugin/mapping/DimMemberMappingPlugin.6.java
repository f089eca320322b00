package kd.epm.eb.formplugin.mapping;
import com.google.common.collect.Maps;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.eb.business.job.viewplugintask.IViewPluginAsyncTask;
import kd.epm.eb.common.constant.BgControlConstant;
import kd.epm.eb.common.enums.WildcardStatusEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class DimMemberMappingPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, ClickListener,
		BasedataFuzzySearchListener, EntryGridBindDataListener, IViewPluginAsyncTask {
	protected void initBizMember(String key) {
		// When the check fails, rows are cleared with no prompt, except for the three switch keys,
		// which always go through the count path.
		if (!checkSelect(false) && !key.equals("useassistdata") && !key.equals("usemorebussdata") && !key.equals("usemoreassistdata")) {
			clearLine();
		} else {
			int count = getModel().getEntryRowCount("entryentity");
			// A single row with neither a dimension member nor a business member is treated as
			// empty, so no confirmation is shown for it.
			if (count == 1) {
				// 如果只有一行
				DynamicObject entry = getModel().getEntryRowEntity("entryentity", 0);
				if (entry != null) {
					if (entry.get("dimmember") == null && entry.get("bizmember") == null) {
						count = 0;
					}
				}
			}
			if (count > 0) {
				if (key.equals("businessbasedataext")) {
					if (getModel().getValue("businessbasedataext") != null) {
						this.getView().showConfirm(
								ResManager.loadKDString("重新选择辅助业务基础资料会清除当前的所有维度成员映射关系，是否继续?", "DimMemberMappingPlugin_39", "epm-eb-formplugin", new Object[0]),
								MessageBoxOptions.OKCancel, new ConfirmCallBackListener("businessbasedataext", this));
					}
				} else if (key.equals("useassistdata")) {
					// Auto-unboxing: a null value for the switch throws here. The same holds for
					// the other two switches.
					if ((Boolean)getModel().getValue("useassistdata")) {
						this.getView().showConfirm(
								ResManager.loadKDString("打开辅助业务基础资料会清除当前的所有维度成员映射关系，是否继续?", "DimMemberMappingPlugin_40", "epm-eb-formplugin", new Object[0]),
								MessageBoxOptions.OKCancel, new ConfirmCallBackListener("biz_clearext_line", this));
					} else if (getModel().getValue("businessbasedataext") != null || getAssistDataValue("usemoreassistdata")) {
						this.getView().showConfirm(
								ResManager.loadKDString("关闭辅助业务基础资料会清除当前的所有维度成员映射关系，是否继续?", "DimMemberMappingPlugin_41", "epm-eb-formplugin", new Object[0]),
								MessageBoxOptions.OKCancel, new ConfirmCallBackListener("biz_clearext_line", this));
					}
				} else if (key.equals("usemorebussdata")) {
					if ((Boolean) getModel().getValue("usemorebussdata")) {
						this.getView().showConfirm(
								ResManager.loadKDString("打开多类别基础资料会清除当前的所有维度成员映射关系，是否继续?", "DimMemberMappingPlugin_42", "epm-eb-formplugin", new Object[0]),
								MessageBoxOptions.OKCancel, new ConfirmCallBackListener("usemorebussdata", this));
					} else if (getModel().getValue("usemorebussdata") != null) {
						this.getView().showConfirm(
								ResManager.loadKDString("关闭多类别基础资料会清除当前的所有维度成员映射关系，是否继续?", "DimMemberMappingPlugin_43", "epm-eb-formplugin", new Object[0]),
								MessageBoxOptions.OKCancel, new ConfirmCallBackListener("usemorebussdata", this));
					}
				}else if (key.equals("usemoreassistdata")) {
					if ((Boolean) getModel().getValue("usemoreassistdata")) {
						this.getView().showConfirm(
								ResManager.loadKDString("打开多类别辅助基础资料会清除当前的所有维度成员映射关系，是否继续?", "DimMemberMappingPlugin_54", "epm-eb-formplugin", new Object[0]),
								MessageBoxOptions.OKCancel, new ConfirmCallBackListener("usemoreassistdata", this));
					} else if (getModel().getValue("usemoreassistdata") != null) {
						this.getView().showConfirm(
								ResManager.loadKDString("关闭多类别辅助基础资料会清除当前的所有维度成员映射关系，是否继续?", "DimMemberMappingPlugin_55", "epm-eb-formplugin", new Object[0]),
								MessageBoxOptions.OKCancel, new ConfirmCallBackListener("usemoreassistdata", this));
					}
				} else {
					this.getView()
							.showConfirm(
									ResManager.loadKDString("重新选择业务基础资料会清除当前的所有维度成员映射记录，是否继续?", "DimMemberMappingPlugin_11", "epm-eb-formplugin",
											new Object[0]),
									MessageBoxOptions.OKCancel, new ConfirmCallBackListener("biz_clear_line", this));
				}
			} else {
				// With no rows to lose, toggling an auxiliary switch refreshes the display and
				// resets values directly instead of prompting.
				if (key.equals("useassistdata") || "usemoreassistdata".equals(key))
			    {
			      showdata(); 
			      clearValue();
			    }
				
				if(key.equals("usemorebussdata")) {
					// The single header type does not apply in multi-category mode, so it is
					// blanked.
					getModel().setValue("businessbasedata", "");
				}
				clearLine();
			}
		}
	}

	protected void clearLine() {
		getModel().deleteEntryData("entryentity");
	}

	protected void addLine() {
		int count = getModel().getEntryRowCount("entryentity");
		// The tip only warns; the row is still created even when no business base data is
		// selected.
		if (count == 0 && !useMorebussData()) {
			String bizType = (String) getModel().getValue("businessbasedata");
			if (!StringUtils.isNotEmpty(bizType)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择业务基础资料。", "DimMemberMappingPlugin_9", "epm-eb-formplugin", new Object[0]));
			}
		}

		getModel().createNewEntryRow("entryentity");
		setRangeEnable();

	}

	protected void delLine() {
		int[] rowIndex = ((EntryGrid) this.getControl("entryentity")).getSelectRows();
		// No rows selected gives a tip and deletes nothing.
		if (rowIndex.length <= 0) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("请选择要删除的行。", "DimMemberMappingPlugin_60", "epm-eb-formplugin", new Object[0]));
			return;
		}

		getModel().deleteEntryRows("entryentity", rowIndex);
	}

	protected boolean validate() {
		boolean result = true;
		IDataModel model = getModel();
		Object value = model.getValue("number");
		Object name = model.getValue("name");
		if (Objects.nonNull(value)) {
			// Only a number made up entirely of CJK characters is rejected. Mixed input such as
			// "A中" passes this check.
			if (value.toString().matches("[\u4e00-\u9fa5]+")) {
				result = false;
				this.getView().showTipNotification(
						ResManager.loadKDString("编码不允许使用中文字符。", "DimMemberMappingPlugin_12", "epm-eb-formplugin", new Object[0]));
			} else {
				// The emptiness check is skipped when the number is null. A null number therefore
				// passes straight on to the row checks.
				if (StringUtils.isEmpty(value.toString().trim()) || name == null || StringUtils.isEmpty(name.toString())) {
					result = false;
					this.getView().showTipNotification(
							ResManager.loadKDString("编码或名称不允许为空。", "DimMemberMappingPlugin_44", "epm-eb-formplugin", new Object[0]));
				}
			}
		}
		if (result) {
			// 校验业务基础资料（创建组织+范围+辅助资料）是否重复
			String bizMember = null;
			String dimMember = null;
			String bizMemberExt = null;
			String bizMemberRangeKey = null;
			String bizMemberRangeExtKey = null;
			DynamicObjectCollection entrys = model.getEntryEntity("entryentity");
			Map<String, Integer> bizMemberRangeMap = new HashMap<>(entrys.size());
			Map<String, Integer> bizMemberRangeExtMap = new HashMap<>(entrys.size());
			Map<String, Map<String, DimMappingImportUtils.ItemMappingWildcard>> wildcardKeys = Maps.newLinkedHashMap();
			Map<String, Map<String, DimMappingImportUtils.ItemMappingWildcard>> extWildcardKeys = Maps.newLinkedHashMap();
			Boolean isCreateOrg = (Boolean)model.getValue("createorg");
			for (int i = 0, in = entrys.size(); i < in; i++) {
				DynamicObject entry = entrys.get(i);
				dimMember = entry.getString("showdimmember");
				bizMember = entry.getString("showbizmember");
				// 业务字段为空时不能保存
				String baseDataType = getAssistDataValue("usemorebussdata") ? entry.getString("morebussdata") : (String) getModel().getValue("businessbasedata");
				bizMemberExt = entry.getString("showbizmemberext");
				if (bizMember == null || StringUtils.isEmpty(bizMember)) {
					result = false;
					this.getView().showTipNotification(ResManager.loadResFormat("第%1行的业务基础资料不能为空。",
							"DimMemberMappingPlugin_16", "epm-eb-formplugin", i + 1));
					return result;
				}
				boolean hasWildcards = false;
				if (StringUtils.isEmpty((entry.getString("biznumber")))) {
					result = false;
					this.getView().showTipNotification(ResManager.loadResFormat("请填写第%1行业务基础资料编码。","DimMemberMappingPlugin_64", "epm-eb-formplugin", i + 1));
					return result;
				}
				//判断是否有通配符
				if(entry.getString("biznumber").endsWith("%")) {
					hasWildcards = true;
				}
				
				// Auto-unboxing: a null "createorg" value makes this condition throw.
				if(isCreateOrg && BgControlConstant.CREATEORG_BASEDATAS.contains(baseDataType)) {
					if(entry.get("bizmember") == null || entry.getLong("bizmember") == 0) {
						this.getView().showTipNotification(ResManager.loadKDString("“创建组织”参数开启，业务基础资料ID不允许为空。","DimMemberMappingPlugin_74", "epm-eb-formplugin", new Object[0]));
						result = false;
						return result;
					}
					// The create-organisation number is required only when the row has no own
					// category, or when its category is also in the create-organisation list.
					if ((StringUtils.isEmpty(entry.getString("morebussdata"))|| BgControlConstant.CREATEORG_BASEDATAS.contains(entry.getString("morebussdata"))) && StringUtils.isEmpty(entry.getString("createorgnumber"))) {
						this.getView().showTipNotification(ResManager.loadKDString("“创建组织”参数开启，创建组织编码不允许为空。","DimMemberMappingPlugin_73", "epm-eb-formplugin", new Object[0]));
						result = false;
						return result;
					}
					// Matching under create organisation is exact by ID, so a trailing "%" in the
					// business number is rejected outright.
					if(hasWildcards) {
						this.getView().showTipNotification(ResManager.loadResFormat("第%1$s行映射分录按照基础资料ID和创建组织精确匹配，不支持按照通配符模糊匹配，请关闭“创建组织”参数。","DimMemberMappingPlugin_76", "epm-eb-formplugin", i + 1));
						result = false;
						return result;
					}
				}

				if(!hasWildcards) {
					// With "createorg" on and a base data type in the create-organisation list,
					// rows are keyed by ID plus create-organisation number, not by the business
					// number. Keys are plain concatenations with no separator.
					if (isCreateOrg && BgControlConstant.CREATEORG_BASEDATAS.contains(baseDataType)) {
						bizMemberRangeExtKey = entry.getString("bizmember") + entry.getString("createorgnumber") + entry.getString("range") + entry.getString("biznumberext");
					} else {
						bizMemberRangeExtKey = entry.getString("biznumber") + entry.getString("range") + entry.getString("biznumberext");
					}
				}else { //包含通配符不校验辅助资料
					bizMemberRangeExtKey = null;
				}
				
				// A wildcard row has a null key here; because null is never stored in the map,
				// wildcard rows are never reported as duplicates by this check.
				if (bizMemberRangeExtMap.containsKey(bizMemberRangeExtKey)) {
					int rowIndex = bizMemberRangeExtMap.get(bizMemberRangeExtKey);
					
					result = false;
					String msg = null;
					if (isCreateOrg && BgControlConstant.CREATEORG_BASEDATAS.contains(baseDataType)) {
						msg = ResManager.loadResFormat(
								"第%1$s行与第%2$s行的业务基础资料ID+范围+创建组织编码+辅助业务基础资料重复，同一业务基础资料ID+范围+创建组织编码+辅助业务基础资料不允许映射多个维度成员。",
								"DimMemberMappingPlugin_72", "epm-eb-formplugin", i + 1, rowIndex + 1);
					} else {
						msg = ResManager.loadResFormat("第%1$s行与第%2$s行的业务基础资料编码+范围+辅助业务基础资料重复，同一业务基础资料编码+范围+辅助业务基础资料不允许映射多个维度成员。", 
								"DimMemberMappingPlugin_71", "epm-eb-formplugin", i + 1, rowIndex + 1);
					}
					this.getView().showTipNotification(msg);
					return result;
				}
				// Only rows with a non-empty auxiliary number are recorded here, so two rows that
				// match on number and range but both lack an auxiliary number are caught by the
				// range check below, not by this one.
				if(bizMemberRangeExtKey != null && !entry.getString("biznumberext").isEmpty()) {
					bizMemberRangeExtMap.put(bizMemberRangeExtKey, i);
				}
				if(!hasWildcards) {
					if (isCreateOrg && BgControlConstant.CREATEORG_BASEDATAS.contains(baseDataType)) {
						bizMemberRangeKey = entry.getString("bizmember") + entry.getString("createorgnumber") + entry.getString("range");
					} else {
						bizMemberRangeKey = entry.getString("biznumber") + entry.getString("range");
					}
				}else { //包含通配符不校验范围重复
					bizMemberRangeKey = null;
				}
				
				// Loaded before the auxiliary-number branch because both wildcard checks below use
				// the same card.
				DimMappingImportUtils.ItemMappingWildcard card = DimMappingImportUtils.ItemMappingWildcard.loadWildCard(entry, false, i);
				//辅助基础资料为空时判断key值是否存在
				if(entry.getString("biznumberext").isEmpty()) {
					if (bizMemberRangeMap.containsKey(bizMemberRangeKey)) {
						int rowIndex = bizMemberRangeMap.get(bizMemberRangeKey);
						result = false;
						String msg = null;
						if (isCreateOrg && BgControlConstant.CREATEORG_BASEDATAS.contains(baseDataType)) {
							msg = ResManager.loadResFormat(
	                              "第%1$s行与第%2$s行的业务基础资料ID+创建组织编码+范围重复，同一业务基础资料ID+创建组织编码+范围不允许映射多个维度成员。",
	                              "DimMemberMappingPlugin_69", "epm-eb-formplugin", i + 1, rowIndex + 1);
						} else {
							msg = ResManager.loadResFormat("第%1$s行与第%2$s行的业务基础资料编码+范围重复，同一业务基础资料编码+范围不允许映射多个维度成员。",
								"DimMemberMappingPlugin_70", "epm-eb-formplugin", i + 1, rowIndex + 1);
						}
						this.getView().showTipNotification(msg);
						return result;
					}
					if(bizMemberRangeKey != null) {
						bizMemberRangeMap.put(bizMemberRangeKey, i);
					}
				} else {//辅助资料包含通配符
					String bizNumberExtRow = entry.getString("biznumberext");
					if(bizNumberExtRow.endsWith("%")) {
						hasWildcards = true;
						 // This runs only when the auxiliary number ends in "%". A non-wildcard
						 // auxiliary number was already checked through the ext-key map.
						 result = checkWildCardContains(true, result, extWildcardKeys, i, card, getBizNumberExtCn());
					}
				}
				// The status is written to the row even when validation has already failed, so a
				// failed save can still leave rows marked.
				entry.set("wildcardstatus", hasWildcards? WildcardStatusEnum.HAVE_WILDCARD.getIndex():WildcardStatusEnum.NONE_WILDCARD.getIndex());
				 // 没有通配符判断范围值是否为空
                if (!hasWildcards && StringUtils.isEmpty(entry.getString("range"))) {
                  result = false;
                  this.getView()
                      .showTipNotification(ResManager.loadResFormat("第%1行的范围不允许为空。", "DimMemberMappingPlugin_65",
                          "epm-eb-formplugin", i + 1));
                }
				// Runs for every row, wildcard or not. The earlier result is passed in, so one
				// failure is carried through to the end.
				result = checkWildCardContains(false, result, wildcardKeys, i, card, getBizNumberCn());
			}
		}
		return result;
	}

}
