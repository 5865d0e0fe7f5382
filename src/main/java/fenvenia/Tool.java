package fenvenia;

import cz.talretro.util.WSStringUtils;
import cz.talretro.xml.XSLTool;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.xml.bind.DatatypeConverter;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Zakladni nastroje pro transformaci.
 */
public final class Tool {

	private Tool() {
	}

	public static String formatDate(String date, String format) throws ParseException {
		if (date != null && !date.trim().isEmpty()) {
			// The "y-M-d" parser is lenient and ignores text after the date. So "2014-02-30" rolls
			// over to 2 March, and "2014-01-30+01:00" parses as 30 January.
			SimpleDateFormat dateF = new SimpleDateFormat("y-M-d", new Locale("cs_CZ"));
			Date dt = dateF.parse(date.trim());
			SimpleDateFormat outFormat = new SimpleDateFormat(format, new Locale("cs_CZ"));
			return outFormat.format(dt);
		}
		return "";
	}

	private static final Pattern DATE_PATTERN = Pattern.compile("[0-9][0-9][0-9][0-9]-[0-9][0-9]?-[0-9][0-9]?(\\+[0-9][0-9]?:[0-9][0-9])?");

	/**
	 * Prevede textovy retezec na datum ve formatu xsd:date (ISO-8601)
	 * napr 2014-01-30 nebo 2014-01-30+01:00
	 * @param date Vstupni retezec
	 * @param format Formát vstupního data podle SimpleDateFormat
	 * @return Datum v ISO-8601
	 */
	public static String parseDate(String date, String format) throws ParseException {
		if (date != null && !date.trim().isEmpty()) {
			SimpleDateFormat dateF = new SimpleDateFormat(format, new Locale("cs_CZ"));
			try {
				Date dt = dateF.parse(date.trim());
				Calendar c = Calendar.getInstance();
				c.setTime(dt);
				// printDate appends the default time-zone offset, e.g. "2014-01-30+01:00".
				return DatatypeConverter.printDate(c);
			}
			catch (ParseException e) {
				// datum zadane ve formatu ISO-8601 += casova zona (+01:00)
				if (DATE_PATTERN.matcher(date).matches()) {
					return date;
				}
				throw e;
			}
		}
		return "";
	}

	/**
	 * Vrati prvni den v mesici podle zadaneho data.
	 * @param date (ISO Format)
	 * @return
	 * @throws ParseException
	 */
	public static String firstDayOfMonth(String date) throws ParseException {
		Calendar c = Calendar.getInstance();
		SimpleDateFormat dateF = new SimpleDateFormat("y-M-d", new Locale("cs_CZ"));
		Date dt = dateF.parse(date.trim());
		c.setTime(dt);
		c.set(Calendar.DAY_OF_MONTH, 1);
		return DatatypeConverter.printDate(c);
	}

	/**
	 * Vrati posledni den v mesici podle zadaneho data.
	 * @param date
	 * @return
	 * @throws ParseException
	 */
	public static String lastDayOfMonth(String date) throws ParseException {
		Calendar c = Calendar.getInstance();
		SimpleDateFormat dateF = new SimpleDateFormat("y-M-d", new Locale("cs_CZ"));
		Date dt = dateF.parse(date.trim());
		c.setTime(dt);
		// getActualMaximum follows the month and leap years, e.g. "2016-02-10" gives the 29th.
		c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
		return DatatypeConverter.printDate(c);
	}
	
	/**
	 * @param date parseable string
	 * @param numberOfDays number of days that should be added
	 * @return the string date + numberOfDays
	 * @throws ParseException
	 */
	public static String addDays(String date, int numberOfDays) throws ParseException {
		Calendar c = Calendar.getInstance();
		SimpleDateFormat dateF = new SimpleDateFormat("y-M-d", new Locale("cs_CZ"));
		Date dt = dateF.parse(date.trim());
		c.setTime(dt);
		// Negative counts go backwards, and months and years roll over: "2014-01-30" plus 3 gives
		// 2 February.
		c.add(Calendar.DAY_OF_MONTH, numberOfDays);
		return DatatypeConverter.printDate(c);
	}

    /**
     * Chooses higher date of two of given
     *
     * @param date1 - first date
     * @param date2 - second date
     * @return String - higher date of two of given
     */
    public static String chooseHigherDate(String date1, String date2) throws ParseException {
        Calendar c1 = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();
        SimpleDateFormat dateF = new SimpleDateFormat("y-M-d", new Locale("cs_CZ"));
        Date dt = dateF.parse(date1.trim());
        c1.setTime(dt);
        dt = dateF.parse(date2.trim());
        c2.setTime(dt);
        // Equal dates return date2. The chosen argument is returned as given, untrimmed.
        return c1.after(c2) ? date1 : date2;
    }

