// Stand-in for the host platform: MultiLangEnumBridge.
package kd.bos.dataentity.resource.promptenum;

public class MultiLangEnumBridge {
}
