package kd.epm.eb.common.entity.memberF7;

public class SingleTreeF7Parameter {
}
