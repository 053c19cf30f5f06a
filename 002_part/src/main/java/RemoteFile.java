/*
 * Builds request strings for a server-side file service and either sends them and reads the reply,
 * or opens the resulting URL in a new browser window. Every action first checks
 * NetFileUtil.netFileUrl, then gathers machine, session and directory details through getConfig,
 * getSession and getDirPath, which all branch on whether source is a VmsSession or a
 * RemoteDirectory. Delete, compress and mail pass a query to CgiConnection and gather the reply
 * lines into one message, treating a line that starts with "ERROR:" as failure. Open sends a
 * request first and builds a view URL from the server's reply, while download builds one URL per
 * listed name and sends nothing itself.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.net.URL;
import java.util.Date;

/**
 * A file on a remote machine, handled through the server's file functions:
 * open in browser, download, delete, compress and mail.
 */
public class RemoteFile {
	String fileName;
	String directory;
	String displayName;
	/**
	 * Holds either a VmsSession or a RemoteDirectory; every accessor below casts to
	 * RemoteDirectory whenever source is not a VmsSession, so any other object leads to a
	 * ClassCastException.
	 */
	Object source;

	public String getFileName() {
		return fileName;
	}

	/**
	 * Joins the owner's display name, the machine's pathSeparator and fileName, so a location
	 * "home", separator "/" and name "a.txt" give "home/a.txt".
	 */
	public String getFullPath() {
		NetworkMachine conn;
		String location = "";
		if (source instanceof VmsSession) {
			VmsSession ses = (VmsSession) source;
			location = ses.getDisplayName();
			conn = ses.getConnection();
		} else {
			RemoteDirectory ses = (RemoteDirectory) source;
			location = ses.getDisplayName();
			conn = ses.getMachine();
		}

		return location + conn.pathSeparator + fileName;
	}

	/**
	 * has the server prepare the file and shows it in a new browser window
	 * @param curs the main window
	 */
	public synchronized void openFile(FileManagerFrame curs) {

		// An empty service URL ends the call at once with only a console note; the same guard
		// opens every action below.
		if (NetFileUtil.netFileUrl.equals("")) {
			System.out.println("file cannot be opened, no URL");
			return;
		}
		try {
			NetworkMachine mach = getConfig();
			VmsSession vms = getSession();
			String userName = vms.getUsername();
			final String fName = fileName;

			// Starting from "f" and appending "unc=openFile" gives "func=openFile"; the service
			// URL is not part of this query but is handed to CgiConnection separately.
			StringBuffer sb = new StringBuffer("f");
			sb.append("unc=openFile");
			sb.append("&usersession=");
			sb.append(NetFileUtil.encodeUrlUtf8(NetFileUtil.userSession));
			sb.append("&username=");
			sb.append(NetFileUtil.encodeUrlUtf8(userName));
			sb.append("&pass=");
			sb.append(NetFileUtil.encodeUrlUtf8(vms.password));
			sb.append("&machine=");
			sb.append(NetFileUtil.encodeUrlUtf8(mach.machine));
			sb.append("&domain=");
			sb.append(NetFileUtil.encodeUrlUtf8(mach.domain));
			sb.append("&type=");
			sb.append(NetFileUtil.encodeUrlUtf8(mach.machineType));
			sb.append("&dir=");
			sb.append(NetFileUtil.encodeUrlUtf8(getDirPath()));
			sb.append("&VMS=");
			sb.append(NetFileUtil.encodeUrlUtf8(vms.share));
			sb.append("&filename=");
			sb.append(NetFileUtil.encodeUrlUtf8(fileName));
			sb.append("&tmpdir=");
			sb.append(NetFileUtil.encodeUrlUtf8(NetFileUtil.tempDir));
			sb.append("&j_encoding=UTF8");
			sb.append("&machineencoding=");
			sb.append(mach.machineEncoding);

			BufferedReader ird = new CgiConnection(getServer(), sb.toString(), NetFileUtil.netFileUrl).openReader();
			String line = "";

			// Only the first reply line is read; its trimmed text is either an error or the
			// server-side name of the prepared file, which is sent back below as localfile.
			line = ird.readLine();
			String str = line.trim();

			// On an "ERROR:" reply a warning built from message key warning37 is shown and no
			// browser window opens.
			if (str.startsWith("ERROR:")) {
				getServer().showWarning(curs, (String) NetFileUtil.messages.get("warning37") + " " + str);
				return;
			}
			ird.close();
			ird = null;

			System.out.println("getting URL for" + str);
			// A char argument selects the int capacity constructor, so the buffer starts empty and
			// the URL begins with netFileUrl itself.
			sb = new StringBuffer('f');
			sb.append(NetFileUtil.netFileUrl);
			sb.append("?func=viewFile&filename=");
			sb.append(NetFileUtil.encodeUrlUtf8(fileName));
			sb.append("&localfile=");
			sb.append(NetFileUtil.encodeUrlUtf8(str));
			sb.append("&username=");
			sb.append(NetFileUtil.encodeUrlUtf8(NetFileUtil.userId));
			sb.append("&usersession=");
			sb.append(NetFileUtil.encodeUrlUtf8(NetFileUtil.userSession));
			sb.append("&date=");
			// Seconds since the epoch plus the current milliseconds; the value changes from call
			// to call, so each request URL differs.
			sb.append(Long.toString((new Date()).getTime() / 1000 + System.currentTimeMillis()));
			sb.append("&j_encoding=UTF8");
			sb.append("&machineencoding=");
			sb.append(mach.machineEncoding);

			str = sb.toString();
			System.out.println("got URL for " + fileName);
			// The relative URL is resolved against getServer().getCodeBase() and then opened in a
			// new window through the "_blank" target.
			URL url = new URL(getServer().getCodeBase(), str);
			getServer().getAppletContext().showDocument(url, "_blank");
		} catch (IOException e) {
			System.out.println(e.getMessage());
		}
	}

