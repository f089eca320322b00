package kd.epm.eb.formplugin;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;

import kd.bos.launcher.Launcher;
import kd.epm.eb.common.cache.ModelCacheContext;

/** Runs a job from the start, as the README's command does, and gives back what it printed. */
public final class Jobs {
    private Jobs() {
    }

    /** Each run is a start of its own: the product's in-process caches (its models) start empty, as in a new process. */
    public static String run(String json) throws Exception {
        ModelCacheContext.remove();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Launcher.run(json.replace('\'', '"'), new PrintStream(out, true, "UTF-8"));
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Runs a job as run does, with the named pages begun behind the product's licence gate: each opens as the host opens
     * it once the gate has let the user through (its life cycle from the step after preOpenForm, where the gate stands).
     */
    public static String behindGate(String json, String... formIds) throws Exception {
        ModelCacheContext.remove();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Launcher.runBehindGate(json.replace('\'', '"'), new PrintStream(out, true, "UTF-8"), formIds);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** What a job printed without the null fields of its records and rows (a record holds them or not as the store has it). */
    public static String shown(String printed) {
        return printed.replaceAll(", [\\w.]+=null(?=[,}])", "").replaceAll("(?<=\\{)[\\w.]+=null(, |(?=}))", "");
    }

    /** The file that a job wrote last below the run's folder, as it printed its path ("file: <path>"). */
    public static Path file(String printed) {
        return Paths.get(printed.substring(printed.lastIndexOf("\nfile: ") + 7).split("\n")[0]);
    }

    /** The record ("{...}", outermost) of a printed line starting with the prefix ("rows: ", "saved: eb_x ") that holds the text; "" when none. */
    public static String record(String printed, String prefix, String text) {
        for (String line : printed.split("\n")) {
            int depth = 0;
            int start = 0;
            for (int i = 0; line.startsWith(prefix) && i < line.length(); i++) {
                if (line.charAt(i) == '{' && depth++ == 0) {
                    start = i;
                } else if (line.charAt(i) == '}' && --depth == 0 && line.substring(start, i + 1).contains(text)) {
                    return line.substring(start, i + 1);
                }
            }
        }
        return "";
    }
}
