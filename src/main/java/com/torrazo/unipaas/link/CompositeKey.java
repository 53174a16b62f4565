/*
 * Holds three strings that start out empty and joins them with underscores into one key; for
 * example "a", "b" and "c" give "a_b_c".
 */
package com.torrazo.unipaas.link;

public class CompositeKey {
	// ------------------------ FIELDS ------------------------

    public String first = new String(), second = new String(), third = new String();
    
    // ------------------------ METHODS ------------------------
        
    public String toString(){
        String ret=new String();
        ret+=this.first;
        ret+="_";
        ret+=this.second;
        ret+="_";
        ret+=this.third;
        return ret;
    }
}
