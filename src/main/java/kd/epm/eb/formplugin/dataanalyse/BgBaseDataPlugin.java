/*
 * Keeps a chain of choices on a page: a model, then a business model of that model, then a data
 * set of both, then the data set's dimensions listed in an entry where members can be chosen per
 * row. propertyChanged only sends each chained field to an empty hook for subclasses to fill.
 * setDefaultBusModel, setDefaultDataset and loadDimension are the steps a subclass can call to
 * carry a choice down the chain. Chosen members travel as a comma-separated number string in each
 * row's membernums. selectMembers opens the F7, closedCallBack writes the numbers back to the
 * focused row, and getMemberNums and getMembers read them back per dimension as numbers or as ids.
 */
package kd.epm.eb.formplugin.dataanalyse;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

/**
 * Base of the pages that work on the stored data of a data set: the model ("model"), business
 * model ("busmodel") and data set ("dataset") chosen on the page, each defaulting from the one
 * before, and the data set's dimensions in the entry "dimensions" (dimnumber, dimname, and the
 * member numbers chosen, membernums, comma separated); the page's toolbar is "toolbarap".
 */
public abstract class BgBaseDataPlugin extends AbstractBasePlugin {
    /**
     * Key of the entry that holds one row per dimension of the data set; loadDimension clears and
     * refills it, and the member picking reads its focused row.
     */
    protected static final String DIMENSIONS = "dimensions";
    /**
     * Action id that ties the F7 opened by selectMembers to the branch of closedCallBack that
     * handles its result.
     */
    private static final String SELECT_MEMBERS = "selectMembers";

    @Override
    public void registerListener(EventObject e) {
        // Only the button selectmembers is handled by click here; the toolbar is registered for
        // item clicks, which this class does not handle itself.
        addClickListeners("selectmembers");
        addItemClickListeners("toolbarap");
    }

