// Stand-in for the host platform: the metadata of a date field.
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.DateProp;

public class DateField extends Field<DateProp> {
}
