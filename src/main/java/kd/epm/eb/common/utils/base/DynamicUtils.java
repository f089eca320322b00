package kd.epm.eb.common.utils.base;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.epm.eb.common.pojo.DynamicEntryEntityPojo;

/** Layouts of the pages built at run time from a pojo (the dynamic entry page: its grid's columns). */
public class DynamicUtils {

    /** The grid of the entry: a text column for each key of the pojo's header, captioned with its text, in the header's order. */
    public static EntryAp getEntryAp(DynamicEntryEntityPojo dynamicEntryEntityPojo, String entryKey) {
        EntryAp entryAp = new EntryAp();
        entryAp.setKey(entryKey);
        if (dynamicEntryEntityPojo.getHeaderMap() == null) {
            return entryAp;
        }
        dynamicEntryEntityPojo.getHeaderMap().forEach((keyString, captionString) -> {
            EntryFieldAp column = new EntryFieldAp();
            column.setKey(keyString);
            column.setName(new LocaleString(captionString));
            TextField field = new TextField();
            field.setKey(keyString);
            column.setField(field);
            entryAp.getItems().add(column);
        });
        return entryAp;
    }

    /** Whether the user may select more than one row of the entry's grid. */
    public static void setMultiBoolean(IFormView view, String entryKey, boolean multiBoolean) {
        Map<String, Object> metadata = new HashMap<>(2);
        metadata.put("multi", multiBoolean);
        view.updateControlMetadata(entryKey, metadata);
    }
}
