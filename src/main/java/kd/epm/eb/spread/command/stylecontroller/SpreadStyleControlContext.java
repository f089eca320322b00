/*
 * Acts as the shared workspace of the style controllers. It holds the spread manager and template
 * model that they read, and the lists that they fill. Each controller's control method appends
 * AreasStyle entries or enumeration cells to these lists, so the results of several controllers
 * collect in one context.
 */
package kd.epm.eb.spread.command.stylecontroller;

import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.ITemplateModel;
import java.util.ArrayList;
import java.util.List;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

/** What the style controllers work on (spread manager, template) and what they find: styles and the cells with enumerations. */
public class SpreadStyleControlContext {

    private IEbSpreadManager ebSpreadManager;
    private ITemplateModel templateModel;

    /**
     * The no-argument constructor leaves the manager and the template null; the controllers shown
     * here treat a null manager as nothing to style.
     */
    public SpreadStyleControlContext() {
    }

    public SpreadStyleControlContext(IEbSpreadManager ebSpreadManager, ITemplateModel templateModel) {
        this.ebSpreadManager = ebSpreadManager;
        this.templateModel = templateModel;
    }

    public IEbSpreadManager getEbSpreadManager() {
        return ebSpreadManager;
    }

    public ITemplateModel getTemplateModel() {
        return templateModel;
    }


    /**
     * The lists start empty and the getters return them directly, with no copy and no setters, so
     * controllers add to them in place and any caller sees everything added so far.
     */
    private List<AreasStyle> areasStyles = new ArrayList<>();
    private List<ECell> colEnumCells = new ArrayList<>();
    private List<ECell> colF7EnumCells = new ArrayList<>();
    private List<ECell> rowEnumCells = new ArrayList<>();
    private List<ECell> rowF7EnumCells = new ArrayList<>();

    public List<AreasStyle> getAreasStyles() {
        return areasStyles;
    }

    public List<ECell> getColEnumCells() {
        return colEnumCells;
    }

    public List<ECell> getColF7EnumCells() {
        return colF7EnumCells;
    }

    public List<ECell> getRowEnumCells() {
        return rowEnumCells;
    }

    public List<ECell> getRowF7EnumCells() {
        return rowF7EnumCells;
    }
}
