package org.um.feri.spin_msc_generator.process;

/**
 * A process of the chart, with its parent and the row at which it appears.
 */
public class MSCProcess {

    private String procID;
    private String procName;
    private String parentID;
    private String parentName;
    private int lineID;

    public MSCProcess(String procID, String procName, String parentID, String parentName, int lineID) {
        this.procID = procID;
        this.procName = procName;
        this.parentID = parentID;
        this.parentName = parentName;
        this.lineID = lineID;
    }

    public String getProcID() {
        return procID;
    }

    public String getProcName() {
        return procName;
    }

    public String getParentID() {
        return parentID;
    }

    public String getParentName() {
        return parentName;
    }

    public int getLineID() {
        return lineID;
    }

}//end: class - MSCProcess
