package com.torrazo.richclient.user;

/**
 * The rights of the logged-in user, as the server sends them in
 * &lt;userRights val="..." /&gt;.
 */
public class UserRights {

    private String rights = "";

    public void setRights(String rights) {
        this.rights = rights;
    }
}
