/*
 * Local HTTP server thread that accepts connections and hands each socket to a new
 * ClientConnection. startServer starts the thread and blocks on lock until run signals that it is
 * listening or has given up, so getPort is meaningful after it returns. Each cache insertion
 * prunes content parts older than five minutes. stopServer clears running and closes the socket,
 * ending the accept loop.
 */
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;

import netscape.security.ForbiddenTargetException;
import netscape.security.PrivilegeManager;

class WebServer extends Thread 
{
	boolean running = true;
	Hashtable cache;
	MailClient owner;
	protected ServerSocket serverSocket;
	Hashtable getCache()
	{
		return cache;
	}

	protected boolean started = false; 
	protected int port = 0;
	protected Object lock = new Object();

	void startServer()
	{
		if (started)
			return;
		started = true;
		synchronized(lock)
		{
			start();
			try
			{
				// startServer holds lock while starting the thread, and run notifies only while
				// holding lock. This means the notify cannot fire before this wait begins.
				lock.wait();
			}
			catch (InterruptedException ex){}
		}
	}

	void stopServer()
	{
		running = false;
		if (serverSocket != null)
			try 
			{
				serverSocket.close();
			} catch (IOException ex){}
	}

	int getPort()
	{
		return port;
	}

	public void run() 
	{
		
		/* Ask the browser's security manager for permission to accept connections. */ 
		if (NetMail.javaLevel == 1)
		{
			// Each browser-specific privilege call is skipped when its classes are absent. A
			// security denial ends run after notifying startServer, so the caller does not wait
			// forever.
			try
			{	
				try
				{
					PrivilegeManager.enablePrivilege("UniversalAccept");
				}
				catch(Exception e1)
				{
					if ((e1 instanceof ClassNotFoundException) || (e1 instanceof FileNotFoundException)){}
					else
						throw e1;
				}
				catch(NoClassDefFoundError e2){}
					
				try
				{
					com.ms.security.PermissionID permission = com.ms.security.PermissionID.NETIO;        
        				com.ms.security.PolicyEngine.assertPermission(permission);
				}
				catch(Exception e3)
				{
					if (e3 instanceof ClassNotFoundException){}
					else
						throw e3;
				}
				catch(NoClassDefFoundError e4){}
					
			}
			catch(SecurityException e)
			{
				owner.appendStatus(NetMail.getString("ws.b"));
				synchronized(lock)
				{
					started = true;
					lock.notify();
				}
				return;
			}
			catch(ForbiddenTargetException e1)
			{
				owner.appendStatus(NetMail.getString("ws.b"));
				synchronized(lock)
				{
					started = true;
					lock.notify();
				}
				return;
			}
			catch(Exception e)
			{
			}
			
		}
		try 
		{
			// Port 0 asks the system for any free port, and the port actually bound is read back
			// into port.
			serverSocket = new ServerSocket(port);
			port = serverSocket.getLocalPort();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			owner.appendStatus(NetMail.getString("ws.c"));

			synchronized(lock)
			{
				started = true;
				lock.notify();
			}
            
		} 
		
		finally
		{
			// If the socket could not be created, run returns here after the catch has already
			// released startServer.
			if(serverSocket == null)
				return;
		}

		try
		{
			synchronized(lock)
			{
				started = true;
				lock.notify();
			}
			
    			while (running) 
    			{
				Socket soc;
    				// A connection accepted after stopServer cleared running is closed instead of
    				// served.
    				if (((soc = serverSocket.accept()) != null) && running)
    				{
					new ClientConnection(soc, this);
				}
				else
				{
					if (soc != null)
						soc.close();
				}	
    			}
			serverSocket.close();
		}
		catch (IOException e)
		{
			// stopServer closing the socket makes accept throw, and that error is printed only if
			// running was still true.
			if (running)
				System.out.println("WebServer error: " + e);
		}
	}

	synchronized void putPage(String url, ContentPart part)
	{
		cache.put(url, part);

		// remove all parts older than 5 minutes
		long expiration = System.currentTimeMillis() - (5*60*1000);

		for (Enumeration parts = cache.elements(); parts.hasMoreElements();)
		{
			ContentPart p = (ContentPart)parts.nextElement();
			// Expiry is checked only on insertion, so stale parts remain until the next put.
			if (p.created < expiration) 
				cache.remove(p.getLocation());
		}
	}

	WebServer(MailClient owner)
	{
		super();
		this.owner = owner;
		cache = new Hashtable();
	}
}
