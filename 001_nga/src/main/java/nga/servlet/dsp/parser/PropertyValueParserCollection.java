/*
 * Holds one shared parser for each supported type. Every parser extends TextParser: its parse
 * decides what empty text means and catches conversion failures, and each subclass supplies only
 * convert. Empty text for an object type gives null without calling convert; otherwise any
 * exception from convert becomes a "dspm.invalid_value" error of the parameter, and parse returns
 * false. The parsers keep no fields, so one instance serves every request.
 */
package nga.servlet.dsp.parser;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import nga.model.UpdatableByText;

/**
 * The parsers of the types DefaultCongaServletFactory registers. Empty text is null for an object
 * type; text that does not convert, or empty text for a primitive type, records an error.
 */
public class PropertyValueParserCollection {

  public static final PropertyValueParser FOR_STRING = new StringParser();
  public static final PropertyValueParser FOR_CHARACTER = new CharacterParser();
  public static final PropertyValueParser FOR_BOOLEAN = new BooleanParser();
  public static final PropertyValueParser FOR_INTEGER = new IntegerParser();
  public static final PropertyValueParser FOR_LONG = new LongParser();
  public static final PropertyValueParser FOR_SHORT = new ShortParser();
  public static final PropertyValueParser FOR_BYTE = new ByteParser();
  public static final PropertyValueParser FOR_FLOAT = new FloatParser();
  public static final PropertyValueParser FOR_DOUBLE = new DoubleParser();
  public static final PropertyValueParser FOR_BIGDECIMAL = new BigDecimalParser();
  public static final PropertyValueParser FOR_BIGINTEGER = new BigIntegerParser();
  public static final PropertyValueParser FOR_DATE = new DateParser();
  public static final PropertyValueParser FOR_SQLDATE = new SQLDateParser();
  public static final PropertyValueParser FOR_SQLTIME = new SQLTimeParser();
  public static final PropertyValueParser FOR_SQLTIMESTAMP = new SQLTimestampParser();
  public static final PropertyValueParser FOR_TEXTCONVERTIBLE = new TextConvertibleParser();

  private PropertyValueParserCollection() {
  }

  /**
   * Converts the text, recording the conversion's exception as an error of the parameter.
   */
  private abstract static class TextParser extends PropertyValueParser {
    public boolean parse(PropertyValue value) {
      String text = value.getText();
      // getType must be set before parse, or this throws NullPointerException. Empty text for
      // Integer gives null, while for int it goes on to Integer.valueOf(""), which throws and
      // records an error.
      if (text.length() == 0 && !value.getType().isPrimitive()) {
        value.setObject(null);
        return true;
      }
      try {
        value.setObject(convert(value));
        return true;
      } catch (Exception e) {
        value.setError("dspm.invalid_value", e);
        return false;
      }
    }

    abstract Object convert(PropertyValue value) throws Exception;
  }

  public static class StringParser extends TextParser {
    Object convert(PropertyValue value) {
      return value.getText();
    }
  }

  public static class CharacterParser extends TextParser {
    Object convert(PropertyValue value) {
      String text = value.getText();
      // Only exactly one character is accepted; "ab" records an error.
      if (text.length() != 1) {
        throw new IllegalArgumentException(text);
      }
      return text.charAt(0);
    }
  }

  public static class BooleanParser extends TextParser {
    Object convert(PropertyValue value) {
      String text = value.getText();
      // Only a primitive boolean with empty text reaches this check, so that case is an error
      // rather than false. Any text other than "true", in any case, gives false; "yes" gives
      // false.
      if (text.length() == 0) {
        throw new IllegalArgumentException(text);
      }
      return Boolean.valueOf(text);
    }
  }

  public static class IntegerParser extends TextParser {
    Object convert(PropertyValue value) {
      // Surrounding spaces and values outside the int range, such as "2147483648", throw and
      // record an error.
      return Integer.valueOf(value.getText());
    }
  }

  public static class LongParser extends TextParser {
    Object convert(PropertyValue value) {
      return Long.valueOf(value.getText());
    }
  }

  public static class ShortParser extends TextParser {
    Object convert(PropertyValue value) {
      return Short.valueOf(value.getText());
    }
  }

  public static class ByteParser extends TextParser {
    Object convert(PropertyValue value) {
      // Values outside -128 to 127, such as "128", throw.
      return Byte.valueOf(value.getText());
    }
  }

  public static class FloatParser extends TextParser {
    Object convert(PropertyValue value) {
      // Float.valueOf trims surrounding whitespace and also accepts forms such as "1e3" and "NaN".
      return Float.valueOf(value.getText());
    }
  }

  public static class DoubleParser extends TextParser {
    Object convert(PropertyValue value) {
      return Double.valueOf(value.getText());
    }
  }

  public static class BigDecimalParser extends TextParser {
    Object convert(PropertyValue value) {
      return new BigDecimal(value.getText());
    }
  }

  public static class BigIntegerParser extends TextParser {
    Object convert(PropertyValue value) {
      return new BigInteger(value.getText());
    }
  }

  /**
   * Dates as "yyyy-MM-dd".
   */
  public static class DateParser extends TextParser {
    Object convert(PropertyValue value) throws Exception {
      // SimpleDateFormat holds state while parsing, so a new one per call lets the one shared
      // parser serve concurrent requests.
      SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
      // When not lenient, a month of 13 or a day of 32 is rejected instead of rolled into the next
      // year or month.
      format.setLenient(false);
      return format.parse(value.getText());
    }
  }

  /**
   * Dates as "yyyy-mm-dd".
   */
  public static class SQLDateParser extends TextParser {
    Object convert(PropertyValue value) {
      // Any other form, such as a missing field, throws IllegalArgumentException.
      return java.sql.Date.valueOf(value.getText());
    }
  }

  /**
   * Times as "hh:mm:ss".
   */
  public static class SQLTimeParser extends TextParser {
    Object convert(PropertyValue value) {
      return Time.valueOf(value.getText());
    }
  }

  /**
   * Timestamps as "yyyy-mm-dd hh:mm:ss[.f...]".
   */
  public static class SQLTimestampParser extends TextParser {
    Object convert(PropertyValue value) {
      return Timestamp.valueOf(value.getText());
    }
  }

  /**
   * Updates the property's own object with the text.
   */
  public static class TextConvertibleParser extends TextParser {
    Object convert(PropertyValue value) {
      // The property's current object is changed in place and returned, so the property keeps the
      // same instance; text that updateByText refuses throws IllegalArgumentException and records
      // an error.
      UpdatableByText object = (UpdatableByText) value.getUpdatableObject();
      object.updateByText(value.getText());
      return object;
    }
  }
}
