package kd.epm.eb.common.utils;

import java.util.function.Consumer;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

/** Work in one transaction of the host: a failure rolls it back and is thrown on. */
public class PlatUtil {

    public static void executeWithTX(Consumer<TXHandle> work) {
        try (TXHandle tx = TX.required()) {
            try {
                work.accept(tx);
            } catch (RuntimeException | Error e) {
                tx.markRollback();
                throw e;
            }
        }
    }
}
