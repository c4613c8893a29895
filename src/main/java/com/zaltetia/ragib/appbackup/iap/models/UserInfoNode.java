/*
 * Immutable value for one parsed user: its id, its display name, and whether it was listed as
 * running when UserInfo parsed the user list.
 */
package com.zaltetia.ragib.appbackup.iap.models;

public class UserInfoNode {

    private final String uid;
    private final String name;
    private final boolean running_state;

    public UserInfoNode(String uid, String name, boolean running_state)
    {
        this.uid = uid;
        this.name = name;
        this.running_state = running_state;
    }

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public boolean isRunning() {
        return running_state;
    }
}
