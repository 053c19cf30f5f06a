/*
 * Gives administrative reads and staged writes for profile attributes and privileges, picked by
 * name. Each getter looks the item up through getAttributePrivate or getPrivilegePrivate and
 * either returns one field or throws ProfileException with a ProfileBundle message and code when
 * that field is null or the selector is not accepted. Each setter puts a ProfileAttribute or
 * ProfilePrivilege keyed by name into modAttHash or modPrivHash, reusing an entry already there,
 * so several calls on one name add up in a single object. The list edits read the current list
 * from that entry, fall back to the looked-up item when its list is null, and then store a rebuilt
 * list.
 */
package com.meltatra.portalserver.profile;

import com.meltatra.portalserver.profile.impl.ProfileAttribute;
import com.meltatra.portalserver.profile.impl.ProfilePrivilege;
import com.meltatra.portalserver.profile.share.ProfileBundle;
import com.meltatra.portalserver.session.Session;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This ProfileAdmin class provides administrative access to
 * profile attributes and privileges.
 */

public class ProfileAdmin extends Profile  {
    /**
     * READ and WRITE select a permission list, ALLOW and DENY select a privilege list, STRING
     * through NUMBERLIST are what getAttributeType returns, and getPrivilegeType returns LIST or
     * BOOLEAN.
     */
    public static final int READ=0;
    public static final int WRITE=1;
    public static final int ALLOW=2;
    public static final int DENY=3;
    public static final int STRING=4;
    public static final int NUMBER=5;
    public static final int BOOLEAN=6;
    public static final int SINGLECHOICE=7;
    public static final int MULTICHOICE=8;
    public static final int PROTECTED=9;
    public static final int STRINGLIST=10;
    public static final int NUMBERLIST=11;
    public static final int BINARY=12;
    public static final int LIST=13;
    public static final int READPERMISSION=14;
    public static final int WRITEPERMISSION=15;
    public static final int ALLOWLIST=16;
    public static final int DENYLIST=17;

    /**
     * Clears the read or write permission list on the staged entry for this name. If no entry
     * exists, a new one with only the name set is made. A qualifier other than READ or WRITE
     * throws code 301 before anything is put in the map.
     */
    public void delAttributeQualifier(String name, int qualifier) 
        throws ProfileException {
        ProfileAttribute attr = null;
        if (modAttHash.containsKey(name)) {
            attr=(ProfileAttribute) modAttHash.get(name);
        } else {
            attr = new ProfileAttribute();
            attr.setName(name);
        }

        switch (qualifier) {
            case READ:
                attr.setOp(2);
                attr.setReadPermission(null);
                break;
            case WRITE:
                attr.setOp(3);
                attr.setWritePermission(null);
                break;
            default:
                throw new ProfileException((String)ProfileBundle.getString(
                     "301"), 301);
        }
        modAttHash.put(name,attr);
    }

    /**
     * Clears both the allow and deny lists, sets the access right again from the entry's own
     * value, then calls setDelAccessRight. The entry is staged even if it was newly made with only
     * its name.
     */
    public void delPrivilege(String name)
        throws ProfileException {
        ProfilePrivilege priv = null;
        if (modPrivHash.containsKey(name)) {
            priv=(ProfilePrivilege) modPrivHash.get(name);
        } else {
            priv = new ProfilePrivilege();
            priv.setName(name);
        }
        // Each setOp call comes right before the setter it belongs to, so keep each pair together
        // and in this order.
        priv.setOp(4);
        priv.setAllowList(null);
        priv.setOp(5);
        priv.setDenyList(null);
        priv.setOp(6);
        priv.setAccessRight(priv.getAccessRight());          
        priv.setDelAccessRight();
        modPrivHash.put(name, priv);
    }

    /**
     * Works like delAttributeQualifier, but it also takes ALLOW and DENY, which clear the allow or
     * deny list. Any other qualifier throws 301 and stages nothing.
     */
    public void delPrivilegeQualifier(String name, int qualifier) 
        throws ProfileException {
        ProfilePrivilege priv = null;
        if (modPrivHash.containsKey(name)) {
            priv=(ProfilePrivilege) modPrivHash.get(name);
        } else { 
            priv = new ProfilePrivilege();
            priv.setName(name);
        }

        switch (qualifier) {
            case READ:
                priv.setOp(2);
                priv.setReadPermission(null);
                break;
            case WRITE:
                priv.setOp(3);
                priv.setWritePermission(null);
                break;
            case ALLOW:
                priv.setOp(4);
                priv.setAllowList(null);
                break;
            case DENY:
                priv.setOp(5);
                priv.setDenyList(null);
                break;
            default:
                throw new ProfileException((String)ProfileBundle.getString(
                     "301"), 301);
        }
        modPrivHash.put(name,priv);
    }

