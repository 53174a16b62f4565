package com.torrazo.unipaas.link;

import android.Manifest;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;

import com.prirara.java.elemnts.Holder;
import com.torrazo.core.CoreApplication;
import com.torrazo.unipaas.gui.GuiEnums;

import java.io.File;

public class UriLauncher {

    public static int launch(String uri, boolean reuseInstance, GuiEnums.WindowShowState showState,
            Holder<String> errorMsg) {
        int processId = -1;

        // Clean parameters
        if (uri == null)
            uri = "";

        String[] parts = null;
        if (uri.trim().length() > 0)
            parts = splitCommand(uri);

        try {
            if ((parts != null) && (parts.length > 0))
                dispatch(uri);
        } catch (Exception e) {
            errorMsg.value = e.getMessage();
        }
        return processId;
    }

    private static void dispatch(String uri) {
        String parts[] = uri.split(":");
        if ((parts != null) && (parts.length > 0)) {
            Intent intent = null;
            String protocol = parts[0].trim();
            String resourceSpecification = resolveUri(protocol, uri);
            if (protocol.equalsIgnoreCase("tel")) {
                // check for permission to make a phone call
				if (CoreApplication.getInstance().requestPermission(Manifest.permission.CALL_PHONE))
					intent = new Intent(Intent.ACTION_CALL, Uri.parse(resourceSpecification));
            } else if (protocol.equalsIgnoreCase("sms"))
                intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(resourceSpecification));

            else if (protocol.equalsIgnoreCase("mailto")) {
                // To send an e-mail message to a specific recipient, use the ACTION_SEND action, set the
                // MIME type to "text/plain", specify the e-mail address of the recipient with the
                // EXTRA_EMAIL key, and include the actual message in the EXTRA_TEXT field.
                MailTo mailTo = MailTo.parse(resourceSpecification);
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { mailTo.getTo() });
                intent.putExtra(android.content.Intent.EXTRA_SUBJECT, mailTo.getSubject());
                intent.putExtra(android.content.Intent.EXTRA_CC, new String[] { mailTo.getCc() });
                intent.putExtra(android.content.Intent.EXTRA_TEXT, mailTo.getBody());
            }
            else if (protocol.equalsIgnoreCase("pdf")) {
            	// open the pdf file through a uri from the file provider
            	intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                intent.setDataAndType(CoreApplication.getInstance().getUriFromFileProvider(intent, new File(parts[1].trim()) ),"application/pdf");
            }
            else {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(resourceSpecification));
			}
            if (intent != null) {
                CoreApplication.getInstance()
                        .currentActivity
                        .startActivity(intent);
            }
        }
    }

    private static String resolveUri(String protocol, String uri) {
        int startFile = uri.indexOf(":");
        if (startFile >= 0)
            uri = protocol + ":" + uri.substring(startFile + 1);
        return uri;
    }

    // return array:
    // [0]: resource type
    // [1]: resource specification
    public static String[] splitCommand(String resourceUidSpecification) {
        String parsed[] = new String[2];
        resourceUidSpecification = resourceUidSpecification.trim();
        int delimPos = -1; // position of delimiter character (start) between resource type and
                           // resource
        // specification
        if (resourceUidSpecification.charAt(0) == '"')
            // to support resourceUid specification as "Text with blanks"
            delimPos = resourceUidSpecification.indexOf('"', 1);
        if (delimPos == -1) {
            delimPos = resourceUidSpecification.indexOf(' ', 0);
        }
        if (delimPos == -1)
            delimPos = resourceUidSpecification.length() - 1;

        parsed[0] = resourceUidSpecification.substring(0, delimPos + 1 - 0).trim();
        parsed[1] = resourceUidSpecification.substring(delimPos + 1, resourceUidSpecification
                .length()).trim();
        return parsed;
    }
}
