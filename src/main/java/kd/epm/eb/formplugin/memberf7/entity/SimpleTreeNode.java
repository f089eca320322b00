/*
 * Tree node with an id, a checkable flag, an opened flag, an optional child list and a lazily
 * created map for extra values. seq, name, number and changed live only in that map under fixed
 * keys. iterate walks the node and its descendants depth-first, pre-order, stopping once the
 * callback returns true.
 */
package kd.epm.eb.formplugin.memberf7.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.epm.eb.common.pojo.IterableObj;

public class SimpleTreeNode implements IterableObj<SimpleTreeNode> {

    private String id;
    private boolean checkAble;
    private boolean opened;

    private List<SimpleTreeNode> children;

    /**
     * Stays null until the first addCustomData call, so every getter must fall back to a default.
     */
    private Map<String, Object> customData;

    public SimpleTreeNode() {
    }

    public int getSeq() {
        return getCustomData("seq", 0);
    }

    public void setSeq(int seq) {
        addCustomData("seq", seq);
    }

    public String getName() {
        return getCustomData("name", "");
    }

    public void setName(String name) {
        addCustomData("name", name);
    }

    public void setNumber(String number) {
        addCustomData("number", number);
    }

    public String getNumber() {
        return getCustomData("number", "");
    }

    public boolean changed() {
        return getCustomData("changed", false);
    }

    public void setChanged(boolean changed) {
        addCustomData("changed", changed);
    }

    /**
     * Returns defVal when the map is null or the key holds null; the cast is unchecked, so the
     * caller's declared type must match what was stored.
     */
    private <T> T getCustomData(String key, Object defVal) {
        Object val = null;
        if (customData != null) {
            val = customData.get(key);
        }
        if (val == null) {
            val = defVal;
        }
        return (T) val;
    }

    private void addCustomData(String key, Object value) {
        if (this.customData == null) {
            this.customData = new HashMap<>(16);
        }
        this.customData.put(key, value);
    }

    public SimpleTreeNode(String id) {
        this.id = id;
    }

    public boolean isOpened() {
        return opened;
    }

    public void setOpened(boolean opened) {
        this.opened = opened;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<SimpleTreeNode> getChildren() {
        return children;
    }

    /**
     * Creates the list on first use and marks the node opened, so a node given children this way
     * reports isOpened true; setChildren leaves opened unchanged.
     */
    public void addChild(SimpleTreeNode childNode) {
        if (this.children == null) {
            this.children = new ArrayList<>(16);
        }
        this.children.add(childNode);
        this.opened = true;
    }

    public void setChildren(List<SimpleTreeNode> children) {
        this.children = children;
    }

    /**
     * The callback sees this node before its children, and true means stop. For root A with
     * children B and C, a callback returning true on B makes iterate return true without visiting
     * C.
     */
    @Override
    public boolean iterate(Function<SimpleTreeNode, Boolean> callback) {
        boolean breakIterate = callback.apply(this);
        if (!breakIterate && getChildren() != null) {
            for (SimpleTreeNode childNode : getChildren()) {
                breakIterate = childNode.iterate(callback);
                if (breakIterate)
                    break;
            }
        }
        return breakIterate;
    }

    public void setCheckAble(boolean checkAble) {
        this.checkAble = checkAble;
    }

    public boolean checkAble() {
        return checkAble;
    }
}
