/*
 * Represents one remote machine that is reached through a server-side CGI endpoint. It detects the
 * machine's type, lists and mounts the machine's shares as VmsSession objects, and records login
 * details for it. needsPassword and lacksCredentials run detectMachineType lazily while
 * machineType is null or "unknown", and expandShares, mountShare and register branch on the type
 * that detection sets. Credentials are cached in NetFileUtil.properties as '|'-separated key=value
 * strings under cacheKey. setMachineType, setDomain and register recompute cacheKey, so writes
 * made after a key change go to a different entry. detectMachineType, expandShares and mountShare
 * call release() when they finish normally, which resets the shared LocationManager.
 */
import java.awt.Cursor;
import java.io.BufferedReader;
import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public
class NetworkMachine implements RemoteRegistrar
{

	/**
	 * Starts as the global NetFileUtil.userId. setUsername, mountShare and register replace it
	 * with per-machine credentials.
	 */
	String          username = NetFileUtil.userId;
	String          machine;
	/**
	 * The initial "unknown" value, like null, makes needsPassword and lacksCredentials run
	 * detectMachineType first.
	 */
	String          machineType = "unknown";
	String          domain;
	/**
	 * Maps each share name to its VmsSession. expandShares and mountShare check this map before
	 * creating a session, so each name has at most one session.
	 */
	Hashtable       shares = new Hashtable();
	String          description = "";
	LocationManager session;
	/**
	 * Set by detectMachineType: "\\" for WIN and NT, "/" for the other detected types.
	 */
	String          pathSeparator = "";
	/**
	 * Host line returned by detectMachineType. It is also the key that NT passwords are stored
	 * under in the LocationManager value store.
	 */
	String          hostName = "";
	/**
	 * Key of this machine's entry in NetFileUtil.properties. It is the machine name, or
	 * "machine*domain" for NT machines and for machines built with a non-empty domain.
	 */
	String          cacheKey = "";
	String          machineEncoding;
	String          password;
	String          currentDirectory = "";

	public
	String getPassword() {
		return password;
	}

	public
	String getMachineEncoding() {
		return machineEncoding;
	}


	void addShare(VmsSession s) {
		shares.put(s.getShare(), s);
	}

	public
	boolean needsPassword() throws ConnectionException {
		// Detection may run a CGI request, and it may throw ConnectionException before any check
		// below is made.
		if (machineType == null || machineType.equals("unknown")) {
			detectMachineType();
		}
		// For NT, a password saved earlier by register under the host name is reused before the
		// machine is reported as needing one.
		if (machineType.equals("NT") && password == null && !hostName.equals("")) {
			password = session.getValue(hostName);
			if (password == null) {
				return true;
			}
		}
		if (password != null) {
			return false;
		}
		else {
			return true;
		}
	}

	public
	String getMachine() {
		return machine;
	}

	private
	void propagateCredentials() {
		Enumeration e = shares.elements();
		while (e.hasMoreElements()) {
			VmsSession temp = (VmsSession) e.nextElement();
			temp.setUsernameIfEmpty(username);
			temp.initPassword(password);
		}
	}

	public
	boolean lacksCredentials() throws ConnectionException {
		if (machineType == null || machineType.equals("unknown")) {
			detectMachineType();
		}
		// These types always report missing credentials, so the caller always collects them
		// through register.
		if (machineType.equals("NETWARE") || machineType.equals("UNIX") ||
				machineType.equals("FTP") || machineType.equals("NFS")) {
			return true;
		}
		if (username == null) {
			return true;
		}
		// For NT, the field is replaced by whatever is stored under hostName, even when a password
		// was already set. A missing stored value counts as lacking credentials.
		if (machineType.equals("NT")) {
			if (!hostName.equals("")) {
				password = session.getValue(hostName);
				if (password == null) {
					return true;
				}
			}
		}
		if (machineType.equals("WIN")) {
			if (password == null) {
				System.out.println("WIN password is null!");
				return true;
			}
		}
		return false;
	}


	/**
	 * Expects an entry to exist already under cacheKey, because updateCacheField calls indexOf on
	 * it. cacheCredentials is the variant that creates the entry.
	 */
	void storeCredentials(String u, String p, String e) {
		String s = (String) NetFileUtil.properties.get(cacheKey);
		s = updateCacheField("machineencoding", e, s);
		s = updateCacheField("username", u, s);
		s = updateCacheField("password", p, s);
		NetFileUtil.properties.put(cacheKey, s);
	}

