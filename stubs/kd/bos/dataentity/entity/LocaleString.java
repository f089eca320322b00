// Stand-in for the host platform: LocaleString.
package kd.bos.dataentity.entity;

public class LocaleString extends java.util.HashMap<String, String> implements ILocaleString {
}
