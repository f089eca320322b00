/*
 * Gives the two result labels used by the budget return and close services, whose getAlis text
 * ("success" or "fail") becomes or prefixes the ApiResult message.
 */
package kd.epm.eb.formplugin.api;

import kd.sdk.annotation.SdkDeprecated;

public enum ReturnAndCloseEnum {  //还原/关闭预算

    SUCCESS("SUCCESS", "success", 1),
    FAIL("FAIL", "fail", 2);
    private String number = null;
    private String alis = null;
    /**
     * index is 1 for SUCCESS and 2 for FAIL and is only returned by getIndex.
     */
    private int index = 0;

    private ReturnAndCloseEnum(String number, String alis, int index) {
        this.number = number;
        this.alis = alis;
        this.index = index;
    }

    public String getNumber() {
        return number;
    }

    @SdkDeprecated
    public String getAlis() {
        return alis;
    }


    public int getIndex() {
        return this.index;
    }
}
