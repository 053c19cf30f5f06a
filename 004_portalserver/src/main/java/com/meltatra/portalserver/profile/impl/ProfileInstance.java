package com.meltatra.portalserver.profile.impl;

import com.meltatra.portalserver.profile.ProfileException;
import com.meltatra.portalserver.util.SystemProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The stored part of one profile: a plain file
 * <code>&lt;ips.profile.dir&gt;/&lt;scope folder&gt;&lt;name&gt;.properties</code>
 * (scope folders: application, domain, user, role). A line
 * <code>name=value</code> is a value of an attribute (repeat the line for
 * several values), <code>name/field=value</code> a field of it (type, choices,
 * readPermission, writePermission, override, remote, inherit, description,
 * catalogID). After a line <code>[privileges]</code> the same form holds
 * privileges: <code>name=true|false</code> the access right, fields type
 * (0 boolean, 1 list), allow, deny and the above. In a value, a backslash, a
 * line feed and a carriage return are written \\, \n and \r. Lines starting
 * with # are comments. Nothing is cached: every read goes to the file, so all JVMs see
 * each other's changes.
 */
public class ProfileInstance {

    private static final String[] FOLDERS = { "application", "domain", "user", "role" };
    private static final String PRIVILEGES = "[privileges]";

    public String name;
    public int scope;
    public Hashtable attributes = new Hashtable();
    public Hashtable privileges = new Hashtable();

    /** Reads the profile; an absent file gives an empty one. */
    public ProfileInstance(String name, int scope) throws ProfileException {
	this.name = name;
	this.scope = scope;
	File f = getFile(name, scope);
	if (!f.exists()) {
	    return;
	}
	try {
	    BufferedReader in = new BufferedReader(
		new InputStreamReader(new FileInputStream(f), "UTF-8"));
	    try {
		Hashtable table = attributes;
		String line;
		while ((line = in.readLine()) != null) {
		    if (line.trim().equals(PRIVILEGES)) {
			table = privileges;
		    }
		    int eq = line.indexOf('=');
		    if (line.startsWith("#") || eq < 0) {
			continue;
		    }
		    String key = line.substring(0, eq).trim();
		    String field = (table == attributes) ? "value" : "access";
		    int slash = key.indexOf('/');
		    if (slash >= 0) {
			field = key.substring(slash + 1);
			key = key.substring(0, slash);
		    }
		    ProfileEntry entry = (ProfileEntry) table.get(key);
		    if (entry == null) {
			entry = (table == attributes)
			    ? (ProfileEntry) new ProfileAttribute() : new ProfilePrivilege();
			entry.setName(key);
			table.put(key, entry);
		    }
		    entry.add(field, unescape(line.substring(eq + 1)));
		}
	    } finally {
		in.close();
	    }
	} catch (IOException e) {
	    throw new ProfileException("cannot read profile " + f + ": " + e);
	}
    }

    public static File getFile(String name, int scope) throws ProfileException {
	return new File(getFolder(name, scope).getPath() + ".properties");
    }

    /** The folder of the profiles named name/... */
    public static File getFolder(String name, int scope) throws ProfileException {
	if (scope < 7 || scope > 10 || name.indexOf("..") >= 0) {
	    throw new ProfileException("bad profile name " + name + " scope " + scope);
	}
	return new File(SystemProperties.get("ips.profile.dir", "data/profiles"),
	    FOLDERS[scope - 7] + name);
    }

    public boolean exists() throws ProfileException {
	return getFile(name, scope).exists();
    }

    public void save() throws ProfileException {
	File f = getFile(name, scope);
	f.getParentFile().mkdirs();
	try {
	    File tmp = File.createTempFile(f.getName(), ".tmp", f.getParentFile());
	    PrintWriter out = new PrintWriter(
		new OutputStreamWriter(new FileOutputStream(tmp), "UTF-8"));
	    write(out, attributes, "value");
	    out.println(PRIVILEGES);
	    write(out, privileges, "access");
	    out.close();
	    if (out.checkError()) {
		throw new IOException("write failed");
	    }
	    // readers in other JVMs see the old or the new file, never a part
	    Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING,
		StandardCopyOption.ATOMIC_MOVE);
	} catch (IOException e) {
	    throw new ProfileException("cannot write profile " + f + ": " + e);
	}
    }

    private static void write(PrintWriter out, Hashtable table, String valueField) {
	for (Enumeration e = table.elements(); e.hasMoreElements();) {
	    ProfileEntry entry = (ProfileEntry) e.nextElement();
	    for (Enumeration f = entry.fieldNames(); f.hasMoreElements();) {
		String field = (String) f.nextElement();
		String key = field.equals(valueField)
		    ? entry.getName() : entry.getName() + "/" + field;
		for (Enumeration v = entry.list(field); v.hasMoreElements();) {
		    out.println(key + "=" + escape(String.valueOf(v.nextElement())));
		}
	    }
	}
    }

    /** The value on one line. */
    private static String escape(String value) {
	return value.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
    }

    private static String unescape(String value) {
	StringBuffer sb = new StringBuffer();
	for (int i = 0; i < value.length(); i++) {
	    char c = value.charAt(i);
	    if (c == '\\' && i + 1 < value.length()) {
		c = value.charAt(++i);
		c = c == 'n' ? '\n' : c == 'r' ? '\r' : c;
	    }
	    sb.append(c);
	}
	return sb.toString();
    }

    /** Nothing is cached, so there is nothing to remove. */
    public static void removeCacheEntry(String name) {
    }
}
