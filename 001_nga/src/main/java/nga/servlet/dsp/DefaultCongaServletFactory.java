/*
 * Supplies the default service implementations: each createParameterParser call builds a new
 * DefaultParameterParser with its value converters registered, and each createResultWriter call
 * returns a new DefaultResultWriter. The parser uses a parameter's target Java type to choose the
 * converter for its value.
 */
package nga.servlet.dsp;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;

import nga.servlet.dsp.parser.DefaultParameterParser;
import nga.servlet.dsp.parser.PropertyValueParserCollection;
import nga.servlet.dsp.writer.DefaultResultWriter;
import nga.servlet.spi.CongaServletFactory;
import nga.servlet.spi.ParameterParser;
import nga.servlet.spi.ResultWriter;

public class DefaultCongaServletFactory implements CongaServletFactory {

    public ParameterParser createParameterParser() {
        DefaultParameterParser parser = new DefaultParameterParser();
        // Each primitive is registered together with its wrapper class, sharing one converter,
        // because int and Integer are different Class keys. For example, both boolean.class and
        // Boolean.class map to FOR_BOOLEAN.
        parser.registerValueParser(String.class, PropertyValueParserCollection.FOR_STRING);
        parser.registerValueParser(char.class, PropertyValueParserCollection.FOR_CHARACTER);
        parser.registerValueParser(Character.class, PropertyValueParserCollection.FOR_CHARACTER);
        parser.registerValueParser(boolean.class, PropertyValueParserCollection.FOR_BOOLEAN);
        parser.registerValueParser(Boolean.class, PropertyValueParserCollection.FOR_BOOLEAN);
        parser.registerValueParser(int.class, PropertyValueParserCollection.FOR_INTEGER);
        parser.registerValueParser(Integer.class, PropertyValueParserCollection.FOR_INTEGER);
        parser.registerValueParser(long.class, PropertyValueParserCollection.FOR_LONG);
        parser.registerValueParser(Long.class, PropertyValueParserCollection.FOR_LONG);
        parser.registerValueParser(short.class, PropertyValueParserCollection.FOR_SHORT);
        parser.registerValueParser(Short.class, PropertyValueParserCollection.FOR_SHORT);
        parser.registerValueParser(byte.class, PropertyValueParserCollection.FOR_BYTE);
        parser.registerValueParser(Byte.class, PropertyValueParserCollection.FOR_BYTE);
        parser.registerValueParser(float.class, PropertyValueParserCollection.FOR_FLOAT);
        parser.registerValueParser(Float.class, PropertyValueParserCollection.FOR_FLOAT);
        parser.registerValueParser(double.class, PropertyValueParserCollection.FOR_DOUBLE);
        parser.registerValueParser(Double.class, PropertyValueParserCollection.FOR_DOUBLE);
        parser.registerValueParser(BigDecimal.class, PropertyValueParserCollection.FOR_BIGDECIMAL);
        parser.registerValueParser(BigInteger.class, PropertyValueParserCollection.FOR_BIGINTEGER);
        // java.util.Date and java.sql.Date are distinct Class keys, so each gets its own entry. A
        // type not listed here has no converter registered by this factory.
        parser.registerValueParser(Date.class, PropertyValueParserCollection.FOR_DATE);
        parser.registerValueParser(java.sql.Date.class, PropertyValueParserCollection.FOR_SQLDATE);
        parser.registerValueParser(Time.class, PropertyValueParserCollection.FOR_SQLTIME);
        parser.registerValueParser(Timestamp.class, PropertyValueParserCollection.FOR_SQLTIMESTAMP);
        return parser;
    }

    public ResultWriter createResultWriter() {
        return new DefaultResultWriter();
    }
    
}
