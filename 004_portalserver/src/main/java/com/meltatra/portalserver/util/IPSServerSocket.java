package com.meltatra.portalserver.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * 
 * This subclass of ServerSocket is used to slip wrapped Socket objects into our 
 * servers.  The extended wrapper allows us to manipulate or augment many of the Socket 
 * and InputStream features.
 * 
 */
public class IPSServerSocket extends ServerSocket {
    /**
	 * 
	 * This subclass of Socket could be extended for special socket treatment.
	 * 
	 */
    private static class IPSSocket extends Socket {
        /**
         * Owning server socket. It is stored but not read in this class.
         */
        private final IPSServerSocket server;
        private BufferedInputStream in;
        
        /*
         * @throws IOException If an I/O error occurs when creating the socket
         */
        public IPSSocket(IPSServerSocket server) throws IOException {
            super();
            this.server = server;
        }
        
        /**
         * @see Socket
         * @throws IOException If an I/O error occurs when creating the input stream, the socket is closed, 
         * the socket is not connected, or the socket input has been shutdown using shutdownInput()
         */
        public InputStream getInputStream() throws IOException {
            // Created lazily and reused, so bytes buffered by an earlier read are not lost by
            // later calls.
            if(in == null)
                in = new BufferedInputStream(super.getInputStream());
            return in;
        }
    }     
    
    /**
     * @throws IOException
     */
    public IPSServerSocket() throws IOException {
        // Port 0 lets the system choose a free port.
        this(0);
    }
    
    /**
     * @throws IOException
     */
    public IPSServerSocket(int p) throws IOException {
        super(p);
    }

    /**
     * @throws IOException 
     */
    public IPSServerSocket(int p, int l) throws IOException {
        super(p, l);
    }

    /**
     * @throws IOException
     */
    public IPSServerSocket(int p, int l, InetAddress a) throws IOException {
        super(p, l, a);
    }    
    
    /**
     * Gets a new instance of IPSSocket that wraps a given Socket
     * @see ServerSocket
     * @see IPSSocket
     */
    public Socket accept() throws IOException {
        // implAccept connects the wrapper socket, so callers get an IPSSocket with the buffered
        // stream instead of a plain Socket.
        IPSSocket s = new IPSSocket(this);
        implAccept(s);
        return s;
    }
}
