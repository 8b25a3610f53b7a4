package app.util;

/**
 * Checked, so callers of encode and decode must catch or declare it. Punycode throws it with one
 * of the two messages below.
 */
public class PunycodeException extends Exception {

  /**
   * Bad input can occur either in encode() or decode() if the
   * input character sequence contains codepoints not represented
   * in the Punycode alphabet.
   */
  public static String BAD_INPUT_MESSAGE   = "Bad input.";

  /**
   * OVERFLOW occurs if the input sequence is so long that the
   * codepoints don't fit in an int.
   */
  public static String OVERFLOW_MESSAGE = "Overflow.";


  /**
   *  Creates a <code>PunycodeException</code> object.
   */
  public PunycodeException(String mesg)  {
    super(mesg);
  }
}