    /**
     * Reads the admin role list as the named attribute "iwtPlatform-adminRoles" through the
     * inherited getAttribute.
     */
    public Enumeration getAdminRoles() throws ProfileException {
        return (getAttribute("iwtPlatform-adminRoles"));
    }

    /**
     * Returns the choice list of the looked-up attribute, or throws 113 when it has none.
     */
    public Enumeration getAttributeChoices(String name) 
        throws ProfileException {
        ProfileAttribute attr = getAttributePrivate(name);
        if (attr.getChoices() != null) {
            return (attr.getChoices());
        } else {
            throw new ProfileException((String)ProfileBundle.getString(
                    "113"), 113);
        }
    }

    /**
     * Returns the attribute's catalog id, or throws 110 when it is null.
     */
    public String getAttributeId(String name) throws ProfileException {
        ProfileAttribute attr = getAttributePrivate(name);
        if (attr.getCatalogID() != null) {
            return (attr.getCatalogID());
        } else {
            throw new ProfileException((String)ProfileBundle.getString(
                    "110"), 110);
        }
    }

    public boolean getAttributeInheritFlag(String name) 
        throws ProfileException {
        ProfileAttribute attr = getAttributePrivate(name);
        return (attr.getInheritFlag());
    }

    /**
     * Returns the attribute's description, or throws 111 when it is null.
     */
    public String getAttributeMessage(String name) 
        throws ProfileException {
        ProfileAttribute attr = getAttributePrivate(name);
        if (attr.getDescription() != null) {
            return (attr.getDescription());
        } else {
            throw new ProfileException((String)ProfileBundle.getString(
                    "111"), 111);
        }
    }

    /**
     * Picks the read list for READ and the write list for WRITE. Any other type throws 109. The
     * list returned may be null.
     */
    public Enumeration getAttributePermissionList(String name, int type) 
        throws ProfileException {
        ProfileAttribute attr = getAttributePrivate(name);
        if (type == READ) {
            return (attr.getReadPermission());
        } else if (type == WRITE) {
            return (attr.getWritePermission());
        } else {
            throw new ProfileException((String)ProfileBundle.getString(
                    "109"), 109);
        }
    }

    /**
     * Maps the attribute's type string to a constant without regard to case, so "StringList" gives
     * STRINGLIST (10). A string matching none of the eight names throws a ProfileException with
     * the text "No Type" and no code.
     */
    public int getAttributeType(String name) throws ProfileException {
        ProfileAttribute attr = getAttributePrivate(name);
        String type = attr.getType();
        if (type.equalsIgnoreCase("string")) {
            return (STRING);
        } else if (type.equalsIgnoreCase("number")) {
            return (NUMBER);
        } else if (type.equalsIgnoreCase("boolean")) {
            return (BOOLEAN);
        } else if (type.equalsIgnoreCase("singlechoice")) {
            return (SINGLECHOICE);
        } else if (type.equalsIgnoreCase("multichoice")) {
            return (MULTICHOICE);
        } else if (type.equalsIgnoreCase("protected")) {
            return (PROTECTED);
        } else if (type.equalsIgnoreCase("stringlist")) {
            return (STRINGLIST);
        } else if (type.equalsIgnoreCase("numberlist")) {
            return (NUMBERLIST);
        } else {
            throw new ProfileException("No Type");
        }
    }

    public boolean getOverrideFlag(String name) throws ProfileException {
        ProfileAttribute attr = getAttributePrivate(name);
        return (attr.getOverrideFlag());
    }

    /**
     * Boolean form of getPrivilege: it gives the result of the inherited isAllowed for the name.
     */
    public boolean getPrivilege(String name)
        throws ProfileException {
        return (isAllowed(name));        
    }

    /**
     * List form: ALLOW returns the allow list and DENY returns the deny list. Any other type
     * throws 116.
     */
    public Enumeration getPrivilege(String name, int type)
        throws ProfileException {
        ProfilePrivilege priv = getPrivilegePrivate(name);
        if (type == ALLOW) {
            return (priv.getAllowList());
        } else if (type == DENY) {
            return (priv.getDenyList());
        } else {
           throw new ProfileException((String)ProfileBundle.getString(
                   "116"), 116);
        }
    }

