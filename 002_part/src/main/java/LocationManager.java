/*
 * Keeps two tables for a host: network machines by name and string settings by key. loadLocation
 * builds a machine, picks its server type and can probe it. It then stores the machine, broadcasts
 * it through the host, registers its cache key as a folder and records its type in
 * NetFileUtil.properties. removeLocation undoes the folder side, the other methods forward to the
 * host, and register always throws.
 */
import java.util.Hashtable;

public class LocationManager implements RemoteRegistrar
{
    Hashtable values;
    /**
     * Created only when loadLocation or createLocation first stores a machine, so getLocation
     * returns null until then.
     */
    Hashtable locations;
    rp host;

    rp getHost() {
        return this.host;
    }

    public void removeLocation(final NetworkMachine networkMachine) {
        final String machine = networkMachine.getMachine();
        final String domain = networkMachine.getDomain();
        this.locations.remove(machine);
        if (NetFileUtil.isNtServer(networkMachine)) {
            // NT servers are filed under the machine and domain joined by an asterisk. For
            // example, machine srv and domain corp give srv*corp.
            NetFileUtil.removeFolder(String.valueOf(machine) + "*" + domain);
        }
        else {
            NetFileUtil.removeFolder(machine);
        }
        NetFileUtil.joinFolders();
    }

    public void reset() {
        this.host.refreshWindows();
    }

    public String getValue(final String key) {
        if (this.values == null) {
            return null;
        }
        if (this.values.containsKey(key)) {
            return (String)this.values.get(key);
        }
        return null;
    }

    public void putValue(final String key, final String value) {
        if (key == null || key.equals("")) {
            return;
        }
        // The first value wins and an existing key is never overwritten. Hashtable rejects null
        // values, so a null value with a new key throws NullPointerException.
        if (!this.values.containsKey(key)) {
            this.values.put(key, value);
        }
    }

    public void updateLocation(final VmsSession session, final Object o) {
        this.host.broadcastEvent(session, o);
    }

    public void removeValue(final String key) {
        this.values.remove(key);
    }

    public void sendObject(final Object o) {
        this.host.broadcastObject(o);
    }

    public NetworkMachine getLocation(final String key) {
        if (this.locations == null) {
            return null;
        }
        if (this.locations.containsKey(key)) {
            return (NetworkMachine)this.locations.get(key);
        }
        return null;
    }

    public void register(final FileManagerFrame fileManagerFrame, final String s, final String s2, final String s3, final boolean b) throws CodedException {
        // Always throws, using the error9 and error10 messages, so this registrar never registers
        // anything.
        throw new CodedException((String)NetFileUtil.messages.get("error9"), (String)NetFileUtil.messages.get("error10"));
    }

    public void loadLocation(final String name, final String machine, final String type, final String userData, final boolean detectMachine) throws CodedException {
        final NetworkMachine networkMachine = new NetworkMachine(this, name, machine, type, userData);
        NetFileUtil.selectServerType(networkMachine, type);
        if (detectMachine) {
            try {
                networkMachine.detectMachineType();
            }
            catch (ConnectionException ex) {
                // A failure whose detail equals the error4 message is rethrown as it is; any other
                // is wrapped as a CodedException with the same title and detail. In both cases
                // nothing is stored or broadcast.
                if (!ex.detail.equals((String)NetFileUtil.messages.get("error4"))) {
                    throw new CodedException(ex.title, ex.detail);
                }
                throw ex;
            }
        }
        if (this.locations == null) {
            this.locations = new Hashtable();
        }
        this.locations.put(name, networkMachine);
        this.host.broadcastRequest(networkMachine);
        NetFileUtil.addFolder(networkMachine.getCacheKey());
        NetFileUtil.properties.put(networkMachine.getCacheKey(), "type=" + networkMachine.getMachineType());
        if (detectMachine) {
            // The host is enabled only after a successful probe. Loads without detection leave it
            // as it was.
            this.host.setAllEnabled(true);
        }
    }

    /**
     * Stores a bare machine with an empty type and null user data, replacing any entry of the same
     * name. It does not broadcast or add a folder.
     */
    public NetworkMachine createLocation(final String s, final String s2) {
        final NetworkMachine networkMachine = new NetworkMachine(this, s, s2, "", null);
        if (this.locations == null) {
            this.locations = new Hashtable();
        }
        this.locations.put(s, networkMachine);
        return networkMachine;
    }

    LocationManager(final rp host) {
        this.host = host;
        this.values = new Hashtable();
    }
}
