package kd.epm.eb.spread.template.spreadmanager.serializer.afix;

public class FixSpreadManagerSerializerUtil {


}
