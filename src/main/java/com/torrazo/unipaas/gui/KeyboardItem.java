/*
 * Holds one keystroke: a key code, a modifier enum and two extra ints, state and extraData. Only
 * the key code and the modifier count when matches compares two items, and toString turns that
 * same pair into a short label such as "Ctrl+F3".
 */
package com.torrazo.unipaas.gui;

import com.torrazo.unipaas.ClientEventHub;
import com.torrazo.unipaas.gui.GuiEnums.KeyModifier;

public class KeyboardItem {

		/**
		 * Defaults to MODIFIER_NONE so items built with the no-argument constructor still have a
		 * modifier; the int fields default to 0.
		 */
		private KeyModifier modifier = KeyModifier.MODIFIER_NONE;
 
		private int extraData;
		private int state;
		private int keyCode; //code of the key

		public KeyboardItem()
		{
		}

		/**
		 * new keyboard item by information extracted from keyboard message
		 * @param extraData_
		 * @param keyCode_
		 * @param modifier_
		 * @param state_
		 */
		public KeyboardItem(int extraData_, int keyCode_, GuiEnums.KeyModifier modifier_, int state_)
		{
			extraData = extraData_;
			keyCode = keyCode_;
			modifier = modifier_;
			state = state_;
		}

		/**
		 * Only key code and modifier are set here, so extraData and state stay 0 from this().
		 */
		public KeyboardItem(int keyCode_, KeyModifier modifier_)
		{
			this();
			keyCode=keyCode_;
			modifier=modifier_;
		}

		public final int getKeyCode(){
			return keyCode;
		}

		public final KeyModifier getModifier(){
			return modifier;
		}

		public final int getState(){
			return state;
		}

		/**
		 * Check if two keyboard items match. The state & extraData fields are ignored here,ony the physical key & modifier are considered
		 * @param keyMsg
		 */
		public final boolean matches(KeyboardItem keyMsg)
		{
			// The same instance matches at once and null never matches; the modifier is compared
			// by reference, which is exact for enum constants.
			return this==keyMsg || ( keyMsg != null && keyCode==keyMsg.keyCode && modifier==keyMsg.modifier) ;
		}

		/**
		 * extra data passed along with the keystroke
		 */
		public final int getExtraData(){
			return extraData;
		}
		public final void setExtraData(int extraData){
			this.extraData=extraData;
		}
		
		 public String toString() {
				StringBuilder sb = new StringBuilder();
				
				// The field can equal only one modifier constant, so at most one prefix is
				// appended; MODIFIER_NONE and any other value add none.
				if (modifier.equals(GuiEnums.KeyModifier.MODIFIER_ALT))
					sb.append("Alt+");
				if (modifier.equals(GuiEnums.KeyModifier.MODIFIER_CTRL))
					sb.append("Ctrl+");
				if (modifier.equals(GuiEnums.KeyModifier.MODIFIER_SHIFT))
					sb.append("Shift+");
				if (modifier.equals(GuiEnums.KeyModifier.MODIFIER_SHIFT_CTRL))
					sb.append("Shift+Ctrl+");
				if (modifier.equals(GuiEnums.KeyModifier.MODIFIER_ALT_SHIFT))
					sb.append("Shift+Alt+");
				if (modifier.equals(GuiEnums.KeyModifier.MODIFIER_ALT_CTRL))
					sb.append("Alt+Ctrl+");
				
				// Worked example: keyCode 114 with MODIFIER_CTRL misses every case, falls into the
				// F-key range in default and gives "Ctrl+F3" (114-112+1=3); keyCode 53 gives the
				// digit 5.
				switch (keyCode) {
				case 8:
					sb.append("Back");
					break;
				case 9:
					sb.append("Tab");
					break;
				case 13:
					sb.append("Ent");
					break;
				case 27:
					sb.append("Esc");
					break;
				case 32:
					sb.append("Space");
					break;
				case 33:
					sb.append("PgUp");
					break;
				case 34:
					sb.append("PgDn");
					break;
				case 35:
					sb.append("End");
					break;
				case 36:
					sb.append("Home");
					break;
				case 37:
					sb.append("Left");
					break;
				case 38:
					sb.append("Up");
					break;
				case 39:
					sb.append("Rght");
					break;
				case 40:
					sb.append("Down");
					break;
				case 45:
					sb.append("Ins");
					break;
				case 46:
					sb.append("Del");
					break;
				default:
					// A code outside every case and range is only logged, so the result is just
					// the modifier prefix, or an empty string for MODIFIER_NONE.
					if (keyCode >= 112 && keyCode <= 123) // F1->F12 
						sb.append("F" + (keyCode-112+1));
					else if (keyCode >= 48 && keyCode <= 57) // 0->9
						sb.append(keyCode-48);
					else if (keyCode >= 65 && keyCode <= 90) // A->Z (65->90) 
						sb.append((char)(keyCode-65+65) + "");
					else
						ClientEventHub.logDebug(java.text.MessageFormat.format("in KeyboardItem.toString() unknown key code: {0}", keyCode));
					break;
				} 
				
				return sb.toString();
			}


	}
