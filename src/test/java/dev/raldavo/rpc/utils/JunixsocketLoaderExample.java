/*
 * Loads the junixsocket natives, then sends each argument as UTF-8 from one end of a connected
 * socket pair, reads it back at the other end and prints it. Finally it reports which native
 * library junixsocket loaded.
 */
package dev.raldavo.rpc.utils;

import java.nio.charset.StandardCharsets;

import org.newsclub.net.unix.AFSocket;
import org.newsclub.net.unix.AFUNIXSocketChannel;
import org.newsclub.net.unix.AFUNIXSocketPair;

// Plays the program that calls the loader: each argument crosses a Unix domain socket pair.
public class JunixsocketLoaderExample {

    public static void main(String[] args) throws Exception {
        // Called first so the library override it sets is in place when junixsocket loads its
        // natives.
        JunixsocketLoader.loadJUnixSocketNatives();
        try (AFUNIXSocketPair<AFUNIXSocketChannel> pair = AFUNIXSocketPair.open()) {
            for (String arg : args) {
                byte[] sent = arg.getBytes(StandardCharsets.UTF_8);
                pair.getSocket1().socket().getOutputStream().write(sent);
                // Reads the UTF-8 byte count rather than the char count, and blocks until that
                // many bytes arrive or the stream ends.
                byte[] received = pair.getSocket2().socket().getInputStream().readNBytes(sent.length);
                System.out.println("received: " + new String(received, StandardCharsets.UTF_8));
            }
        }
        System.out.println("loaded library: " + AFSocket.getLoadedLibrary());
    }
}