	NetworkMachine(LocationManager session, String machine) {
		this.session = session;
		this.machine = machine;
		// Until setMachineType or setDomain runs, the cache key is just the machine name.
		cacheKey = machine;
	}


	public
	void forwardEvent(Object jobjectEvent) {
		session.sendObject(jobjectEvent);
	}

	public
	void setMachineType(String newMachineType) {
		// The old folder is removed under the current cacheKey before the key changes, so the
		// folder list tracks the key. A null type leaves the key unchanged and adds no folder.
		machineType = newMachineType;
		NetFileUtil.removeFolder(cacheKey);
		if (machineType == null) {
			return;
		}
		if (machineType.equals("NT")) {
			cacheKey = machine + "*" + domain;
		}
		else {
			cacheKey = machine;
		}
		NetFileUtil.addFolder(cacheKey);
	}

	void cacheCredentials(String type,
						  String user,
						  String pass,
						  String encoding) {
		String s = (String) NetFileUtil.properties.get(cacheKey);
		if (s == null) {
			// A missing entry is started with the type field, and the fields below are then
			// appended to it as "|key=value".
			s = "type=" + type;
		}
		else {
			s = updateCacheField("type", type, s);
		}
		s = updateCacheField("machineencoding", encoding, s);
		s = updateCacheField("username", user, s);
		s = updateCacheField("password", pass, s);
		NetFileUtil.properties.put(cacheKey, s);
	}

	public
	void setDescription(String s) {
		description = s;
	}

	public
	void mapNetwareUser(FileManagerFrame frame,
						String username,
						String password) throws CodedException {
		if (NetFileUtil.netFileUrl.equals("")) {
			System.out.println("file cannot be opened, no URL");
			return;
		}
		try {
			String getString = "";
			// The Netware user and password go to the server as nwuser and nwpass. The session's
			// own username is sent separately.
			getString
					= "func=mapNetwareUser&usersession=" + NetFileUtil.encodeUrlUtf8(NetFileUtil.userSession)
					+ "&username=" + NetFileUtil.encodeUrlUtf8(this.username) + "&machine="
					+ machine + "&type="
					+ machineType
					+ "&nwuser="
					+ NetFileUtil.encodeUrlUtf8(username) + "&nwpass="
					+ NetFileUtil.encodeUrlUtf8(password) + "&j_encoding=UTF8"
					+ "&tmpdir="
					+ NetFileUtil.encodeUrlUtf8(
					NetFileUtil.tempDir);

			CgiConnection webPage = new CgiConnection(getApplet(),
					getString,
					NetFileUtil.netFileUrl);

			BufferedReader netdata = webPage.openReader();
			String sLine = "";
			String allLines = "";
			while ((sLine = netdata.readLine()) != null) {
				sLine = sLine.trim();
				// The first line starting with "ERROR:" aborts the request, and the server's text
				// is appended to the "error5" message.
				if (sLine.startsWith("ERROR:")) {
					String message = (String) NetFileUtil.messages.get("error5");
					throw new CodedException(machine, message + sLine);
				}
				allLines += sLine + "\n";
			}
			String s = "";
			// The Netware credentials are appended to the entry keyed by the machine name, not by
			// cacheKey. Earlier username or password fields in that entry are left in place.
			s = (String) NetFileUtil.properties.get(machine);
			s += "|";
			s += "username=" + username +
					"|";
			s += "password=" + password;
			NetFileUtil.properties.put(machine, s);
			netdata.close();
			netdata = null;
			webPage = null;
			String message = (String) NetFileUtil.messages.get("info2");
			getApplet().showMessage(frame, message);
		}
		catch (IOException e) {
			System.out.println(e.getMessage());
			return;
		}
	}

	public
	void setPassword(String password) {
		this.password = password;
		// A WIN machine keeps the password only here. Other types also push it into every known
		// share.
		if (machineType.equals("WIN")) {
			return;
		}
		Enumeration e = shares.elements();
		while (e.hasMoreElements()) {
			VmsSession temp = (VmsSession) e.nextElement();
			temp.setPassword(this.password, true);
		}
	}

