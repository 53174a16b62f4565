/*
 * Reads a <sorts> block from the client's shared text buffer into an ordered list of
 * SortAttributes. parseSorts repeatedly reads the current tag name and hands it to parseSortTag,
 * which consumes one tag and moves the cursor on. The loop stops at </sorts> or when no tag name
 * is available. Each <sort .../> becomes one list entry, and its quoted attributes are filled in
 * by fillSortAttributes.
 */
package com.torrazo.richclient.data.sorting;

import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.data.Task;
import com.torrazo.support.Logger;
import com.torrazo.markup.XmlCursor;

import java.util.ArrayList;
import java.util.List;

/*
 * <pre>
 * 
 * {@code
 *   <sorts> 
 *     <sort id=.. dir="<A|D>"/>
 *     ...
 *     <sort id=.. dir="<A|D>"/>
 *   </sorts>
 * }
 * </pre>
 */

public class SortParser {

   /**
    * Sorts in the order their tags appear; getSort indexes into this list.
    */
   private final List<SortAttributes> sorts;

   public SortParser() {
      sorts = new ArrayList<SortAttributes>();
   }

   /**
    * Entry point to sort parsing.
    **/
   public void parseSorts(Task task) {
      XmlCursor textBuffer;

      textBuffer = ClientManager.getInstance().getTextBuffer();

      Boolean proceed = true;
      String tagName = textBuffer.getTagName();
      // Each pass must leave the cursor on the next tag so that getTagName sees a new name.
      while (proceed) {
         proceed = parseSortTag(textBuffer, tagName, task);
         tagName = textBuffer.getTagName(); // prepare next tag (if any)
      }
   }

   /**
    * Parse sort tag
    **/
   final public boolean parseSortTag(XmlCursor textBuffer, String tagName, Task task) {

      int endIdx;
      boolean retVal = false;

      // A null tag name ends parsing with false.
      if (tagName != null) {
         if (tagName.equals("sorts")) {// <sorts>
            // Skips just past the next '>' so the cursor lands on the first <sort> child.
            textBuffer.setPosition(textBuffer.getText().indexOf(">",
                  textBuffer.getPosition())
                  + 1);
         } else if (tagName.equals("sort")) {// <sort
            SortAttributes sort = new SortAttributes();
            // The entry is added before its "/>" is located, so a sort tag without one still
            // yields an entry with id 0 and ascending false.
            sorts.add(sort);
            endIdx = textBuffer.getText().indexOf("/>", textBuffer.getPosition());
            if (endIdx != -1 && endIdx < textBuffer.getText().length()) {
               // Moves the cursor past the word sort so that the following read starts at the
               // attributes.
               textBuffer.advance(textBuffer.readText(endIdx).indexOf("sort")
                     + "sort".length());
               // Splitting on double quotes is expected to give alternating names and values,
               // which fillSortAttributes reads in pairs.
               ArrayList<String> elements = XmlCursor.splitTokens(textBuffer.readText(endIdx),
                     "\"");

               fillSortAttributes(elements, sort);
               // Leaves the cursor just after "/>" for the next getTagName.
               textBuffer.setPosition("/>".length() + endIdx);
            }
         } else if (tagName.equals("/sorts")) {// </sorts>
            // The closing tag is consumed and false is returned, which stops the parseSorts loop.
            textBuffer.skipTag();
            return retVal;
         }
         // Any other non-null tag returns true, so parseSorts keeps looping.
         retVal = true;
      }
      return retVal;
   }

   private void fillSortAttributes(ArrayList<String> elements, SortAttributes sort) {
      String attrName, attrVal;

      // Reads elements as pairs: a name at an even index and its value at the next one.
      for (int attrIdx = 0; attrIdx < elements.size(); attrIdx += 2) {
         attrName = elements.get(attrIdx);
         attrVal = elements.get(attrIdx + 1);

         if (attrName.equals("id")) {
            sort.setId(XmlCursor.parseInteger(attrVal));
         }

         else if (attrName.equals("dir")) {// sort direction
            // Only "A" means ascending; every other dir value, "D" included, sets descending.
            if (attrVal.equals("A")) {// ascending
               sort.setAscending(true);
            } else { // descending
               sort.setAscending(false);
            }
         } else {
            // An unknown attribute is logged and skipped, and the loop goes on.
            Logger.getInstance().errorWithTrace(
                  String.format("Unrecognized attribute: '%1$s'", attrName));
         }
      }
   }

   final public SortAttributes getSort(int idx) {
      // An out-of-range index yields null instead of throwing.
      if (idx >= 0 && sorts != null && idx < sorts.size())
         return sorts.get(idx);

      return null;
   }

   final public int getSortCount() {
      return sorts == null ? 0 : sorts.size();
   }

   public void addSort(SortAttributes sort) {
      sorts.add(sort);
   }
}