    public String getPrivilegeId(String name) throws ProfileException {
        ProfilePrivilege priv = getPrivilegePrivate(name);
        if (priv.getCatalogID() != null) {
            return (priv.getCatalogID());
        } else {
            throw new ProfileException((String)ProfileBundle.getString(
                    "110"), 110);
        }
    }

    public boolean getPrivilegeInheritFlag(String name) 
        throws ProfileException {
        ProfilePrivilege priv = getPrivilegePrivate(name);
        return (priv.getInheritFlag());
    }

    public String getPrivilegeMessage(String name) 
        throws ProfileException {
        ProfilePrivilege priv = getPrivilegePrivate(name);
        if (priv.getDescription() != null) {
            return (priv.getDescription());
        } else {
            throw new ProfileException((String)ProfileBundle.getString(
                    "111"), 111);
        }
    }

    public Enumeration getPrivilegePermissionList(String name, int type) 
        throws ProfileException {
        ProfilePrivilege priv = getPrivilegePrivate(name);
        if (type == READ) {
            return (priv.getReadPermission());
        } else if (type == WRITE) {
            return (priv.getWritePermission());
        } else {
            throw new ProfileException((String)ProfileBundle.getString(
                    "109"), 109);
        }
    }

    /**
     * Every type other than 1, including 0 as set by the boolean setPrivilege, is reported as
     * BOOLEAN.
     */
    public int getPrivilegeType(String name) throws ProfileException {
        ProfilePrivilege priv = getPrivilegePrivate(name);
        // type 1 is a list privilege
        if (priv.getType() == 1) {
            return (LIST);
        } else {
            return (BOOLEAN);
        }
	}

    public boolean getRemoteFlag(String name) throws ProfileException {
        ProfileAttribute attr = getAttributePrivate(name);
        return (attr.getRemoteFlag());
    }

    /**
     * Adds a role to an attribute's read or write permission list unless the role is already in
     * it. An invalid qualifier throws 109.
     */
    public void grantAttributePermission(String name, int qualifier, 
        String role) throws ProfileException {
        ProfileAttribute attr = null;
        Vector v = new Vector();
        Enumeration e = null;
        // If an entry is already staged, its list is used. A null list there means the list has
        // not been staged yet, so the current one is read from getAttributePrivate.
        if (modAttHash.containsKey(name)) {
            attr=(ProfileAttribute) modAttHash.get(name);
			if (qualifier == READ) {
                e = attr.getReadPermission();
            } else if (qualifier == WRITE) {
                e = attr.getWritePermission();
            } else {
                throw new ProfileException(((String) ProfileBundle.getString(
                     "109")), 109);
            }

            if (e == null) {
				ProfileAttribute tempAttr = getAttributePrivate(name);
                if (qualifier == READ) {
                    e = tempAttr.getReadPermission();
                } else if (qualifier == WRITE) {
                    e = tempAttr.getWritePermission();
                }
			}
        } else {
			// No staged entry, so the current list comes from the looked-up attribute. A new entry
			// holding only the name will carry the change. The lookup runs before the qualifier is
			// checked.
			ProfileAttribute tempAttr = getAttributePrivate(name);
            attr=new ProfileAttribute();
		    attr.setName(name);
			if (qualifier == READ) {
                e = tempAttr.getReadPermission();
        	} else if (qualifier == WRITE) {
                e = tempAttr.getWritePermission();
        	} else {
            	throw new ProfileException(((String) ProfileBundle.getString(
                    "109")), 109);
        	}
        }

	    // The enumeration is copied into a Vector so contains and add can be used. A null list
	    // leaves v empty.
	    v.clear();
        if (e != null) {
            while ((e != null) && (e.hasMoreElements())) {
                v.add(e.nextElement());
            }
        }

        // now check to see if role is already in the list
        if (!v.contains(role)) { // role not in list
            // For example, current [a, b] and role c stage [a, b, c]. If the role is a, nothing is
            // stored, and when no entry was staged before, none is made.
            v.add(role);  

	        if (qualifier == READ) {
	            attr.setReadPermission(v.elements());
	        } else if (qualifier == WRITE) {
	            attr.setWritePermission(v.elements());
	        }
            modAttHash.put(name,attr);
		}

        return;
    }    

