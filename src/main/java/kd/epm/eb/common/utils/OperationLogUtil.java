/*
 * Builds operation-log entries and writes each one at info level as a single line made from its
 * toString. Every public log overload builds an Entry and passes it to log(AppLogInfo), which
 * skips null. buildLogInfo lets a caller build an entry now and log it later. Names and
 * descriptions come from multi-language bridges, and a null bridge gives empty text.
 */
package kd.epm.eb.common.utils;

import java.util.Date;
import java.util.IllegalFormatException;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * The operation log of the plug-ins: who did which operation on which form of which app, with a
 * description in the user's language (the description's places %1$s... filled with the arguments).
 * The host's AppLogInfo carries no fields yet, so an entry is an {@link Entry} and is written to the
 * host's log.
 */
public class OperationLogUtil {
    private static final Log LOG = LogFactory.getLog(OperationLogUtil.class);

    /** One entry of the operation log. */
    public static class Entry extends AppLogInfo {
        private static final long serialVersionUID = 1L;

        final String appId;
        final String entity;
        final String keyWord;
        final String opKey;
        final String opName;
        final String description;
        final boolean success;
        /**
         * The user and time are fixed when the entry is built, on the building thread, not when it
         * is written.
         */
        final long userId = UserUtils.getUserId();
        final Date time = new Date();

        Entry(Object appId, Object entity, String keyWord, String opKey, String opName, String description,
                boolean success) {
            // App and form may be any object, and their toString is kept; null stays null.
            this.appId = appId == null ? null : appId.toString();
            this.entity = entity == null ? null : entity.toString();
            this.keyWord = keyWord;
            this.opKey = opKey;
            this.opName = opName;
            this.description = description;
            this.success = success;
        }

        @Override
        public String toString() {
            return "app=" + appId + ", form=" + entity + ", user=" + userId + ", op=" + opKey + ", key=" + keyWord
                    + ", name=" + opName + ", success=" + success + ": " + description;
        }
    }

    public static void log(String appId, String entity, String opName, String opDescription) {
        // The plain-text name and description go in as given, without loading or formatting, and
        // the entry counts as a success.
        log(new Entry(appId, entity, null, null, opName, opDescription, true));
    }

    public static void log(Object appId, Object entity, String keyWord, String opKey, MultiLangEnumBridge opName) {
        // Without a description bridge the description is empty text.
        log(buildLogInfo(appId, entity, keyWord, opKey, opName, null));
    }

    public static void log(Object appId, Object entity, String keyWord, String opKey, MultiLangEnumBridge opName,
            MultiLangEnumBridge opDescription, String... args) {
        log(buildLogInfo(appId, entity, keyWord, opKey, opName, opDescription, args));
    }

    public static void log(Object appId, Object entity, String keyWord, String opKey, MultiLangEnumBridge opName,
            MultiLangEnumBridge opDescription, String[] args, boolean success) {
        // This is the only overload that can record a failed operation.
        log(new Entry(appId, entity, keyWord, opKey, text(opName), format(opDescription, args), success));
    }

    public static AppLogInfo buildLogInfo(Object appId, Object entity, String keyWord, String opKey,
            MultiLangEnumBridge opName, MultiLangEnumBridge opDescription, String... args) {
        // Entries built here always count as successful.
        return new Entry(appId, entity, keyWord, opKey, text(opName), format(opDescription, args), true);
    }

    public static void log(AppLogInfo logInfo) {
        if (logInfo != null) {
            // The concatenation calls the entry's toString, so a caller's own AppLogInfo prints in
            // its own way.
            LOG.info("operation log: " + logInfo);
        }
    }

    private static String text(MultiLangEnumBridge bridge) {
        return bridge == null ? "" : bridge.loadKDString();
    }

    private static String format(MultiLangEnumBridge description, String[] args) {
        String text = text(description);
        if (args == null || args.length == 0) {
            return text;
        }
        try {
            // With the text "Deleted %1$s of %2$s" and the args {"A", "B"}, the result is "Deleted
            // A of B". With no args the text is returned unformatted.
            return String.format(text, (Object[]) args);
        } catch (IllegalFormatException e) {
            // When the arguments don't fit the places, for example too few arguments for %2$s, the
            // raw text is returned with the arguments joined by commas instead of throwing.
            return text + " " + String.join(",", args);
        }
    }
}
