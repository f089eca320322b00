/*
 * Shows or hides the quickAnalyze context-menu item for the current selection. displayMenuItems
 * builds a list holding only that item and an empty list, then passes both to the spread container
 * in an order set by inValueArea. inValueArea compares the selection's start cell with the
 * value-area start of the book's first sheet.
 */
package kd.epm.eb.spread.analyze;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.model.MenuItem;

/** The quick analysis item of a report's context menu: shown when the selection lies in the value area, else hidden. */
public class QuickAnalyzeMenuList {

    /** The key of the item of the context menu. */
    public static final String QUICK_ANALYZE = "quickAnalyze";

    private final IEbSpreadManager spreadManager;
    private final SpreadSelector selector;
    private final ISpreadContainer spreadContainer;

    public QuickAnalyzeMenuList(IEbSpreadManager spreadManager, SpreadSelector selector, ISpreadContainer spreadContainer) {
        this.spreadManager = spreadManager;
        this.selector = selector;
        this.spreadContainer = spreadContainer;
    }

    public void displayMenuItems() {
        List<MenuItem> items = new ArrayList<>();
        items.add(new MenuItem(QUICK_ANALYZE));
        List<MenuItem> none = new ArrayList<>();
        // Inside the value area the item goes in the second list; otherwise it goes in the first.
        if (inValueArea()) {
            spreadContainer.hideShowContextMenuItems(none, items);
        } else {
            spreadContainer.hideShowContextMenuItems(items, none);
        }
    }

    private boolean inValueArea() {
        // A missing selector, manager, book or first sheet counts as outside, so the item is
        // hidden.
        if (selector == null || spreadManager == null || spreadManager.getEbook() == null || spreadManager.getEbook().getSheet(0) == null) {
            return false;
        }
        ISheet sheet = spreadManager.getEbook().getSheet(0);
        // Only the start cell is checked: a selection starting at row 5, column 3, with the value
        // area starting at row 4, column 2, counts as inside whatever its end cell.
        return selector.getStartRow() >= sheet.getValueAreaRowStart() && selector.getStartCol() >= sheet.getValueAreaColStart();
    }
}
