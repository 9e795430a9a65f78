/*
 * Declares a registry of uids: add, remove, test membership, and list all entries as strings.
 */
package cn.galvevio.mb.storage;

import java.util.Set;

public interface UserFollowToSubStorage {
	public boolean registUserToFollow2Sub(long uid);
	public boolean unregistUserFromFollow2Sub(long uid);
	public boolean isUserInFollow2Sub(long uid);
	public Set<String> showFollow2SubList();

}
