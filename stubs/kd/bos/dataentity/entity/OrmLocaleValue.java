// Stand-in for the host platform: the value of a multi-language field of a data entity.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
    private static final long serialVersionUID = 1L;

    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String value) {
        super(value);
    }
}
