/*
 * Maps a Java class to its java.sql.Types code through a fixed table filled once when the class
 * loads; a primitive and its wrapper share a code.
 */
package nga.sql.impl;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

/**
 * Java の型に対応する {@link java.sql.Types} の値を返します。
 */
class SQLTypes {
	/**
	 * Written only in the static block; getSQLType only reads it.
	 */
	private static final Map<Class<?>, Integer> typeMap = new HashMap<Class<?>, Integer>();

	static {
		typeMap.put(String.class, Types.VARCHAR);
		typeMap.put(char.class, Types.CHAR);
		typeMap.put(Character.class, Types.CHAR);
		typeMap.put(boolean.class, Types.BOOLEAN);
		typeMap.put(Boolean.class, Types.BOOLEAN);
		typeMap.put(byte.class, Types.TINYINT);
		typeMap.put(Byte.class, Types.TINYINT);
		typeMap.put(short.class, Types.SMALLINT);
		typeMap.put(Short.class, Types.SMALLINT);
		typeMap.put(int.class, Types.INTEGER);
		typeMap.put(Integer.class, Types.INTEGER);
		typeMap.put(long.class, Types.BIGINT);
		typeMap.put(Long.class, Types.BIGINT);
		typeMap.put(float.class, Types.REAL);
		typeMap.put(Float.class, Types.REAL);
		typeMap.put(double.class, Types.DOUBLE);
		typeMap.put(Double.class, Types.DOUBLE);
		typeMap.put(BigDecimal.class, Types.DECIMAL);
		// These are the java.sql date types from the imports, so a java.util.Date is not a key.
		typeMap.put(Date.class, Types.DATE);
		typeMap.put(Time.class, Types.TIME);
		typeMap.put(Timestamp.class, Types.TIMESTAMP);
	}

	private SQLTypes() {
	}

	/**
	 * 対応のない型は {@link Types#JAVA_OBJECT} です。
	 */
	static int getSQLType(Class<?> type) {
		// The lookup is by exact class: getSQLType(int.class) gives INTEGER, while
		// java.util.Date.class or any unlisted class falls back to JAVA_OBJECT.
		Integer sqlType = typeMap.get(type);
		return sqlType == null ? Types.JAVA_OBJECT : sqlType;
	}
}
