/*
 * Serves one accepted socket on its own thread. The constructor stores the socket and server, then
 * starts the thread. run wraps the socket's streams and passes them, with the server, to an
 * HttpRequestHandler, then closes the socket. Handling errors and closing errors are caught
 * separately, so a failed request still lets the socket close.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

class ClientConnection extends Thread {

	protected DataInputStream input;
	WebServer server;
	protected DataOutputStream output;
	protected HttpRequestHandler handler;
	protected Socket socket;

	public void run() 
	{
		try 
		{
			input = new DataInputStream(socket.getInputStream());
			output = new DataOutputStream(socket.getOutputStream());
			handler = new HttpRequestHandler(input,output,server);
			try 
			{
				handler.handleRequest();
			} 
			catch (Exception e) 
			{
				System.out.println("WebServer error (0): " + e);
			}
			handler = null;
			input = null;
			output = null;
			try 
			{
				socket.close();
			} 
			catch (Exception e) 
			{
				System.out.println("WebServer Error (3): " + e);
			}
			socket = null;
		} 
		catch (IOException ex) 
		{
			System.out.println("WebServer Error (io3): " + ex);
		}
	}

	ClientConnection(Socket soc, WebServer server) 
	{
		socket = soc;
		this.server = server;
		// start() comes last because run reads both fields on the new thread.
		start();
	}

}