	public
	void detectMachineType() throws ConnectionException {
		if (NetFileUtil.netFileUrl.equals("")) {
			System.out.println("no URL defined");
			return;
		}
		try {
			String pass = null;
			if (password != null) {
				pass = NetFileUtil.encodeUrlUtf8(password);
			}
			// An undetermined type is sent as "autodetect", so the server works out the type
			// itself.
			if (machineType == null || machineType.equals("unknown")) {
				machineType = "autodetect";
			}
			String getString
					= "func=getMachineType&machine=" + NetFileUtil.encodeUrlUtf8(this.machine)
					+ "&domain=" + NetFileUtil.encodeUrlUtf8(this.domain)
					+ "&usersession=" + NetFileUtil.encodeUrlUtf8(NetFileUtil.userSession)
					+ "&username=" + NetFileUtil.encodeUrlUtf8(username)
					+ "&pass=" + pass
					+ "&type=" + NetFileUtil.encodeUrlUtf8(machineType)
					+ "&j_encoding=UTF8"
					+ "&machineencoding=" + machineEncoding
					+ "&tmpdir=" + NetFileUtil.encodeUrlUtf8(NetFileUtil.tempDir);
			CgiConnection webpage = new CgiConnection(getApplet(),
					getString,
					NetFileUtil.netFileUrl);

			BufferedReader netdata = webpage.openReader();
			String sLine = "";
			sLine = netdata.readLine();
			while (sLine != null) {
				sLine = sLine.trim();
				if (sLine.length() == 0) {
					sLine = netdata.readLine();
					continue;
				}
				if (sLine.startsWith("ERROR:")) {
					// Clearing the type removes the cached folder and leaves the type null, so the
					// next needsPassword or lacksCredentials call detects again.
					setMachineType(null);
					String message = (String) NetFileUtil.messages.get("error4");
					// The specific "error4" message is passed on only when the server line ends
					// with it. Any other error becomes the generic "getmachfunc" message.
					if (sLine.endsWith(message)) {
						throw new ConnectionException(machine, message);
					}
					else {
						message = (String) NetFileUtil.messages.get("getmachfunc");
						throw new ConnectionException(machine, message);
					}
				}
				// A line starting with "?" carries the type, for example "?NT" gives "NT". WIN and
				// types other than NT return at once with their separator set. NT keeps reading so
				// that a host line can follow.
				if (sLine.startsWith("?")) {
					String newType = sLine.substring(1);
					setMachineType(newType);
					if (machineType.equals("WIN")) {
						domain = "";
						pathSeparator = "\\";
						password = "";
						return;
					}
					if (!machineType.equals("NT")) {
						pathSeparator = "/";
						domain = "";
						return;
					}
					else {
						this.pathSeparator = "\\";
					}
				}
				else {
					// Any other non-blank line is the host name, which also becomes the domain.
					// For an NT machine, setDomain then makes the cache key "machine*domain".
					hostName = sLine;
					setDomain(hostName);
				}
				NetFileUtil.setServerTypeLabel(this, machineType);
				sLine = netdata.readLine();
			}
			netdata.close();
			netdata = null;
			webpage = null;
		}
		catch (IOException e) {
			System.out.println("io exception:" + e.toString());
		} finally {
			// Runs on every exit from the try, including the early returns and the thrown
			// ConnectionException.
			release();
		}
	}

	// Sets key=newValue in the '|'-separated list, replacing an existing entry or appending a new one
	String updateCacheField(String key, String newValue, String list) {
		// Works on strings such as "type=NT|username=bob|password=x". With key "username" and
		// value "al": idx is 8, the next '|' is at 20, and head becomes "type=NT" and tail
		// "|password=x". The result is "type=NT|username=al|password=x". A key that is absent is
		// appended as "|key=value", and an equal value leaves the list unchanged.
		String s = key + "=";
		int len = s.length();
		int idx = list.indexOf(s);
		int nextAmp = -1;
		String currentValue = "";
		if (idx >= 0) {
			nextAmp = list.indexOf("|", idx);
			if (nextAmp < 0) {
				nextAmp = list.length();
			}
			if (idx < nextAmp) {
				currentValue = list.substring(idx + len, nextAmp);
			}
			if (currentValue.equals(newValue) == false) {
				String head = "";
				if (idx > 0) {
					// The substring stops at idx - 1, which drops the '|' in front of the key; it
					// is put back when head and the key are joined.
					head = list.substring(0, (idx - 1));
				}
				String tail = "";
				// nextAmp is already at the '|' that ends the old value, or at the end of the
				// list. The tail therefore keeps that separator, or is empty when the key was the
				// last field.
				int nextAmp2 = list.indexOf("|", nextAmp);
				if (nextAmp2 > 0) {
					tail = list.substring(nextAmp2);
				}
				if (head.equals("")) {
					list = s + newValue + tail;
				}
				else {
					list = head + "|" + s + newValue + tail;
				}
			}
		}
		else {
			list += "|" + s + newValue;
		}
		return list;
	}

