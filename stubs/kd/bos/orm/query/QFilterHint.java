// Stand-in for the host platform: a hint on how a filter compares (see LikeHint).
package kd.bos.orm.query;

public interface QFilterHint {
}