    /**
     * The privilege form of grantAttributePermission. It uses modPrivHash and getPrivilegePrivate,
     * the same fallback to the current list, and the same duplicate rule.
     */
    public void grantPrivilegePermission(String name, int qualifier, 
        String role) throws ProfileException {
        ProfilePrivilege priv = null;
        Vector v = new Vector();
        Enumeration e = null;
		// A staged privilege is reused, and its list is read from the current privilege only when
		// the staged list is null.
		if (modPrivHash.containsKey(name)) {
		    priv=(ProfilePrivilege) modPrivHash.get(name);
			if (qualifier == READ) { 
            	e = priv.getReadPermission();
			} else if (qualifier == WRITE) {
            	e = priv.getWritePermission();
        	} else {
            	throw new ProfileException((String) ProfileBundle.getString(
                     "109"), 109);
        	}
			
			if (e == null) {
            	ProfilePrivilege tempPriv = getPrivilegePrivate(name);
                if (qualifier == READ) {
                    e = tempPriv.getReadPermission();
                } else if (qualifier == WRITE) {
                    e = tempPriv.getWritePermission();
                }
        	}
		} else {
			ProfilePrivilege tempPriv = getPrivilegePrivate(name);
	        priv=new ProfilePrivilege();
		    priv.setName(name);
			if (qualifier == READ) { 
            	e = tempPriv.getReadPermission();
			} else if (qualifier == WRITE) {
            	e = tempPriv.getWritePermission();
        	} else {
            	throw new ProfileException((String)ProfileBundle.getString(
                     "109"), 109);
        	}
        }

		v.clear(); 
        if (e != null) {
            while ((e != null) && (e.hasMoreElements())) {
                v.add(e.nextElement());
            }
        }

        // now check to see if role is already in the list
        if (!v.contains(role)) { // role not in list
            // Only a new role changes the list. For example, [r1] plus r2 stages [r1, r2], while
            // adding r1 again stages nothing.
            v.add(role);  

	        if (qualifier == READ) {
	            priv.setReadPermission(v.elements());
	        } else if (qualifier == WRITE) {
	            priv.setWritePermission(v.elements());
	        }
            modPrivHash.put(name,priv);
		}

        return;
    }    

    /**
     * Determines whether a profile exists for a given user in a domain.
     * @param sess The session.
     * @param domain Name of the domain.
     * @param user Name of the user.
     * @return Whether profile exists or not, true if profile exists
     * else false.
     */
    public static boolean isUserExists(Session sess, 
	String domain, String user) {
	// Builds the path "/" + domain + "/" + user. For example, domain d1 and user u1 give "/d1/u1",
	// which is passed on to Profile.isProfileExists.
	String dn = (new StringBuffer()).append("/").append(
		domain).append("/").append(user).toString();
	return Profile.isProfileExists(sess, dn, 9);
    }

    /**
     * Removes every copy of role from the read or write permission list and always stages the
     * result, even when the role was not present. The list is found the same way as in
     * grantAttributePermission.
     */
    public void removeAttributePermission(String name, int qualifier, 
        String role) throws ProfileException {
        ProfileAttribute attr = null;
        Vector v = new Vector();
        Enumeration e = null;
        boolean found = false;
        if (modAttHash.containsKey(name)) {
            attr=(ProfileAttribute) modAttHash.get(name);
			if (qualifier == READ) { 
            	e = attr.getReadPermission();
			} else if (qualifier == WRITE) {
	            e = attr.getWritePermission();
        	} else {
            	throw new ProfileException((String)ProfileBundle.getString(
                     "109"), 109);
        	}
			
			if (e == null) {
            	ProfileAttribute tempAttr = getAttributePrivate(name);
            	if (qualifier == READ) {
                	e = tempAttr.getReadPermission();
            	} else if (qualifier == WRITE) {
                	e = tempAttr.getWritePermission();
                }
        	}
        } else {
			ProfileAttribute tempAttr = getAttributePrivate(name);
  	        attr=new ProfileAttribute();
		    attr.setName(name);
			if (qualifier == READ) { 
            	e = tempAttr.getReadPermission();
			} else if (qualifier == WRITE) {
            	e = tempAttr.getWritePermission();
        	} else {
            	throw new ProfileException((String)ProfileBundle.getString(
                     "109"), 109);
        	}
        }

		v.clear(); 
        if (e != null) {
            // Each element is cast to String and compared with equals. found is reset after each
            // element, so only the matching ones are dropped. For example, [a, b, a] without a
            // gives [b].
            while (e.hasMoreElements()) {
		      String s = (String) e.nextElement();
		      if (s.equals(role)) { // found role
                found = true;
              }

              if (!found)
			    v.add(s); 
		      found = false;
            }
        }

        // An empty result is stored as a list holding one empty string, so removing a from [a]
        // stores [""].
        if (v.size() <=0)
            v.add("");

	    if (qualifier == READ) {
            attr.setReadPermission(v.elements());
        } else if (qualifier == WRITE) {
            attr.setWritePermission(v.elements());
        }
        modAttHash.put(name,attr);
    }    

