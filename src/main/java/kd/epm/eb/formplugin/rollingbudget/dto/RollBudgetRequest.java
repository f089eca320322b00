package kd.epm.eb.formplugin.rollingbudget.dto;

public class RollBudgetRequest {
}
