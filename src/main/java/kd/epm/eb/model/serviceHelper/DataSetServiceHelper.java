package kd.epm.eb.model.serviceHelper;

public class DataSetServiceHelper {
}
