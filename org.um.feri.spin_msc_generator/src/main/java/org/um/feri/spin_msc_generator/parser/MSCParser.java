package org.um.feri.spin_msc_generator.parser;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.um.feri.spin_msc_generator.message.MSCMessage;
import org.um.feri.spin_msc_generator.process.MSCProcess;

public class MSCParser {

    //LOGGING
    private Logger logger = Logger.getLogger("MSCLogger");

    //PARSER
    private String[] tokens = null;
    private Pattern pattern = null;
    private Matcher matcher = null;

    //PROCESS
    private MSCProcess process = null;
    private String processID = null;
    private String processName = null;
    private String processParentName = null;
    private String processParentID = null;

    //MESSAGE
    private String messageProcessID = null;
    private String messageMessage = null;
    private String messageValue = null;
    private Boolean messageType = null;
    private String[] messageMessageValue = null;

    private String line = "";
    private int lineID = 0;

    private MSCMessage tmpMessage = null;
    private MSCMessage tmpMessageFromList = null;
    private MSCMessage endMessage = null;

    private boolean startYsteps = false;
    private boolean prevIsNewProcess = false;

    private ArrayList<MSCProcess> processList = new ArrayList<MSCProcess>();
    private ArrayList<MSCMessage> tmpMessageList = new ArrayList<MSCMessage>();
    private ArrayList<MSCMessage> messageList = new ArrayList<MSCMessage>();

    //SPIN FILE PARSING
    Process proc;
    private String[] spinFirstLineTokens = null;
    int spinVersion;

    //spin command
    public static String spinCommandString = "spin";

    /**
     * The whole file is parsed at construction. A read error ends the JVM with status 1.
     */
    public MSCParser(String _fileName) {

        BufferedReader bufferedReader = null;

        //read input file
        try {

            bufferedReader = new BufferedReader(new FileReader(_fileName));

            while ((line = bufferedReader.readLine()) != null) {
                processLine(line);
            }//end: while(...)

            bufferedReader.close();

        } catch (IOException ex) {
            logger.severe("Cannot read input file!");
            System.err.println(ex.getMessage());
            System.exit(1);
        }//end: try/catch(IOException ex)

    }//end: method - constructor

    /**
     * The command is static, so it applies to every parser created afterwards. Set it before
     * construction.
     */
    public static void setSpinCommandString(String spinCommandString) {
        MSCParser.spinCommandString = spinCommandString;
    }

