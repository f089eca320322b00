package kd.epm.eb.budget.formplugin.dimension;

public class SingleMemberF7Plugin {
}
