// Stand-in for the host platform: OrmLocaleValue.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
}
