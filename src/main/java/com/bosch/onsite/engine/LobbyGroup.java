/*
 * Holds a group's numeric id and name, both package-private.
 */
package com.bosch.onsite.engine;

public class LobbyGroup {
	int mId;
	String mName;
}
