/*
 * Extends LoggingMessageList for the driver: it filters messages by verbosity, can send log output
 * to a file, and can export errors and warnings in a binary form together with a build log in an
 * export folder. Each added message goes through onMessageAdded, which drops info and debug in
 * makefile mode, writes the message to the export stream if one is open, then passes it to the
 * superclass. One of the startExport methods opens export and fixes the folder and file id that
 * startBuildLog reuses; endExport finishes it, while close handles only the log file.
 */
package com.ibm.xtools.modelcompiler.driver.impl;

import com.hcl.xtools.modelcompiler.common.IPlatformURIResolver;
import com.hcl.xtools.modelcompiler.common.messages.EObjectContext;
import com.hcl.xtools.modelcompiler.common.messages.FileContext;
import com.hcl.xtools.modelcompiler.common.messages.LoggingMessageList;
import com.hcl.xtools.modelcompiler.common.messages.Message;
import com.hcl.xtools.modelcompiler.common.messages.MessageContext;
import com.hcl.xtools.modelcompiler.common.messages.MessageKind;
import com.hcl.xtools.transform.tcjs.impl.Utils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPOutputStream;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Message list to be used in driver and makefile
 *
 */
public class DriverMessageList extends LoggingMessageList implements AutoCloseable {
    /**
     * MAKEFILE drops info and debug messages; DEFAULT lets all kinds through.
     */
    enum Mode {
        MAKEFILE,
        DEFAULT
    }

    Mode mode = Mode.DEFAULT;
    boolean ignoreErrors = false;
    /**
     * Open only between startExport and endExport; while it is null, exportMessage does nothing.
     */
    DataOutputStream messagesStream;
    OutputStream buildStream;

    IPlatformURIResolver uriResolver;
    /**
     * Set by setMessageExportFolder; null when no usable folder was found, which makes the
     * file-based startExport and startBuildLog return early.
     */
    File messageExportFolder = null;
    /**
     * File name prefix shared by the messages and build logs, set once by setMessageExportFolder
     * or generateFileName.
     */
    String id;
    boolean showMakeLog = true;
    PrintStream logStream;
    boolean serverMode;

    public DriverMessageList() {
    }

    /**
     * Create a driver message list that writes the log messages to a file
     *
     * @param file
     *            the log file
     * @throws IOException
     */
    public DriverMessageList(Path file) throws IOException {
        if (file != null) {
            // The file is created or truncated, and autoflush pushes each println through to it.
            logStream = new PrintStream(new BufferedOutputStream(Files.newOutputStream(file)), true, "UTF-8");
        }
    }

    /**
     * @return the {@link #logStream}
     */
    public PrintStream getLogStream() {
        return logStream;
    }

    public OutputStream getBuildStream() {
        return buildStream;
    }

    public void setIgnoreErrors(boolean v) {
        ignoreErrors = v;
    }

    public void setVerbose(String v) {
        // Only the word makefile, in any case, changes the mode; other values leave it as it is,
        // and nothing switches back to DEFAULT.
        if (Mode.MAKEFILE.name().equalsIgnoreCase(v)) {
            mode = Mode.MAKEFILE;
            // Tracing is disabled in makefile mode
            setEnableTracing(false);
        }
    }

    public void showLogInConsole(boolean show) {
        showMakeLog = show;
    }

    public void setServerMode(boolean serverMode) {
        this.serverMode = serverMode;
    }

    public boolean isServerMode() {
        return serverMode;
    }

    @Override
    public boolean wereErrors() {
        // With ignoreErrors set, callers see no errors even though error messages still pass
        // through onMessageAdded.
        return ignoreErrors ? false : super.wereErrors();
    }

    @Override
    protected void onMessageAdded(Message m) {
        // In makefile mode info and debug return here, so they reach neither export nor the
        // superclass.
        if (mode == Mode.MAKEFILE) {
            switch (m.kind) {
            case INFO:
            case DEBUG:
                return;
            case ERROR:
                break;
            case WARNING:
                break;
            default:
                break;
            }
        }
        // Export runs before the superclass handles the message.
        exportMessage(m);
        super.onMessageAdded(m);
    }

    @Override
    protected void log(Message m) {
        if (logStream != null) {
            // When a log file was given, lines go there instead of to the superclass output.
            logStream.println(m.format(timePrefix()));
        } else {
            super.log(m);
        }
    }

    void exportMessage(Message msg) {
        if (messagesStream == null) {
            return;
        }
        // Save only errors and warnings to export stream
        if (msg.kind != MessageKind.ERROR && msg.kind != MessageKind.WARNING) {
            return;
        }
        try {
            // Record layout: kind ordinal byte, context-kind byte, then ref, location and message
            // text as length-prefixed modified UTF-8 strings; a reader must use the same order.
            messagesStream.writeByte(msg.kind.ordinal());

            MessageContext context = msg.getContext();
            // kind of message location: 0 - other context, 1 - model, 2 - source
            byte contextKind = 0;
            String location = "";

            if (context instanceof EObjectContext) {
                contextKind = 1;
                location = ((EObjectContext) msg.getContext()).toString();
            } else if (context instanceof FileContext) {
                // File contexts carry only their reference; location stays empty.
                contextKind = 2;
            }
            String ref = getContext(msg);

            // Write message to export stream
            // context kind
            messagesStream.writeByte(contextKind);
            // context reference (URI or file name)
            messagesStream.writeUTF(ref);
            // context textual detailed location
            messagesStream.writeUTF(location);
            messagesStream.writeUTF(msg.message);

        } catch (Exception e) {
            // ignore
        }
    }

