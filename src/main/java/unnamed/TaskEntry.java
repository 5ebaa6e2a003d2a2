/*
 * Bundles a socket connection with its input and output streams. close either releases all three
 * or, for a persistent entry, keeps them open and only resets shared connection state.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.OutputStream;

import javax.microedition.io.SocketConnection;

import org.torsatix.main.PushEmail;

/**
 * Holds a socket connection with its streams and closes them.
 */
public class TaskEntry {
  SocketConnection connection;
  DataInputStream input;
  OutputStream output;
  boolean persistent = false;

    public TaskEntry() {
    }

    /**
     * Only this constructor sets persistent; the connection stays null, and the streams come from
     * setInput and setOutput.
     */
    public TaskEntry(boolean connectionIsPersistent) {
        persistent = connectionIsPersistent;
    }

    public TaskEntry(SocketConnection connection, DataInputStream input, OutputStream output) {
        this.connection = connection;
        this.input = input;
        this.output = output;
    }

    public void close() {
        if (!persistent) {
            // Input, output and connection are closed in that order, and each is nulled so a
            // repeated close skips it. An exception stops the remaining closes and is only
            // printed.
            try {
                if (input != null) {
                    input.close();
                    input = null;
                }
                if (output != null) {
                    // Flushing first sends any bytes still buffered.
                    output.flush();
                    output.close();
                    output = null;
                }
                if (connection != null) {
                    connection.close();
                    connection = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Persistent streams stay open. Only when the shared connection status is 2 is it
            // restored, the main form refreshed and the sync task suspended.
            if (PushEmail.connectionStatus == 2) {
                MailSynchronizer.restoreConnectionStatus();
                PushEmail.mainForm.refreshScreen();
                PushEmail.synchTask.setSuspended(true);
            }
        }
    }

    public void setInput(DataInputStream input) {
        this.input = input;
    }

    public void setOutput(OutputStream output) {
        this.output = output;
    }
}
