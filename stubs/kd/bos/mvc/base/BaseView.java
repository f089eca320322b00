// Stand-in for the host platform: the base of the host's views.
package kd.bos.mvc.base;

import kd.bos.form.AbstractFormView;

public abstract class BaseView extends AbstractFormView {
}
