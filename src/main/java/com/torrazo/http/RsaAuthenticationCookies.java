/*
 * Parses a configuration string of name=value pairs into three cookie settings. The constructor
 * that takes a string requires all three of InitialCookieName, AuthenticationCookieName and
 * DomainName, and throws otherwise.
 */
package com.torrazo.http;

import com.prirara.java.elemnts.StringHelper;
import com.torrazo.support.Logger;

public class RsaAuthenticationCookies {
    private boolean pendingRedirect;
    private boolean sslRequired;
    private String initialCookieName;
    private String authenticationCookieName;
    private String domainName;
    private String emptyValue = "";


    public RsaAuthenticationCookies() {
        pendingRedirect = false;
        sslRequired = false;
    }


    public RsaAuthenticationCookies(String rsaCookies) {
        this();

        initialCookieName = getPairValue(rsaCookies, "InitialCookieName");
        authenticationCookieName = getPairValue(rsaCookies, "AuthenticationCookieName");
        domainName = getPairValue(rsaCookies, "DomainName");
        // An empty value such as "DomainName=" counts as missing, the same as an absent name.
        if (StringHelper.isNullOrEmpty(initialCookieName) || StringHelper.isNullOrEmpty(authenticationCookieName) || StringHelper.isNullOrEmpty(domainName)) {
            throw new RuntimeException("One or more of the following sub-properties are not set: InitialCookieName, AuthenticationCookieName, DomainName. They have to be defined inside a value string of the property RSACookies in execution.properties");
        }
    }


    private String extractNameValuePair(String nameValuePairs, String nameOfPairToExtract) {
        Logger.getInstance().logServer("RSAAuthenticationHandler.ExtractNameValuePair() started. nameValuePairs=" + nameValuePairs
                + ", nameOfPairToExtract=" + nameOfPairToExtract, new Object[0]);
        String pairToReturn = null;
        // Matches the first place the name appears anywhere in the string, not only at the start
        // of a pair.
        int startIndex = nameValuePairs.indexOf(nameOfPairToExtract);
        if (startIndex > -1) {
            // Assuming the deliminator is ';' or ','
            int endIndex = nameValuePairs.indexOf(';', startIndex);
            if (endIndex <= -1) {
                endIndex = nameValuePairs.indexOf(',', startIndex);
            }

            // With no delimiter after the name, the pair runs to the end, e.g. "a=1;DomainName=c"
            // gives "DomainName=c".
            if (endIndex <= -1) {
                endIndex = nameValuePairs.length();
            }

            // Same as substring(startIndex, endIndex): the name through its value, without the
            // delimiter.
            pairToReturn = nameValuePairs.substring(startIndex, startIndex + (endIndex - startIndex));
        }

        Logger.getInstance().logServer("RSAAuthenticationHandler.ExtractNameValuePair() finished, pairToReturn = " + pairToReturn, new Object[0]);

        return pairToReturn;
    }


    private String extractValue(String nameValuePair) {
        String value;
        int startIndex;
        startIndex = nameValuePair.indexOf('=');
        if (startIndex > -1) {
            // Everything after the first '=' is the value, trimmed of spaces; a pair without '='
            // yields null.
            value = nameValuePair.substring(startIndex + 1).trim();
        } else {
            value = null;
        }
        return value;
    }


    private String getPairValue(String nameValuePairs, String nameOfPairToExtract) {
        String pairValue = null;
        String pair = extractNameValuePair(nameValuePairs, nameOfPairToExtract);
        if (!StringHelper.isNullOrEmpty(pair)) {
            pairValue = extractValue(pair);
        }

        return pairValue;
    }
}
