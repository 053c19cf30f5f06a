/*
 * Holds the program's shared static settings and session state, with helpers that work on them.
 * The static initializer sets the defaults, the safe-character set and the charset aliases, so it
 * has run before encodeUrl copies characters or resolves a charset. Share properties move between
 * the "name=KEY|VALUE^" text form and the properties table through parseShareParams and
 * serializeProperties. Folder names go into one ordered list with no duplicates. Setting a
 * non-empty current path empties that list. Server type codes and their labels are mapped both
 * ways through the messages table.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class NetFileUtil {
    static String statusText;
    static String savedDir;
    static String appVersion;
    private static String currentPath;
    static String appName;
    static String userName;
    static String shareParams;
    static String password;
    static String defaultEncoding;
    static String savedWindowLocation;
    static String locale;
    static String domain;
    static String windowSize;
    /**
     * Flat table of triples: a category key, a display suffix and a charset name. It holds 15
     * triples, so 45 entries, and a triple starts at every index divisible by 3.
     */
    public static String[] charsetNames;
    /**
     * Localized text keyed by names such as "win", "enter" or "warning35". It is created empty, so
     * lookups return null until entries are put in.
     */
    static Hashtable messages;
    static String tempDir;
    /**
     * Code points that encodeUrl copies as they are instead of percent-escaping them.
     */
    static BitSet safeChars;
    static String maxSearchDir;
    static String protocol;
    static String initUrl;
    static String serverType;
    static int retryCount;
    static String sessionId;
    static String buildYear;
    static String workgroup;
    static String defaultCharset;
    static String netFileUrl;
    static boolean allowChangeUserId;
    static int windowLeft;
    static String bundleName;
    static String windowLocation;
    static String uploadUrl;
    static String productName;
    static boolean allowDelete;
    static String savedCurrentPath;
    static String helpUrl;
    static String portalName = "Example Gateway Suite";
    static String userSession;
    static String remoteHost;
    static String localHost;
    static String fromAddress;
    static Hashtable properties;
    static String savedWindowSize;
    static boolean allowChangeDomain;
    static String userId;
    static String urlEncoding;
    static int windowTop;
    static String companyName;
    static Font dialogFont;
    static int maxRetries;
    /**
     * Folder names in insertion order. addFolder adds only a name that is not already in the list,
     * so the list holds each name at most once.
     */
    private static Vector folderList;
    static String mailServer;
    static String replyToAddress;
    /**
     * Maps spellings of EUC-JP to the charset name "EUCJIS" before encodeUrl creates its writer.
     */
    static Hashtable charsetAliases;

    static String getUserId() {
        return userId;
    }

    /**
     * Rebuilds a "|"-separated list without the "share=NAME" entry whose name equals targetShare.
     * When fileSystem is "WIN", each share token owns the token after it, and the two are kept or
     * dropped together. So for WIN every share token must be followed by another token, or
     * nextToken throws NoSuchElementException. Example with WIN: "a|share=X|p|share=Y|q" and
     * target "X" gives "a|share=Y|q", because "p" is consumed along with "share=X".
     */
    static String removeShare(String input, String targetShare,
            String fileSystem) {
        StringBuffer sb = new StringBuffer();
        StringTokenizer st = new StringTokenizer(input, "|");
        String token = "";
        String lastToken = "";
        String sep = "|";
        // sep1 is empty only while the first token is handled, so a token kept from that pass gets
        // no leading bar. It becomes "|" even when that first token was dropped.
        String sep1 = "";
        while (st.hasMoreTokens()) {
            token = st.nextToken();
            if (token.startsWith("share=")) {
                String shareName = token.substring(token.indexOf("=") + 1,
                        token.length());
                if (!shareName.equals(targetShare)) {
                    sb.append(sep1 + token);
                    if (fileSystem.equals("WIN")) {
                        token = st.nextToken();
                        sb.append(sep + token);
                    }
                } else if (fileSystem.equals("WIN")) {
                    token = st.nextToken();
                }
            } else {
                sb.append(sep1 + token);
            }
            sep1 = "|";
        }
        return sb.toString();
    }

    /**
     * Splits shareParams on "^" into entries of the form "name=KEY|VALUE" and puts KEY to VALUE
     * into properties. For example "name=home|/u/a^name=tmp|/t" stores home=/u/a and tmp=/t. An
     * empty string adds nothing. Every entry must contain "|", because indexOf would otherwise
     * return -1 and substring(0, -1) throws.
     */
    static void parseShareParams() {
        String key = "";
        String value = "";
        if (shareParams == null) {
            return;
        }
        StringTokenizer st = new StringTokenizer(shareParams, "^");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            int index = token.indexOf("|");
            String propName = token.substring(0, index);
            key = propName.substring(propName.indexOf('=') + 1, propName
                    .length());
            value = token.substring(index + 1, token.length());
            properties.put(key, value);
        }
    }

    /**
     * Stores the frame's size as "width|height" and its position as "x|y". This is the same form
     * as the defaults "700|400" and "100|50".
     */
    static void saveWindowGeometry(FileManagerFrame f) {
        windowSize = Integer.toString(f.getSize().width) + "|"
                + Integer.toString(f.getSize().height);
        windowLocation = Integer.toString(f.getLocation().x) + "|"
                + Integer.toString(f.getLocation().y);
    }

    /**
     * Color.decode reads strings such as "#FF0000" or "0xFF0000". Any exception it throws, for a
     * malformed or missing string, yields defaultColor instead.
     */
    static Color parseColor(String str, Color defaultColor) {
        Color color;
        try {
            color = Color.decode(str);
        } catch (Exception e) {
            return defaultColor;
        }
        return color;
    }

    /**
     * A known machine type decides the answer on its own: only "NT" gives true, so "WIN" gives
     * false. When the type is null or "unknown", the machine counts as NT exactly when both its
     * machine name and its domain are set.
     */
    static boolean isNtServer(NetworkMachine machine) {
        boolean isNT = false;
        if ((machine.getMachineType() != null)
                && !machine.getMachineType().equals("unknown")) {
            isNT = machine.getMachineType().equals("NT");
        } else {
            if ((machine.getMachine() == null)
                    || (machine.getDomain() == null)) {
                return false;
            }
            isNT = true;
        }
        return isNT;
    }

    /**
     * Copies the current geometry, path and share parameters into the saved* fields. Later changes
     * to the live fields leave the snapshot as it was.
     */
    static void saveSettings() {
        savedWindowLocation = windowLocation;
        savedWindowSize = windowSize;
        savedCurrentPath = currentPath;
        savedDir = shareParams;
    }

    /**
     * Places child in a GridBagLayout cell using raw constraint values. The parent must already
     * use GridBagLayout, or the cast throws ClassCastException. Callers pass plain ints, for
     * example fill 1 = BOTH, anchor 10 = CENTER, 13 = EAST, 17 = WEST, and y -1 = RELATIVE.
     */
    static void addGridComponent(Container parent, Component child, int x,
            int y, int width, int height, int fill, int anchor, double weightX, double weightY) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = x;
        gbc.gridy = y;
        gbc.gridwidth = width;
        gbc.gridheight = height;
        gbc.fill = fill;
        gbc.anchor = anchor;
        gbc.weightx = weightX;
        gbc.weighty = weightY;
        ((GridBagLayout) parent.getLayout()).setConstraints(child, gbc);
        parent.add(child);
    }

    static {
        // Most string settings start as empty strings rather than null, and window geometry starts
        // at 700x400 placed at (100, 50).
        productName = "NetFile";
        appVersion = "3.0";
        buildYear = "2000";
        companyName = "";
        serverType = "";
        localHost = "";
        domain = "";
        statusText = "";
        remoteHost = "";
        workgroup = "";
        initUrl = "";
        shareParams = "";
        tempDir = "";
        maxSearchDir = "";
        userName = "";
        uploadUrl = "";
        netFileUrl = "";
        appName = "";
        locale = "";
        bundleName = "iwtNetFileApplet";
        protocol = "";
        defaultEncoding = "UTF8";
        windowSize = "700|400";
        windowLocation = "100|50";
        userId = "";
        password = "";
        userSession = "";
        helpUrl = "";
        currentPath = "";
        folderList = new Vector();
        properties = new Hashtable();
        mailServer = "";
        sessionId = "";
        replyToAddress = "";
        fromAddress = "";
        savedWindowSize = "";
        savedWindowLocation = "";
        savedCurrentPath = "";
        savedDir = "";
        urlEncoding = "UTF8";
        defaultCharset = "ISO-8859-1";

        charsetNames = new String[] {
                "western"," (ISO-8859-1)","ISO-8859-1",
                "western"," (Windows-1252)","cp1252",
                "centraleuro"," (ISO-8859-2)","ISO-8859-2",
                "cyrillic"," (ISO-8859-5)","ISO-8859-5",
                "greek"," (ISO-8859-7)","ISO-8859-7",
                "turkish"," (ISO-8859-9)","ISO-8859-9",
                "japanese"," (EUC_JP)","euc-jp",
                "japanese"," (Shift_JIS)","Shift_JIS",
                "chinese"," (Big5)","Big5",
                "chinese"," (EUC-TW)","EUC-TW",
                "chinese"," (GB2312)","GB2312",
                "korean"," (EUC-KR)","EUC-KR",
                "thai"," (TIS-620)","TIS-620",
                "unicode"," (UTF-8)","UTF-8",
                "unicode"," (UTF-7)","UTF-7"
        };

        messages = new Hashtable();

        charsetAliases = new Hashtable(8);

        // Marks the ASCII letters a-z (97-122) and A-Z (65-90) and the digits 0-9 (48-57). Below
        // this, space, '-', '_', '.' and '*' are added.
        safeChars = new BitSet(256);
        for (int i = 97; i <= 122; i++) {
            safeChars.set(i);
        }
        for (int i = 65; i <= 90; i++) {
            safeChars.set(i);
        }
        for (int i = 48; i <= 57; i++) {
            safeChars.set(i);
        }
        // Space counts as safe only so that encodeUrl can write it as '+' instead of escaping it.
        safeChars.set(32);
        safeChars.set(45);
        safeChars.set(95);
        safeChars.set(46);
        safeChars.set(42);

        charsetAliases.put("euc-jp", "EUCJIS");
        charsetAliases.put("euc_jp", "EUCJIS");
        charsetAliases.put("eucjp", "EUCJIS");
        charsetAliases.put("EUCJP", "EUCJIS");
        charsetAliases.put("EUC_JP", "EUCJIS");
        charsetAliases.put("EUC-JP", "EUCJIS");
    }

    /**
     * Each check is its own if, not a chain. "WIN" and "NT" both get the "win" label, and a type
     * matching none of the checks leaves the description unchanged.
     */
    static void setServerTypeLabel(NetworkMachine ms, String machineType) {
        if (machineType.equals("WIN") || machineType.equals("NT")) {
            ms.setDescription((String) messages.get("win"));
        }
        if (machineType.equals("FTP")) {
            ms.setDescription((String) messages.get("ftp"));
        }
        if (machineType.equals("NFS")) {
            ms.setDescription((String) messages.get("nfs"));
        }
        if (machineType.equals("NETWARE")) {
            ms.setDescription((String) messages.get("netware"));
        }
        if (machineType.equals("unknown") || (machineType == null)) {
            ms.setDescription((String) messages.get("auto"));
        }
    }

    /**
     * Stores the path. A non-empty path also empties the folder list, while null or "" keeps the
     * list as it is.
     */
    static void setCurrentPath(String value) {
        currentPath = value;
        if ((currentPath == null) || currentPath.equals("")) {
            return;
        }
        if (!folderList.isEmpty()) {
            folderList.removeAllElements();
        }
    }

    /**
     * Reverse of setServerTypeLabel. The "auto" label maps to the type "autodetect", not back to
     * "unknown". A label matching none of the checks leaves the type unchanged.
     */
    static void selectServerType(NetworkMachine ms, String label) {
        if (label.equals((String) messages.get("win"))) {
            ms.setMachineType("WIN");
        }
        if (label.equals((String) messages.get("ftp"))) {
            ms.setMachineType("FTP");
        }
        if (label.equals((String) messages.get("nfs"))) {
            ms.setMachineType("NFS");
        }
        if (label.equals((String) messages.get("netware"))) {
            ms.setMachineType("NETWARE");
        }
        if (label.equals((String) messages.get("auto"))) {
            ms.setMachineType("autodetect");
        }
    }

    static String getCurrentPath() {
        return currentPath;
    }

    public static String encodeUrlUtf8(String s) {
        return encodeUrl(s, "UTF8");
    }

    /**
     * Linear scan with equals. The name is appended only if no equal entry exists, so the list
     * keeps its first-insertion order without duplicates.
     */
    static void addFolder(String folderName) {
        boolean flag = false;
        for (Enumeration e = folderList.elements(); e.hasMoreElements();) {
            String f = (String) e.nextElement();
            if (!f.equals(folderName)) {
                continue;
            }
            flag = true;
            break;
        }

        if (!flag) {
            folderList.addElement(folderName);
        }
    }

    /**
     * Puts "^" after each name, so ["a", "b"] gives "a^b^" with a trailing separator, and an empty
     * list gives "".
     */
    static String joinFolders() {
        StringBuffer buffer = new StringBuffer();
        for (Enumeration e = folderList.elements(); e.hasMoreElements();) {
            String f = (String) e.nextElement();
            buffer.append(f + "^");
        }

        return buffer.toString();
    }

    /**
     * Writes each property as "name=KEY|VALUE^", the form parseShareParams reads. The order
     * follows Hashtable key enumeration, which is unspecified. For example, home=/u/a gives
     * "name=home|/u/a^".
     */
    static String serializeProperties() {
        Enumeration e = properties.keys();
        StringBuffer sb = new StringBuffer();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            String value = (String) properties.get(key);
            sb.append("name=" + key + "|" + value + "^");
        }

        return sb.toString();
    }

    /**
     * Percent-encodes name one char at a time. A char in safeChars is copied, with space becoming
     * '+'. Any other char is written through a writer in the resolved charset, and each byte it
     * produces is appended as %XX in uppercase hex. For example, in UTF8 'é' becomes bytes C3 A9
     * and so "%C3%A9". Alias lookup runs first; if the writer cannot be made with that charset,
     * the platform default charset is used.
     */
    public static String encodeUrl(String name, String charsetName) {
        int initialBufferSize = 10;
        StringBuffer encodedName = new StringBuffer(name.length());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(
                initialBufferSize);
        String javaCharsetName = (String) charsetAliases.get(charsetName);
        if (javaCharsetName == null) {
            javaCharsetName = charsetName;
        }
        OutputStreamWriter writer;
        try {
            writer = new OutputStreamWriter(bytes, javaCharsetName);
        } catch (Exception e) {
            writer = new OutputStreamWriter(bytes);
        }
        for (int index = 0; index < name.length(); index++) {
            int c = name.charAt(index);
            // Code points above 255 lie outside the bit set, so get returns false and they are
            // always escaped.
            if (safeChars.get(c)) {
                if (c == 32) {
                    c = 43;
                }
                encodedName.append((char) c);
                continue;
            }
            // The write is flushed right away so that bytes holds exactly this char's encoding. If
            // the write fails, the char is dropped and the buffer is cleared.
            try {
                writer.write(c);
                writer.flush();
            } catch (IOException e) {
                bytes.reset();
                continue;
            }
            byte[] ba = bytes.toByteArray();
            for (int j = 0; j < ba.length; j++) {
                encodedName.append("%");
                // The shift sign-extends a negative byte, but & 0xf keeps only its high nibble.
                // For example 0xC3 (-61) >> 4 is -4, and & 0xf gives 0xC, which is 'c'.
                // Subtracting ' ' (32) turns 'c' into 'C'.
                char ch = Character.forDigit(ba[j] >> 4 & 0xf, 16);
                if (Character.isLetter(ch)) {
                    ch -= ' ';
                }
                encodedName.append(ch);
                ch = Character.forDigit(ba[j] & 0xf, 16);
                if (Character.isLetter(ch)) {
                    ch -= ' ';
                }
                encodedName.append(ch);
            }

            // Clears the buffer so that the next char's bytes are not mixed with this char's.
            bytes.reset();
        }

        return encodedName.toString();
    }

    /**
     * Removes the first entry equal to folderName. The loop stops right after the removal, so the
     * enumeration never continues over the changed vector. addFolder keeps names unique, so at
     * most one entry matches.
     */
    static void removeFolder(String folderName) {
        for (Enumeration e = folderList.elements(); e.hasMoreElements();) {
            String f = (String) e.nextElement();

            if (!f.equals(folderName)) {
                continue;
            }
            folderList.removeElement(folderName);
            break;
        }

    }
}
