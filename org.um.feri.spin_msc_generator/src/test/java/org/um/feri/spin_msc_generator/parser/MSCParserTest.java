package org.um.feri.spin_msc_generator.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.um.feri.spin_msc_generator.message.MSCMessage;
import org.um.feri.spin_msc_generator.process.MSCProcess;

/** Parses src/test/resources/spin6.txt (real Spin 6 output) and spin5.txt (the same run as Spin 5 prints it). */
public class MSCParserTest {

    @After
    public void restoreSpinCommand() {
        MSCParser.setSpinCommandString("spin");
    }

    private static List<String> processes(MSCParser parser) {
        List<String> list = new ArrayList<String>();
        for (MSCProcess p : parser.getProcessList()) {
            list.add(p.getProcID() + " " + p.getProcName() + " " + p.getParentID() + " " + p.getParentName() + " " + p.getLineID());
        }
        return list;
    }

    private static List<String> messages(List<MSCMessage> messages) {
        List<String> list = new ArrayList<String>();
        for (MSCMessage m : messages) {
            list.add(m.getMessage() + "!" + m.getValue() + " " + m.getFrom() + "@" + m.getSendID() + " " + m.getTo() + "@" + m.getReceiveID());
        }
        return list;
    }

    @Test
    public void spin6OutputWithTheRealSpin() {
        MSCParser parser = new MSCParser("src/test/resources/spin6.txt");

        assertEquals(List.of("0 :init: - (:root:) 0", "1 Sender 0 (:init::1) 0", "2 Receiver 0 (:init::1) 2"), processes(parser));
        // channel 2 is received first, so it is paired by name; the send after a new process moves three rows
        assertEquals(List.of("2!5 1@5 2@7", "1!5 1@1 2@8"), messages(parser.getMessageList()));
        assertEquals(List.of("1!7 1@6 null@0"), messages(parser.getNotReceivedMessageList()));
    }

    @Test
    public void spin5OutputWithASpinCommandThatReportsVersion5() {
        MSCParser.setSpinCommandString("src/test/resources/spin5-version.sh");
        MSCParser parser = new MSCParser("src/test/resources/spin5.txt");

        // the receiver has no "creates" line: it is found from its first "proc" line, with no parent
        assertEquals(List.of("0 :init: - (:root:) 0", "1 Sender 0 (:init:) 0", "2 Receiver NULL NULL 4"), processes(parser));
        assertEquals(List.of("2!5 1@2 2@7", "1!5 1@1 2@8"), messages(parser.getMessageList()));
        assertEquals(List.of("1!7 1@3 null@0"), messages(parser.getNotReceivedMessageList()));
    }

    @Test
    public void receivesWithNoPendingSendGiveNoMessage() {
        // spin -X -p -r prints the receives but not the sends
        MSCParser parser = new MSCParser("src/test/resources/spin6-receives-only.txt");

        assertEquals(List.of("0 Sender - (:root:) 0", "1 Receiver - (:root:) 0"), processes(parser));
        assertEquals(List.of(), messages(parser.getMessageList()));
    }

    @Test
    public void unreadableInputFileEndsTheProgramWithStatus1() throws Exception {
        // the README's example, run as the README runs it
        Process example = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes",
                "example/PrintChart.java", "no-such-file.txt").redirectErrorStream(true).start();
        String output = new String(example.getInputStream().readAllBytes());

        assertEquals(1, example.waitFor());
        assertTrue(output, output.contains("Cannot read input file!") && output.contains("no-such-file.txt"));
    }
}
