// Stand-in for the remote file servers (Windows, NT, UNIX, FTP, NFS and NetWare hosts) that the
// file service reaches. There are no such hosts here: each machine is the local folder
// <root>/<machine>, its shares or exports are the folders below it, and the small settings file
// <root>/<machine>.properties gives its system type, its NT domain and, if set, the one login it
// accepts. An unknown machine is an unknown host.
package fileservers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class FileServer {

    private File folder;
    private Properties settings = new Properties();

    public FileServer(String root, String machine) throws IOException {
        File file = new File(root, machine + ".properties");
        folder = new File(root, machine);
        if (machine.length() == 0 || machine.indexOf('/') >= 0 || machine.indexOf('\\') >= 0
                || !file.isFile() || !folder.isDirectory()) {
            throw new IOException("unknown host " + machine);
        }
        InputStream in = new FileInputStream(file);
        try {
            settings.load(in);
        } finally {
            in.close();
        }
    }

    /** WIN, NT, UNIX, FTP, NFS or NETWARE. */
    public String getType() {
        return settings.getProperty("type", "UNIX");
    }

    public String getDomain() {
        return settings.getProperty("domain", "");
    }

    /** True when the machine takes this login: any login, unless its settings name one. */
    public boolean login(String user, String password) {
        String u = settings.getProperty("username");
        return u == null || (u.equals(user) && settings.getProperty("password", "").equals(password));
    }

    /** The folder of a share (or export path) and a directory below it; none outside the machine. */
    public File getFile(String share, String dir) throws IOException {
        File f = new File(folder, (share + "/" + dir).replace('\\', '/'));
        if (!f.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
            throw new IOException("no such path " + share + dir);
        }
        return f;
    }

    /** The shares: the folders of the machine. */
    public String[] getShares() {
        return folder.list();
    }
}
