/*
 * Holds an optional byte array with a zero marker: any zero value equals any other zero value and
 * hashes to 0, while non-zero values compare and hash by their bytes. setBytes stores its own copy
 * and clears the marker; allocate makes an array of the given length but leaves the value marked
 * zero.
 */
package com.torrazo.richclient.j.d.model;

import android.util.Xml;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class ByteValue {
		
		boolean isZero;
		
		byte[] bytes;
		
		public ByteValue(boolean isZero) {
			if (isZero)
				this.setZero();
		}
		
		public ByteValue() {
		}

		/**
		 * For a non-zero source, setBytes copies the array again, so the copy owns separate
		 * storage; a zero copy keeps bytes null even if the source had allocated an array.
		 */
		public ByteValue copy() {
			ByteValue copy = new ByteValue(isZero);
			if (!isZero()) {
				copy.setBytes(bytes);
			}
			return copy;
		}

		public byte[] getBytes() {
			return bytes;
		}

		public boolean isZero() {
			return isZero;
		}

		public void setZero() {
			isZero = true;
		}
		
		public void setBytes(byte[] bytes) {
			this.bytes = new byte[bytes.length];
			
			for (int i = 0; i < bytes.length; ++i)
				this.bytes[i] = bytes[i];
			
			isZero = false;
		}

		public void allocate(int length) {
			bytes = new byte[length];
			isZero = true;
		}

		@Override
		public boolean equals(Object object) {
			// object must be a non-null ByteValue, because it is cast and then read before any
			// type or null check.
			ByteValue other = (ByteValue)object;
			
			if (super.equals(object))
				return true;
			
			if (this.isZero != other.isZero)
				return false;
			
			if (isZero)
				return true;
			
			if (bytes.length != other.bytes.length)
				return false;
			
			for (int i = 0; i < bytes.length; ++i)
				if (bytes[i] != other.bytes[i])
					return false;
			
			return true;
		}

		@Override
		public int hashCode() {
			return isZero ? 0 : Arrays.hashCode(bytes);
		}

		@Override 
		public String toString() {
			String byteValue = null;

			try {
				// Decodes each byte as US-ASCII; if that charset lookup fails, the trace is
				// printed and null is returned.
				byteValue = isZero ? "Zero" : new String(bytes, 0, bytes.length, Xml.Encoding.US_ASCII.toString());
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			return byteValue;
		}
	}
