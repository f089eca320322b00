package kd.epm.eb.formplugin.utils;

import kd.bos.form.field.events.BeforeF7SelectEvent;

/**
 * Single-member F7 fields of dimensions (one member of a dimension per field).
 */
public final class SingleMemberF7Util {

    private SingleMemberF7Util() {
    }

    /** A form with single-member F7 fields: it adjusts the F7 before it opens. */
    public interface ISingleMemberF7Handle {

        void beforeSingleMemberF7Select(BeforeF7SelectEvent event);
    }
}
