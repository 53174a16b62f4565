package com.torrazo.unipaas.management.data;

import com.torrazo.support.FieldTypes.FieldType;
import com.torrazo.unipaas.ClientManager;
import com.torrazo.unipaas.management.gui.Picture;
import com.torrazo.unipaas.management.scan.CharSource;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.zip.CRC32;

/**
 * The numeric value that fields, properties and expressions carry (numbers, dates as day serials, times as seconds).
 * Stored in SIZE bytes, written as 2 hex digits per byte: byte 0 holds the sign (0x80) and the base-100 exponent
 * biased by 64, bytes 1.. hold base-100 digits (0..99), most significant first, so that a value cut to its leading
 * bytes (the significant size sent to the server) and padded with zeros keeps its leading digits. A zero mantissa is
 * zero; zero is written with byte 0 = 0xFF. A value whose bytes are all 0 is empty (not set).
 */
public class NumericValue {
  private static final int SIZE = 20;
  private static final int DIGITS = 2 * (SIZE - 1);
  public final byte[] data = new byte[SIZE];

  public NumericValue() {
  }

  /** @param storage the value in its storage form (hex digits, possibly cut to the significant size) */
  public NumericValue(String storage) {
    for (int i = 0; i + 1 < storage.length() && i / 2 < SIZE; i += 2)
      data[i / 2] = (byte) Integer.parseInt(storage.substring(i, i + 2), 16);
  }

  public NumericValue(NumericValue other) {
    System.arraycopy(other.data, 0, data, 0, SIZE);
  }

  /** raw storage bytes */
  public NumericValue(byte[] raw) {
    System.arraycopy(raw, 0, data, 0, Math.min(raw.length, SIZE));
  }

  /** raw storage bytes held as shorts */
  public NumericValue(short[] raw, int offset, int length) {
    for (int i = 0; i < length && i < SIZE && offset + i < raw.length; i++)
      data[i] = (byte) raw[offset + i];
  }

