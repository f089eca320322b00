/*
 * Holds four values that are written through setters. Of these, only bizruleidLong and scopeString
 * can be read back through this class.
 */
package kd.epm.eb.common.orm;

public class EbExecutecaseRule {
    private String scopeString;
    private Long bizruleidLong;
    private Long idLong;
    private Long entryidLong;

    public void setEntryidLong(Long entryidLong) {
        this.entryidLong = entryidLong;
    }

    public void setIdLong(Long idLong) {
        this.idLong = idLong;
    }

    /**
     * The value is boxed and may be null, which must be checked before it is unboxed to long.
     */
    public void setBizruleidLong(Long bizruleidLong) {
        this.bizruleidLong = bizruleidLong;
    }

    public Long getBizruleidLong() {
        return bizruleidLong;
    }

    public void setScopeString(String scopeString) {
        this.scopeString = scopeString;
    }

    public String getScopeString() {
        return scopeString;
    }
}
