/*
 * Holds the options for a floating-row read: dataOverLimitThrowErr, needCalcRule, floatNew and the
 * row cap floatRowCnt. Each is set through its setter, and only dataOverLimitThrowErr and
 * floatRowCnt have getters. An unset option reads as false or 0, so an unset cap means no limit.
 */
package kd.epm.eb.common.olapdao;

public class OlapFloatOption {
    private boolean dataOverLimitThrowErr;
    private boolean needCalcRule;
    private boolean floatNew;
    private long floatRowCnt;

    public boolean isDataOverLimitThrowErr() {
        return dataOverLimitThrowErr;
    }

    /** The most floating rows to give (0: no limit). */
    public long getFloatRowCnt() {
        return floatRowCnt;
    }

    public void setDataOverLimitThrowErr(boolean dataOverLimitThrowErr) {
        this.dataOverLimitThrowErr = dataOverLimitThrowErr;
    }

    public void setNeedCalcRule(boolean needCalcRule) {
        this.needCalcRule = needCalcRule;
    }

    public void setFloatNew(boolean floatNew) {
        this.floatNew = floatNew;
    }

    /**
     * The value is stored as given, with no range check.
     */
    public void setFloatRowCnt(long floatRowCnt) {
        this.floatRowCnt = floatRowCnt;
    }
}