    private static BigDecimal convertToBigDecimal(double value) {
        BigDecimal bigDecimal = new BigDecimal(value);
        // Rounding to six decimals first absorbs the binary error of the double. So 2.675, stored
        // slightly below, becomes 2.675000 and then rounds to 2.68 instead of 2.67.
        bigDecimal = bigDecimal.setScale(6, RoundingMode.HALF_UP);
        return bigDecimal;
    }

    public static String round(String numberStr, String digitsStr) {
        // Blank input returns "0" with no decimals, whatever digitsStr says.
        if (numberStr.trim().isEmpty()) {
            return "0";
        }

        double number = Double.parseDouble(numberStr.trim());
        return round(number, digitsStr);
    }
    /**
     * Zaokrouhlení s ohledem na vlastnost BigDecimal číst hodnoty na šestici platných míst.
     * @param number vstupní číslo
     * @param digitsStr ciselny retezec obsahujici pocet desetinnych mist za desetinnou carkou
     * @return zaokrouhlene cislo jako retezec
     */
    public static String round(double number, String digitsStr) {
        int digits = Integer.parseInt(digitsStr.trim());
        BigDecimal bd = convertToBigDecimal(number);

        // More than six digits only appends zeros, since the value already carries six decimals.
        bd = bd.setScale(digits, RoundingMode.HALF_UP);
        return bd.toPlainString();
    }

    /*
      Wrapper for round
     */
    public static String round2(double number, String digitsStr) {
        return round(number, digitsStr);
    }

    public static String parseMoney(String money) {
        // Only non-breaking spaces are removed, so "1 234,50" written with one gives "1234.50".
        // Ordinary inner spaces stay.
        return money.trim().replace(",", ".").replaceAll("\u00A0", "");
    }

    public static String parseMoney2(String money, boolean invert) {
        money = money.trim().replace(",", ".").replaceAll("\u00A0", "");
        if (money.isEmpty()) {
            return money;
        }
        // The input scale is kept, so "12.50" inverted gives "-12.50". Ordinary spaces or letters
        // make BigDecimal throw NumberFormatException.
        BigDecimal dd = new BigDecimal(money);
        if (invert) {
            dd = dd.multiply(new BigDecimal("-1"));
        }
        return dd.toString();
    }

    public static String formatMoney(String money) {
        return money.trim().replace(".", ",").replaceAll("\u00A0", "");
    }

    /**
     * Vraci aktualni datum ve formatu v XML.
     * @return The XML formatted date.
     */
    public static String currentDate() {
        Calendar c = Calendar.getInstance();
        return DatatypeConverter.printDate(c);
    }

    public static String toUpper(String text) {
        Locale l = new Locale("cs_CZ");
        return text.toUpperCase(l);
    }

    public static String padNumber(int width, String text) {
        text = text.trim().replace(".", ",");
        Long number = new Long(text);
        // Width is a minimum and the sign counts toward it: -42 with width 5 gives "-0042". Longer
        // numbers are not cut.
        return String.format("%0" + width + "d", number);
    }

    public static String toLower(String text) {
        Locale l = new Locale("cs_CZ");
        return text.toLowerCase(l);
    }

    public static int indexOf(String text, String pattern) {
        return text.indexOf(pattern);
    }

    public static int indexOf(String text, String pattern, int fromIndex) {
        return text.indexOf(pattern, fromIndex);
    }

    /**
     * Vrati podretezec.
     * @param text Vstupni text.
     * @param from Od pozice.
     * @return
     */
    public static String substring(String text, int from) {
        // A negative from still throws StringIndexOutOfBoundsException. Only positions at or past
        // the end give "".
        if (text.length() <= from) {
            return "";
        }
        return text.substring(from);
    }

    /**
     * Vrati podretezec.
     * @param text Vstupni text.
     * @param from Od pozice.
     * @param to Do pozice.
     * @return
     */
    public static String substring(String text, int from, int to) {
        if (text != null && text.length() > from) {
            if (to > text.length()) {
                to = text.length();
            }
            return text.substring(from, to);
        } else {
            return "";
        }
    }

    /*
      Wrapper for substring
     */
    public static String substring2(String text, int from, int to) {
        return substring(text, from, to);
    }

    /*
      Wrapper with check for invalid to index
     */
    public static String substring3(String text, int from, int to) {
        // -1 is what indexOf returns when nothing is found, so the substring then runs to the end
        // of text.
        if (to == -1) { // to index does not exist
            return substring(text, from);
        } else { // to index exists - call substring
            return substring(text, from, to);
        }
    }

