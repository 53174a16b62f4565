package com.torrazo.richclient.files;

/**
 * Utils to select particular csv field
 */
public class CsvFieldExtractor {

   /*
    * Get field to parse according to selectFields parameter
    */
   public static String selectField(String csvLine, String selectFields, char instruction) {
      String field = "";
      // The position of instruction within selectFields picks the field index. For example,
      // selectFields "ab", instruction 'b' and line "x,y" give "y". When the instruction is absent
      // or past the last field, the result is "". split drops trailing empty fields.
      int pos = selectFields.indexOf(instruction);
      if (pos > -1) {
         String[] fields = csvLine.split(",");
         if (pos < fields.length) {
            field = fields[pos];
         }
      }
      return field;
   }
}