  /** parses a displayed value: digits, the decimal separator and a negative sign; the mask's literals are skipped */
  public NumericValue(String text, Picture pic, int dbref) {
    String mask = pic.getBuffer();
    StringBuilder sb = new StringBuilder();
    boolean neg = false;
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (pic.getLiteralLength() > 0 && i < mask.length() && mask.charAt(i) > 31 && mask.charAt(i) == c)
        continue;
      if (c == '-')
        neg = true;
      else
        sb.append(c);
    }
    String rest = sb.toString();
    neg |= hasSign(rest, pic.getNegativeText(), pic.getPositiveText()) || hasSign(rest, pic.getNegativeSuffix(), pic.getPositiveSuffix());
    set(parse(rest, decimalSeparator()), neg);
  }

  private static boolean hasSign(String text, String sign, String positive) {
    sign = sign.trim();
    return sign.length() > 0 && !sign.equals(positive.trim()) && text.contains(sign);
  }

  private static CharSource env() {
    return ClientManager.getEnvSettings();
  }

  private static char decimalSeparator() {
    return env() == null || env().currentChar() == 0 ? '.' : env().currentChar();
  }

  private static char thousandsSeparator() {
    return env() == null || env().nextChar() == 0 ? ',' : env().nextChar();
  }

  // reads the digits and the first decimal separator of the text, ignoring other characters; a '-' makes it negative
  private static BigDecimal parse(String text, char decimal) {
    StringBuilder sb = new StringBuilder("0");
    boolean point = false, neg = false;
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c >= '0' && c <= '9')
        sb.append(c);
      else if (c == decimal && !point) {
        sb.append('.');
        point = true;
      } else if (c == '-')
        neg = true;
    }
    BigDecimal v = new BigDecimal(sb.toString());
    return neg ? v.negate() : v;
  }

  private BigDecimal big() {
    BigInteger m = BigInteger.ZERO;
    BigInteger hundred = BigInteger.valueOf(100);
    for (int i = 1; i < SIZE; i++)
      m = m.multiply(hundred).add(BigInteger.valueOf(data[i] & 0xFF));
    if (m.signum() == 0)
      return BigDecimal.ZERO;
    BigDecimal v = new BigDecimal(m).scaleByPowerOfTen(2 * ((data[0] & 0x7F) - 64) - DIGITS);
    return (data[0] & 0x80) != 0 ? v.negate() : v;
  }

  private void set(BigDecimal v, boolean negate) {
    set(negate ? v.negate() : v);
  }

  private void set(BigDecimal v) {
    java.util.Arrays.fill(data, (byte) 0);
    if (v.signum() == 0) {
      data[0] = (byte) 0xFF;
      return;
    }
    BigDecimal a = v.abs();
    int exp = Math.floorDiv(a.precision() - a.scale() + 1, 2);
    BigInteger m = a.scaleByPowerOfTen(DIGITS - 2 * exp).setScale(0, RoundingMode.DOWN).toBigInteger();
    for (int i = SIZE - 1; i > 0; i--) {
      BigInteger[] qr = m.divideAndRemainder(BigInteger.valueOf(100));
      data[i] = qr[1].byteValue();
      m = qr[0];
    }
    data[0] = (byte) ((v.signum() < 0 ? 0x80 : 0) | (exp + 64));
  }

  private static NumericValue of(BigDecimal v) {
    NumericValue n = new NumericValue();
    n.set(v);
    return n;
  }

  // ---------------------------------------------------------------- conversions

  public int getValue() {
    return big().intValue();
  }

  public int getInt() {
    return getValue();
  }

  public int toInt() {
    return getValue();
  }

  public int intValue() {
    return getValue();
  }

  public int getIntValue() {
    return getValue();
  }

  public int toUnsignedInt() {
    return big().abs().intValue();
  }

  public int getUnsignedInt() {
    return toUnsignedInt();
  }

  public double getDoubleValue() {
    return big().doubleValue();
  }

  public static NumericValue fromDouble(double d) {
    return of(BigDecimal.valueOf(d));
  }

  public void setValue(int value) {
    set(BigDecimal.valueOf(value));
  }

  public void setInt(int value) {
    setValue(value);
  }

  public void setFromInt(int value) {
    setValue(value);
  }

  /** sets the value from a decimal text written with the environment's decimal separator */
  public void setValue(String text) {
    set(parse(text, decimalSeparator()));
  }

  /** sets the value from a decimal text written with '.' */
  public void setFromString(String text) {
    set(parse(text, '.'));
  }

  /** @return the whole number that the text's leading digits make (blanks before them are skipped) */
  public int parseInt(String text) {
    int i = 0, res = 0;
    while (i < text.length() && text.charAt(i) == ' ')
      i++;
    boolean neg = i < text.length() && text.charAt(i) == '-';
    for (i += neg ? 1 : 0; i < text.length() && text.charAt(i) >= '0' && text.charAt(i) <= '9'; i++)
      res = res * 10 + text.charAt(i) - '0';
    return neg ? -res : res;
  }

  /** @return the storage form: SIZE bytes as upper-case hex digits */
  public String toStorageString() {
    StringBuilder sb = new StringBuilder(2 * SIZE);
    for (byte b : data)
      sb.append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xF, 16))).append(Character.toUpperCase(Character.forDigit(b & 0xF, 16)));
    return sb.toString();
  }

  public String toStorageValue() {
    return toStorageString();
  }

  public String getValueString() {
    return toStorageString();
  }

  public String toText() {
    return toStorageString();
  }

  public String getText() {
    return toStorageString();
  }

  public String toStorage() {
    return toStorageString();
  }

  /** @return the value as plain decimal text with '.' */
  public String toDecimalString() {
    BigDecimal v = big();
    return v.signum() == 0 ? "0" : v.stripTrailingZeros().toPlainString();
  }

  public String format(Picture pic) {
    return toDisplayValue(pic);
  }

  /**
   * Formats the value by a numeric picture: rounded to its decimals, grouped by thousands ('C'), the sign texts
   * around it, padded on the left ('P' char, or the leading sign 'L' before the padding),
   * all suppress chars if zero ('Z' char; 'N', read as getBlankIfZero, allows negatives), '*' in each place when it does not fit; the mask's literals stay,
   * except those left of the number, which take the padding.
   */
  public String toDisplayValue(Picture pic) {
    if (pic.getType() != FieldType.NUMERIC)
      return toDecimalString();
    String mask = pic.getBuffer();
    int len = Math.min(pic.getOutputLength(), mask.length()), slots = 0;
    for (int i = 0; i < len; i++)
      slots += mask.charAt(i) == 4 ? 1 : 0;
    BigDecimal v = big().setScale(pic.getFractionDigits(), RoundingMode.HALF_UP);
    char padChar = pic.getPadded() ? pic.getPadChar() : ' ';
    StringBuilder num = new StringBuilder();
    if (v.signum() == 0 && pic.getZeroSuppressed())
      num.append(fill(pic.getSuppressChar(), slots));
    else {
      String plain = v.abs().toPlainString();
      int point = plain.indexOf('.');
      String whole = point < 0 ? plain : plain.substring(0, point);
      if (pic.getIntegerDigits() == 0 && whole.equals("0"))
        whole = "";
      StringBuilder body = new StringBuilder(whole);
      if (pic.getCommaSeparated())
        for (int i = whole.length() - 3; i > 0; i -= 3)
          body.insert(i, thousandsSeparator());
      if (pic.getHasDecimal())
        body.append(decimalSeparator()).append(point < 0 ? "" : plain.substring(point + 1));
      boolean neg = v.signum() < 0;
      String prefix = neg ? pic.getNegativeText() : pic.getPositiveText();
      body.append(neg ? pic.getNegativeSuffix() : pic.getPositiveSuffix());
      int room = slots - prefix.length() - body.length();
      if (room < 0)
        num.append(fill('*', slots));
      else {
        String pad = fill(padChar, room);
        num.append(pic.getLeadingSign() ? prefix + pad : pad + prefix).append(body);
      }
    }
    StringBuilder out = new StringBuilder(len);
    boolean started = false;
    for (int i = 0, j = 0; i < len; i++) {
      char c = mask.charAt(i) == 4 ? num.charAt(j++) : started ? mask.charAt(i) : padChar;
      started |= mask.charAt(i) == 4 && c != padChar;
      out.append(c);
    }
    return out.toString();
  }

  private static String fill(char c, int n) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < n; i++)
      sb.append(c);
    return sb.toString();
  }

  // ---------------------------------------------------------------- state

  public boolean isZero() {
    return big().signum() == 0;
  }

  /** @return true if the value was never set (all its bytes are 0) */
  public boolean isEmpty() {
    for (byte b : data)
      if (b != 0)
        return false;
    return true;
  }

  public boolean isNegative() {
    return big().signum() < 0;
  }

  public int signum() {
    return big().signum();
  }

  /** empties the value */
  public void setNull() {
    java.util.Arrays.fill(data, (byte) 0);
  }

  public void setZero() {
    set(BigDecimal.ZERO);
  }

  public void reset() {
    setZero();
  }

  public void negate() {
    set(big().negate());
  }

  public void toAbsolute() {
    set(big().abs());
  }

  /** rewrites the value in its canonical storage form */
  public void normalize() {
    set(big());
  }

  /** @return a byte value 0..255 as the signed byte it stands for */
  public static int normalize(int b) {
    return b > 127 ? b - 256 : b;
  }

  /** cuts the decimals beyond the given count */
  public void truncate(int decimals) {
    set(big().setScale(Math.max(decimals, 0), RoundingMode.DOWN));
  }

  public void setDecimals(int decimals) {
    truncate(decimals);
  }

  public void setScale(int decimals) {
    truncate(decimals);
  }

  /** rounds half up to the given count of decimals */
  public void round(int decimals) {
    set(big().setScale(Math.max(decimals, 0), RoundingMode.HALF_UP));
  }

  public void roundTo(int decimals) {
    round(decimals);
  }

  /** keeps only the given count of whole digits (the lowest ones) */
  public void setWhole(int digits) {
    BigDecimal v = big();
    set(v.abs().remainder(BigDecimal.TEN.pow(Math.max(digits, 0))), v.signum() < 0);
  }

  /** keeps only the given count of significant digits */
  public void setLength(int digits) {
    set(digits > 0 ? big().round(new MathContext(digits, RoundingMode.DOWN)) : BigDecimal.ZERO);
  }

  // ---------------------------------------------------------------- arithmetic; a null operand gives null

  public static int compare(NumericValue a, NumericValue b) {
    if (a == null || b == null)
      return a == b ? 0 : (a == null ? -1 : 1);
    return a.big().compareTo(b.big());
  }

  public static NumericValue add(NumericValue a, NumericValue b) {
    return a == null || b == null ? null : of(a.big().add(b.big()));
  }

  public static NumericValue subtract(NumericValue a, NumericValue b) {
    return a == null || b == null ? null : of(a.big().subtract(b.big()));
  }

  public static NumericValue sub(NumericValue a, NumericValue b) {
    return subtract(a, b);
  }

  public static NumericValue multiply(NumericValue a, NumericValue b) {
    return a == null || b == null ? null : of(a.big().multiply(b.big()));
  }

  public static NumericValue mul(NumericValue a, NumericValue b) {
    return multiply(a, b);
  }

  /** division by zero gives zero */
  public static NumericValue divide(NumericValue a, NumericValue b) {
    if (a == null || b == null)
      return null;
    return of(b.isZero() ? BigDecimal.ZERO : a.big().divide(b.big(), new MathContext(DIGITS, RoundingMode.HALF_UP)));
  }

  public static NumericValue div(NumericValue a, NumericValue b) {
    return divide(a, b);
  }

  /** the remainder of the whole division, with the sign of a; modulo zero gives zero */
  public static NumericValue mod(NumericValue a, NumericValue b) {
    if (a == null || b == null)
      return null;
    return of(b.isZero() ? BigDecimal.ZERO : a.big().remainder(b.big()));
  }

  /** adds as floating point numbers */
  public static NumericValue addFloat(NumericValue a, NumericValue b) {
    return a == null || b == null ? null : fromDouble(a.getDoubleValue() + b.getDoubleValue());
  }

  // ---------------------------------------------------------------- bits of the whole value; bit numbers from 0

  private static NumericValue ofLong(long v) {
    return of(BigDecimal.valueOf(v));
  }

  private long bits() {
    return big().longValue();
  }

  public static NumericValue bitNot(NumericValue a) {
    return a == null ? null : ofLong(~a.bits());
  }

  public static NumericValue bitOr(NumericValue a, NumericValue b) {
    return a == null || b == null ? null : ofLong(a.bits() | b.bits());
  }

  public static NumericValue bitXor(NumericValue a, NumericValue b) {
    return a == null || b == null ? null : ofLong(a.bits() ^ b.bits());
  }

  /** 1 if all bits of the mask are set in a, else 0 */
  public static NumericValue checkAll(NumericValue a, NumericValue mask) {
    return a == null || mask == null ? null : ofLong((a.bits() & mask.bits()) == mask.bits() ? 1 : 0);
  }

  /** 1 if any bit of the mask is set in a, else 0 */
  public static NumericValue checkAny(NumericValue a, NumericValue mask) {
    return a == null || mask == null ? null : ofLong((a.bits() & mask.bits()) != 0 ? 1 : 0);
  }

  public static NumericValue getBit(NumericValue a, NumericValue bit) {
    return a == null || bit == null ? null : ofLong((a.bits() >> bit.getValue()) & 1);
  }

  public static NumericValue setBit(NumericValue a, NumericValue bit) {
    return a == null || bit == null ? null : ofLong(a.bits() | (1L << bit.getValue()));
  }

  public static NumericValue clearBit(NumericValue a, NumericValue bit) {
    return a == null || bit == null ? null : ofLong(a.bits() & ~(1L << bit.getValue()));
  }

  public static NumericValue isOdd(NumericValue a) {
    return a == null ? null : ofLong(a.bits() & 1);
  }

  public static NumericValue isEven(NumericValue a) {
    return a == null ? null : ofLong(1 - (a.bits() & 1));
  }

  // ---------------------------------------------------------------- checks and hashes

  /** @return true if the storage text is a value in its canonical storage form */
  public static boolean isValidNumber(String storage) {
    NumericValue n = new NumericValue(storage);
    return storage.length() % 2 == 0 && n.toStorageString().equals(of(n.big()).toStorageString());
  }

  /** @return the CRC-32 of the bytes */
  public static long hash(byte[] bytes) {
    CRC32 crc = new CRC32();
    crc.update(bytes);
    return crc.getValue();
  }

  public static long computeHash(byte[] bytes) {
    return hash(bytes);
  }
}
