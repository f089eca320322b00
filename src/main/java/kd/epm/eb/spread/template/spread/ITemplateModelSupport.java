package kd.epm.eb.spread.template.spread;

import kd.epm.eb.spread.template.ITemplateModel;

/** A form that works on a template model: it gives the model and keeps it for the next request. */
public interface ITemplateModelSupport {

    ITemplateModel getTemplateModel();

    /** Keeps the template model in the page cache. */
    void cacheTemplateModel();

    /** Keeps the template model, with its base information when asked. */
    default void cacheTemplateModel(boolean isCacheBaseInfo) {
        cacheTemplateModel();
    }
}
