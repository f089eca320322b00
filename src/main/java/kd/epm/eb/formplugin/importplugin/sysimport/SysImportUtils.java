/*
 * Static helpers shared by the import forms. It holds one shared instance of each query class, and
 * it stores sets of strings as JSON in a form's page cache. It sets a form's default date and
 * currency from a model and limits the currency picker to that model. It also builds a map from
 * record id to localized name for a set of primary keys or selected list rows.
 */
package kd.epm.eb.formplugin.importplugin.sysimport;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.pojo.IdNameFieldPojo;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.model.utils.EntityVersioningUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class SysImportUtils {
	/**
	 * Used to log any failure swallowed by getNameLocaleStringMap.
	 */
	protected final static Log LOG = LogFactory.getLog(SysImportUtils.class);

	/**
	 * One instance of each query class, shared by every caller through these constants.
	 */
	public static final AdminUnitQuery ADMIN = new AdminUnitQuery();
	public static final PurchaseUnitQuery PURCHASE = new PurchaseUnitQuery();
	public static final ViewMemberQuery VIEWMEMBER = new ViewMemberQuery();
	public static final MemberQuery MEMBER = new MemberQuery();
	public static final ExpenseItemQuery EXPENSE_ITEM = new ExpenseItemQuery();
	public static final AccountQuery ACCOUNT = new AccountQuery();
	public static final UserDefinedQuery USERDEFINED = new UserDefinedQuery();

  public static final String NAME_LOCALSTRING="NAME_LOCALSTRING";
	public static final String DEFAULT_CURRENCY="defaultcurrency";

	/**
	 * 获取页面缓存数据
	 */
	public static Set<String> getCacheMoveNodeData(@NotNull String cacheKey, @NotNull IFormView view) {
		// A missing or empty cache entry gives a new empty set. A stored entry is parsed back as a
		// HashSet, so the order it was saved in is not kept.
		Set<String> moveNodeData = Sets.newLinkedHashSet();
		String cacheData = view.getPageCache().get(cacheKey);
		if (StringUtils.isNotEmpty(cacheData)) {
			moveNodeData = JSONUtils.parse(cacheData, HashSet.class);
		}
		return moveNodeData;
	}

	/**
	 * 添加页面缓存数据
	 */
	public static void addCacheMoveNodeData(@NotNull String cacheKey, Set<String> existNumbers, @NotNull IFormView view) {
		// Null or empty input leaves the cached value untouched.
		if (existNumbers == null || existNumbers.isEmpty()) {
			return;
		}
		// Read, merge, write back: values already cached stay, and duplicates collapse in the set.
		Set<String> moveNodeData = getCacheMoveNodeData(cacheKey, view);
		moveNodeData.addAll(existNumbers);
		view.getPageCache().put(cacheKey,JSONUtils.toString(moveNodeData));
	}

	/**
	 * 设定页面缓存数据
	 */
	public static void setCacheMoveNodeData(@NotNull String cacheKey, Set<String> existNumbers, @NotNull IFormView view) {
		// Unlike add, this replaces the whole entry; empty input removes the key, so a later get
		// returns an empty set.
		if (existNumbers == null || existNumbers.isEmpty()) {
			view.getPageCache().remove(cacheKey);
		} else {
			view.getPageCache().put(cacheKey, JSONUtils.toString(existNumbers));
		}
	}

	public static void setDate(Long modelId, IFormView formView){
		// The model's begin date becomes both the default value and the earliest date that can be
		// picked; when it is null, the field is left as it is.
		Date modelDate = EntityVersioningUtil.getModelBeginDate(modelId);
		if(modelDate!=null){
			formView.getModel().setValue("datefield",modelDate);
			DateEdit de = (DateEdit) formView.getControl("datefield");
			de.setMinDate(modelDate);
		}
	}

	public static void setDefaultCurrency(Long modelId, IFormView formView){
		QFilter modelFilter = new QFilter("model","=",modelId);
		QFilter currencyNum = new QFilter("number","=","CNY");

		// Looks for the currency member numbered CNY within this model; if there is none, the
		// default currency field is not changed.
		DynamicObject currency = QueryServiceHelper.queryOne("epm_currencymembertree", "id",new QFilter[]{modelFilter, currencyNum});


    if(currency!=null){
      formView.getModel().setValue(DEFAULT_CURRENCY,currency.getLong("id"));
    }
	}

	public static void beforeF7Select_currency(BeforeF7SelectEvent evt,Long modelId){
		// The picker's existing filters are kept and extended; a null list is replaced by a new
		// one.
		List<QFilter> filters = ((BasedataEdit)evt.getSource()).getQFilters();
		if (filters == null) {
			filters = new ArrayList<>();
		}

		// Only currency members of the given model can be picked.
		filters.add(new QFilter("model", "=", modelId));
		// 过滤货币
		filters.add(new QFilter("number","!=", "Currency"));
		// The cast requires the F7 to open as a list.
		ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
		showParameter.setListFilterParameter(new ListFilterParameter(filters, null));
	}

  private static DynamicObject[] getIdAndNameDynamicObjectArray(Long[] pkArray, IdNameFieldPojo idNameFieldPojo){
    // A blank id or name field name falls back to "id" and "name".
    String idFieldString = idNameFieldPojo.getIdFieldString();
    if(StringUtils.isBlank(idFieldString)){
      idFieldString = "id";
    }
    String nameFieldString = idNameFieldPojo.getNameFieldString();
    if(StringUtils.isBlank(nameFieldString)){
      nameFieldString = "name";
    }
    QFilter qFilter = new QFilter(idFieldString, "in", pkArray);
    QFilter filter = idNameFieldPojo.getQFilter();
    if(filter!=null){
      // 如果需要添加额外的条件,请使用getQFilter
      qFilter.and(filter);
    }
    // Only the id and name fields are loaded for the records whose id is in pkArray.
    return BusinessDataServiceHelper.load(idNameFieldPojo.getEntityNumberString(), idFieldString+","+nameFieldString,qFilter.toArray());
  }

  /**
   * Keys are record ids as strings, mapped to their localized names. Empty keys, a null
   * descriptor, no matching rows, or any thrown error give an empty map; errors are logged. For
   * example, a duplicate id would make toMap throw and end in the catch.
   */
  public static Map<String, ILocaleString> getNameLocaleStringMap(Long[] pkArray, IdNameFieldPojo idNameFieldPojo) {
    try {
      if (ArrayUtils.isEmpty(pkArray)||idNameFieldPojo==null) {
        return Collections.emptyMap();
      }
      DynamicObject[] dynamicObjectArray = getIdAndNameDynamicObjectArray(pkArray,idNameFieldPojo);
      if (ArrayUtils.isEmpty(dynamicObjectArray)) {
        return Collections.emptyMap();
      }

      // The same defaults as in the load helper must be applied here so that the fields read match
      // the fields loaded.
      String idFieldString = idNameFieldPojo.getIdFieldString();
      if(StringUtils.isBlank(idFieldString)){
        idFieldString = "id";
      }
      String nameFieldString = idNameFieldPojo.getNameFieldString();
      if(StringUtils.isBlank(nameFieldString)){
        nameFieldString = "name";
      }

      // Final copies so the lambdas below can capture them.
      String finalIdFieldString = idFieldString;
      String finalNameFieldString = nameFieldString;
      return Arrays.stream(dynamicObjectArray).collect(Collectors.toMap(item -> item.getString(finalIdFieldString), item -> item.getLocaleString(finalNameFieldString)));
    } catch (Throwable throwable) {
      LOG.error("[ERROR]getNameLocaleStringMap", throwable);
      return Collections.emptyMap();
    }
  }
  public static Map<String, ILocaleString> getByListSelectedRowNameLocaleStringMap(List<ListSelectedRow> rows,IdNameFieldPojo idNameFieldPojo) {
		if(CollectionUtils.isEmpty(rows)){
			return Collections.emptyMap();
		}
		// Each selected row's primary key is converted to Long, so the keys must be numeric ids.
		Long[] pkArray = rows.stream().map(item -> ObjUtils.getLong(item.getPrimaryKeyValue())).toArray(Long[]::new);
		return getNameLocaleStringMap(pkArray,idNameFieldPojo);
	}


}
