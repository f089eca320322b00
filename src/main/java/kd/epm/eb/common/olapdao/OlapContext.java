package kd.epm.eb.common.olapdao;

/** What the cube reads and writes of the current thread need to know: the analysis canvas they serve, and why data is saved. */
public final class OlapContext {

    private static final ThreadLocal<AnalysisContext> ANALYSIS = new ThreadLocal<>();
    private static final ThreadLocal<SaveDataContext> SAVE = new ThreadLocal<>();

    private OlapContext() {
    }

    public static void setAnalysisContext(AnalysisContext context) {
        ANALYSIS.set(context);
    }

    public static AnalysisContext getAnalysisContext() {
        return ANALYSIS.get();
    }

    public static void clearAnalysisContext() {
        ANALYSIS.remove();
    }

    public static void setSaveDataContext(SaveDataContext context) {
        SAVE.set(context);
    }

}
