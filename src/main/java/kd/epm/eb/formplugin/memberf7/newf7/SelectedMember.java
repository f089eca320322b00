package kd.epm.eb.formplugin.memberf7.newf7;

public class SelectedMember {
}
