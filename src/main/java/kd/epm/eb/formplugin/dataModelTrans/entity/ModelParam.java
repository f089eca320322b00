package kd.epm.eb.formplugin.dataModelTrans.entity;

import java.io.Serializable;

/**
 * The model part of a model export's parameters.
 */
public class ModelParam implements Serializable {

    private static final long serialVersionUID = 1L;
}
