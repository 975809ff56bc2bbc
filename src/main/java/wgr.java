/*
 * Starts the relay: it reads an optional accept timeout in seconds and prints the local address.
 * It then builds one SocketServer after another, each blocking in startUp until its room fills or
 * times out. Rooms run one at a time on the same port, and any exception that escapes a room ends
 * the loop.
 */
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.LinkedList;

public class wgr {
    static int timeout = 180;
    static int debugFlag = 0;
    static LinkedList<SocketServer> servers = new LinkedList<SocketServer>();
    static int serverCount = 0;

    public static void main(String[] args) {
        System.out.println("War game room 3rd Party server, version 0.3");

        try {
            // Without an argument the default of 180 seconds stays; a non-integer argument ends
            // the program.
            timeout = Integer.parseInt(args[0]);
        }
        catch(NumberFormatException e) {
            System.out.println("Argument must be integer.");
            return;
        }
        catch(ArrayIndexOutOfBoundsException e) {
            System.out.println("No timeout specified use " + timeout + " second");
        }

        try {
            System.out.println("Your IP Address appears to be:");
            System.out.println(InetAddress.getLocalHost().toString());
        }
        catch(UnknownHostException e) {
            System.out.println("Unknown Host");
        }

        try {
            while(true) {
                SocketServer newServer = new SocketServer();
                servers.add(newServer);
                System.out.println("Server " + serverCount + " started, waiting connection.");
                newServer.startUp();
                serverCount++;
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
}