	public
	void register(FileManagerFrame frame,
				  String network_password,
				  String network_username,
				  String shareName,
				  boolean isAdd) throws
			ConnectionException {
		// For NT, the password field takes the shareName argument. The shares are re-listed with
		// the new credentials before the password is saved under hostName, so a failed listing
		// throws and nothing is saved.
		if (machineType.equals("NT")) {
			username = network_username;
			password = shareName;
			try {
				expandShares(true);
				session.putValue(hostName, password);
			}
			catch (ConnectionException e) {
				throw e;
			}
			propagateCredentials();
			return;
		}
		if (machineType.equals("UNIX") || machineType.equals("FTP") ||
				machineType.equals("NFS") || machineType.equals("NETWARE")) {
			frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			String newPath = "";
			// With no credentials given, the stored username and password are kept. Otherwise the
			// two credential arguments replace them.
			if (network_username == null && network_password == null) {
				newPath = shareName;
			}
			else {
				username = network_password;
				password = network_username;
				newPath = shareName;
			}
			boolean createNewShare = false;
			VmsSession dir = null;
			// A share that is already known is not logged in again; only the new login is written
			// to the cache.
			if (shares != null && shares.containsKey(newPath)) {
				dir = (VmsSession) shares.get(newPath);
			}
			else {
				dir = new VmsSession(this, newPath, password, username);
				createNewShare = true;
			}
			if (createNewShare) {
				try {
					frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					// A failed login clears both the machine's and the share's password before
					// throwing, so needsPassword reports true again.
					if (dir.login(false) == false) {
						password = dir.password = null;
						frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
						String message = (String) NetFileUtil.messages.get("warning30");
						throw new ConnectionException(machine,
								message + newPath + NetFileUtil.messages.get("warning31"));
					}
					session.updateLocation(dir, this);
					shares.put(newPath, dir);
					// The key is recomputed from the domain here, not from the type, so a
					// non-empty domain gives "machine*domain" for these types too.
					if (domain.length() != 0) {
						cacheKey = machine + "*" + domain;
					}
					else {
						cacheKey = machine;
					}
					cacheShare(machineType, username, password, newPath, machineEncoding);
					propagateCredentials();
					dir = null;
				}
				catch (ShareException s) {
					session.reset();
					String message = s.toString();
					throw new ConnectionException(machine, message);
				}
			}
			else {
				cacheLogin(username, password);
			}
			// A WIN machine goes through none of the branches above, so register has no effect for
			// it.
			session.reset();
			frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			newPath = null;
			dir = null;
		}
	}

	public
	void clearShares() {
		shares.clear();
	}

