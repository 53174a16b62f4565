/*
 * Identifies a cached image by name, scale and fallback flag; equals and hashCode both use all
 * three fields, so keys that compare equal also hash alike.
 */
package com.torrazo.controls;

// class definition for a key to image cache
public class ImageKey {
	public String name;
	public int scale = -1;
	public boolean fallback = true;
	
	public ImageKey(String key, int scale, boolean fallback) {
		name = key;
		this.scale = scale;
		this.fallback = fallback;
	}
    
    @Override
    public int hashCode() {
       // Folds each field in with multiplier 37; a null name adds 0. Example: null name, fallback
       // true, scale 2 gives ((23*37)*37+1)*37+2 = 1165058.
       int hashCode = 23;
       hashCode = hashCode * 37 + ((name != null) ? name.hashCode() : 0);
       hashCode = hashCode * 37 + ((fallback) ? 1 : 0);
       hashCode = hashCode * 37 + scale;
       
       return hashCode;
    }
    
    @Override
    public boolean equals(Object obj) {
       if (obj == null || (!(obj instanceof ImageKey)))
          return false;
       if (this == obj)
          return true;
       
       ImageKey key = (ImageKey)obj;
       return (scale == key.scale && fallback == key.fallback)
    		   && ((name == null && key.name == null) || name.equals(key.name));
    }
}