    public static String formatToString(int value, String prefixChar, int length) {
        return formatToString(String.valueOf(value), prefixChar, length);
    }

    public static String formatToString(String value, String prefixChar, int length) {
        StringBuilder sb = new StringBuilder(String.valueOf(value));
        // prefixChar is inserted whole, so a longer prefix can overshoot: "7" with "ab" and 4
        // gives "abab7". Longer values are never cut.
        while (sb.length() < length) {
            sb.insert(0, prefixChar);
        }
        return sb.toString();
    }

    public static String removeDiacritics(String value) {
        return WSStringUtils.removeDiacritics(value);
    }

    public static boolean endsWith(String text, String suffix) {
        return text.endsWith(suffix);
    }

    /**
     * Podobne jako String.split ale s parametrem, ktery vrati nalezeny token na dane pozici.
     * @param text vstupni text
     * @param separator oddelovac
     * @param pos pozice
     * @return String
     */
    public static String split(String text, String separator, int pos) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        try {
            StringTokenizer st = new StringTokenizer(text, separator);
            // pos is zero-based and empty tokens are skipped, because every character of separator
            // is a delimiter and runs merge. So "a;;b" with pos 1 gives "b". pos equal to the
            // token count ends in NoSuchElementException and gives "".
            if (pos > st.countTokens()) {
                return "";
            }
            for ( int i = 0; i < pos; i++){
                st.nextToken();
            }
            return st.nextToken();
        } catch (NoSuchElementException e) {
            return "";
        }
    }

    public static String join(String first, String second, String sep) {
        if (first == null || first.trim().isEmpty()) {
            // If both are blank, second is returned as given, which may be null.
            return second;
        } else if (second == null || second.trim().isEmpty()) {
            return first;
        }
        return first + sep + second;
    }

    /**
     * Vraci true pokud input je cislo.
     * @param str The string.
     * @return boolean
     */
    public static boolean isNumber(String str) {
        if (str == null || str.isEmpty()) {
            return false;
        }
        try {
            // Double.valueOf also accepts forms like "NaN", "1e5" or "2d", but not a decimal comma
            // such as "1,5".
            Double.valueOf(str.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Vraci trimnuty string.
     * @param string The string.
     * @return string bez mezer na krajich
     */
    public static String trim(String string) {
        if (string == null || string.isEmpty()) {
            return "";
        }
        return string.trim();
    }

    /**
     * Odstrani na začátku čísla 0.
     * @param string The string.
     * @return string bez 0 na začátku
     */
    public static String trimText0(String string) {
        if (string == null || string.isEmpty()) {
            return "";
        }

        string = string.trim();
        // Every leading zero goes, so "000" gives "" and "0.5" gives ".5".
        while (string.startsWith("0")) {
            string = string.substring(1);
        }
        return string;
    }

    public static String vatToCode(String vat) {
        try {
            final double amount = Double.parseDouble(vat);
            // Zero maps to the first code and values up to and including 16.5 to the second.
            // Larger or unparseable values map to the third.
            if (amount == 0) {
                return "typSzbDph.dphOsv";
            } else if (amount <= 16.5) {
                return "typSzbDph.dphSniz";
            } else {
                return "typSzbDph.dphZakl";
            }
        } catch (NumberFormatException e) {
            return "typSzbDph.dphZakl";
        }
    }

    public static String br() {
        return "\n";
    }

    public static String params(String name) {
        String arg = XSLTool.getParams(name);
        // Only a missing value is replaced here. An empty value stays empty, unlike in the
        // two-argument variant.
        if (arg == null) {
            arg = "";
        }
        return arg;
    }

    /**
     * Vrati retezec params, prip. defaultni hodnotu, pokud neni params pritomen.
     * @param name Klic pro params.
     * @param defaultValue Defaultni hodnota
     * @return
     */
    public static String params(String name, String defaultValue) {
        String arg = XSLTool.getParams(name);
        if (arg == null || arg.isEmpty()) {
            arg = defaultValue;
        }
        return arg;
    }

    public static String replace(String text, String from, String to) {
        if (text == null) {
            return "";
        }
        return text.replace(from, to);
    }

    /**
     * Prevede retezec, ktery obsahuje seznam vsech moznosti substituce do seznamu pro dany retezec.
     * @param text Substituovaný text.
     * @param find Hledaný retezec.
     * @param replacements Seznam substitucí k hledanému retezci oddelenych carkou.
     * @param sep Separator prevaděného retezce.
     * @return String.
     */
    public static String substitute(String text, String find, String replacements, String sep) {
        StringBuilder sb = new StringBuilder();
        // Each comma-separated replacement is trimmed and produces one copy of text, so ("x-N",
        // "N", "a, b", ";") gives "x-a;x-b". An empty replacements string gives one copy with find
        // removed.
        String[] split = replacements.split(",");
        for(int i = 0 ; i < split.length; i++){
               sb.append(text.replace(find, split[i].trim()));
               if (i < split.length -1) {
                   sb.append(sep);
               }
        }
        return sb.toString();
    }

    /**
     * Doplni kratky ucet nulami a koncovou jednickou na sest znaku.
     * @param ucet
     * @return
     */
    public static String correctUcet(String ucet){
        if (ucet.length() <6) {
            StringBuilder buff = new StringBuilder(ucet);
            // Pads with zeros to five characters and appends "1": "12" gives "120001", "12345"
            // gives "123451", and "" gives "000001".
            for (int i=ucet.length();i<5;i++){
                buff.append("0");
            }
            buff.append("1");
            return buff.toString();
        } else {
            return ucet;
        }
    }

    /**
     * Metoda vyrobi unikatni kod.
     * @return retezec
     */
    public static String generateUniqueString() {
        final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String result = formatter.format(new GregorianCalendar().getTime());
        // Uniqueness rests on the random UUID, since the minute timestamp alone repeats within a
        // minute.
        result += " - " + UUID.randomUUID().toString();
        return result;
    }

    /**
     * Vezme zadany vstupni text a rozdeli ho do radku dlouhych maximalne maxLength znaku, vystup bude NodeList fragmentů.
     * Text by se mel chovat smartne: atomicke casti textu, ktere se vejdou na jeden radek se nelamou (retezec mezi dvemi mezerami), pokud se nevejdou, deli se na dalsi radek.
     * Oddelovac textu je vzdy jedna mezera - priklad pro deleni retezce na radky im 10: vstupni retezec "jablko hruska", vystup: 1. retezec: jablko 2. retezec: hruska
     * @param text vstupni text, ktery se rozdeli do casti
     * @param maxLength maximalni dlka vracenych radku
     * @return vraci DOM fragmenty vstupniho textu
     * @throws ParserConfigurationException pri chybe v inicializaci DocumentBuilder
     */
    public static NodeList smartSplit(final String text, final int maxLength) throws ParserConfigurationException {
        final List<String> returnStrings = new ArrayList<>();
        if (!StringUtils.isBlank(text)) {
            final String trimmed = text.trim();
            if (trimmed.length() > maxLength) {
                // Runs of inner whitespace collapse to single spaces only on this path. Text
                // within maxLength is kept as is apart from trimming.
                final String[] fields = trimmed.split("\\s+"); // external whitespace has been removed
                StringBuilder sb = new StringBuilder(maxLength);
                for (String field : fields) {
                    // A word that does not fit after the pending line plus one space flushes the
                    // line first. A word longer than maxLength always triggers this, so its pieces
                    // start on a fresh line.
                    if (sb.length() > 0 && (sb.length() + field.length() + 1) > maxLength) { // a space separating the words
                        returnStrings.add(sb.toString());
                        sb = new StringBuilder(maxLength);
                    }
                    if (field.length() > maxLength) { // a "word" longer than the limit
                        final StringBuilder largePart = new StringBuilder(field);
                        // Over-long words are cut into maxLength chunks. For example,
                        // "abcdefghijkl" with 5 gives "abcde" and "fghij", and "kl" stays pending
                        // so following words can join it.
                        while (largePart.length() > maxLength) {
                            returnStrings.add(largePart.substring(0, maxLength));
                            largePart.delete(0, maxLength);
                        }
                        sb.append(largePart.toString());
                    }
                    else {
                        if (sb.length() > 0) {
                            sb.append(' ');
                        }
                        sb.append(field);
                    }
                }
                if (sb.length() > 0) { // the last string
                    returnStrings.add(sb.toString());
                }
            }
            else { // the text is short enough
                returnStrings.add(trimmed);
            }
        }
        // Blank input still yields an empty parts element, so callers always get a NodeList,
        // possibly of length zero.
        final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        final DocumentBuilder db = dbf.newDocumentBuilder();
        final Document doc = db.newDocument();
        final Element root = doc.createElement("parts");
        doc.appendChild(root);
        for (String returnString : returnStrings) {
            final Element e = doc.createElement("part");
            e.appendChild(doc.createTextNode(returnString));
            root.appendChild(e);
        }
        return root.getChildNodes();
    }


}
