/*
 * Represents one connection in a game room: it receives an accepted socket, wraps it in line
 * streams, runs a handshake against the owning SocketServer, and later hands reading over to a
 * ClientThread. SocketServer.startUp calls setSocket, initStream and verifyVersion in that order,
 * so verifyVersion relies on the streams already existing, and startThread must run before
 * stopThread. The handshake reads the static SocketServer.hostNo. It writes the room's capacity,
 * version, sequence number and current position into the shared server.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;

class Client {
    private SocketServer game;
    private Socket socket;
    private DataInputStream inputStream;
    private PrintStream printStream;
    private int gameSequenceNumber = 0;
    /**
     * Zero-based index this connection had in the server's client list when it was created, while
     * the server's own lookups are one-based.
     */
    private int position;
    private ClientThread clientThread = null;

    Client(SocketServer server, int position) {
        game = server;
        this.position = position;

        // When debugging is on, each new Client bumps the static hostNo, which every SocketServer
        // shares and which sends later handshakes, broadcasts and start-ups down their
        // nonzero-hostNo paths.
        if (wgr.debugFlag != 0) {
            System.out.println("field_18");

            SocketServer.hostNo++;
            System.out.println(SocketServer.hostNo);
        }
    }

    void setSocket(Socket socket) {
        this.socket = socket;
    }

    Socket getSocket() {
        return socket;
    }

    DataInputStream getInputStream() {
        return inputStream;
    }

    PrintStream getPrintStream() {
        return printStream;
    }

    int getGameSequenceNumber() {
        return gameSequenceNumber;
    }

    ClientThread getClientThread() {
        return clientThread;
    }

    SocketServer getGame() {
        return game;
    }

    /**
     * Needs startThread to have run first, since clientThread starts as null.
     */
    void stopThread() {
        clientThread.requestStop();
    }

    /**
     * Blocks in accept for at most the server socket's timeout; any IOException, a timeout
     * included, is printed and reported as false.
     */
    boolean initSocket() {
        boolean success = false;

        try {
            socket = game.getServerSocket().accept();
            success = true;
        }
        catch(IOException e) {
            e.printStackTrace();
            System.out.println("Connection Error");
        }

        return success;
    }

    void startThread() {
        clientThread = new ClientThread(this);
        clientThread.start();
    }

    boolean initStream() {
        boolean isSucceed = false;

        try {
            inputStream = new DataInputStream(socket.getInputStream());
            printStream = new PrintStream(socket.getOutputStream());
            isSucceed = true;
        }
        catch(IOException e) {
            System.out.println("Error creating Streams");
        }

        return isSucceed;
    }

    /**
     * Returns true only when the connection is accepted into the room; every readLine here blocks
     * until the peer sends a line or closes.
     */
    boolean verifyVersion() {
        int clientNo = SocketServer.hostNo;
        boolean isSuccess = false;

        String outMsg;
        String message;
        boolean versionOk;

        try {
            // The first connection becomes the host: it is told "server" and then sets the room's
            // capacity and version for everyone after it.
            if (clientNo == 0 && position == 0) {
                isSuccess = true;
                printStream.println("server");
                System.out.println("First client connected, send host hello.");
                System.out.println("server");
                System.out.println("Waiting host capacity version");
                // The host answers with "<capacity>p<version>"
                message = inputStream.readLine();
                System.out.println(message);
                // For a reply of "3pv2" the index is 1, the capacity is 3 and the version becomes
                // "v2"; a null reply or one without "p" rejects the host.
                int separatorIndex = message == null ? -1 : message.indexOf("p");
                if (separatorIndex < 0) {
                    return false;
                }
                int capacity = Integer.parseInt(message.substring(0, separatorIndex));
                if (capacity < 1) {
                    return false;
                }
                game.setClientCapacity(capacity);
                game.setGameVersion(message.substring(separatorIndex + 1));
                versionOk = isSuccess;
            }
            else {
                if (clientNo == 0) {
                    // Later connections receive the room settings; with capacity 3, position 1 and
                    // version "v2" the line is "3p1cv2".
                    outMsg = game.getClientCapacity() + "p" + position + "c" + game.getGameVersion();
                    System.out.println("Client connected,send hello message.");
                    printStream.println(outMsg);
                    System.out.println(outMsg);
                }

                System.out.println("Waiting client version.");
                message = inputStream.readLine();
                System.out.println(message);
                // Only an exact match with the host's version passes; the host itself skips this
                // comparison.
                versionOk = message != null && message.equals(game.getGameVersion());

                if (clientNo == 0) {
                    if (versionOk) {
                        isSuccess = true;
                    }
                    versionOk = isSuccess;
                }
            }

            if (clientNo == 0) {
                if (!versionOk) {
                    return isSuccess;
                }

                System.out.println("Connection" + (position + 1) + " successful...");
                System.out.println("Waiting game sequence number");
                // A non-numeric line raises NumberFormatException, which is caught below and
                // reported as a rejection.
                gameSequenceNumber = Integer.parseInt(inputStream.readLine());
                System.out.println(gameSequenceNumber);

                // Only a number strictly greater than the highest seen so far is recorded;
                // otherwise the method returns early with isSuccess as it stands, leaving the
                // server's sequence number and current position unchanged.
                if (gameSequenceNumber <= game.getGameSequenceNumber()) {
                    return isSuccess;
                }

                game.setGameSequenceNumber(gameSequenceNumber);
            }

            // With hostNo 0, reaching here means this client reported the highest sequence number
            // so far, so startUp later tells it to use its own save file.
            game.setCurrentClientPosition(position);
        }
        catch(IOException e) {
            System.out.println("Error reading net");
            isSuccess = false;
        }
        catch(NumberFormatException e) {
            System.out.println("Invalid number from net");
            isSuccess = false;
        }

        return isSuccess;
    }
}