    private String getContext(Message msg) {
        MessageContext context = msg.getContext();
        if (context == MessageContext.NO_CONTEXT) {
            return "";
        } else {
            if (context instanceof EObjectContext) {
                // An EObject context yields its URI deresolved by uriResolver; with no resolver
                // set it falls through and returns an empty string.
                URI uri = EcoreUtil.getURI(((EObjectContext) context).eObject);
                if (uriResolver != null) {
                    return uriResolver.deresolve(uri).toString();
                }
            }
            if (context instanceof FileContext) {
                return ((FileContext) context).toString();
            }
        }
        return "";
    }

    protected void setMessageExportFolder(String path) {
        if (path == null) {
            return;
        }

        formatInfo("Message export location is set to %s", path);

        // Example: for out/run1, where out exists and run1 does not, the folder becomes out and id
        // becomes run1, giving run1.messages.log and run1.build.log.
        File messageExportFolder = new File(path);
        if (messageExportFolder.exists() && messageExportFolder.isDirectory()) {
            this.messageExportFolder = messageExportFolder;
        } else {
            File folder = messageExportFolder.getParentFile();
            if (folder != null && folder.exists()) {
                this.messageExportFolder = folder;
                String name = messageExportFolder.getName();
                id = name;
            } else {
                formatError("Message export folder does not exist: %s", path);
            }
        }
    }

    public void startExport(OutputStream output, String exportLocation) {
        setMessageExportFolder(exportLocation);
        try {
            // This variant gzip-compresses the stream, whereas the file variant below writes plain
            // bytes.
            messagesStream = new DataOutputStream(new GZIPOutputStream(output));
        } catch (IOException e) {
            messages.add(new Message(e));
        }
    }

    public void startExport(String[] args, String exportLocation) {
        setMessageExportFolder(exportLocation);
        if (messageExportFolder == null) {
            return;
        }

        File file = new File(messageExportFolder, generateFileName(args, "messages"));
        try {
            // Opened in append mode, so repeated runs with the same id add to one messages file.
            BufferedOutputStream bs = new BufferedOutputStream(new FileOutputStream(file, true));
            messagesStream = new DataOutputStream(bs);
        } catch (IOException e) {
            messages.add(new Message(e));
        }
    }

    public void startBuildLog(String[] args) {
        // Needs the folder set by one of the startExport methods, so it must be called after one
        // of them.
        if (messageExportFolder == null) {
            return;
        }

        File buildLogFile = new File(messageExportFolder, generateFileName(args, "build"));
        try {
            // The build log is truncated each time it starts, unlike the appended messages file.
            buildStream = new BufferedOutputStream(Files.newOutputStream(buildLogFile.toPath()));
        } catch (Exception e) {
            messages.add(new Message(e));
        }
    }

    public boolean shouldOutputLog() {
        return showMakeLog;
    }

    String generateFileName(String[] args, String kind) {
        // The id is computed once and cached, so the messages and build files of one run share it,
        // and the same arguments always map to the same files.
        if (id == null && args != null) {
            StringBuilder b = new StringBuilder();
            for (String s : args) {
                b.append(s);
            }
            id = Utils.calcChecksum(b.toString());
        }
        if (id == null) {
            // Falls back to the current time in milliseconds when no id and no arguments are
            // available.
            id = String.valueOf(System.currentTimeMillis());
        }
        return id + "." + kind + ".log";
    }

    public void endExport() {
        try {
            // A failure closing the build log is ignored so the messages stream still gets closed.
            if (buildStream != null) {
                try {
                    buildStream.close();
                    buildStream = null;
                } catch (Exception ee) {
                    // ignore
                }
            }

            if (messagesStream != null) {
                messagesStream.flush();
                // Closing also writes the gzip trailer when the stream came from the OutputStream
                // variant.
                messagesStream.close();
                messagesStream = null;
            }
        } catch (Exception e) {
            messages.add(new Message(e));
        }
    }

    public void setResolver(IPlatformURIResolver platformURIResolver) {
        uriResolver = platformURIResolver;
    }

    @Override
    public void close() throws Exception {
        // Closes only the log file; export streams are ended by endExport.
        if (logStream != null) {
            if (isServerMode()) {
                // In server mode a fixed marker line is written as the last line of the log.
                logStream.println("31415926535897932384626433832795");
            }
            logStream.flush();
            logStream.close();
        }
    }
}