	public synchronized
	boolean expandShares(boolean force) throws ConnectionException {
		VmsSession j = null;
		// Without force, nothing is requested; the session is only released and true is returned.
		if (force == true || shares == null) {
			shares.clear();
			session.sendObject(this);
			if (NetFileUtil.netFileUrl.equals("")) {
				System.out.println("no URL defined");
				return false;
			}
			// Only WIN and NT machines are listed through the endpoint. Other types return true
			// with the share map left empty.
			if (machineType.equals("WIN") == false &&
					machineType.equals("NT") == false) {
				return true;
			}
			try {
				String getString = "func=expandMachine&machine="
						+ NetFileUtil.encodeUrlUtf8(this.machine)
						+ "&domain="
						+ NetFileUtil.encodeUrlUtf8(domain)
						+ "&type="
						+ NetFileUtil.encodeUrlUtf8(machineType)
						+ "&usersession="
						+ NetFileUtil.encodeUrlUtf8(NetFileUtil.userSession)
						+ "&username=" + NetFileUtil.encodeUrlUtf8(username)
						+ "&pass="
						+ NetFileUtil.encodeUrlUtf8(password)
						+ "&j_encoding=UTF8"
						+ "&machineencoding=" + machineEncoding
						+ "&tmpdir=" + NetFileUtil.encodeUrlUtf8(NetFileUtil.tempDir);
				CgiConnection
						webpage = new CgiConnection(getApplet(),
						getString,
						NetFileUtil.netFileUrl);

				BufferedReader netdata = webpage.openReader();
				String sLine = "";
				String s = "";
				if (machineType.equals("NT")) {
					// The NT entry is rebuilt from scratch and stored later under
					// "machine*domain". The WIN entry is written at once and then overwritten
					// after the listing.
					NetFileUtil.properties.remove(cacheKey);
					s = "type=" + machineType;
					s += "|machineencoding=" + machineEncoding;
					s += "|username=" + username + "|";
					s += "password=" + password;
				}
				if (machineType.equals("WIN")) {
					s = "type=" + machineType;
					s += "|machineencoding=" + machineEncoding;
					s += "|username=" + username + "|";
					s += "password=" + password;
					NetFileUtil.properties.put(machine, s);
				}
				sLine = netdata.readLine();
				while (sLine != null) {
					sLine = sLine.trim();
					if (sLine.length() == 0) {
						sLine = netdata.readLine();
						continue;
					}
					// An error from the server discards the password, so the next credential check
					// asks for it again.
					if (sLine.startsWith("ERROR:")) {
						password = null;
						throw new ConnectionException(machine,
								"expand " + sLine);
					}
					// Each non-blank line is a share name. New names get a VmsSession, are
					// registered with the session, and are added to the cache string as
					// "share=name".
					if (machineType.equals("WIN") || machineType.equals("NT")) {
						if (shares.containsKey(sLine) == false) {
							if (machineType.equals("NT") &&
									password != null) {
								// NT shares get the password only when one is known. WIN shares
								// are created with the username alone.
								j = new VmsSession(this, sLine, password,
										username);
							}
							else {
								j = new VmsSession(this, sLine, username);
							}
							session.updateLocation(j, this);
							shares.put(sLine, j);
							if (machineType.equals("NT")) {
								s += "|" + "share=" + sLine;
							}
							if (machineType.equals("WIN")) {
								s += "|" + "share=" + sLine +
										"|winpassword=NULL";
							}
						}
					}
					sLine = netdata.readLine();
				}
				if (machineType.equals("NT")) {
					String key = machine + "*" + domain;
					NetFileUtil.properties.put(key, s);
				}
				if (machineType.equals("WIN")) {
					NetFileUtil.properties.put(machine, s);
				}
				netdata.close();
				netdata = null;
				webpage = null;
				j = null;
			}
			catch (IOException e) {
				release();
				System.out.println("io exception:" + e.toString());
				return false;
			}
		}
		release();
		return true;
	}

	NetworkMachine(LocationManager session,
				   String machine,
				   String domain,
				   String desc,
				   String encoding) {
		this.session = session;
		this.machine = machine;
		cacheKey = machine;
		this.domain = domain;
		description = desc;
		machineEncoding = encoding;
		// machineType still holds its initial "unknown" here, so the key depends only on whether
		// domain is empty. Domain must be non-null.
		if (machineType.equals("NT") ||
				domain.equals("") == false) {
			cacheKey = machine + "*" + domain;
		}
		else {
			cacheKey = machine;
		}
	}

	public
	void removeShare(VmsSession share) {
		shares.remove(share.getShare());
	}

	public
	String getDescription() {
		return description;
	}

	public
	String getCacheKey() {
		return cacheKey;
	}

	public
	String getMachineType() {
		return machineType;
	}

	public
	void mountShare(String share,
					String network_password,
					String network_username,
					FileManagerFrame
							frame) throws ConnectionException {
		VmsSession j = null;
		// Only WIN and NT machines can mount a named share. Other types get the "error3" message.
		if (machineType.equals("WIN") == false &&
				machineType.equals("NT") == false) {
			throw new ConnectionException(machine,
					(String) NetFileUtil.messages.get("error3"));
		}
		boolean flag = false;
		// Each null argument falls back to the stored value, and each non-null argument replaces
		// it. Below, the arguments and the fields therefore agree.
		if (network_username != null) {
			username = network_username;
		}
		else {
			network_username = username;
		}
		if (network_password != null) {
			password = network_password;
		}
		else {
			network_password = password;
		}
		if (shares != null && shares.containsKey(share)) {
			j = (VmsSession) shares.get(share);
		}
		else {
			j = new VmsSession(this, share, network_password, network_username);
			flag = true;
		}
		try {
			if (flag) {
				// When the login returns false, nothing is cached or added to shares and no
				// exception is thrown.
				if (j.login(false)) {
					session.updateLocation(j, this);
					// The password is saved in the session's value map under the domain name.
					session.values.put(domain, password);
					if (machineType.equals("WIN")) {
						// A WIN mount with no username falls back to NetFileUtil.getUserId before
						// the credentials are cached.
						if (username == null) {
							username = NetFileUtil.getUserId();
						}
						j.setUsernameIfEmpty(username);
						j.setPassword(network_password, true);
						cacheCredentials(machineType,
								username,
								password,
								machineEncoding);
					}
					if (machineType.equals("NT")) {
						cacheShare(machineType,
								network_username,
								(network_password),
								share,
								machineEncoding);
					}
					shares.put(share, j);
				}
			}
		}
		catch (ShareException s) {
			String message = s.toString();
			throw new ConnectionException(machine, message);
		}
		// For NT, the login is written to the cache and pushed to every share, including shares
		// that were already mounted.
		if (machineType.equals("WIN") == false) {
			username = network_username;
			password = (network_password);
			cacheLogin(username, password);
			propagateCredentials();
		}
		frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		network_password = null;
		j = null;
		release();
	}

