/*
 * Keeps one static socket connection to the push-email server and its data streams. connect builds
 * the socket URL with a suffix chosen by the APN network type and opens both streams. send writes
 * a buffer, and readMessage reads one framed message; an I/O failure in either starts the
 * disconnect timer. connectIfAllowed starts a RequestQueue with a login or init request when there
 * is no connection and the time is inside the sync window. stopConnection stops the sender and
 * receiver, closes the streams and resets the status fields. isConnected depends on both streams
 * being non-null, so disconnect must null them.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

import org.torsatix.main.PushEmail;

public class ServerConnection {
    private static SocketConnection connection;
    private static DataInputStream input;
    private static DataOutputStream output;

    /**
     * Reset to 0 after each complete message is read.
     */
    static int ioBusy = 0;

    public ServerConnection() {
    }

    public static boolean connect(String hostname, int port) {
        String connectionString;
        try {
            PushEmail.pushEmail.loadingForm.setMessage(" Starting server connection ...");
            connectionString = "socket://" + hostname + ":" + port;
            // Network type 0, or any type other than 1, 2 or 4, keeps the bare socket URL.
            if (PushEmail.pushEmail.apnData.getNetworkType() != 0) {
                if (PushEmail.pushEmail.apnData.getNetworkType() == 1) {
                    connectionString = connectionString + ";deviceside=true";
                } else if (PushEmail.pushEmail.apnData.getNetworkType() == 2) {
                    connectionString = connectionString + PushEmailHelper.getBlankText();
                } else if (PushEmail.pushEmail.apnData.getNetworkType() == 4) {
                    connectionString = connectionString + ";deviceside=true;interface=wifi";
                }
            }
            connection = (SocketConnection) Connector.open(connectionString, Connector.READ_WRITE);
            input = connection.openDataInputStream();
            output = connection.openDataOutputStream();
            return true;
        } catch (Exception e) {
            // On failure any partly opened streams are closed, the connect timer is reset, both
            // statuses go to 0 and the main screen is refreshed; the connection alert appears only
            // when APP_ID is 0.
            TimeoutMonitor.connectRequested = false;
            disconnect();
            PushEmail.globalTask.resetTimer(TimeoutMonitor.connectTimerKey);
            PushEmail.connectionStatus = 0;
            PushEmail.socketStatus = 0;
            PushEmail.mainForm.refreshScreen();
            if (PushEmail.APP_ID == 0) {
                PushEmail.setConnectionAlert(false);
            }
            return false;
        }
    }

    public static boolean isConnected() {
        return input != null && output != null;
    }

    /**
     * Each close has its own try, so a failing close does not stop the others. The method always
     * returns true.
     */
    public static boolean disconnect() {
        if (input != null) {
            try {
                input.close();
            } catch (Exception e) {
            }
            input = null;
        }
        if (output != null) {
            try {
                output.flush();
                output.close();
            } catch (Exception e) {
            }
            output = null;
        }
        if (connection != null) {
            try {
                connection.close();
            } catch (Exception e) {
            }
            connection = null;
        }
        return true;
    }

    public static boolean send(ByteArrayOutputStream buffer) {
        try {
            // AppLog.busy is true around each blocking write and flush.
            AppLog.busy = true;
            output.write(buffer.toByteArray());
            AppLog.busy = false;
            AppLog.busy = true;
            output.flush();
            AppLog.busy = false;
            return true;
        } catch (Throwable th) {
            // Any Throwable, including NullPointerException when output is null, starts the
            // disconnect timer at once and makes the call return false.
            PushEmail.globalTask.startTimer(TimeoutMonitor.disconnectTimerKey, 0L, 0L);
            return false;
        }
    }

    public static String readMessage() {
        String message = null;
        // The stream this read waits on. Its failure is acted on only while it is still the
        // connection's own: not while the disconnect timer closes it, nor once disconnect() has
        // closed it or a new connection has replaced it (PushEmail.receiver is then the new one's).
        DataInputStream stream = input;
        try {
            int marker;
            if (stream != null) {
                marker = stream.read();
            } else {
                marker = -1;
            }
            // A message starts with the bytes 'P' 'M' followed by its length as a short
            if (marker == 80 && input.read() == 77) {
                short length = input.readShort();
                AppLog.busy = true;
                byte[] buffer = new byte[length];
                // A single read may return fewer bytes than asked for, so the loop reads the rest
                // in chunks. With length 10 and 6 bytes on the first read, the next chunk asks for
                // 4.
                short received = new Integer(input.read(buffer)).shortValue();
                AppLog.busy = false;
                short chunkLength;
                for (; received < length; received += chunkLength) {
                    byte[] chunk = new byte[length - received];
                    AppLog.busy = true;
                    chunkLength = new Integer(input.read(chunk)).shortValue();
                    AppLog.busy = false;
                    for (short i = 0; i < chunk.length; i++) {
                        buffer[received + i] = chunk[i];
                    }
                }
                try {
                    // ISO-8859-1 maps each byte to exactly one char, so the string has length
                    // characters.
                    message = new String(buffer, "ISO-8859-1");
                    buffer = null;
                } catch (UnsupportedEncodingException e) {
                    message = new String(buffer);
                }
                ioBusy = 0;
            } else if (marker == -1 && stream == input && !TimeoutMonitor.disconnectRequested) {
                PushEmail.globalTask.startTimer(TimeoutMonitor.disconnectTimerKey, 0L, 0L);
                PushEmail.receiver.stopReceiving();
            }
        } catch (Throwable th) {
            if (stream == input && !TimeoutMonitor.disconnectRequested) {
                PushEmail.globalTask.startTimer(TimeoutMonitor.disconnectTimerKey, 0L, 0L);
                PushEmail.receiver.stopReceiving();
            }
        }
        return message;
    }

    public static boolean connectIfAllowed() {
        if (!isConnected() && PushEmailHelper.isWithinSyncWindow()) {
            // A socketStatus other than 0 means a connection is already starting or running, so
            // repeated calls do not start a second queue.
            if (PushEmail.synchInterval == 0 && PushEmail.socketStatus == 0) {
                if (PushEmail.connectionStatus == 0) {
                    // Status 3 is set before the queue starts.
                    PushEmail.connectionStatus = 3;
                }
                PushEmail.socketStatus = 3;
                RequestQueue requestQueue = new RequestQueue(PushEmail.URL_SERVER, PushEmail.PORT);
                PushEmail.sender = requestQueue;
                requestQueue.start();
                // APP_ID 0 logs in with "0" and the identifier; any other app sends init with its
                // id.
                if (PushEmail.APP_ID == 0) {
                    RequestQueue.sendLogin("0", PushEmail.identifier);
                } else {
                    RequestQueue.sendInit(Integer.toString(PushEmail.APP_ID));
                }
                return true;
            }
        } else if (!PushEmailHelper.isWithinSyncWindow()) {
            // Outside the sync window the next connection is scheduled instead, and a loading form
            // gives way to the main form.
            PushEmail.scheduleNextConnection();
            if (PushEmail.display.getCurrent() instanceof LoadingForm) {
                PushEmail.setMainForm();
            }
        }
        return false;
    }

    public static boolean stopConnection() {
        TimeoutMonitor.connectRequested = false;
        // With the socket already down there is nothing to stop, and false is returned.
        if (PushEmail.socketStatus == 0) {
            return false;
        }
        if (PushEmail.manualDisconnection || PushEmail.exitPushEmail) {
            // The goodbye message is sent only for a manual disconnect or an exit.
            RequestQueue.sendBye();
        }
        PushEmail.globalTask.resetTimer("sendPing");
        PushEmail.globalTask.resetTimer("checkTimeOuts");
        // On exit the cleanup and connect timers are also reset and the global task is halted.
        if (PushEmail.exitPushEmail) {
            PushEmail.globalTask.resetTimer("delOldMails");
            PushEmail.globalTask.resetTimer(TimeoutMonitor.connectTimerKey);
            PushEmail.globalTask.halt();
        }
        if (PushEmail.sender != null) {
            // A manual disconnect or an exit lets the queue drain its pending requests. Otherwise
            // the socket is closed first and the queue is shut down.
            if (PushEmail.manualDisconnection || PushEmail.exitPushEmail) {
                PushEmail.sender.drainAndStop();
            } else {
                disconnect();
                PushEmail.sender.shutdown();
            }
        }
        if (PushEmail.receiver != null) {
            PushEmail.receiver.stopReceiving();
        }
        disconnect();
        // connectionStatus 2 is kept as it is; only the socket status is reset then.
        if (PushEmail.connectionStatus != 2) {
            PushEmail.connectionStatus = 0;
            PushEmail.socketStatus = 0;
            PushEmail.mainForm.refreshScreen();
        } else {
            PushEmail.socketStatus = 0;
        }
        // Clearing the flag lets readMessage react to stream failures on the next connection.
        TimeoutMonitor.disconnectRequested = false;
        return true;
    }
}