    /**
     * The privilege form of removeAttributePermission. It drops every match, stages the result
     * even if nothing was removed, and stores [""] when nothing remains.
     */
    public void removePrivilegePermission(String name, int qualifier, 
        String role) throws ProfileException {
        ProfilePrivilege priv = null;
        Vector v = new Vector();
        Enumeration e = null;
        boolean found = false;
        if (modPrivHash.containsKey(name)) {
            priv=(ProfilePrivilege) modPrivHash.get(name);
			if (qualifier == READ) {
            	e = priv.getReadPermission();
        	} else if (qualifier == WRITE) {
            	e = priv.getWritePermission();
        	} else {
            	throw new ProfileException((String)ProfileBundle.getString(
                     "109"), 109);
			}

            if (e == null) {
                ProfilePrivilege tempPriv = getPrivilegePrivate(name);
                if (qualifier == READ) {
                    e = tempPriv.getReadPermission();
                } else if (qualifier == WRITE) {
                    e = tempPriv.getWritePermission();
                }
        	}
        } else {
			ProfilePrivilege tempPriv = getPrivilegePrivate(name);
	        priv=new ProfilePrivilege();
		    priv.setName(name);
			if (qualifier == READ) { 
            	e = tempPriv.getReadPermission();
			} else if (qualifier == WRITE) {
		        e = tempPriv.getWritePermission();
			} else {
            	throw new ProfileException(((String) ProfileBundle.getString(
                     "109")), 109);
        	}
        }
        
		v.clear(); 
        if (e != null) {
            while (e.hasMoreElements()) {
		      String s = (String) e.nextElement();
		      if (s.equals(role)) { // found role
                found = true;
	          }

              if (!found)
			    v.add(s); 
		      found = false;
            }
       }

       if (v.size() <=0)
           v.add("");

       if (qualifier == READ) {
            priv.setReadPermission(v.elements());
       } else if (qualifier == WRITE) {
            priv.setWritePermission(v.elements());
       }
       modPrivHash.put(name,priv);
       return;
    }    

