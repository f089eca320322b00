package kd.epm.eb.common.report.ruleexec;

public class RuleCaseExecExceptionHelper {

    private static final RuleCaseExecExceptionHelper INSTANCE = new RuleCaseExecExceptionHelper();

    private RuleCaseExecExceptionHelper() {
    }

    public static RuleCaseExecExceptionHelper getInstance() {
        return INSTANCE;
    }


}
