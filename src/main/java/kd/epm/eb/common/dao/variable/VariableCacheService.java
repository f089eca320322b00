package kd.epm.eb.common.dao.variable;

public class VariableCacheService {

}
