// Stand-in for the host platform: the kinds of "like" compare.
package kd.bos.orm.query;

public enum LikeHint implements QFilterHint {
    CONTAINS,
    NOT_CONTAINS,
    START_WITH,
    END_WITH
}