	/**
	 * Like storeCredentials, this expects an existing entry under cacheKey.
	 */
	void cacheLogin(String u, String p) {
		String s = (String) NetFileUtil.properties.get(cacheKey);
		s = updateCacheField("username", u, s);
		s = updateCacheField("password", p, s);
		NetFileUtil.properties.put(cacheKey, s);
	}

	public
	void setMachineEncoding(String encoding) {
		machineEncoding = encoding;
	}

	void cacheShare(String type,
					String u,
					String p,
					String share,
					String enc) {
		String s = (String) NetFileUtil.properties.get(cacheKey);
		if (s == null) {
			s = "type=" + type;
		}
		else {
			s = updateCacheField("type", type, s);
		}
		s = updateCacheField("machineencoding", enc, s);
		s = updateCacheField("username", u, s);
		s = updateCacheField("password", p, s);
		// Each call appends a share field without checking for an existing one with the same name.
		s += "|" + "share=" + share;
		NetFileUtil.properties.put(cacheKey, s);
	}

	public
	void setDomain(String domain) {
		this.domain = domain;
		// Only NT machines change the key here. Unlike setMachineType, the cached folder is not
		// moved to the new key.
		if (machineType.equals("NT")) {
			cacheKey = machine + "*" + domain;
		}
	}

	public
	String getDomain() {
		return domain;
	}

	public
	void release() {
		session.reset();
	}

	public
	String launchNetlet(FileManagerFrame frame,
						String requestedResponder) throws CodedException {
		String pathName = null;
		if (NetFileUtil.localHost.equals("")) {
			System.out.println("no netlet URL defined");
			return null;
		}
		try {
			String command = "";
			String function = "";
			// The responder name selects the server function; "remcon" and "pca" both open remote
			// control.
			if (requestedResponder.equals("remcon") || requestedResponder.equals(
					"pca")) {
				function = "openRemoteControl";
			}
			else if (requestedResponder.equals("telnet")) {
				function = "openTelnet";
			}
			else if (requestedResponder.equals("xwin")) {
				function = "openXWin";
			}
			else if (requestedResponder.equals("ntapps")) {
				function = "openNTApps";
			}
			else {
				String msg = (String) NetFileUtil.messages.get("error6");
				throw new CodedException(machine, msg);
			}
			// Seconds since the epoch are added to milliseconds since the epoch. For example, a
			// clock of 1,000,000 ms gives 1,000 + 1,000,000 = 1,001,000, which is sent as apid.
			long apid = (new Date().getTime() / 1000L) +
					System.currentTimeMillis();
			String apidString = Long.toString(apid);
			command = "func=" + function
					+ "&machine=" + machine
					+ "&username=" + NetFileUtil.userId
					+ "&apid=" + apidString;
			URL webPage = new URL(NetFileUtil.localHost + "?" + command);
			// The request URL is opened in a new browser window through the applet context, not
			// through a CgiConnection.
			getApplet().getAppletContext().showDocument(webPage, "_blank");
		}
		catch (Exception e) {
			System.out.println("Unable to start netlet access:" +
					e.getMessage());
			return null;
		}
		// Every path returns null, because pathName is never reassigned.
		return pathName;
	}

	rp getApplet() {
		// Obtained from the session on each call. It is passed to every CgiConnection and used for
		// showMessage and getAppletContext.
		return session.getHost();
	}

	public
	void setUsername(String u) {
		username = u;
		// Mirrors setPassword: a WIN machine keeps the username only here, while other types push
		// it into every share.
		if (machineType.equals("WIN")) {
			return;
		}
		Enumeration e = shares.elements();
		while (e.hasMoreElements()) {
			VmsSession temp = (VmsSession) e.nextElement();
			temp.setUsername(username, true);
		}
	}

	public
	String getUsername() {
		return username;
	}
}
