/*
 * Accumulates the attribute text of one command element in a StringBuilder. Each add or append
 * call writes one space-led name="value" pair in call order, and toXml returns everything written
 * so far. The commands shown create a fresh writer for each buildArgs call.
 */
package com.torrazo.richclient.command;

import com.prirara.java.elemnts.Holder;
import com.torrazo.richclient.data.MGDataRegistry;
import com.torrazo.support.MagicConstants.LocateMode;

import java.util.Map;

class CommandXmlWriter {
    StringBuilder buffer = new StringBuilder();

    public String toXml() {
        return buffer.toString();
    }
    
    public void addTaskId(String taskId) {
        // The attribute holds the name that MGDataRegistry resolves for the id, not the raw id.
        appendAttribute("taskid", 
                MGDataRegistry.getInstance().resolveName(taskId));
    }

    public void addFieldId(int fieldId) {
        appendIntAttribute("fieldid", fieldId);
    }

    public void addDitIndex(int ditIndex) {
        // Integer.MIN_VALUE marks an unset index and writes nothing; any larger value is written.
        if ( ditIndex > Integer.MIN_VALUE )
            appendIntAttribute("ditidx", ditIndex);
    }

    public void addCacheFiles(Map<String, String> cacheFiles, Holder<Boolean> holder){

        // Only a non-empty map sets the holder to true, writes the preprocess flag and closes the
        // start tag. It then adds one cacheFileInfo child per entry in the map's iteration order
        // and ends with the closing tag's text, up to but not including its '>'. A null or empty
        // map writes nothing and leaves the holder unchanged.
        if  (cacheFiles != null && cacheFiles.size() > 0 ) {
            holder.value = true;
            buffer.append(" shouldPreProcess=\"Y\"");
            buffer.append(">\n"); //Start node

            for (Map.Entry<String, String> pair : cacheFiles.entrySet())  {
                buffer.append("      <").append("cacheFileInfo ");
                buffer.append("serverPath" + "=\"" + pair.getKey() + "\" ");
                buffer.append("timeStamp" + "=\"" + pair.getValue() + "\"");

                buffer.append("/>\n");
            }
            buffer.append("   </command");
        } // Closes the command node only when cache file entries were written
    }

    public void addRealRefresh(LocateMode realRefresh) {
        // LocateMode.NONE means no attribute; any other mode is written by its numeric code.
        if (realRefresh != LocateMode.NONE) {
            appendIntAttribute("realRefresh", realRefresh.getCode());
        }
    }

    public void addMagicEvent(int magicEvent) {
        appendIntAttribute("magicevent", magicEvent);
    }

    public void addCloseSubformOnly(boolean closeSubformOnly) {
        // Written only when true; false adds nothing.
        if (closeSubformOnly) {
            appendAttribute("closeSubformOnly", "1");
        }
		
	}

	public void addKey(int keyValue) {
        appendIntAttribute("key", keyValue);
	}
	

    public void appendAttribute(String name, String value) {
        // Values are written as given with no escaping, so callers escape where needed; through
        // string concatenation a null value becomes the text null.
        buffer.append(" " + name + "=\"" + value + "\"");
    }

    public void appendIntAttribute(String name, int value) {
        buffer.append(" " + name + "=\"" + value + "\"");
    }

    public void appendCharAttribute(String name, char value) {
        buffer.append(" " + name + "=\"" + value + "\"");
    }

}