	RemoteFile(Object o, String fileName, String directory, String displayName) {
		this.fileName = fileName;
		// The directory field is only returned by getDirectory; requests use getDirPath, which
		// reads the directory from source instead.
		this.directory = directory;
		this.displayName = displayName;
		source = o;
	}

	/**
	 * downloads the file, or each entry of a "*,"-separated list, in a new browser window
	 * 
	 * @param curs
	 */
	public synchronized void downloadFiles(FileManagerFrame curs, String filesToDownload) {
		String fName = "";
		System.out.println("RPFile.downloadFIle.....");
		if (NetFileUtil.netFileUrl.equals("")) {
			System.out.println("file cannot be opened, no URL");
			return;
		}
		try {

			NetworkMachine mach = getConfig();
			VmsSession vms = getSession();
			String userName = vms.getUsername();
			int start = 0;
			int pos = 0;
			// Splits on "*,": for "a*,b*,c" the passes send "a", then "b", then "c", and the loop
			// ends once indexOf finds no further separator.
			while (pos >= 0) {
				fName = fileName;
				pos = filesToDownload.indexOf("*,", start);
				if (start > pos)
					pos = -1;

				// With no separator in the list, start stays 0, so fileName is sent once; after a
				// separator has been seen start is positive, so the tail after the last separator
				// is still sent.
				if (pos >= 0 || start > 0) {
					int end = pos;
					if (end < 0)
						end = filesToDownload.length();
					fName = filesToDownload.substring(start, end);
					// Moves start past the two-character separator; when pos is -1 this makes
					// start 1, but the loop ends anyway.
					start = pos + 2;
				}
				// Download sends no password and no CGI request; the server is reached only when
				// the browser opens this URL.
				StringBuffer sb = new StringBuffer(NetFileUtil.netFileUrl);
				sb.append("?func=downloadFile");
				sb.append("&usersession=");
				sb.append(NetFileUtil.encodeUrlUtf8(NetFileUtil.userSession));
				sb.append("&username=");
				sb.append(NetFileUtil.encodeUrlUtf8(userName));
				sb.append("&machine=");
				sb.append(NetFileUtil.encodeUrlUtf8(mach.machine));
				sb.append("&domain=");
				sb.append(NetFileUtil.encodeUrlUtf8(mach.domain));
				sb.append("&type=");
				sb.append(NetFileUtil.encodeUrlUtf8(mach.machineType));
				sb.append("&dir=");
				sb.append(NetFileUtil.encodeUrlUtf8(getDirPath()));
				sb.append("&VMS=");
				sb.append(NetFileUtil.encodeUrlUtf8(vms.share));
				sb.append("&filename=");
				sb.append(NetFileUtil.encodeUrlUtf8(fName));
				sb.append("&tmpdir=");
				sb.append(NetFileUtil.encodeUrlUtf8(NetFileUtil.tempDir));
				sb.append("&date=");
				sb.append(Long.toString((new Date()).getTime() / 1000 + System.currentTimeMillis()));
				sb.append("&j_encoding=UTF8");
				sb.append("&machineencoding=");
				sb.append(mach.machineEncoding);
				final String str = sb.toString();
				URL url = new URL(getServer().getCodeBase(), str);
				getServer().getAppletContext().showDocument(url, "_blank");
			}
		} catch (IOException e) {
			System.out.println(e.getMessage());
		}
	}

