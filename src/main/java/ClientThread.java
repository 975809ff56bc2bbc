/*
 * Relays one client's lines to the rest of the room on its own thread until the peer closes, a
 * read fails or requestStop is called, and then closes the socket. The Client must already have
 * its socket and streams set before construction, since the constructor reads the socket to build
 * the log prefix.
 */
import java.io.IOException;

class ClientThread extends Thread {
    /**
     * Volatile so that a stop requested from another thread is seen, but it takes effect only
     * after the blocking readLine returns.
     */
    private volatile boolean isRunning = true;
    private Client client;
    public String ident;

    ClientThread(Client client) {
        super("ClientThread");

        this.client = client;
        ident = getId() + "." + this.client.getSocket().getPort() + "." + this.client.getSocket().getInetAddress() + ".";
    }

    @Override
    public void run() {
        String message;

        while(isRunning) {
            try {
                message = client.getInputStream().readLine();
                if (message == null) {
                    requestStop();
                    break;
                }
                System.out.println(ident + message);
            }
            catch(IOException e) {
                e.printStackTrace();
                System.out.println("Error reading net");
                requestStop();
                break;
            }

            client.getGame().sendMessageToOtherClients(message, client);
        }

        try {
            client.getSocket().close();
        }
        catch(IOException e) {
            e.printStackTrace();
        }
    }

    public void requestStop() {
        isRunning = false;
    }
}