    @Override
    public void click(EventObject evt) {
        // Clicks on any other control are ignored unless a subclass overrides click.
        if ("selectmembers".equals(((Control) evt.getSource()).getKey())) {
            click_selectMembers();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Each of the three chained fields goes to its own hook; changes of any other field are
        // dropped here.
        String key = e.getProperty().getName();
        if ("model".equals(key)) {
            propertyChanged_model(e);
        } else if ("busmodel".equals(key)) {
            propertyChanged_busModel(e);
        } else if ("dataset".equals(key)) {
            propertyChanged_dataset(e);
        }
    }

    protected void propertyChanged_model(PropertyChangedArgs event) {
    }

    protected void propertyChanged_busModel(PropertyChangedArgs event) {
    }

    protected void propertyChanged_dataset(PropertyChangedArgs event) {
    }

    /** The members of the chosen dimension row are picked. */
    protected void click_selectMembers() {
    }

    /** Runs after the page's default model, business model and data set were set. */
    public void afterSetBgDefaultField() {
    }

    protected Object getPropertyChangedValue(PropertyChangedArgs e) {
        // Only the first change is read; with no change set, or an empty one, the result is null
        // rather than an exception.
        ChangeData[] changes = e.getChangeSet();
        return changes == null || changes.length == 0 ? null : changes[0].getNewValue();
    }

    protected DynamicObject getBizModel() {
        return (DynamicObject) getModel().getValue("model");
    }

    protected DynamicObject getBusModel() {
        return (DynamicObject) getModel().getValue("busmodel");
    }

    protected DynamicObject getDataset() {
        return (DynamicObject) getModel().getValue("dataset");
    }

    @Override
    public Long getModelId() {
        DynamicObject model = getBizModel();
        // A missing choice reads as id 0 rather than null, so callers test for 0L; getBusModelId
        // and getDatasetId do the same.
        return model == null ? 0L : model.getLong("id");
    }

    protected Long getBusModelId() {
        DynamicObject busModel = getBusModel();
        return busModel == null ? 0L : busModel.getLong("id");
    }

    protected Long getDatasetId() {
        DynamicObject dataset = getDataset();
        return dataset == null ? 0L : dataset.getLong("id");
    }

    protected IModelCacheHelper getModelCacheHelper(Long modelId) {
        return ModelCacheContext.getOrCreate(modelId);
    }

    /** The first business model of the model. */
    protected void setDefaultBusModel(DynamicObject model) {
        // With no model, the business model is cleared instead of queried.
        if (model == null) {
            getModel().setValue("busmodel", null);
            return;
        }
        // The model's business models are sorted by number and one row is kept, so the default is
        // the first in number order; if none is found the field is cleared.
        DynamicObjectCollection rows = QueryServiceHelper.query("eb_businessmodel", "id",
                new QFilter("model", "=", model.getLong("id")).toArray(), "number", 1);
        getModel().setValue("busmodel", rows.isEmpty() ? null : rows.get(0).getLong("id"));
    }

    /** The first data set of the business model. */
    protected void setDefaultDataset(DynamicObject model, DynamicObject busModel) {
        if (model == null || busModel == null) {
            getModel().setValue("dataset", null);
            return;
        }
        // Both the model and the business model filter the data sets, so the default always
        // belongs to both; again the first in number order is kept.
        DynamicObjectCollection rows = QueryServiceHelper.query("eb_dataset", "id", new QFilter[]{
                new QFilter("model", "=", model.getLong("id")), new QFilter("businessmodel", "=", busModel.getLong("id"))},
                "number", 1);
        getModel().setValue("dataset", rows.isEmpty() ? null : rows.get(0).getLong("id"));
        // The hook runs whenever both model and business model were given, even if no data set was
        // found, so overriders must allow an empty data set field.
        afterSetBgDefaultField();
    }

    /** Lists the data set's dimensions in the entry "dimensions". */
    protected void loadDimension(DynamicObject model, DynamicObject dataset) {
        // Old rows are removed first, so a missing model or data set, or a data set without
        // dimensions, leaves the entry empty rather than stale.
        getModel().deleteEntryData(DIMENSIONS);
        if (model == null || dataset == null) {
            return;
        }
        List<Dimension> dimensions = getModelCacheHelper(model.getLong("id")).getDimensionList(dataset.getLong("id"));
        if (dimensions == null || dimensions.isEmpty()) {
            return;
        }
        // One row per dimension is created in a single batch and filled in list order, so row i
        // holds dimension i.
        int[] rows = getModel().batchCreateNewEntryRow(DIMENSIONS, dimensions.size());
        for (int i = 0; i < rows.length; i++) {
            getModel().setValue("dimnumber", dimensions.get(i).getNumber(), rows[i]);
            getModel().setValue("dimname", dimensions.get(i).getName(), rows[i]);
        }
    }

    /** The member numbers chosen per dimension (only dimensions with members chosen). */
    protected Map<String, Set<String>> getMemberNums() {
        Map<String, Set<String>> result = new LinkedHashMap<>(16);
        for (DynamicObject row : getModel().getEntryEntity(DIMENSIONS)) {
            String numbers = row.getString("membernums");
            // Rows whose membernums is null or blank are left out of the map rather than mapped to
            // an empty set.
            if (numbers == null || numbers.trim().isEmpty()) {
                continue;
            }
            Set<String> set = new LinkedHashSet<>();
            // Numbers are split on commas and trimmed, blanks are dropped and the set merges
            // repeats; e.g. " A01, ,A02,A01" gives [A01, A02]. A later row with the same dimnumber
            // replaces an earlier one.
            for (String number : numbers.split(",")) {
                if (!number.trim().isEmpty()) {
                    set.add(number.trim());
                }
            }
            result.put(row.getString("dimnumber"), set);
        }
        return result;
    }

    protected boolean verifyModel() {
        // Each verify method shows its tip and returns false when its field is empty, so a caller
        // can stop on the first false.
        return verifyFilled(getBizModel(), ResManager.loadKDString("请选择体系。", "BgBaseDataPlugin_0", "epm-eb-formplugin"));
    }

    protected boolean verifyBusModel() {
        return verifyFilled(getBusModel(), ResManager.loadKDString("请选择业务模型。", "BgBaseDataPlugin_1", "epm-eb-formplugin"));
    }

    protected boolean verifyDataset() {
        return verifyFilled(getDataset(), ResManager.loadKDString("请选择数据集。", "BgBaseDataPlugin_2", "epm-eb-formplugin"));
    }

    private boolean verifyFilled(Object value, String tip) {
        if (value == null) {
            getView().showTipNotification(tip);
            return false;
        }
        return true;
    }

    /**
     * Opens the member F7 of the dimension of the focused row of "dimensions" (one member, or
     * several), in the business model and data set, with or without the user's member permission;
     * the members chosen come back to closedCallBack (action "selectMembers").
     */
    protected void selectMembers(IFormView view, IDataModel model, IFormPlugin plugin, Long modelId, Long busModelId, Long datasetId,
                                 boolean multiSelect, boolean verifyPermission) {
        // A row index below 0 counts as no row: the user gets a tip and no F7 opens.
        int row = model.getEntryCurrentRowIndex(DIMENSIONS);
        DynamicObject dimensionRow = row < 0 ? null : model.getEntryRowEntity(DIMENSIONS, row);
        if (dimensionRow == null) {
            view.showTipNotification(ResManager.loadKDString("请选择维度。", "BgBaseDataPlugin_3", "epm-eb-formplugin"));
            return;
        }
        // The dimension is found by the row's dimnumber in the model, then used to build a single-
        // or multi-select F7 parameter.
        DynamicObject dimension = NewF7Utils.getDimension(modelId, dimensionRow.getString("dimnumber"));
        MemberF7Parameter param = multiSelect ? NewF7Utils.multipleF7(modelId, dimension) : NewF7Utils.singleF7(modelId, dimension);
        param.setBusModelId(busModelId);
        param.setDatasetId(datasetId);
        param.setVerifyPermission(verifyPermission);
        // The result goes to the plug-in passed in, under the action id selectMembers.
        NewF7Utils.openF7(view, param, new CloseCallBack(plugin, SELECT_MEMBERS));
    }

    /** The members chosen in the F7 become the focused dimension row's member numbers (membernums). */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // The parent callback runs for every close; only the selectMembers action with a
        // list-selection result is handled further.
        super.closedCallBack(e);
        if (!SELECT_MEMBERS.equals(e.getActionId()) || !(e.getReturnData() instanceof ListSelectedRowCollection)) {
            return;
        }
        // The row written is the one focused when the F7 closes, so if the focus moved while it
        // was open, the numbers land on the new row.
        int row = getModel().getEntryCurrentRowIndex(DIMENSIONS);
        String dimNumber = (String) getModel().getValue("dimnumber", row);
        IModelCacheHelper cache = getModelCacheHelper(getModelId());
        List<String> numbers = new ArrayList<>();
        for (ListSelectedRow selected : (ListSelectedRowCollection) e.getReturnData()) {
            // Each selected id is resolved through the model cache to the member's number; when
            // the cache has no such member, the number the F7 row carries is used. Null numbers
            // and repeats are dropped, keeping first-seen order.
            Member member = cache.getMember(dimNumber, null, IDUtils.toLong(selected.getPrimaryKeyValue()));
            String number = member != null ? member.getNumber() : selected.getNumber();
            if (number != null && !numbers.contains(number)) {
                numbers.add(number);
            }
        }
        // The whole field is replaced, not appended to, so choosing again drops earlier members;
        // an empty selection writes an empty string.
        getModel().setValue("membernums", String.join(",", numbers), row);
    }

    /** The ids of the members chosen per dimension (only dimensions with members chosen that the model has). */
    protected Map<String, Set<Long>> getMembers() {
        Map<String, Set<Long>> result = new LinkedHashMap<>(16);
        IModelCacheHelper cache = getModelCacheHelper(getModelId());
        // Numbers go back to ids through the model cache; unknown numbers are skipped and a
        // dimension with no known number is left out, e.g. {Entity=[E1, X]} with only E1 known
        // gives {Entity=[id of E1]}.
        getMemberNums().forEach((dimNumber, numbers) -> {
            Set<Long> ids = new LinkedHashSet<>();
            for (String number : numbers) {
                Member member = cache.getMember(dimNumber, null, number);
                if (member != null) {
                    ids.add(member.getId());
                }
            }
            if (!ids.isEmpty()) {
                result.put(dimNumber, ids);
            }
        });
        return result;
    }
}
