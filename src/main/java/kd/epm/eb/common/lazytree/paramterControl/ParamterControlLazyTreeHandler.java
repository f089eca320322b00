package kd.epm.eb.common.lazytree.paramterControl;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.lazytree.ITreeNode;
import kd.epm.eb.common.tree.model.AuthorOrgTreeNode;

/**
 * How the control parameters of a bill show an organisation of the tree as a row of the tree
 * grid (treeentryentity): the organisation, its place in the tree, and its settings (show the
 * balance, check the member permission, show the over-budget message) by its number, else those
 * of its nearest set ancestor (in its long number), else off.
 */
public class ParamterControlLazyTreeHandler {
    static final String ENTRY = "treeentryentity";
    static final String ORG_STRUCTURE = "bos_org_structure";

    private final String billName;
    private Map<String, Boolean> balanceMap;
    private Map<String, Boolean> checkMemPermissionMap;
    private Map<String, Boolean> beyondMessageMap;
    private IParameterControlLazeLoadHandler loadHandler;
    private boolean virtualModel;

    public ParamterControlLazyTreeHandler(String billName) {
        this.billName = billName;
    }

    public ParamterControlLazyTreeHandler setBalanceMap(Map<String, Boolean> balanceMap) {
        this.balanceMap = balanceMap;
        return this;
    }

    public ParamterControlLazyTreeHandler setCheckMemPermissionMap(Map<String, Boolean> checkMemPermissionMap) {
        this.checkMemPermissionMap = checkMemPermissionMap;
        return this;
    }

    public ParamterControlLazyTreeHandler setBeyondMessageMap(Map<String, Boolean> beyondMessageMap) {
        this.beyondMessageMap = beyondMessageMap;
        return this;
    }

    /** Who loads the levels of the tree not loaded yet. */
    public ParamterControlLazyTreeHandler setLoadHandler(IParameterControlLazeLoadHandler loadHandler) {
        this.loadHandler = loadHandler;
        return this;
    }

    /** Whether the tree is loaded level by level (only the levels asked for are in it). */
    public ParamterControlLazyTreeHandler setVirtualModel(boolean virtualModel) {
        this.virtualModel = virtualModel;
        return this;
    }

    public String getEntryKey() {
        return ENTRY;
    }

    /**
     * Before a search of the tree: when it is loaded level by level, has the levels above the
     * organisations whose name or number holds the text loaded, so that they can be found.
     */
    public void loadFound(String text, ITreeNode root) {
        if (!virtualModel || loadHandler == null || text == null || text.isEmpty()) {
            return;
        }
        for (DynamicObject org : QueryServiceHelper.query(ORG_STRUCTURE, "org", new QFilter("org.name", "like", "%" + text + "%").or("org.number", "like", "%" + text + "%").toArray())) {
            loadHandler.loadTreeNodeChildren(org.getLong("org"), root);
        }
    }

    /** Fills the grid row of the organisation. */
    public void fillRow(DynamicObject row, ITreeNode node) {
        AuthorOrgTreeNode org = (AuthorOrgTreeNode) node;
        row.set("id", org.getId());
        row.set("pid", org.getParentId() == null ? 0L : org.getParentId());
        row.set("isgroupnode", !org.isLeaf());
        row.set("orgid", org.getId());
        row.set("name", org.getName());
        row.set("orgnumber", org.getNumber());
        row.set("longnumber", org.getLongNumber() == null ? "" : org.getLongNumber());
        row.set("parent", org.getParentId() == null ? 0L : org.getParentId());
        row.set("billname", billName);
        row.set("showebbalance", setting(balanceMap, org));
        row.set("showcheckmempermission", setting(checkMemPermissionMap, org));
        row.set("showbeyondmessage", setting(beyondMessageMap, org));
    }

    private static boolean setting(Map<String, Boolean> settings, AuthorOrgTreeNode org) {
        if (settings == null) {
            return false;
        }
        if (org.getNumber() != null && settings.containsKey(org.getNumber())) {
            return Boolean.TRUE.equals(settings.get(org.getNumber()));
        }
        String[] path = org.getLongNumber() == null ? new String[0] : org.getLongNumber().split("!");
        for (int i = path.length - 2; i >= 0; i--) {
            if (settings.containsKey(path[i])) {
                return Boolean.TRUE.equals(settings.get(path[i]));
            }
        }
        return false;
    }
}
