/*
 * Holds one tree node to be expanded, with its id, parent id and child list, and calcLimitCount
 * works out from the children how many of them to load.
 */
package kd.epm.eb.formplugin.dimension;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.utils.IDUtils;

/**
 * <h1>树展开节点</h1>
 */
public class ExpandNode
{
    private Long id = null;

    public Long getId()
    {
        return id;
    }

    public void setId(Long id)
    {
        this.id = id;
    }

    private Long pid = null;

    public Long getPid()
    {
        return pid;
    }

    public void setPid(Long pid)
    {
        this.pid = pid;
    }

    /**
     * The list is returned directly by getChilds, and callers fill it in place.
     */
    private List<ExpandNode> childs = new ArrayList<>(16);

    public List<ExpandNode> getChilds()
    {
        return childs;
    }

    /**
     * <h2>计算需加载的子节点数</h2>
     * <p>末个子节点id为负时，取其相反数对应子节点的位置</p>
     *
     * @return 子节点数
     */
    public int calcLimitCount()
    {
        // A node with no children still counts as one.
        if (childs.isEmpty())
        {
            return 1;
        }
        Long lastId = childs.get(childs.size() - 1).getId();
        if (lastId >= 0)
        {
            return childs.size();
        }
        // A negative last id points at a child whose id is its absolute value, and the count runs
        // up to that child. For children [5, 7, 9, -7], the count is 2. If no child has that id,
        // the full size, 4, is returned.
        lastId = 0 - lastId;
        for (int i = childs.size() - 1; i >= 0; i--)
        {
            if (IDUtils.equals(lastId, childs.get(i).getId()))
            {
                return i + 1;
            }
        }
        return childs.size();
    }
}
