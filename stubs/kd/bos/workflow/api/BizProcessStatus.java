// Stand-in for the host platform: where a bill is in its workflow: the current node and who acts on it.
package kd.bos.workflow.api;

public class BizProcessStatus {
    private final String currentNodeName;
    private final String participantName;

    public BizProcessStatus(String currentNodeName, String participantName) {
        this.currentNodeName = currentNodeName;
        this.participantName = participantName;
    }

    public String getCurrentNodeName() {
        return currentNodeName;
    }

    public String getParticipantName() {
        return participantName;
    }
}
