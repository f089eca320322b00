/*
 * Lists the receive sub-entities that appear as tabs, each carrying its entity number.
 * ErpReceiveOtherListPlugin finds a constant by upper-casing the tab key, so constant names must
 * match the tab keys.
 */
package kd.epm.eb.formplugin.erp.receive.other;

public enum ReceiveOtherEnum {

    /** ERP系统数据维度变量实体*/
    VARIABLE("eb_receive_other_variable"),
    /** ERP系统数据维度变量成员实体*/
    VARIABLE_VALUE("eb_receive_other_varvalue"),
    /** ERP系统数据维度属性实体*/
    PROPERTY("eb_receive_other_property"),
    /** ERP系统数据维度属性值实体*/
    PROPERTY_VALUE("eb_receive_other_prpvalue"),
    /** ERP系统数据维度关系实体*/
    DIM_RELATION("eb_receive_other_dim_rel"),
    /** ERP系统业务规则实体*/
    RULE("eb_receive_other_rule"),
    /** ERP系统检查关系实体*/
    EXAMINE("eb_receive_other_examine");

    /** 对接对象实体编码 */
    private final String entityNumberString;

    ReceiveOtherEnum(String entityNumberString) {
        this.entityNumberString = entityNumberString;
    }

    public String getEntityNumberString() {
        return entityNumberString;
    }}
