/*
 * Declares a header's id, number, referenced dimension and type; only the id is settable.
 */
package kd.epm.eb.spread.template.headerarea;

public interface IHeaderInfo {

    Long getId();

    String getNumber();

    String getRefDimension();

    String getType();

    void setId(Long id);
}