    /**
     * Sets a privilege's allow or deny list from e and marks the privilege as a list privilege
     * (type 1) by the end.
     */
    public void setPrivilege(String name, int qualifier, 
        Enumeration e, int operation) throws ProfileException {
        ProfilePrivilege priv = null;
        Vector v = new Vector();
		Enumeration tmpenum = null;
        boolean found = false;
        // operation 6 replaces the list, 4 deletes from it, 5 appends to it
        if (operation == 6) {
            // A replace does not look up the current privilege, check its type or check the
            // qualifier. It copies e as given and reuses the staged entry or makes one with only
            // the name.
            if (modPrivHash.containsKey(name)) {
                priv=(ProfilePrivilege) modPrivHash.get(name);
            } else { 
                priv = new ProfilePrivilege();
                priv.setName(name);
            }

            if (ProfileUtils.pDebug.debugEnabled()) {
                ProfileUtils.pDebug.message("ProfileAdmin.setPrivilege:" +
                    "in new operation");
            }

		    while (e.hasMoreElements()) { 
			    v.add((String) e.nextElement());
		    }
        } else {
            // Delete and append need the current list. A privilege of type 0 (boolean) throws 115,
            // and a qualifier other than ALLOW or DENY throws 114.
            if (modPrivHash.containsKey(name)) {
                priv=(ProfilePrivilege) modPrivHash.get(name);
                if (priv.getType() == 0) {
                    throw new ProfileException((String) ProfileBundle
                         .getString("115"), 115);
				}

			    if (qualifier == ALLOW) { 
                    tmpenum = priv.getAllowList();
				} else if (qualifier == DENY) {
                    tmpenum = priv.getDenyList();
				} else {
                    throw new ProfileException((String) ProfileBundle.getString(
                         "114"), 114);
			    }

                // A staged entry with a null list falls back to the current privilege's list, the
                // same as in the permission methods.
                if (tmpenum == null) {
                    ProfilePrivilege tempPriv = getPrivilegePrivate(name);
                    if (qualifier == ALLOW) {
                        tmpenum = tempPriv.getAllowList();
                    } else if (qualifier == DENY) {
                        tmpenum = tempPriv.getDenyList();
                    }
                }
            } else { 
		        // With no staged entry, the type and list are read from the current privilege, but
		        // the entry that is staged is new and holds only the name.
		        ProfilePrivilege tempPriv = getPrivilegePrivate(name);
	            if (tempPriv.getType() == 0) {
                    throw new ProfileException((String) ProfileBundle
                         .getString("115"), 115);
			    }

				if (qualifier == ALLOW) {
           	        tmpenum = tempPriv.getAllowList();
				} else if (qualifier == DENY) {
                    tmpenum = tempPriv.getDenyList();
        	    } else {
            	    throw new ProfileException((String)ProfileBundle.getString(
                         "114"), 114);
			    }
        		priv=new ProfilePrivilege();
		        priv.setName(name);
            }

            if (operation == 4) {
                if (ProfileUtils.pDebug.debugEnabled()) {
                    ProfileUtils.pDebug.message("ProfileAdmin.setPrivilege:" +
                        "in delete operation");
                }

                // if this operation is delete delete the role(s)
                // only if it is found in the enumerated role list
                Vector dVec = new Vector();
		        // The roles to delete are collected first, because each current element has to be
		        // checked against all of them.
		        while (e.hasMoreElements()) { 
                    String s = (String) e.nextElement();
				    dVec.add(s);
		        }

		        // Now we have a Vector called dVec that contains the strings
	            // which need to be deleted from the list
			    while ((tmpenum != null) && (tmpenum.hasMoreElements())) {
                    String s = (String) tmpenum.nextElement();
	                for (int index = 0; index < dVec.size(); index++) {
	                	if (s.equals((String) dVec.elementAt(index))) {
		                      found = true;
					    }
					}

		            if (!found) // not marked for deletion, keep it
                        v.add(s);
					found = false;
                }
            } else if (operation == 5) {
                if (ProfileUtils.pDebug.debugEnabled()) {
                    ProfileUtils.pDebug.message("ProfileAdmin.setPrivilege:in append"
                        + " operation");
                }

                // here we need to populate the vector with the new stuff
                while ((tmpenum != null) && (tmpenum.hasMoreElements())) {
                    String s = (String) tmpenum.nextElement();
                    v.add(s);
                }

                while (e.hasMoreElements()) {
                    v.add((String) e.nextElement());
                }
            }
		}

		// An empty result, from deleting every role or from an operation other than 4, 5 or 6, is
		// stored as [""].
		if (v.size() <=0)
			v.add("");

		// Only ALLOW or DENY sets a list. The type is set to 1 after that, so getPrivilegeType
		// then reports LIST.
		if (qualifier == ALLOW) {
            priv.setAllowList(v.elements());
		} else if (qualifier == DENY) {
           priv.setDenyList(v.elements());
		}
		priv.setType(1);
	    modPrivHash.put(name,priv);
    }    

    /**
     * Sets a boolean access right and marks the privilege as type 0. A staged or current privilege
     * of type 1 (list) throws 115, so the setPrivilege forms for lists and for booleans cannot
     * change one privilege into the other.
     */
    public void setPrivilege(String name, boolean value)
        throws ProfileException {
        ProfilePrivilege priv = null;
	    if (modPrivHash.containsKey(name)) {
            priv=(ProfilePrivilege) modPrivHash.get(name);
	        if (priv.getType() == 1) {
        	    throw new ProfileException((String) ProfileBundle.getString
                     ("115"), 115);
        	}
        } else { 
			// Only the type check reads the current privilege. The staged entry is new and carries
			// just the name and the access right.
			ProfilePrivilege tempPriv = getPrivilegePrivate(name);
            if (tempPriv.getType() == 1) {
                throw new ProfileException((String) ProfileBundle.getString
                     ("115"), 115);
	        }
        	priv=new ProfilePrivilege();
            priv.setName(name);
	    } 
        priv.setAccessRight(value);
		priv.setType(0);
		modPrivHash.put(name,priv);
        return;
    }

    /**
     * Sets the remote flag. Unlike the other setters, when nothing is staged it stages the object
     * from getAttributePrivate itself, not a new one holding only the name.
     */
    public void setRemoteFlag(String name, boolean remote) 
        throws ProfileException {
        ProfileAttribute attr = null;
        if (modAttHash.containsKey(name)) {
            attr=(ProfileAttribute) modAttHash.get(name);
        } else {
            attr = getAttributePrivate(name);
        }
        attr.setRemoteFlag(remote);
        modAttHash.put(name,attr);
    }
}
