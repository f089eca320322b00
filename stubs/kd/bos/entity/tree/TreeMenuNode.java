// Stand-in for the host platform: a node of a menu tree.
package kd.bos.entity.tree;

public class TreeMenuNode extends TreeNode {
    private static final long serialVersionUID = 1L;

    private final String imageUrl;
    private String grayValid;

    /**
     * The selectedImageUrl argument is dropped in this stub, while the host's menu node keeps the
     * image shown for a selected node.
     */
    public TreeMenuNode(String parentid, String id, String text, String imageUrl, String selectedImageUrl) {
        super(parentid, id, text);
        this.imageUrl = imageUrl;
    }

    public void setGrayValid(String grayValid) {
        this.grayValid = grayValid;
    }

    @Override
    public String toString() {
        return super.toString() + (imageUrl == null ? "" : " " + imageUrl) + (grayValid == null ? "" : " gray " + grayValid);
    }
}
