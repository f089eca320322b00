// Stand-in for the host platform: a command bound to a connection.
package kd.bos.olap.dataSources;

public class OlapCommand {
    private final OlapConnection connection;
    private final CommandInfo command;

    public OlapCommand(OlapConnection connection, CommandInfo command) {
        this.connection = connection;
        this.command = command;
    }

    public void executeCompute() {
        connection.compute((ComputingCommandInfo) command);
    }
}
