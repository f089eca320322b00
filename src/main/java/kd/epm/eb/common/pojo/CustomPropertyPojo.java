/*
 * Describes one custom property condition: the dimension, the property and the property value,
 * each given by number and by name. The class declares only getters and the default constructor,
 * so nothing within it assigns these fields.
 */
package kd.epm.eb.common.pojo;

public class CustomPropertyPojo {
    private String customPropertyValueNameString;
    private String customPropertyNameString;
    private String dimensionNameString;
    private String customPropertyValueNumberString;
    private String customPropertyNumberString;
    private String dimensionNumberString;

    public String getDimensionNumberString() {
        return dimensionNumberString;
    }

    public String getCustomPropertyNumberString() {
        return customPropertyNumberString;
    }

    public String getCustomPropertyValueNumberString() {
        return customPropertyValueNumberString;
    }

    public String getDimensionNameString() {
        return dimensionNameString;
    }

    public String getCustomPropertyNameString() {
        return customPropertyNameString;
    }

    public String getCustomPropertyValueNameString() {
        return customPropertyValueNameString;
    }
}
