package cz.talretro.service;

/**
 * Chyba zpracovani, kterou ma videt uzivatel.
 */
public class WSBusinessException extends Exception
{
  /**
   * Kept fixed so serialized instances stay compatible when the class changes.
   */
  private static final long serialVersionUID = 1L;

  public WSBusinessException(String message)
  {
    super(message);
  }
}
