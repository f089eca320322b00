/*
 * Holds the id of the model a user has chosen, null until set.
 */
package kd.epm.eb.common.model;

public class UserSelectModel {
    private Long model;

    public Long getModel() {
        return model;
    }

    public void setModel(Long model) {
        this.model = model;
    }
}
