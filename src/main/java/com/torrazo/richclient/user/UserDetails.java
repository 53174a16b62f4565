package com.torrazo.richclient.user;

import com.torrazo.markup.XmlCursor;
import com.torrazo.richclient.ClientManager;

import java.util.ArrayList;

/**
 * The logged-in user, as the server sends it in
 * &lt;userDetails userid="..." username="..." userinfo="..." /&gt;.
 */
public class UserDetails {

    private static UserDetails instance;

    private String userId = "";
    private String userName = "";
    private String userInfo = "";

    public static synchronized UserDetails getInstance() {
        if (instance == null) {
            instance = new UserDetails();
        }
        return instance;
    }

    /**
     * Forgets the user, for the next session.
     */
    public static synchronized void reset() {
        instance = null;
    }

    /**
     * Reads the &lt;userDetails&gt; element the text buffer is on.
     */
    public void fillData() {
        XmlCursor textBuffer = ClientManager.getInstance().getTextBuffer();
        int endIdx = textBuffer.getText().indexOf("/>", textBuffer.getPosition());
        String tag = textBuffer.readText(endIdx);
        ArrayList<String> tokens = XmlCursor.splitTokens(tag.substring(tag.indexOf("userDetails") + "userDetails".length()), "\"");

        for (int i = 0; i + 1 < tokens.size(); i += 2) {
            String value = XmlCursor.unescape(tokens.get(i + 1));
            if (tokens.get(i).equals("userid")) {
                userId = value;
            } else if (tokens.get(i).equals("username")) {
                userName = value;
            } else if (tokens.get(i).equals("userinfo")) {
                userInfo = value;
            }
        }
        textBuffer.setPosition(endIdx + "/>".length());
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserInfo() {
        return userInfo;
    }
}