	/**
	 * @return the directory path of the owning session or directory
	 */
	String getDirPath() {
		// The dir parameter of every request comes from here: a VmsSession gives its getDirectory,
		// a RemoteDirectory its getMachineId.
		if (source instanceof VmsSession) {
			VmsSession vms = (VmsSession) source;
			return vms.getDirectory();
		} else {
			RemoteDirectory mach = (RemoteDirectory) source;
			return mach.getMachineId();
		}
	}

	public String getDirectory() {
		return directory;
	}

	/**
	 * A VmsSession source yields its getSelf result, a RemoteDirectory its getVms; the username,
	 * password and share of every request come from this session.
	 */
	VmsSession getSession() {
		if (source instanceof VmsSession) {
			VmsSession vms = (VmsSession) source;
			return vms.getSelf();
		} else {
			RemoteDirectory mach = (RemoteDirectory) source;
			return mach.getVms();
		}
	}

	/**
	 * deletes this file, or the files listed after the colon in list
	 * 
	 * @param curs the main window
	 */
	synchronized void deleteFile(FileManagerFrame curs, String list) {
		if (NetFileUtil.netFileUrl.equals("")) {
			System.out.println("file cannot be opened, no URL");
			return;
		}
		try {
			NetworkMachine mach = getConfig();
			VmsSession vms = getSession();
			String userName = vms.getUsername();
			StringBuffer sb = null;
			String fName;
			// With an empty list this file's name is used; otherwise the text after the first
			// colon, or the whole list if it has no colon, since indexOf gives -1 and adding 1
			// makes 0. In each case "*" is appended, so "dir:a.txt" becomes "a.txt*".
			if (list.equals("")) {
				fName = fileName + "*";
			} else {
				fName = list.substring(list.indexOf(':') + 1, list.length()).concat("*");
			}

			sb = new StringBuffer("func=deleteFile");
			sb.append("&usersession=");
			sb.append(NetFileUtil.encodeUrlUtf8(NetFileUtil.userSession));
			sb.append("&username=");
			sb.append(NetFileUtil.encodeUrlUtf8(userName));
			sb.append("&pass=");
			sb.append(NetFileUtil.encodeUrlUtf8(vms.password));
			sb.append("&machine=");
			sb.append(NetFileUtil.encodeUrlUtf8(mach.machine));
			sb.append("&domain=");
			sb.append(NetFileUtil.encodeUrlUtf8(mach.domain));
			sb.append("&type=");
			sb.append(NetFileUtil.encodeUrlUtf8(mach.machineType));
			sb.append("&dir=");
			sb.append(NetFileUtil.encodeUrlUtf8(getDirPath()));
			sb.append("&VMS=");
			sb.append(NetFileUtil.encodeUrlUtf8(vms.share));
			sb.append("&filename=");
			sb.append(NetFileUtil.encodeUrlUtf8(fName));
			sb.append("&tmpdir=");
			sb.append(NetFileUtil.encodeUrlUtf8(NetFileUtil.tempDir));
			sb.append("&j_encoding=UTF8");
			sb.append("&machineencoding=");
			sb.append(mach.machineEncoding);

			final String str = sb.toString();
			BufferedReader ird = new CgiConnection(getServer(), str, NetFileUtil.netFileUrl).openReader();
			String line = "";
			String res = "";

			// Each reply line is trimmed and gathered; the first line that starts with "ERROR:"
			// shows a warning and drops the lines gathered so far, otherwise all lines are shown
			// together as one message.
			while ((line = ird.readLine()) != null) {
				String str1 = line.trim();

				if (str1.startsWith("ERROR:")) {
					getServer().showWarning(curs, (String) NetFileUtil.messages.get("warning37") + "  " + str1);
					return;
				} else {
					res = res + str1 + "\n";
				}
			}
			ird.close();
			ird = null;
			sb = null;
			getServer().showMessage(curs, res);
		} catch (IOException e) {
			System.out.println(e.getMessage());
		}
	}

