package kd.epm.eb.common.report.excel;

public class ExportExceptionHelper {

    private static final ExportExceptionHelper INSTANCE = new ExportExceptionHelper();

    private ExportExceptionHelper() {
    }

    public static ExportExceptionHelper getInstance() {
        return INSTANCE;
    }


}
