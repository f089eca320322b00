// Stand-in for the host platform: how a base-data form is opened (a form's show parameter here).
package kd.bos.base;

import kd.bos.form.FormShowParameter;

public class BaseShowParameter extends FormShowParameter {
    private static final long serialVersionUID = 1L;
}
