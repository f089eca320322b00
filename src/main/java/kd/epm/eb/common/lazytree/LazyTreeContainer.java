package kd.epm.eb.common.lazytree;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.epm.eb.common.lazytree.paramterControl.ParamterControlLazyTreeHandler;
import kd.epm.eb.common.utils.IDUtils;

/**
 * A tree shown in a tree grid whose levels are loaded when they are opened: a row for each loaded
 * node (placeholders of levels not loaded left out), in tree order, filled by the handler; a search
 * (the handler loading first the levels of what it finds) selects the nodes whose name or number
 * holds the text one after the other.
 */
public class LazyTreeContainer {
    private static final String SEARCH_CACHE = "lazyTreeSearch";
    private static final String SEARCH_INDEX_CACHE = "lazyTreeSearchIndex";

    private final IDataModel model;
    private final IFormView view;
    private final ParamterControlLazyTreeHandler handler;
    private final ITreeNode root;

    public LazyTreeContainer(IDataModel model, IFormView view, ParamterControlLazyTreeHandler handler, ITreeNode root) {
        this.model = model;
        this.view = view;
        this.handler = handler;
        this.root = root;
    }

    /** Shows the loaded tree in the grid. */
    public void initTree() {
        String entry = handler.getEntryKey();
        model.deleteEntryData(entry);
        List<ITreeNode> nodes = new ArrayList<>(16);
        collect(root, nodes);
        model.beginInit();
        for (ITreeNode node : nodes) {
            int row = model.createNewEntryRow(entry);
            handler.fillRow(model.getEntryRowEntity(entry, row), node);
        }
        model.endInit();
        view.updateView(entry);
    }

    /** Shows the tree again with the children of the node the event opened, now loaded. */
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        initTree();
    }

    /** Finds the loaded nodes whose name or number holds the text and selects the first. */
    public void search(SearchEnterEvent event) {
        String text = event.getText() == null ? "" : event.getText().trim().toLowerCase(Locale.ROOT);
        if (text.isEmpty()) {
            view.getPageCache().remove(SEARCH_CACHE);
            view.showTipNotification(ResManager.loadKDString("请输入编码或名称后按回车键确认。", "LazyTreeContainer_0", "epm-eb-common"));
            return;
        }
        handler.loadFound(text, root);
        List<Long> found = new ArrayList<>(16);
        List<ITreeNode> nodes = new ArrayList<>(16);
        collect(root, nodes);
        for (ITreeNode node : nodes) {
            String name = node.getName() == null ? "" : node.getName().toLowerCase(Locale.ROOT);
            String number = node.getNumber() == null ? "" : node.getNumber().toLowerCase(Locale.ROOT);
            if (name.contains(text) || number.contains(text)) {
                found.add(node.getId());
            }
        }
        if (found.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("未找到匹配的组织。", "LazyTreeContainer_1", "epm-eb-common"));
            return;
        }
        view.getPageCache().put(SEARCH_CACHE, JSON.toJSONString(found));
        select(0);
    }

    /** Selects the found node before the one selected. */
    public void searchBefore() {
        select(index() - 1);
    }

    /** Selects the found node after the one selected. */
    public void searchNext() {
        select(index() + 1);
    }

    private int index() {
        String index = view.getPageCache().get(SEARCH_INDEX_CACHE);
        return index == null ? 0 : Integer.parseInt(index);
    }

    private void select(int index) {
        String cached = view.getPageCache().get(SEARCH_CACHE);
        List<Long> found = cached == null ? new ArrayList<>(0) : JSON.parseArray(cached, Long.class);
        if (found.isEmpty()) {
            return;
        }
        int at = Math.floorMod(index, found.size());
        view.getPageCache().put(SEARCH_INDEX_CACHE, String.valueOf(at));
        List<DynamicObject> rows = model.getEntryEntity(handler.getEntryKey());
        for (int row = 0; row < rows.size(); row++) {
            if (found.get(at).equals(rows.get(row).getLong("id"))) {
                EntryGrid grid = view.getControl(handler.getEntryKey());
                grid.selectRows(row);
                return;
            }
        }
    }

    /** The node and the loaded nodes below it, in tree order. */
    private static void collect(ITreeNode node, List<ITreeNode> nodes) {
        if (node == null) {
            return;
        }
        nodes.add(node);
        if (node.getChildren() != null) {
            for (ITreeNode child : node.getChildren()) {
                if (!IDUtils.isNull(child.getId())) {
                    collect(child, nodes);
                }
            }
        }
    }
}
