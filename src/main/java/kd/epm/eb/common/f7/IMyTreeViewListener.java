package kd.epm.eb.common.f7;

import java.util.List;
import java.util.Set;

/** A page that keeps which nodes of its tree are open (TreeViewListenerHelper tells it). */
public interface IMyTreeViewListener {
    Set<String> getOpenIds();

    void resetOpenIds();

    /** The nodes just opened and those just closed. */
    void changeFoldingStatus(List<String> openIds, List<String> closeIds);
}
