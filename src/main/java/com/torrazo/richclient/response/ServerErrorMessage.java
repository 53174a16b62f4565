package com.torrazo.richclient.response;

import com.prirara.java.elemnts.StringHelper;
import com.torrazo.markup.XmlCursor;
import com.torrazo.richclient.session.ServerConnection;
import com.torrazo.support.DeviceInfo;

import java.util.HashMap;

/**
 * An error reply of the server (the body after &lt;RIA_ERROR_RESPONSE&gt;,
 * de-scrambled), in the same element style as the handshake reply:
 * 
 * <pre>
 * &lt;xmlerr&gt;
 *   &lt;ErrorCode&gt;-197&lt;/ErrorCode&gt;
 *   &lt;ErrorMessage&gt;Context 17 is not available&lt;/ErrorMessage&gt;
 * &lt;/xmlerr&gt;
 * </pre>
 * 
 * The message uses the XmlCursor escapes (\l for '&lt;' and so on); a missing
 * code is 0.
 */
public class ServerErrorMessage {

    private final ServerConnection connection;
    private final int errorCode;
    private final String message;

    public ServerErrorMessage(ServerConnection connection, String response) {
        this.connection = connection;
        HashMap<String, String> values = SessionConfig.readValues(response);
        String code = values.get("ErrorCode");
        errorCode = StringHelper.isNullOrEmpty(code) ? 0 : XmlCursor.parseInteger(code);
        String text = values.get("ErrorMessage");
        message = (text == null) ? "" : XmlCursor.unescape(text);
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * @return the server's message followed by the server it came from
     */
    public String buildErrorText() {
        return message + DeviceInfo.LINE_SEPARATOR + DeviceInfo.LINE_SEPARATOR + connection.getBaseUrl();
    }
}
