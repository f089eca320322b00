// Stand-in for the host platform: a connection to the OLAP data source. The stand-in has no OLAP
// engine of its own: a connection that the cube service hands out does the computing.
package kd.bos.olap.dataSources;

public class OlapConnection implements AutoCloseable {
    /** Runs a compute command; this base connection has no engine and refuses. */
    protected void compute(ComputingCommandInfo command) {
        throw new UnsupportedOperationException("no OLAP engine on this connection: " + command);
    }

    @Override
    public void close() {
    }
}
