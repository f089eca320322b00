// Stand-in for the host platform: a form's data model over one data entity. A field of an entry is
// named by its key with the row (without a row: the entry's current row); the entry a field belongs
// to is the one whose rows have it (or the only one). Changes outside beginInit/endInit fire the
// model's events to its change listeners (the form's plug-ins). A field that the run's input types
// holds its value as that type does (a reference the store's record, a date a Date, ...).
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public abstract class AbstractFormDataModel implements IDataModel {
    private MainEntityType entityType;
    private DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    /** The entry of each field that the form's layout puts in an entry, by field key. */
    private final Map<String, String> entryFields = new LinkedHashMap<>();
    private final Map<String, Object> contextVariables = new HashMap<>();
    private final List<IDataModelChangeListener> changeListeners = new ArrayList<>();
    private final List<IDataModelListener> modelListeners = new ArrayList<>();
    private boolean dataChanged;
    private int initLevel;

    protected AbstractFormDataModel(String entityName) {
        this.entityType = new MainEntityType(entityName);
        this.dataEntity = new DynamicObject(entityType);
    }

    /** Makes the listener hear the model's changes (property changed, rows added, deleted, moved). */
    public void addDataModelChangeListener(IDataModelChangeListener listener) {
        if (!changeListeners.contains(listener)) {
            changeListeners.add(listener);
        }
    }

    /** Makes the listener hear the model create its data. */
    public void addDataModelListener(IDataModelListener listener) {
        if (!modelListeners.contains(listener)) {
            modelListeners.add(listener);
        }
    }

    /** Creates the form's new data, as the host does when it opens a form: a listener may give it. */
    public void createNewData() {
        BizDataEventArgs args = new BizDataEventArgs(this);
        for (IDataModelListener listener : new ArrayList<>(modelListeners)) {
            listener.createNewData(args);
        }
        createNewData(args.getDataEntity() != null ? args.getDataEntity() : new DynamicObject(entityType));
        dataChanged = false;
    }

    /** Uses this entity type for the form's data (a plug-in's answer to getEntityType). */
    public void setDataEntityType(MainEntityType entityType) {
        this.entityType = entityType;
        this.dataEntity = new DynamicObject(entityType);
        currentRows.clear();
    }

    private boolean quiet;

    private boolean firing() {
        return initLevel == 0;
    }

    /** While the new data is set up (the host's afterCreateNewData), changes are kept but told to no listener. */
    public void setQuiet(boolean quiet) {
        this.quiet = quiet;
    }

    private void fire(Consumer<IDataModelChangeListener> event) {
        if (firing() && !quiet) {
            new ArrayList<>(changeListeners).forEach(event);
        }
    }

    // ---- fields

    @Override
    public Object getValue(String key) {
        String entry = entryOf(key, -1);
        if (entry == null) {
            // New data has not got its id yet: the host gives 0 for it.
            return "id".equals(key) && dataEntity.get(key) == null ? Long.valueOf(0L) : dataEntity.get(key);
        }
        DynamicObject row = getEntryRowEntity(entry, getEntryCurrentRowIndex(entry));
        return row == null ? null : row.get(key);
    }

    @Override
    public Object getValue(String key, int row) {
        String entry = entryOf(key, row);
        if (entry == null) {
            return dataEntity.get(key);
        }
        DynamicObject entryRow = getEntryRowEntity(entry, row);
        return entryRow == null ? null : entryRow.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key, -1);
        if (entry == null) {
            set(dataEntity, key, value, 0);
        } else {
            setValue(key, value, getEntryCurrentRowIndex(entry));
        }
    }

    @Override
    public void setValue(String key, Object value, int row) {
        String entry = entryOf(key, row);
        DynamicObject entryRow = entry == null ? null : getEntryRowEntity(entry, row);
        if (entryRow == null) {
            set(dataEntity, key, value, 0);
        } else {
            set(entryRow, key, value, row);
        }
    }

    @Override
    public void setValue(String key, Object value, int row, int parentRow) {
        for (String entry : entries(entityType)) {
            DynamicObject parent = getEntryRowEntity(entry, parentRow);
            if (parent == null) {
                continue;
            }
            for (String subEntry : entries(parent.getDynamicObjectType())) {
                DynamicObjectCollection rows = parent.getDynamicObjectCollection(subEntry);
                if (row >= 0 && row < rows.size() && has(rows.getDynamicObjectType(), key)) {
                    set(rows.get(row), key, value, row);
                    return;
                }
            }
        }
        setValue(key, value, row);
    }

    /** Sets the value on the data entity and, when it changed outside of init, fires the change. */
    private void set(DynamicObject target, String key, Object given, int row) {
        Object value = typed(target.getDynamicObjectType() == null ? null : target.getDynamicObjectType().getProperty(key), given);
        Object old = target.get(key);
        if (!firing()) {
            target.set(key, value);
            return;
        }
        if (Objects.equals(old, value) || old instanceof DynamicObject && value instanceof DynamicObject
                && Objects.equals(((DynamicObject) old).getPkValue(), ((DynamicObject) value).getPkValue())) {
            return;
        }
        IDataEntityProperty property = propertyOf(target.getDynamicObjectType(), key);
        PropertyChangedArgs args = new PropertyChangedArgs(property, new ChangeData[] {new ChangeData(row, target, value, old)});
        fire(listener -> listener.beforePropertyChanged(args));
        target.set(key, value);
        dataChanged = true;
        fire(listener -> listener.propertyChanged(args));
    }

    private static IDataEntityProperty propertyOf(DynamicObjectType type, String key) {
        DynamicProperty property = type == null ? null : type.getProperty(key);
        return property != null ? property : new DynamicSimpleProperty(key, Object.class);
    }

    private static boolean has(DynamicObjectType type, String key) {
        return type != null && type.getProperty(key.split("\\.")[0]) != null;
    }

    /** The names of the entries of a type. */
    private static List<String> entries(DynamicObjectType type) {
        List<String> entries = new ArrayList<>();
        if (type != null) {
            for (IDataEntityProperty property : type.getProperties()) {
                if (property instanceof EntryProp) {
                    entries.add(property.getName());
                }
            }
        }
        return entries;
    }

    /**
     * The entry whose rows have the field, or null for a header field. A field that nothing has yet is
     * taken for one of the entry the layout puts it in, else of the only entry when a row is named,
     * else for a header field. With a row named, "id" and "seq" are the row's own (as every entry row has them on the
     * host): of the entry whose rows have them, else of the layout's, else of the first entry that has the row.
     */
    private String entryOf(String key, int row) {
        boolean withRow = row >= 0;
        boolean rowOwn = withRow && ("id".equalsIgnoreCase(key) || "seq".equalsIgnoreCase(key));
        if (has(dataEntity.getDynamicObjectType(), key) && !rowOwn) {
            return null;
        }
        List<String> entries = entries(dataEntity.getDynamicObjectType());
        for (String entry : entries) {
            if (has(dataEntity.getDynamicObjectCollection(entry).getDynamicObjectType(), key)) {
                return entry;
            }
        }
        if (entryFields.containsKey(key)) {
            return entryFields.get(key);
        }
        if (rowOwn) {
            return entries.stream().filter(entry -> row < getEntryRowCount(entry)).findFirst().orElse(null);
        }
        return withRow && entries.size() == 1 ? entries.get(0) : null;
    }

    /** The fields that the layout puts in the rows of the entry, in its order. */
    public List<String> getEntryFields(String entryKey) {
        List<String> fields = new ArrayList<>();
        entryFields.forEach((field, entry) -> {
            if (entry.equals(entryKey)) {
                fields.add(field);
            }
        });
        return fields;
    }

    /** Puts these fields in the rows of the entry, as the form's layout does (for a form with several entries). */
    public void setEntryFields(String entryKey, List<String> fields) {
        fields.forEach(field -> entryFields.put(field, entryKey));
        // the layout's entry is a property of the form's entity type
        if (entityType.getProperty(entryKey) == null) {
            entityType.addProperty(EntryProp.of(entryKey, entityType));
            dataEntity = new DynamicObject(entityType);
        }
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return entityType;
    }

    /**
     * The property of a header or entry field. The stand-in knows a form's fields from their values: a
     * key it does not know yet is taken for an entry when its name says so ("...entry..."), else for
     * a header field.
     */
    @Override
    public IDataEntityProperty getProperty(String key) {
        DynamicObjectType type = dataEntity.getDynamicObjectType();
        if (type.getProperty(key) != null) {
            return type.getProperty(key);
        }
        for (String entry : entries(type)) {
            DynamicProperty property = dataEntity.getDynamicObjectCollection(entry).getDynamicObjectType().getProperty(key);
            if (property != null) {
                return property;
            }
        }
        if (key.toLowerCase().contains("entry")) {
            dataEntity.getDynamicObjectCollection(key);
            return type.getProperty(key);
        }
        return new DynamicSimpleProperty(key, Object.class);
    }

    @Override
    public DynamicObject loadReferenceData(MainEntityType type, Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, type);
    }

    @Override
    public Map<Object, DynamicObject> loadReferenceDataBatch(MainEntityType type, Object[] pks) {
        return BusinessDataServiceHelper.loadFromCache(pks, type.getName());
    }

    @Override
    public void createNewData(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        defaults(dataEntity);
        if (dataEntity.getDynamicObjectType() instanceof MainEntityType) {
            this.entityType = (MainEntityType) dataEntity.getDynamicObjectType();
        }
        currentRows.clear();
    }

    @Override
    public void createNewData(DynamicObject dataEntity, Object parameter) {
        createNewData(dataEntity);
    }

    // ---- entries

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    /** The entry's current row: the one last added or focused; -1 for an empty entry. */
    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int size = getEntryRowCount(entryKey);
        int row = currentRows.getOrDefault(entryKey, 0);
        return size == 0 ? -1 : Math.min(row, size - 1);
    }

    /** The user's click into the field's cell of a row: the row becomes the current one of the field's entry, which this gives (null for a header field). */
    public String focus(String key, int row) {
        String entry = entryOf(key, row);
        if (entry != null && row < getEntryRowCount(entry)) {
            currentRows.put(entry, row);
        }
        return entry;
    }

    /** Makes a row of the entry the current one, as the user's focus does. */
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    private EntryProp entryProp(String entryKey) {
        getEntryEntity(entryKey);
        return (EntryProp) dataEntity.getDynamicObjectType().getProperty(entryKey);
    }

    /** Puts new rows (the given ones, or empty ones) into the entry at a place, and fires afterAddRow. */
    private int[] addRows(String entryKey, int at, List<DynamicObject> given, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int start = Math.max(0, Math.min(at, rows.size()));
        int[] indexes = new int[count];
        RowDataEntity[] added = new RowDataEntity[count];
        for (int i = 0; i < count; i++) {
            DynamicObject row = given != null && given.get(i) != null ? given.get(i) : new DynamicObject(rows.getDynamicObjectType());
            rows.add(start + i, row);
            indexes[i] = start + i;
            added[i] = new RowDataEntity(start + i, row);
        }
        numberRows(rows);
        if (count > 0) {
            currentRows.put(entryKey, start + count - 1);
            if (firing()) {
                dataChanged = true;
            }
            AfterAddRowEventArgs args = new AfterAddRowEventArgs(entryProp(entryKey), added);
            fire(listener -> listener.afterAddRow(args));
        }
        return indexes;
    }

    /** The host numbers an entry's rows (seq, from 1) as they stand. */
    private static void numberRows(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).setEntrySeq(i + 1);
        }
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return addRows(entryKey, Integer.MAX_VALUE, null, 1)[0];
    }

    @Override
    public int createNewEntryRow(String entryKey, DynamicObject row) {
        return addRows(entryKey, Integer.MAX_VALUE, Arrays.asList(row), 1)[0];
    }

    @Override
    public int createNewEntryRow(String entryKey, int row, DynamicObject rowData) {
        return addRows(entryKey, row < 0 ? Integer.MAX_VALUE : row, Arrays.asList(rowData), 1)[0];
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        return addRows(entryKey, Integer.MAX_VALUE, null, Math.max(0, count));
    }

    /** Adds a row for each row of the setter, with its values as the fields hold them (a reference's id its record). */
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values) {
        initLevel++;
        int[] indexes;
        try {
            indexes = addRows(entryKey, Integer.MAX_VALUE, null, values.getCount());
            for (int i = 0; i < indexes.length; i++) {
                DynamicObject row = getEntryRowEntity(entryKey, indexes[i]);
                for (String field : values.getFields()) {
                    DynamicObjectType rowType = row.getDynamicObjectType();
                    row.set(field, typed(rowType == null ? null : rowType.getProperty(field), values.get(field, i)));
                }
            }
        } finally {
            initLevel--;
        }
        if (indexes.length > 0) {
            dataChanged = true;
            RowDataEntity[] added = new RowDataEntity[indexes.length];
            for (int i = 0; i < indexes.length; i++) {
                added[i] = new RowDataEntity(indexes[i], getEntryRowEntity(entryKey, indexes[i]));
            }
            AfterAddRowEventArgs args = new AfterAddRowEventArgs(entryProp(entryKey), added);
            fire(listener -> listener.afterAddRow(args));
        }
        return indexes;
    }

    @Override
    public int insertEntryRow(String entryKey, int row) {
        return addRows(entryKey, row, null, 1)[0];
    }

    @Override
    public int[] batchInsertEntryRow(String entryKey, int row, int count) {
        return addRows(entryKey, row + 1, null, Math.max(0, count));
    }

    /** Inserts the rows after the given row. */
    @Override
    public int[] batchInsertEntryRow(EntryProp entryProp, int row, DynamicObjectCollection rows) {
        List<DynamicObject> given = new ArrayList<>(rows);
        return addRows(entryProp.getName(), row + 1, given, given.size());
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[] {row});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        int[] sorted = Arrays.stream(rows).filter(r -> r >= 0 && r < entry.size()).distinct().sorted().toArray();
        if (sorted.length == 0) {
            return;
        }
        BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(entryProp(entryKey), sorted);
        fire(listener -> listener.beforeDeleteRow(before));
        if (before.isCancel()) {
            return;
        }
        for (int i = sorted.length - 1; i >= 0; i--) {
            entry.remove(sorted[i]);
        }
        numberRows(entry);
        if (firing()) {
            dataChanged = true;
        }
        AfterDeleteRowEventArgs after = new AfterDeleteRowEventArgs(entryProp(entryKey), sorted);
        fire(listener -> listener.afterDeleteRow(after));
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
    }

    @Override
    public void moveEntryRowsUp(String entryKey, int[] rows) {
        move(entryKey, rows, -1);
    }

    @Override
    public void moveEntryRowsDown(String entryKey, int[] rows) {
        move(entryKey, rows, 1);
    }

    /** Moves each row one place up (-1) or down (1), where there is room, and fires the move. */
    private void move(String entryKey, int[] rows, int step) {
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        int[] sorted = Arrays.stream(rows).sorted().toArray();
        List<Integer> moved = new ArrayList<>();
        for (int i = 0; i < sorted.length; i++) {
            int row = step < 0 ? sorted[i] : sorted[sorted.length - 1 - i];
            int to = row + step;
            if (row >= 0 && row < entry.size() && to >= 0 && to < entry.size() && !moved.contains(to)) {
                entry.add(to, entry.remove(row));
                moved.add(to);
            } else {
                moved.add(row);
            }
        }
        if (firing()) {
            dataChanged = true;
        }
        AfterMoveEntryEventArgs args = new AfterMoveEntryEventArgs(entryProp(entryKey), moved.stream().mapToInt(Integer::intValue).sorted().toArray());
        fire(listener -> {
            if (step < 0) {
                listener.afterMoveEntryUp(args);
            } else {
                listener.afterMoveEntryDown(args);
            }
        });
    }

    // ---- state

    /** Values set from here to endInit fire no events and leave the data unchanged. */
    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        initLevel = Math.max(0, initLevel - 1);
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    /** The header fields changed since the data was created. */
    @Override
    public String getChangeDesc() {
        StringBuilder desc = new StringBuilder();
        for (IDataEntityProperty property : dataEntity.getDataEntityState().getBizChangedProperties()) {
            desc.append(desc.length() == 0 ? "" : ", ").append(property.getName());
        }
        return desc.toString();
    }

    @Override
    public void putContextVariable(String name, Object value) {
        contextVariables.put(name, value);
    }

    /** The model lives in memory: nothing to store. */
    @Override
    public void updateCache() {
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
    }

    // ---- fields by type (the form's fields that the run's input types)

    /**
     * Loads the stored record with this id as the form's data, as the host does for a form opened to
     * edit or view a record; each field holds its value as its type does. False when the store has none.
     */
    public boolean load(Object pk) {
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(pk, entityType.getName());
        if (stored == null) {
            return false;
        }
        DynamicObject data = new DynamicObject(entityType);
        data.beginInit();
        stored.values().forEach((key, value) -> data.set(key, typed(entityType.getProperty(key), value)));
        data.endInit();
        createNewData(data);
        dataChanged = false;
        return true;
    }

    /**
     * A new data entity's typed fields: a multi-language field holds an empty text, a multi-reference no
     * rows, a check box false, a combo field its default value.
     */
    private static void defaults(DynamicObject data) {
        if (data.getDynamicObjectType() == null) {
            return;
        }
        data.beginInit();
        for (IDataEntityProperty property : data.getDynamicObjectType().getProperties()) {
            if (data.get(property.getName()) == null && (property instanceof MuliLangTextProp || property instanceof MulBasedataProp)) {
                data.set(property.getName(), typed(property, property instanceof MuliLangTextProp ? "" : null));
            } else if (data.get(property.getName()) == null && property instanceof BooleanProp) {
                data.set(property.getName(), Boolean.FALSE);
            } else if (data.get(property.getName()) == null && property instanceof ComboProp) {
                data.set(property.getName(), ((ComboProp) property).getDefValue());
            }
        }
        data.endInit();
    }

    /**
     * The value as a field of its type holds it: a reference the store's record with that id (or of the
     * record given), a multi-reference a row per id, a multi-language field an OrmLocaleValue, a date
     * field a Date (from "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss"), a combo field its value as text. Other
     * values stay as given.
     */
    private static Object typed(IDataEntityProperty property, Object value) {
        if (property instanceof EntryProp && value instanceof DynamicObjectCollection) {
            // an entry's rows are loaded with their typed fields too (their references whole)
            DynamicObjectType itemType = ((EntryProp) property).getItemType();
            DynamicObjectCollection rows = new DynamicObjectCollection(itemType, null);
            for (DynamicObject stored : (DynamicObjectCollection) value) {
                DynamicObject row = new DynamicObject(itemType);
                row.beginInit();
                stored.values().forEach((key, item) -> row.set(key, typed(itemType.getProperty(key), item)));
                row.endInit();
                rows.add(row);
            }
            numberRows(rows);
            return rows;
        }
        if (property instanceof BasedataProp && ((BasedataProp) property).getBaseEntityId() != null && value != null) {
            String entity = ((BasedataProp) property).getBaseEntityId();
            if (!(value instanceof DynamicObject)) {
                return BusinessDataServiceHelper.loadSingle(value, entity);
            }
            // A stored record's reference holds what the record kept of it: the store's record is the whole.
            DynamicObject reference = (DynamicObject) value;
            boolean stored = reference.getDynamicObjectType() != null && entity.equals(reference.getDynamicObjectType().getName());
            DynamicObject whole = stored ? null : BusinessDataServiceHelper.loadSingle(reference.getPkValue(), entity);
            return whole != null ? whole : value;
        }
        if (property instanceof MulBasedataProp && ((MulBasedataProp) property).getBaseEntityId() != null && !(value instanceof MulBasedataDynamicObjectCollection)) {
            return references((MulBasedataProp) property, value);
        }
        if (property instanceof MuliLangTextProp && value instanceof String) {
            return new OrmLocaleValue((String) value);
        }
        if (property instanceof ComboProp && value != null && !(value instanceof String)) {
            return value.toString();
        }
        if (property instanceof DecimalProp && value != null && !(value instanceof BigDecimal) && !"".equals(value)) {
            return new BigDecimal(value.toString());
        }
        if (property instanceof DateProp && value instanceof String && !((String) value).isEmpty()) {
            String text = (String) value;
            try {
                return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
            } catch (ParseException e) {
                throw new IllegalArgumentException("not a date: " + text, e);
            }
        }
        return value;
    }

    /** The rows of a multi-reference, one per id (ids, records, or stored rows with "fbasedataid_id"). */
    private static DynamicObjectCollection references(MulBasedataProp property, Object value) {
        Collection<?> given = value instanceof Object[] ? Arrays.asList((Object[]) value)
                : value instanceof Collection ? (Collection<?>) value : value == null ? Collections.emptyList() : Collections.singletonList(value);
        DynamicObjectCollection rows = new MulBasedataDynamicObjectCollection(property.getItemType(), null);
        for (Object item : given) {
            Object id = item instanceof DynamicObject ? ((DynamicObject) item).containsProperty("fbasedataid_id")
                    ? ((DynamicObject) item).get("fbasedataid_id") : ((DynamicObject) item).getPkValue() : item;
            id = id instanceof Integer ? Long.valueOf((Integer) id) : id;
            DynamicObject row = rows.addNew();
            row.set("fbasedataid", BusinessDataServiceHelper.loadSingle(id, property.getBaseEntityId()));
            row.set("fbasedataid_id", id);
        }
        return rows;
    }
}