	public String getDisplayName() {
		return displayName;
	}

	/**
	 * mails the file through the server
	 * 
	 * @param curs the main window
	 * @param fromName the name of the sender of the message
	 * @param toName the name of the receiver of the message
	 * @param ccName name of carbon copy receiver
	 * @param mailSubject the subject of the message
	 * @param replyTo the return address name
	 * @param bccName name of blind carbon copy receiver
	 * @param textArea the body text of the message
	 */
	void mailFile(FileManagerFrame curs, String fromName, String toName, String ccName, String mailSubject, String replyTo, String bccName,
			String textArea, String list) throws CodedException {
		// Unlike the other actions this method is not synchronized, and a server error reaches the
		// caller as a CodedException tagged with fileName instead of a warning.
		String fName;
		if (NetFileUtil.netFileUrl.equals("")) {
			System.out.println("file cannot be opened, no URL");
			return;
		}
		try {
			StringBuffer sb = null;

			// Same name rule as deleteFile: the text after the first colon of list, or this file's
			// name when list is empty, with "*" appended.
			if (list.equals("")) {
				fName = fileName + "*";
			} else {
				fName = list.substring(list.indexOf(':') + 1, list.length()).concat("*");
			}

			NetworkMachine mach = getConfig();
			VmsSession vms = getSession();
			String userName = vms.getUsername();
			sb = new StringBuffer("func=mailFile");
			sb.append("&usersession=");
			sb.append(NetFileUtil.encodeUrlUtf8(NetFileUtil.userSession));
			sb.append("&username=");
			sb.append(NetFileUtil.encodeUrlUtf8(userName));
			sb.append("&pass=");
			sb.append(NetFileUtil.encodeUrlUtf8(vms.password));
			sb.append("&machine=");
			sb.append(NetFileUtil.encodeUrlUtf8(mach.machine));
			sb.append("&domain=");
			sb.append(NetFileUtil.encodeUrlUtf8(mach.domain));
			sb.append("&type=");
			sb.append(NetFileUtil.encodeUrlUtf8(mach.machineType));
			sb.append("&dir=");
			sb.append(NetFileUtil.encodeUrlUtf8(getDirPath()));
			sb.append("&VMS=");
			sb.append(NetFileUtil.encodeUrlUtf8(vms.share));
			sb.append("&filename=");
			sb.append(NetFileUtil.encodeUrlUtf8(fName));
			sb.append("&mailserver=");
			sb.append(NetFileUtil.mailServer);
			sb.append("&replyto=");
			sb.append(NetFileUtil.encodeUrlUtf8(replyTo));
			sb.append("&fromaddr=");
			sb.append(NetFileUtil.encodeUrlUtf8(fromName));
			sb.append("&toname=");
			sb.append(NetFileUtil.encodeUrlUtf8(toName));
			sb.append("&ccname=");
			sb.append(NetFileUtil.encodeUrlUtf8(ccName));
			sb.append("&bccname=");
			sb.append(NetFileUtil.encodeUrlUtf8(bccName));
			sb.append("&subject=");
			sb.append(NetFileUtil.encodeUrlUtf8(mailSubject));
			sb.append("&msgtext=");
			sb.append(NetFileUtil.encodeUrlUtf8(textArea));
			sb.append("&tmpdir=");
			sb.append(NetFileUtil.encodeUrlUtf8(NetFileUtil.tempDir));
			sb.append("&j_encoding=UTF8");
			sb.append("&machineencoding=");
			sb.append(mach.machineEncoding);

			BufferedReader ird = new CgiConnection(getServer(), sb.toString(), NetFileUtil.netFileUrl).openReader();
			String line = "";
			String res = "";

			while ((line = ird.readLine()) != null) {
				String str1 = line.trim();

				if (str1.startsWith("ERROR:")) {

					// The thrown message joins the server's error line with the text under message
					// key error7, and the reply lines gathered so far are not shown.
					throw new CodedException(fileName, str1 + "\n" + (String) NetFileUtil.messages.get("error7"));
				} else {
					res = res + str1 + "\n";
				}
			}
			ird.close();
			ird = null;
			sb = null;
			getServer().showMessage(curs, res);
		} catch (IOException e) {
			// Only IOException is caught here; a CodedException from the reply loop passes
			// straight to the caller.
			System.out.println(e.getMessage());
		}
	}

