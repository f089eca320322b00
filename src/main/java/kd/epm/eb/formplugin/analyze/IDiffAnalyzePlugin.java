package kd.epm.eb.formplugin.analyze;

import kd.bos.form.IFormView;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.template.spreadmanager.IDiffAnalyzeSpreadManager;

/** The page of a difference analysis that its commands work on: its view, spread and what it analyses. */
public interface IDiffAnalyzePlugin {
    IFormView getView();

    /** The spread manager of the analysis (its book, row members and member display). */
    IDiffAnalyzeSpreadManager getSpreadManager();

    /** The page's spread control. */
    SpreadContainer getspreadContainer();

    IModelCacheHelper getModelCacheHelper();

    /** The view the analysis uses for the dimension. */
    Long getViewId(String dimNumber);

    /** The key of the page's spread control. */
    String getSpreadKey();

    /** The dataset the analysis reads. */
    Long getDatasetId();
}
