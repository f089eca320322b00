/*
 * A message between pages that can be passed through Java serialization. The varargs constructor
 * copies the arguments into a fresh ArrayList, so later changes to the caller's array do not reach
 * the message. The no-arg constructor leaves receiver null. PageMessages.toSubPages treats a null
 * receiver as a message for every sub page in the pool.
 */
package kd.epm.eb.common.pageinteraction;

import java.io.Serializable;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;

/** A message between pages: who sends it, the form that receives it, the operation and its arguments. */
public class CommandParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Object> param;
    private String receiver;
    private String operation;

    private String sender;

    public CommandParam() {
        this.param = new ArrayList<>();
    }

    public CommandParam(String sender, String receiver, String operation, Object... params) {
        this.sender = sender;
        this.receiver = receiver;
        this.operation = operation;
        // Passing (Object[]) null gives an empty list, not null; one (Object) null argument gives
        // a list that holds one null.
        this.param = params == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(params));
    }

    public String getSender() {
        return sender;
    }

    public List<Object> getParam() {
        return param;
    }

    /**
     * Stores the list as given, without copying it, unlike the constructor; passing null makes
     * getParam return null.
     */
    public void setParam(List<Object> param) {
        this.param = param;
    }

    public String getReceiver() {
        return receiver;
    }

    public String getOperation() {
        return operation;
    }
}
