package kd.epm.eb.common.sonmodel;

public class BgmdMainSubControlHelper {

}
