/*
 * Reads the file named by the first argument with MSCParser and prints its processes, then its
 * received messages with both rows, then the messages that were sent but never received.
 */
import org.um.feri.spin_msc_generator.message.MSCMessage;
import org.um.feri.spin_msc_generator.parser.MSCParser;
import org.um.feri.spin_msc_generator.process.MSCProcess;

/** The README's example: prints what MSCParser reads from a file of Spin's simulation output. */
public class PrintChart {

    public static void main(String[] args) {
        MSCParser parser = new MSCParser(args[0]);
        for (MSCProcess p : parser.getProcessList()) {
            System.out.println("process " + p.getProcID() + " " + p.getProcName() + ", parent " + p.getParentID()
                    + " " + p.getParentName() + ", row " + p.getLineID());
        }
        for (MSCMessage m : parser.getMessageList()) {
            System.out.println("message " + m.getMessage() + " value " + m.getValue() + ": from " + m.getFrom()
                    + " at row " + m.getSendID() + " to " + m.getTo() + " at row " + m.getReceiveID());
        }
        // These messages have no receiver or receive row, so only the sender and send row are
        // printed.
        for (MSCMessage m : parser.getNotReceivedMessageList()) {
            System.out.println("not received: message " + m.getMessage() + " value " + m.getValue() + " from "
                    + m.getFrom() + " at row " + m.getSendID());
        }
    }
}