	/**
	 * compresses this file, or the listed files, on the server
	 * @param curs the main window
	 */
	synchronized void compressFile(FileManagerFrame curs, String list) {
		StringBuffer sb = null;

		if (NetFileUtil.netFileUrl.equals("")) {
			System.out.println("file cannot be opened, no URL");
			return;
		}
		try {
			NetworkMachine mach = getConfig();
			VmsSession vms = getSession();
			String userName = vms.getUsername();
			final String fName;
			// Unlike delete and mail, a non-empty list is sent whole, without cutting anything up
			// to a colon, before "*" is appended.
			if (list.equals("")) {
				fName = fileName + "*";
			} else {
				fName = list + '*';
			}

			sb = new StringBuffer("func=compressFile");
			sb.append("&usersession=");
			sb.append(NetFileUtil.encodeUrlUtf8(NetFileUtil.userSession));
			sb.append("&username=");
			sb.append(NetFileUtil.encodeUrlUtf8(userName));
			sb.append("&pass=");
			sb.append(NetFileUtil.encodeUrlUtf8(vms.password));
			sb.append("&machine=");
			sb.append(NetFileUtil.encodeUrlUtf8(mach.machine));
			sb.append("&domain=");
			sb.append(NetFileUtil.encodeUrlUtf8(mach.domain));
			sb.append("&type=");
			sb.append(NetFileUtil.encodeUrlUtf8(mach.machineType));
			sb.append("&dir=");
			sb.append(NetFileUtil.encodeUrlUtf8(getDirPath()));
			sb.append("&VMS=");
			sb.append(NetFileUtil.encodeUrlUtf8(vms.share));
			sb.append("&filename=");
			sb.append(NetFileUtil.encodeUrlUtf8(fName));
			sb.append("&j_encoding=UTF8");
			sb.append("&machineencoding=");
			sb.append(mach.machineEncoding);
			sb.append("&tmpdir=");
			sb.append(NetFileUtil.encodeUrlUtf8(NetFileUtil.tempDir));

			final String str = sb.toString();
			BufferedReader ird = new CgiConnection(getServer(), str, NetFileUtil.netFileUrl).openReader();
			String line = "";
			String res = "";

			while ((line = ird.readLine()) != null) {
				String str1 = line.trim();

				// An "ERROR:" line shows the warning37 message and ends the call, so nothing
				// gathered before it is shown.
				if (str1.startsWith("ERROR:")) {
					getServer().showWarning(curs, (String) NetFileUtil.messages.get("warning37") + "  " + str1);
					return;
				} else {
					res = res + str1 + "\n";
				}
			}
			ird.close();
			ird = null;
			sb = null;
			getServer().showMessage(curs, res);
		} catch (IOException e) {
			System.out.println(e.getMessage());
		}
	}

	/**
	 * Returns a VmsSession's applet() or a RemoteDirectory's getHandler(); every request uses this
	 * result for its code base, applet context, warnings and messages.
	 */
	rp getServer() {
		if (source instanceof VmsSession) {
			VmsSession vms = (VmsSession) source;
			return vms.applet();
		} else {
			RemoteDirectory mach = (RemoteDirectory) source;
			return mach.getHandler();
		}
	}

	/**
	 * The machine, domain, type and encoding of every request come from this NetworkMachine, which
	 * is the session's getConnection or the directory's getMachine; getFullPath picks its
	 * pathSeparator the same way.
	 */
	NetworkMachine getConfig() {
		if (source instanceof VmsSession) {
			VmsSession vms = (VmsSession) source;
			return vms.getConnection();
		} else {
			RemoteDirectory mach = (RemoteDirectory) source;
			return mach.getMachine();
		}
	}

}
