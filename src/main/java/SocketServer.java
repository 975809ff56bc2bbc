/*
 * Gathers connections for one game room on TCP port 2223 and runs the handshake with each. Once
 * the room is full it starts their relay threads and tells each client whether to start fresh or
 * load a save. startUp drives the whole sequence and blocks until the room fills or an accept
 * times out. After that, ClientThreads call sendMessageToOtherClients concurrently on the shared
 * clients list. The host's handshake sets capacity and version, and later handshakes compare
 * against them and update the sequence number and current position that startUp reads at its end.
 */
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Vector;

class SocketServer {
    private boolean started = false;
    private InetAddress localIPAddress;
    private ServerSocket serverSocket = null;
    /**
     * Stays 2 until the first connection's handshake replaces it.
     */
    private int clientCapacity = 2;
    private Vector<Client> clients;
    private String gameVersion;
    /**
     * Highest save sequence number any client has reported; it stays 0 until a client reports a
     * larger number, which leads to "new game" for everyone.
     */
    private int gameSequenceNumber = 0;
    /**
     * Zero-based position of the client that reported that highest number.
     */
    private int currentClientPosition = 0;
    /**
     * Static, so every room shares it; it stays 0 unless Client's constructor increments it while
     * wgr.debugFlag is set.
     */
    static int hostNo;

    SocketServer() {
        clients = new Vector<Client>();

        try {
            serverSocket = new ServerSocket(2223);
            // Accept waits are bounded by the command-line timeout in seconds, so the default of
            // 180 becomes 180000 ms.
            serverSocket.setSoTimeout(wgr.timeout * 1000);
        }
        catch(IOException e) {
            e.printStackTrace();
            System.out.println("Error creating socket");
        }
    }

    ServerSocket getServerSocket() {
        return serverSocket;
    }

    int getClientCapacity() {
        return clientCapacity;
    }

    int getGameSequenceNumber() {
        return gameSequenceNumber;
    }

    int getCurrentClientPosition() {
        return currentClientPosition;
    }

    String getGameVersion() {
        return gameVersion;
    }

    void setClientCapacity(int clientCapacity) {
        this.clientCapacity = clientCapacity;
    }

    void setGameSequenceNumber(int gameSequenceNumber) {
        this.gameSequenceNumber = gameSequenceNumber;
    }

    void setCurrentClientPosition(int currentClientPosition) {
        this.currentClientPosition = currentClientPosition;
    }

    void setGameVersion(String gameVersion) {
        this.gameVersion = gameVersion;
    }

    private Client getClientByPosition(int position) {
        // Positions here are one-based, so position 1 is element 0.
        return clients.elementAt(position - 1);
    }

    void stopAllThreads() {
        int position = 1;

        while (position <= clients.size()) {
            getClientByPosition(position).stopThread();
            position++;

            // With a nonzero hostNo, only the first client's thread is stopped.
            if (hostNo != 0) {
                break;
            }
        }
    }

    void startUp() {
        int clientNo = hostNo;
        int posOfClient = 0;

        while (true) {
            // Capacity is reached: the threads start, and the listening socket is closed so that
            // no more joins are accepted and the port is free for the next room.
            if (clients.size() >= clientCapacity) {
                System.out.println("Ready to start client threads.");
                startAllClientThreads();

                try {
                    serverSocket.close();
                }
                catch(IOException e) {
                    e.printStackTrace();
                }
                posOfClient = 1;
                break;
            }

            // The new client's zero-based position equals the number already accepted, so rejected
            // connections leave no gaps.
            Client newClient = new Client(this, clients.size());
            boolean newClientValid = false;

            try {
                Socket socket = serverSocket.accept();
                newClient.setSocket(socket);
                newClientValid = true;
            }
            catch(SocketTimeoutException e) {
                e.printStackTrace();
                closeAllClients();

                try {
                    serverSocket.close();
                }
                catch(IOException e2) {
                    e2.printStackTrace();
                }
                return;
            }
            catch(IOException e) {
                e.printStackTrace();
                System.out.println("Connection Error");
            }

            if (clientNo != 0) {
                break;
            }
            if (!newClientValid) {
                continue;
            }

            // A stream or handshake failure drops only this connection, and the loop goes back to
            // accept the next one.
            boolean isValidClientConnection = newClient.initStream();
            if (!isValidClientConnection) {
                continue;
            }

            isValidClientConnection = newClient.verifyVersion();
            if (!isValidClientConnection) {
                try {
                    newClient.getSocket().close();
                }
                catch(IOException e) {
                    e.printStackTrace();
                }
                continue;
            }

            clients.add(newClient);
        }

        // Example with three clients reporting 0, 5 and 3: the sequence number ends at 5 and
        // currentClientPosition at 1, so client 2 hears "use own save file" while clients 1 and 3
        // hear "use other save file".
        for (int position = posOfClient; position <= clients.size(); position++) {
            if (clientNo == 0 && gameSequenceNumber > 0) {
                if (currentClientPosition + 1 == position) {
                    getClientByPosition(currentClientPosition + 1).getPrintStream().println("use own save file");
                    System.out.println("use own save file." + position);
                }
                else {
                    getClientByPosition(position).getPrintStream().println("use other save file");
                    System.out.println("use other save file." + position);
                }
            }
            else {
                System.out.println("new game." + position);
                getClientByPosition(position).getPrintStream().println("new game");
            }
        }

    }

    void startAllClientThreads() {
        int clientNo = 1;

        while (clientNo <= clients.size()) {
            getClientByPosition(clientNo).startThread();
            clientNo++;
            if (hostNo != 0) {
                break;
            }
        }

    }

    void closeAllClients() {
        // A failure on one client is printed, and the loop moves on to the rest.
        for (int clientNo = 1; clientNo <= clients.size(); clientNo++) {
            try {
                Client c = getClientByPosition(clientNo);
                c.getPrintStream().println("error");
                c.getSocket().close();
            }
            catch(IOException e) {
                e.printStackTrace();
            }
        }
    }

    void sendMessageToAll(String message) {
        sendMessageToOtherClients(message, null);
    }

    /**
     * Compares by reference, so the null sender from sendMessageToAll excludes nobody; with a
     * nonzero hostNo only the first client receives the message, even when it is the sender.
     */
    void sendMessageToOtherClients(String message, Client sender) {
        int hostNoCopy = hostNo;
        int position = 1;

        while (position <= clients.size()) {
            Client client = getClientByPosition(position);

            if (hostNoCopy == 0) {
                if (client != sender) {
                    client.getPrintStream().println(message);
                }
            }
            else {
                client.getPrintStream().println(message);
            }

            position++;

            if (hostNoCopy != 0) {
                break;
            }
        }
    }
}