    private void processLine(String _line) {

        //remove multispaces and leading spaces from input line
        _line = replaceMultiSpace(_line);

        //parse line
        tokens = _line.split(" ");

        //read lines starting with a step counter (e.g. "12:")
        pattern = Pattern.compile("^(( )*[0-9]+:)$");
        // Only lines whose first word is a step counter such as "12:" are parsed. All other output
        // lines are ignored.
        matcher = pattern.matcher(tokens[0]);

        if (matcher.matches()) {

            //NEW PROCESS (created by a parent process)
            if (tokens.length >= 8 && tokens[4].equals("creates")) {

                // Processes created before the first message keep the current lineID. Later ones
                // take the next row and flag the following message.
                if (startYsteps) {
                    lineID++;
                    prevIsNewProcess = true;
                }

                // For a "creates" line, words 2 and 3 are the parent's ID and name, and words 6
                // and 7 are the child's.
                processParentID = tokens[2];
                processParentName = tokens[3];

                processID = tokens[6];
                processName = getName(tokens[7]);

                process = new MSCProcess(processID, processName, processParentID, processParentName, lineID);
                processList.add(process);

            } // end: if( tokens[4].equals("creates") ) {

            // A separate spin process is started for every step line to read the version, so a
            // changed spin command takes effect on the next line. Version 6 and later put the
            // message token two columns earlier than version 5 and below.
            if (getSpinVersion() > 5) {

                //NEW PROCESS (version 6 and above)
                if (tokens.length > 8 && tokens[1].equals("proc") && !isProcessSaved(tokens[2])) {

                    if (startYsteps) {
                        lineID++;
                        prevIsNewProcess = true;
                    }

                    // Processes found from their own step lines have no known parent, so the
                    // literal string "NULL" is stored.
                    processParentID = "NULL";
                    processParentName = "NULL";

                    processID = tokens[2];
                    processName = tokens[3].substring(1, tokens[3].length() - 1);

                    process = new MSCProcess(processID, processName, processParentID, processParentName, lineID);
                    processList.add(process);

                }

                //SENT OR RECEIVED MESSAGE (version 6 and above)
                if (tokens.length > 8 && tokens[7].equals("[values:") && (tokens[8].indexOf("!") > 0 || tokens[8].indexOf("?") > 0)) {

                    startYsteps = true;

                    // A message that comes right after a newly created process moves three rows
                    // instead of one.
                    if (prevIsNewProcess) {
                        lineID += 3;
                        prevIsNewProcess = false;
                    } else {
                        lineID++;
                    }

                    messageProcessID = tokens[2];
                    messageMessage = getMessage(tokens[8]);
                    messageValue = getMessageValue(tokens[8]);
                    messageType = getMessageType(tokens[8]);

                    if (messageType) {

                        tmpMessage = new MSCMessage(messageMessage, messageValue, messageProcessID, lineID);
                        tmpMessageList.add(tmpMessage);

                        logger.info("Message " + messageMessage + " was sent from [" + messageProcessID + "].");

                    } else {

                        tmpMessageFromList = returnTmpListMessage(messageMessage, messageValue);

                        // A receive with no pending send of the same name and value has no arrow.
                        if (tmpMessageFromList == null) {
                            return;
                        }
                        endMessage = new MSCMessage(tmpMessageFromList.getMessage(), tmpMessageFromList.getValue(), tmpMessageFromList.getFrom(), messageProcessID,
                                tmpMessageFromList.getSendID(), lineID);

                        logger.info("Message " + messageMessage + " from " + tmpMessageFromList.getFrom() + " was received.");

                        messageList.add(endMessage);

                    }//end if(messageType)
                }
            }
            //version 5 and below    
            else {

                //NEW PROCESS (version 5 and below)
                if (tokens.length > 10 && tokens[1].equals("proc") && !isProcessSaved(tokens[2])) {

                    if (startYsteps) {
                        lineID++;
                        prevIsNewProcess = true;
                    }

                    processParentID = "NULL";
                    processParentName = "NULL";

                    processID = tokens[2];
                    processName = tokens[3].substring(1, tokens[3].length() - 1);

                    process = new MSCProcess(processID, processName, processParentID, processParentName, lineID);
                    processList.add(process);

                }

                //SENT OR RECEIVED MESSAGE (version 5 and below)
                if (tokens.length > 10 && tokens[9].equals("[values:") && (tokens[10].indexOf("!") > 0 || tokens[10].indexOf("?") > 0)) {

                    startYsteps = true;

                    if (prevIsNewProcess) {
                        lineID += 3;
                        prevIsNewProcess = false;
                    } else {
                        lineID++;
                    }

                    messageProcessID = tokens[2];
                    messageMessage = getMessage(tokens[10]);
                    messageValue = getMessageValue(tokens[10]);
                    messageType = getMessageType(tokens[10]);

                    if (messageType) {

                        tmpMessage = new MSCMessage(messageMessage, messageValue, messageProcessID, lineID);
                        tmpMessageList.add(tmpMessage);

                    } else {

                        tmpMessageFromList = returnTmpListMessage(messageMessage, messageValue);

                        // A receive with no pending send of the same name and value has no arrow.
                        if (tmpMessageFromList == null) {
                            return;
                        }
                        endMessage = new MSCMessage(tmpMessageFromList.getMessage(), tmpMessageFromList.getValue(), tmpMessageFromList.getFrom(), messageProcessID,
                                tmpMessageFromList.getSendID(), lineID);

                        messageList.add(endMessage);

                    }//end if(messageType)
                }

            }//end if... else.. version 5

        } //if

    }//end: method - processLine

    /**
     * Processes are identified by ID, so each ID is added only once from a "proc" line.
     */
    private boolean isProcessSaved(String id) {

        for (int i = 0; i < processList.size(); i++) {
            MSCProcess checkProcess = processList.get(i);

            if (checkProcess.getProcID().equals(id)) {
                return true;
            }

        }
        return false;
    }

