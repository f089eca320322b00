package kd.epm.eb.formplugin.sonmodel;

public class BgmdMainSubController {
}
