/*
 * Maps single-character row operation codes to constants, with fromCode returning null for unknown
 * codes.
 */
package com.torrazo.unipaas.management.data;

import android.util.SparseArray;

/*
 * Operations that can be done on a row, by their character code.
 */
public enum RowOperation {
	UPDATE('u'), INSERT('i'), DELETE('d'), NONE(' ');
	
   private static SparseArray<RowOperation> byCode;
   
   /**
    * Enum constants are built before static initializers run, so the map is created lazily for the
    * constructors to register into.
    */
   private static SparseArray<RowOperation> getByCodeMap() {
      if (byCode == null) {
         synchronized (RowOperation.class) {
            if (byCode == null) {
               byCode = new SparseArray<RowOperation>();
            }
         }
      }
      return byCode;
   }

   private int code;

   private RowOperation(int code) {
      this.code = code;
      getByCodeMap().put(code, this);
   }
   
   public int getCode() {
      return code;
   }
   
   public static RowOperation fromCode(int code) {
      return getByCodeMap().get(code);
   }
}
