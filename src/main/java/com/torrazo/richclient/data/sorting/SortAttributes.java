/*
 * Plain holder for one sort key: a numeric id and a direction flag, both set through setters.
 */
package com.torrazo.richclient.data.sorting;

public class SortAttributes {
   private int id;
   private boolean ascending;

   public int getId() {
      return id;
   }

   public void setId(int id) {
      this.id = id;
   }

   public boolean isAscending() {
      return ascending;
   }

   public void setAscending(boolean ascending) {
      this.ascending = ascending;
   }
}
