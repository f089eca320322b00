package kd.epm.eb.formplugin.rollingbudget;

public class EbRollInitV2Plugin {
}
