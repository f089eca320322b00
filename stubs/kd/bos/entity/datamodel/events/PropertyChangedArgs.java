// Stand-in for the host platform: PropertyChangedArgs.
package kd.bos.entity.datamodel.events;

public class PropertyChangedArgs extends java.util.EventObject {
    private static final long serialVersionUID = 1L;

    public PropertyChangedArgs(Object source) {
        super(source);
    }
}
