package kd.epm.eb.common.report.ruleexec;

public class RuleCaseExecExceptionHelper {

}