    private int getSpinVersion() {
        String line = "";
        // an argument list, so that a path with spaces (quoted by the preference page) stays one word
        String[] command = { spinCommandString.replace("\"", ""), "-V" };

        try {
            // run "spin -V" and read the major version from its output
            proc = Runtime.getRuntime().exec(command);
            BufferedReader inputFromSpin = new BufferedReader(new InputStreamReader(proc.getInputStream()));

            while ((line = inputFromSpin.readLine()) != null) {

                if (line.startsWith("Spin Version")) {
                    spinFirstLineTokens = line.split(" ");
                    // Only the first character of the third word is kept, so "Spin Version 6.4.9"
                    // gives 6. A two-digit major version would read as its first digit.
                    spinVersion = Integer.parseInt(spinFirstLineTokens[2].substring(0, 1));
                }

            }

            inputFromSpin.close();

        } catch (Exception ex) {
            throw new IllegalStateException("Cannot read the Spin version from " + spinCommandString + " -V", ex);
        }//end: try/catch

        // If no "Spin Version" line is read, the last value read is returned, starting at 0,
        // which selects the version 5 branch.
        return spinVersion;
    }

    private String replaceMultiSpace(String _line) {
        //remove leading space if line startsWith space
        if (_line.startsWith(" ")) {
            // The leading spaces are removed first, so that splitting on single spaces puts the
            // step counter in tokens[0].
            _line = _line.replaceFirst("[ ]+", "");
        }//end if

        //replace runs of spaces or tabs with one space
        _line = _line.replaceAll("([ ]+)|([\t]+)", " ");

        return _line;

    }

    /**
     * Strips one enclosing character from each end of the name word.
     */
    private String getName(String _procName) {

        _procName = _procName.substring(1, _procName.length() - 1);

        return _procName;

    }

    /**
     * The token ends in ']'. For example "ch!5]" gives "ch" here and "5" from getMessageValue.
     */
    private String getMessage(String _messageValue) {

        //remove ending ']' chacter
        _messageValue = _messageValue.substring(0, _messageValue.length() - 1);

        if (_messageValue.contains("!")) {
            messageMessageValue = _messageValue.split("!");
            _messageValue = messageMessageValue[0];
        } else {
            // '?' is escaped because split takes a regular expression.
            messageMessageValue = _messageValue.split("\\?");
            _messageValue = messageMessageValue[0];
        }

        return _messageValue;
    }

    private String getMessageValue(String _messageValue) {

        //remove ending ']' chacter
        _messageValue = _messageValue.substring(0, _messageValue.length() - 1);

        if (_messageValue.contains("!")) {
            messageMessageValue = _messageValue.split("!");
            _messageValue = messageMessageValue[1];
        } else {
            messageMessageValue = _messageValue.split("\\?");
            _messageValue = messageMessageValue[1];
        }

        return _messageValue;

    }

    /**
     * The type also stays in the messageType field, and processLine reads it back from there.
     */
    private boolean getMessageType(String _messageValue) {

        //messageType = true: sent message (!)
        //messageType = false: received message (?)
        if (_messageValue.contains("!")) {
            messageType = true;
        } else {
            messageType = false;
        }

        return messageType;
    }

    /**
     * Pairs a receive with the first pending send that has the same name and value, and removes
     * it. Each send is therefore consumed by one receive, in the order the sends were recorded.
     * Returns null when no pending send matches.
     */
    private MSCMessage returnTmpListMessage(String _message, String _value) {

        MSCMessage tmpListMessage = null;

        for (int i = 0; i < tmpMessageList.size(); i++) {
            tmpListMessage = tmpMessageList.get(i);

            // The name and value must both match; the sending process is not compared.
            if (tmpListMessage.getMessage().equals(_message) && tmpListMessage.getValue().equals(_value)) {

                tmpMessageList.remove(i);
                return tmpListMessage;
            }//end: if...

        }//end: for(...)

        return null;
    }

    public ArrayList<MSCProcess> getProcessList() {
        return processList;
    }

    public ArrayList<MSCMessage> getMessageList() {
        return messageList;
    }

    /**
     * Sends that never met a matching receive. Like the other getters, this returns the live list.
     */
    public ArrayList<MSCMessage> getNotReceivedMessageList() {
        return tmpMessageList;
    }

}//end: class - MSCParser
