// Stand-in for the host platform: receives the messages that a running task sends.
package kd.bos.schedule.api;

public interface MessageHandler {
}
