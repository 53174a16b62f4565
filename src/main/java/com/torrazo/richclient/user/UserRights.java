package com.torrazo.richclient.user;

/**
 * The rights of the logged-in user, as the server sends them in
 * &lt;userRights val="..." /&gt;: entries "ctlIdx,rightIdx" separated by ';',
 * one for each right the user holds in the component of ctlIdx.
 */
public class UserRights {

    private String rights = "";

    public void setRights(String rights) {
        this.rights = rights;
    }

    /** @return whether the user holds the right of the given index in the component of ctlIdx */
    public boolean isFlagSet(int ctlIdx, int rightIdx) {
        return isGranted(ctlIdx, String.valueOf(rightIdx));
    }

    /** @return whether the user holds the right, given by its index or its name, in the component of ctlIdx */
    public boolean isGranted(int ctlIdx, String right) {
        String entry = ctlIdx + "," + right.trim();
        for (String item : rights.split(";"))
            if (item.trim().equalsIgnoreCase(entry))
                return true;
        return false;
    }
}
