package org.um.feri.spin_msc_generator.message;

/**
 * A message of the chart: sent by process "from" at row sendID and, once received, taken by
 * process "to" at row receiveID.
 */
public class MSCMessage {

    private String message;
    private String value;
    private String from;
    private String to;
    private int sendID;
    private int receiveID;

    //a sent message that is not received yet
    public MSCMessage(String message, String value, String from, int sendID) {
        this.message = message;
        this.value = value;
        this.from = from;
        this.sendID = sendID;
    }

    //a received message
    public MSCMessage(String message, String value, String from, String to, int sendID, int receiveID) {
        this(message, value, from, sendID);
        this.to = to;
        this.receiveID = receiveID;
    }

    public String getMessage() {
        return message;
    }

    public String getValue() {
        return value;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public int getSendID() {
        return sendID;
    }

    public int getReceiveID() {
        return receiveID;
    }

}//end: class - MSCMessage
