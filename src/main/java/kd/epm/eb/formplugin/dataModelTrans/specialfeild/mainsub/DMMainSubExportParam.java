package kd.epm.eb.formplugin.dataModelTrans.specialfeild.mainsub;

import java.io.Serializable;

/**
 * The main-sub model part of a model export's parameters; a plain export leaves it empty.
 */
public class DMMainSubExportParam implements Serializable {

    private static final long serialVersionUID = 1L;
}
