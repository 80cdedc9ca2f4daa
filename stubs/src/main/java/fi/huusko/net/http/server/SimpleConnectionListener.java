/*
 * Stand-in for the maker's HTTP server library fi.huusko.net.http.server, written for
 * Raltavio from the calls in raltavio.io.webjudgepad (not the maker's code).
 */
package fi.huusko.net.http.server;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Accepts connections on a server socket and serves them one after another in the
 * calling thread, until the server socket is closed.
 */
public class SimpleConnectionListener implements Runnable {
    private final ServerSocket serverSocket;
    private final AbstractConnectionProcessor processor;

    public SimpleConnectionListener(ServerSocket serverSocket, AbstractConnectionProcessor processor) {
        this.serverSocket = serverSocket;
        this.processor = processor;
    }

    @Override
    public void run() {
        while (!serverSocket.isClosed()) {
            Socket sock;
            try {
                sock = serverSocket.accept();
            } catch (IOException ex) {
                if (serverSocket.isClosed())
                    return;
                processor.handleIOException(ex);
                continue;
            }
            processor.processConnection(sock);
        }
    }
}
