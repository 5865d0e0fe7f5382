package cz.talretro.util;

import org.apache.commons.lang3.StringUtils;

/**
 * Nastroje pro praci s retezci.
 */
public final class WSStringUtils
{
  private WSStringUtils()
  {
  }

  /**
   * Odstrani diakritiku, napr. "Příliš žluťoučký kůň" na "Prilis zlutoucky kun".
   */
  public static String removeDiacritics(String value)
  {
    // Commons Lang strips the accents; a null value stays null.
    return StringUtils.stripAccents(value);
  }
}
