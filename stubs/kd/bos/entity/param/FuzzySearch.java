// Stand-in for the host platform: FuzzySearch.
package kd.bos.entity.param;

public class FuzzySearch {
}
