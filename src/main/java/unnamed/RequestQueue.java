/*
 * Runs the sender thread that owns the push connection and writes queued PushMessage packets to it
 * one at a time. Static helpers build INI, SYN, PNG, BYE and CHL packets and add them to a static
 * queue; run takes them out in FIFO order, encodes them with PushEmailHelper and sends them
 * through ServerConnection. All access to the queue goes through its monitor, which also carries
 * wake-ups between enqueue, run, drainAndStop and shutdown.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import org.torsatix.main.PushEmail;

public class RequestQueue extends Thread {
    /**
     * Static, so the helpers can add to it without an instance; each new RequestQueue replaces it
     * with a fresh Vector.
     */
    private static Vector queue = new Vector();
    public boolean stopped = false;
    public static String serverHost;
    public static int serverPort;
    private static PushMessage currentMessage;
    ByteArrayOutputStream encodedMessage;
    /**
     * Set true when run finishes with its own queue still current; drainAndStop stops waiting once
     * it is true.
     */
    public static boolean done = false;
    private boolean sent;
    /**
     * The queue that was current when this sender was built, compared at the end of run to tell
     * whether a later sender has replaced it.
     */
    private Vector ownQueue;

    public RequestQueue(String host, int port) {
        serverHost = host;
        serverPort = port;
        queue = new Vector();
        ownQueue = queue;
    }

    /**
     * Starts PushReceiver and the checkTimeOuts timer only if the connection succeeds; otherwise
     * it skips the loop and goes straight to the cleanup at the end.
     */
    public void run() {
        done = false;
        try {
            if (ServerConnection.connect(serverHost, serverPort)) {
                PushEmail.receiver = new PushReceiver();
                PushEmail.receiver.start();
                if (!PushEmail.pushEmail.downloadedAccounts) {
                    PushEmail.mainForm.refreshScreen();
                }
                PushEmail.globalTask.startTimer("checkTimeOuts", 0L, 0L);
            } else {
                this.stopped = true;
            }
            currentMessage = null;
            while (!this.stopped) {
                currentMessage = null;
                // The lock is held while the packet is encoded and sent, so enqueue calls from
                // other threads block until the send finishes.
                synchronized (queue) {
                    if (queue.size() > 0) {
                        currentMessage = (PushMessage) queue.elementAt(0);
                        queue.removeElementAt(0);
                    } else {
                        try {
                            // After a wake-up, currentMessage is still null, so the loop goes
                            // round again and rechecks stopped before taking anything.
                            queue.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                    if (currentMessage != null) {
                        // A timeout is registered for every INI and only for a PNG whose first
                        // parameter is "1", as built by sendPing; a pong carrying another string
                        // gets none.
                        if (currentMessage.getCommand() != null && (currentMessage.getCommand().equals("INI") || (currentMessage.getCommand().equals("PNG") && ((String) currentMessage.getParameters().elementAt(0)).equals("1")))) {
                            PushEmail.globalTask.addTimeout(currentMessage.getCommand());
                        }
                        this.encodedMessage = PushEmailHelper.encodeMessage(currentMessage);
                        this.sent = ServerConnection.send(this.encodedMessage);
                        // After BYE is sent, a thread blocked in drainAndStop is woken.
                        if (currentMessage.getCommand().equals("BYE") && this.sent) {
                            queue.notify();
                        }
                    }
                }
                this.encodedMessage = null;
            }
        } catch (Throwable t) {
            // Any failure in connecting or sending starts the disconnect timer and ends the loop.
            PushEmail.globalTask.startTimer(TimeoutMonitor.disconnectTimerKey, 0L, 0L);
        }
        // A reconnect may already have made the next sender, with a new queue (its INI waiting in it): this
        // sender then leaves that queue and the done flag to it.
        if (ownQueue == queue) {
            queue.removeAllElements();
            done = true;
        }
    }

    /**
     * Waits in steps of at most one second until the queue is empty or run has set done, then
     * stops the loop and wakes it if it is waiting. The result is always true.
     */
    public boolean drainAndStop() {
        synchronized (queue) {
            while (!queue.isEmpty() && !done) {
                try {
                    queue.wait(1000);
                } catch (Exception e) {
                }
            }
            this.stopped = true;
            queue.notify();
        }
        return true;
    }

    /**
     * Stops without draining; messages still queued are cleared when run exits.
     */
    public void shutdown() {
        synchronized (queue) {
            this.stopped = true;
            queue.notify();
        }
    }

    /**
     * Messages are dropped without notice while PushEmail.socketStatus is 0.
     */
    public static void enqueue(PushMessage message) {
        if (PushEmail.socketStatus != 0) {
            synchronized (queue) {
                queue.addElement(message);
                queue.notifyAll();
            }
        }
    }

    /**
     * Parameter order: phone number, app version, model, session id, serial, download setting;
     * when SID is -1, SID_TEMP is sent in its place.
     */
    public static void sendLogin(String phoneNumber, String country) {
        PushMessage packet = new PushMessage();
        packet.setCommand("INI");
        packet.getParameters().addElement(phoneNumber);
        packet.getParameters().addElement(PushEmail.APP_VERSION);
        packet.getParameters().addElement(Integer.toString(PushEmail.obj_modelo));
        if (PushEmail.SID == -1) {
            packet.getParameters().addElement(Integer.toString(PushEmail.SID_TEMP));
        } else {
            packet.getParameters().addElement(Integer.toString(PushEmail.SID));
        }
        packet.getParameters().addElement(PushEmail.serial);
        packet.getParameters().addElement(Integer.toString(PushEmail.obj_download));
        enqueue(packet);
    }

    /**
     * Uses a different order from sendLogin: "1", app version, the given version, SID, serial,
     * model, download setting.
     */
    public static void sendInit(String version) {
        PushMessage packet = new PushMessage();
        packet.setCommand("INI");
        packet.getParameters().addElement("1");
        packet.getParameters().addElement(PushEmail.APP_VERSION);
        packet.getParameters().addElement(version);
        packet.getParameters().addElement(Integer.toString(PushEmail.SID));
        packet.getParameters().addElement(PushEmail.serial);
        packet.getParameters().addElement(Integer.toString(PushEmail.obj_modelo));
        packet.getParameters().addElement(Integer.toString(PushEmail.obj_download));
        enqueue(packet);
    }

    public static void sendSync(String updatesString) {
        PushMessage packet = new PushMessage();
        packet.setCommand("SYN");
        packet.getParameters().addElement(updatesString);
        enqueue(packet);
    }

    /**
     * PushEmail.received is cleared after the ping is queued.
     */
    public static void sendPing() {
        PushMessage packet = new PushMessage();
        packet.setCommand("PNG");
        packet.getParameters().addElement("1");
        enqueue(packet);
        PushEmail.received = false;
    }

    /**
     * The same PNG command as a ping, but carrying the given string in place of "1".
     */
    public static void sendPong(String pongString) {
        PushMessage packet = new PushMessage();
        packet.setCommand("PNG");
        packet.getParameters().addElement(pongString);
        enqueue(packet);
    }

    public static void sendBye() {
        PushMessage packet = new PushMessage();
        packet.setCommand("BYE");
        enqueue(packet);
    }

    public static void sendChallenge(int code) {
        PushMessage packet = new PushMessage();
        packet.setCommand("CHL");
        packet.getParameters().addElement(Integer.toString(code));
        enqueue(packet);
    }
}
