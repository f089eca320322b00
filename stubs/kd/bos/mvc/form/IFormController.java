// Stand-in for the host platform: the controller of a form's view.
package kd.bos.mvc.form;

public interface IFormController {
    /** Loads the form's data model without showing the view. */
    void loadData();
}
