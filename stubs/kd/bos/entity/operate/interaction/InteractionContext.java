// Stand-in for the host platform: InteractionContext.
package kd.bos.entity.operate.interaction;

public class InteractionContext {
}
