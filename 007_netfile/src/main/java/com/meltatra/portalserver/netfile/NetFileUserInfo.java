/*
 * Keeps in-memory tables of machine credentials for each user, shared across the JVM. get returns
 * the one instance registered for a user name and creates it on first use; setInfo and getInfo
 * write and read that user's machine entries. Each instance's table lives in the static machines
 * map keyed by the instance itself, and machineTable creates it on demand while holding a lock on
 * that map.
 */
package com.meltatra.portalserver.netfile;

import java.util.Enumeration;
import java.util.Hashtable;

class NetFileUserInfo {
    private static final String sccsID = "@(#)NetFileUserInfo.java\t1.1 00/02/29 Sun Microsystems, Inc.";

    private static Hashtable users = new Hashtable();
    private static Hashtable machines = new Hashtable();

    /**
     * Registers itself only when no instance exists for the name yet; a direct call for a known
     * user leaves the registered instance in place.
     */
    NetFileUserInfo(String user) {
        if (!users.containsKey(
            user)) {users.put(user,this);
           }
    }
    private Hashtable machineTable() {
        synchronized (machines) {
            Hashtable table = (Hashtable) machines.get(this);
            if (table == null) {
                table = new Hashtable();
                machines.put(this, table);
            }
            return table;
        }
    }

    static synchronized NetFileUserInfo get(String user) {
        NetFileUserInfo nfui = (NetFileUserInfo)users.get(user);
        if (nfui == null)
            nfui = new NetFileUserInfo(user);
        return nfui;
    }

    String getInfo(String machine) {
        String temp = "";
        String key = "";
        String code = "";
        String encoding = "";
        String user = "";
        String passwd = "";
        StringBuffer machineInfo = new StringBuffer();
        Hashtable table = machineTable();

        // BUILD COMP
        for (Enumeration keys=table.keys();keys.hasMoreElements();) {
            temp = (String) keys.nextElement();
            code = (String) table.get(temp);
            key = temp;
            // Values have the form user|passwd and are split at the first |, so a user name cannot
            // contain | but a password can; values without | are skipped.
            int endIndex = code.indexOf("|");
            if (endIndex >= 0) {
                // user and password separated by "|"
                user = code.substring(0, endIndex);
                passwd = code.substring(endIndex+1);
                
                int start = machineInfo.length();
                machineInfo.append("MACHINE:").append(key).append("|");
                machineInfo.append("USER:").append(user).append("|");
                machineInfo.append("PASS:").append(passwd).append("^");
                // Returns as soon as the requested machine's entry is built, without the trailing
                // ^. For example, setInfo("h","bob","pw") followed by getInfo("h") gives
                // MACHINE:h|USER:bob|PASS:pw.
                if (key.equals(machine)) {
                    return machineInfo.substring(start, machineInfo.length() - 1);
                }
            }
        }
        // MAKE ONE STRING               
        String   fullInfo = machineInfo.toString();
        // SEARCH THE STRING FOR THE MACHINE AND RETURN IT, USER, & PASS
        int index = 0;
        if ((index=fullInfo.indexOf("MACHINE:" + machine + "|"))>=0) {
            return fullInfo.substring(index, fullInfo.indexOf("^", index));
        }
        return "";
    }

    void setInfo(String machine, String user, String passwd) {
        machineTable().put(machine,user+"|"+passwd);
    }
}
