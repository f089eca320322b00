package kd.epm.eb.common.cache.impl.perm;

/** How a permission row covers a combination of members: of the dimensions asked, how many it covers. */
public class ContainResult {
    private final int asked;
    private final int matched;

    public ContainResult(int asked, int matched) {
        this.asked = asked;
        this.matched = matched;
    }

    /** The row covers the member of one of the dimensions at least. */
    public boolean matchAny() {
        return matched > 0;
    }

    /** The row covers the members of all the dimensions asked: its permission applies to the combination. */
    public boolean isMatchMembPerm() {
        return asked > 0 && matched == asked;
    }
}
