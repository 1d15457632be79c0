/*
 * Implements the named scalar and aggregate functions that the engine applies to column-wise lists
 * of cell values. call matches the name case-insensitively and checks how many argument lists were
 * passed, then hands them to a private implementation. Each implementation returns a
 * FunctionResponse that pairs its result list with a FunctionType telling the caller how to fit
 * the output to the rows. Parameter lists such as substring bounds, rounding places, units and
 * date formats are read only from their first entry, and that entry is applied to every value.
 * Numeric inputs go through getDoubleValue, so boxed numbers, numeric strings and empty strings
 * are all accepted.
 */
package com.selrato.driver.sqlsheet.engine;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

final class Functions {

	private static final Logger LOGGER = Logger.getLogger(Functions.class);

	private Functions() {
	}

	/**
	 * The response of the Function containing the type and the value
	 * 
	 * @see FunctionType
	 * 
	 *
	 */
	public static final class FunctionResponse {
		private final FunctionType type;
		private final List<Object> data;

		/**
		 * Stores the given list itself, not a copy, so later changes to it show through getData.
		 */
		public FunctionResponse(FunctionType type, List<Object> data) {
			this.type = type;
			this.data = data;
		}

		/**
		 * returns the type of return value {@link FunctionType}
		 * 
		 * @return {@link FunctionType}
		 */
		public FunctionType getType() {
			return type;
		}

		/**
		 * returns the resulting values
		 * 
		 * @return the values
		 */
		public List<Object> getData() {
			return data;
		}

	}

	/**
	 * count, sum, avg, min and max give AGGRIGATE_SINGLE_RESPONSE, now gives SINGLE_RESPONSE,
	 * distinct gives MULTI_RESPONSE and the rest give NORMAL. GroupExpressionEvaluator compares
	 * the toString of AGGRIGATE_SINGLE_RESPONSE against its function type names, so renaming that
	 * constant changes that check.
	 */
	public static enum FunctionType {
		/**
		 * single value response.
		 */
		SINGLE_RESPONSE,
		/**
		 * single value response that expects adjust the rows/columns
		 */
		AGGRIGATE_SINGLE_RESPONSE,
		/**
		 * same size response
		 */
		NORMAL,
		/**
		 * multi values
		 */
		MULTI_RESPONSE;
	}

	/**
	 * evaluates the named function with the given argument lists
	 * 
	 * @param functionName
	 * @param data
	 * @return {@link FunctionResponse}
	 */
	@SafeVarargs
	public final static FunctionResponse call(String functionName,
			List<Object>... data) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("evaluating function " + functionName);
			LOGGER.debug("args: \n" + data);
		}
		FunctionResponse fr = null;
		long startTime = System.currentTimeMillis();
		// Each branch checks the exact number of argument lists before dispatching, so a wrong
		// count throws IllegalArgumentException, and an unknown name reaches the final else. mid
		// and substring, round and format, and distinct and unique are aliases.
		if (functionName.equalsIgnoreCase("count")) {
			if (data == null || data.length != 1) {
				throw new IllegalArgumentException("Require 1 args");
			}
			fr = count(data[0]);
		} else if (functionName.equalsIgnoreCase("concat")) {
			if (data == null || data.length != 2) {
				throw new IllegalArgumentException("Require 2 args");
			}
			fr = concat(data[0], data[1]);
		} else if (functionName.equalsIgnoreCase("ucase")) {
			if (data == null || data.length != 1) {
				throw new IllegalArgumentException("Require 1 args");
			}
			fr = ucase(data[0]);
		} else if (functionName.equalsIgnoreCase("lcase")) {
			if (data == null || data.length != 1) {
				throw new IllegalArgumentException("Require 1 args");
			}
			fr = lcase(data[0]);
		} else if (functionName.equalsIgnoreCase("trim")) {
			if (data == null || data.length != 1) {
				throw new IllegalArgumentException("Require 1 args");
			}
			fr = trim(data[0]);
		} else if (functionName.equalsIgnoreCase("ltrim")) {
			if (data == null || data.length != 1) {
				throw new IllegalArgumentException("Require 1 args");
			}
			fr = ltrim(data[0]);
		} else if (functionName.equalsIgnoreCase("rtrim")) {
			if (data == null || data.length != 1) {
				throw new IllegalArgumentException("Require 1 args");
			}
			fr = rtrim(data[0]);
		} else if (functionName.equalsIgnoreCase("mid")
				|| functionName.equalsIgnoreCase("substring")) {
			if (data == null || data.length != 3) {
				throw new IllegalArgumentException("Require min 2 args");
			}
			fr = mid(data[0], data[1], data[2]);
		} else if (functionName.equalsIgnoreCase("replace")) {
			if (data == null || data.length != 3) {
				throw new IllegalArgumentException("Require 3 args");
			}
			fr = replace(data[0], data[1], data[2]);
		} else if (functionName.equalsIgnoreCase("len")) {
			if (data == null || data.length != 1) {
				throw new IllegalArgumentException("Require 1 args");
			}
			fr = len(data[0]);
		} else if (functionName.equalsIgnoreCase("round")
				|| functionName.equalsIgnoreCase("format")) {
			if (data == null || data.length != 2) {
				throw new IllegalArgumentException("Require 2 args");
			}
			fr = round(data[0], data[1]);
		} else if (functionName.equalsIgnoreCase("date_format")) {
			if (data == null || data.length != 2) {
				throw new IllegalArgumentException("Require 2 args");
			}
			fr = dateFormat(data[0], data[1]);
		} else if (functionName.equalsIgnoreCase("date_add")) {
			if (data == null || data.length != 3) {
				throw new IllegalArgumentException("Require 3 args");
			}
			fr = dateAdd(data[0], data[1], data[2]);
		} else if (functionName.equalsIgnoreCase("date_from_str")) {
			if (data == null || data.length != 2) {
				throw new IllegalArgumentException("Require 2 args");
			}
			fr = dateFromStr(data[0], data[1]);
		} else if (functionName.equalsIgnoreCase("date_from_unixtimestamp")) {
			if (data == null || data.length != 1) {
				throw new IllegalArgumentException("Require 1 args");
			}
			fr = dateFromUnixTimestamp(data[0]);
		} else if (functionName.equalsIgnoreCase("date_to_unixtimestamp")) {
			if (data == null || data.length != 1) {
				throw new IllegalArgumentException("Require 1 args");
			}
			fr = dateToUnixTimestamp(data[0]);
		} else if (functionName.equalsIgnoreCase("now")) {
			// now ignores any argument lists, so it is the only branch without a count check.
			fr = now();
		} else if (functionName.equalsIgnoreCase("sum")) {
			if (data == null || data.length != 1) {
				throw new IllegalArgumentException("Require 1 args");
			}
			fr = sum(data[0]);
		} else if (functionName.equalsIgnoreCase("avg")) {
			if (data == null || data.length != 1) {
				throw new IllegalArgumentException("Require 1 args");
			}
			fr = avg(data[0]);
		} else if (functionName.equalsIgnoreCase("min")) {
			if (data == null || data.length != 1) {
				throw new IllegalArgumentException("Require 1 args");
			}
			fr = min(data[0]);
		} else if (functionName.equalsIgnoreCase("max")) {
			if (data == null || data.length != 1) {
				throw new IllegalArgumentException("Require 1 args");
			}
			fr = max(data[0]);
		} else if (functionName.equalsIgnoreCase("distinct")
				|| functionName.equalsIgnoreCase("unique")) {
			if (data == null || data.length != 1) {
				throw new IllegalArgumentException("Require 1 args");
			}
			fr = distinct(data[0]);
		} else {
			throw new IllegalArgumentException("function not found :"
					+ functionName);
		}
		// The time elapsed since startTime is reported only at debug level, and a function that
		// throws never reaches this report.
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("function execution time (millis):"
					+ (System.currentTimeMillis() - startTime));
		}
		return fr;
	}

	/**
	 * Yields the number of non-null values as a Double, e.g. [a, null, b, c] gives 3.0. A null list
	 * gives an empty result.
	 */
	private final static FunctionResponse count(List<Object> values) {
		List<Object> vals = new ArrayList<>();
		if (values != null) {
			vals.add((values.size() - Collections.frequency(values, null)) * 1D);
		}
		return new FunctionResponse(FunctionType.AGGRIGATE_SINGLE_RESPONSE,
				vals);
	}

	private final static FunctionResponse concat(List<Object> first,
			List<Object> second) {
		List<Object> vals = new ArrayList<>();
		if (first != null && !first.isEmpty()) {
			// second is read only when first is non-empty, and it must then be the same size, e.g.
			// [a, b] and [1, 2] give [a1, b2]. A null or empty first gives an empty result
			// whatever second holds.
			if (first.size() != second.size()) {
				throw new IllegalStateException("arguents size are not equal");
			}
			for (int i = 0; i < first.size(); i++) {
				// A null on either side gives null.
				vals.add(first.get(i) == null || second.get(i) == null ? null : first.get(i).toString()
						+ second.get(i).toString());
			}
		}
		return new FunctionResponse(FunctionType.NORMAL, vals);
	}

	private final static FunctionResponse ucase(List<Object> values) {
		List<Object> vals = new ArrayList<>();
		// Upper-cases with the default locale's rules and gives one output per input, keeping
		// nulls in place so the result lines up with the rows. Null or empty input gives an empty
		// list.
		if (values != null && !values.isEmpty()) {
			for (int i = 0; i < values.size(); i++) {
				vals.add(values.get(i) == null ? null : values.get(i).toString().toUpperCase());
			}
		}
		return new FunctionResponse(FunctionType.NORMAL, vals);
	}

	private final static FunctionResponse lcase(List<Object> values) {
		List<Object> vals = new ArrayList<>();
		// Same shape as ucase, but lower-cases under the default locale.
		if (values != null && !values.isEmpty()) {
			for (int i = 0; i < values.size(); i++) {
				vals.add(values.get(i) == null ? null : values.get(i).toString().toLowerCase());
			}
		}
		return new FunctionResponse(FunctionType.NORMAL, vals);
	}

	private final static FunctionResponse trim(List<Object> values) {
		List<Object> vals = new ArrayList<>();
		if (values != null && !values.isEmpty()) {
			for (int i = 0; i < values.size(); i++) {
				// String.trim strips every char up to U+0020 from both ends, which includes
				// control characters that the \s patterns in ltrim and rtrim do not match.
				vals.add(values.get(i) == null ? null : values.get(i)
						.toString().trim());
			}
		}
		return new FunctionResponse(FunctionType.NORMAL, vals);
	}

	private final static FunctionResponse ltrim(List<Object> values) {
		List<Object> vals = new ArrayList<>();
		if (values != null && !values.isEmpty()) {
			for (int i = 0; i < values.size(); i++) {
				// The anchored pattern removes only leading space, tab, newline, vertical tab,
				// form feed and carriage return.
				vals.add(values.get(i) == null ? null : values.get(i)
						.toString().replaceAll("^\\s+", ""));
			}
		}
		return new FunctionResponse(FunctionType.NORMAL, vals);
	}

	private final static FunctionResponse rtrim(List<Object> values) {
		List<Object> vals = new ArrayList<>();
		if (values != null && !values.isEmpty()) {
			for (int i = 0; i < values.size(); i++) {
				// Mirror of ltrim: the pattern strips only trailing whitespace.
				vals.add(values.get(i) == null ? null : values.get(i)
						.toString().replaceAll("\\s+$", ""));
			}
		}
		return new FunctionResponse(FunctionType.NORMAL, vals);
	}

	/**
	 * Only the first entry of starts and ends is used for every value. This is Java's substring
	 * with a zero-based start and an exclusive end, e.g. "spreadsheet" with 0 and 5 gives "sprea";
	 * both are cut to the value's length, so "IT" with 1 and 3 gives "T". Null stays null.
	 */
	private final static FunctionResponse mid(List<Object> values,
			List<Object> starts, List<Object> ends) {
		List<Object> vals = new ArrayList<>();
		if (values != null && !values.isEmpty()) {
			// take only the first record for the args
			int start = (int) getDoubleValue(starts.get(0));
			int end = (int) getDoubleValue(ends.get(0));
			for (int i = 0; i < values.size(); i++) {
				String value = values.get(i) == null ? null : values.get(i).toString();
				vals.add(value == null ? null : value.substring(Math.min(start, value.length()),
						Math.min(end, value.length())));
			}
		}
		return new FunctionResponse(FunctionType.NORMAL, vals);
	}

	private final static FunctionResponse replace(List<Object> values,
			List<Object> search, List<Object> replacement) {
		List<Object> vals = new ArrayList<>();
		// String.valueOf turns a null first entry of search or replacement into the text "null",
		// and an empty list falls back to that list's own toString.
		if (values != null && !values.isEmpty()) {
			// take only the first record for the args
			String searchText = search.isEmpty() ? search.toString()
					: String.valueOf(search.get(0));
			String replacementText = replacement.isEmpty() ? replacement
					.toString() : String.valueOf(replacement.get(0));
			for (int i = 0; i < values.size(); i++) {
				// The replacement is literal, not a regular expression, and hits every occurrence,
				// e.g. "a-b-c" with "-" and "+" gives "a+b+c".
				vals.add(values.get(i) == null ? null : values.get(i).toString()
						.replace(searchText, replacementText));
			}
		}
		return new FunctionResponse(FunctionType.NORMAL, vals);
	}

	private final static FunctionResponse len(List<Object> values) {
		List<Object> vals = new ArrayList<>();
		// Only a null list is turned away here; an empty list gives an empty result through the
		// loop.
		if (values != null) {
			for (int i = 0; i < values.size(); i++) {
				// Numbers are measured by their toString, so the Double 12.0 gives 4.0, not 2.0.
				vals.add(values.get(i) == null ? null : values.get(i).toString().length() * 1D);
			}
		}
		return new FunctionResponse(FunctionType.NORMAL, vals);
	}

	/**
	 * Builds a DecimalFormat pattern from the first places entry, e.g. 2 gives "#.##" and 0 gives
	 * "#". So 3.14159 with 2 becomes 3.14. Each value must be a Number for format() to accept it;
	 * null stays null. The symbols are Locale.ROOT's, so the text always parses back.
	 */
	private final static FunctionResponse round(List<Object> values,
			List<Object> places) {
		List<Object> vals = new ArrayList<>();
		if (values != null && !values.isEmpty()) {
			double decimals = getDoubleValue(places.get(0));
			String pattern = (decimals == 0) ? "#" : "#.";
			// The loop compares an int with a double, so 2.5 places runs it three times and gives
			// "#.###".
			for (int i = 0; i < decimals; i++) {
				pattern += "#";
			}
			// put it in a map if found expensive
			DecimalFormat formatter = new DecimalFormat(pattern,
					DecimalFormatSymbols.getInstance(Locale.ROOT));
			for (int i = 0; i < values.size(); i++) {
				// The formatted text is parsed back into a Double so the output stays numeric.
				// DecimalFormat rounds HALF_EVEN by default, so 3.125 with 2 places gives 3.12.
				vals.add(values.get(i) == null ? null : Double.valueOf(formatter.format(values.get(i))));
			}
		}
		return new FunctionResponse(FunctionType.NORMAL, vals);
	}

	private final static FunctionResponse now() {
		List<Object> dates = new ArrayList<>();
		// Each call takes a fresh timestamp.
		dates.add(new Date());
		return new FunctionResponse(FunctionType.SINGLE_RESPONSE, dates);
	}

	/**
	 * 
	 * @param units
	 * @param quantities
	 * @param dates
	 * @return {@link FunctionResponse}
	 */
	private final static FunctionResponse dateAdd(List<Object> units,
			List<Object> quantities, List<Object> dates) {
		// Arguments arrive in the order call passes them: unit, quantity, then the dates. A
		// missing unit or quantity throws, and only the first entry of each is used.
		if (units != null && !units.isEmpty() && quantities != null
				&& !quantities.isEmpty()) {
			List<Object> result = new ArrayList<>(dates.size());
			int field = -1;
			String unitName = units.get(0).toString();
			if (unitName.equalsIgnoreCase("year")) {
				field = Calendar.YEAR;
			} else if (unitName.equalsIgnoreCase("month")) {
				field = Calendar.MONTH;
			} else if (unitName.equalsIgnoreCase("week")) {
				field = Calendar.WEEK_OF_YEAR;
			} else if (unitName.equalsIgnoreCase("day")) {
				field = Calendar.DAY_OF_YEAR;
			} else if (unitName.equalsIgnoreCase("hour")) {
				field = Calendar.HOUR_OF_DAY;
			} else if (unitName.equalsIgnoreCase("minute")) {
				field = Calendar.MINUTE;
			} else if (unitName.equalsIgnoreCase("second")) {
				field = Calendar.SECOND;
			} else {
				throw new IllegalArgumentException("unknown format :"
						+ unitName);
			}
			// The amount is truncated, so 1.5 with unit hour adds one hour; a negative amount
			// moves the date back.
			int amount = (int) getDoubleValue(quantities.get(0));
			// One Calendar in the default time zone is reused, and setTime resets it for each
			// value so earlier additions never carry over. Calendar.add clamps the day, so the
			// 31st plus one month lands on the last day of a shorter month.
			Calendar calendar = Calendar.getInstance();
			for (Object value : dates) {
				// Each entry must be a Date; anything else fails this cast with
				// ClassCastException.
				Date date = (Date) value;
				calendar.setTime(date);
				calendar.add(field, amount);
				result.add(calendar.getTime());
			}
			return new FunctionResponse(FunctionType.NORMAL, result);
		} else {
			throw new IllegalArgumentException("specify format and quantity");
		}
	}

	// convert
	private static final Map<String, String> DATE_FORMATE_MAP = new HashMap<>();
	static {
		DATE_FORMATE_MAP.put("%a", "%e");
	}

	private final static FunctionResponse dateFromStr(List<Object> values,
			List<Object> formats) {
		// values must be non-empty or the call throws. With no format the result is an empty list
		// rather than one null per value.
		if (values != null && !values.isEmpty()) {
			List<Object> parsed = new ArrayList<>();
			if (formats != null && !formats.isEmpty()) {
				// Every '%' is dropped and the rest is used as a SimpleDateFormat pattern, e.g.
				// "%yyyy-%MM-%dd" becomes "yyyy-MM-dd".
				String format = formats.get(0).toString().replaceAll("%", "");
				SimpleDateFormat sdf = new SimpleDateFormat(format);
				for (Object value : values) {
					if (value != null) {
						try {
							// parse(String) is lenient by default and may stop before the end of
							// the text, so trailing characters are ignored. A failure becomes
							// IllegalArgumentException without the ParseException as its cause.
							parsed.add(sdf.parse(value.toString()));
						} catch (ParseException e) {
							throw new IllegalArgumentException(
									"format is not recognized");
						}
					} else {
						parsed.add(null);
					}
				}
			}
			return new FunctionResponse(FunctionType.NORMAL, parsed);
		} else {
			throw new IllegalArgumentException("format is not defined");
		}
	}

	private final static FunctionResponse dateFormat(List<Object> dates,
			List<Object> formats) {
		List<Object> formatted = new ArrayList<>();
		// formats must be non-empty or IllegalStateException is thrown; null or empty dates give
		// an empty result.
		if (!formats.isEmpty() && formats.size() >= 1) {
			if (dates != null && !dates.isEmpty()) {
				// '%' signs are stripped as in dateFromStr. DateFormat.format accepts a Date or a
				// Number of epoch milliseconds, and any other value throws
				// IllegalArgumentException.
				String format = formats.get(0).toString().replaceAll("%", "");
				SimpleDateFormat sdf = new SimpleDateFormat(format);
				for (Object date : dates) {
					if (date != null) {
						formatted.add(sdf.format(date));
					} else {
						formatted.add(null);
					}
				}
			}
			return new FunctionResponse(FunctionType.NORMAL, formatted);
		} else {
			throw new IllegalStateException("format is not defined");
		}
	}

	private final static FunctionResponse dateFromUnixTimestamp(
			List<Object> values) {
		List<Object> result = new ArrayList<>();
		if (values != null && !values.isEmpty()) {
			for (Object value : values) {
				if (value != null) {
					// The value is read as milliseconds since the epoch, not seconds, and is
					// truncated, so 1500.7 gives a Date 1.5 seconds after the epoch.
					long millis = (long) getDoubleValue(value);
					// convert to date
					Date date = new Date(millis);
					result.add(date);
				} else {
					result.add(null);
				}
			}
		}
		return new FunctionResponse(FunctionType.NORMAL, result);
	}

	private final static FunctionResponse dateToUnixTimestamp(
			List<Object> values) {
		List<Object> result = new ArrayList<>();
		if (values != null && !values.isEmpty()) {
			int count = 0;
			for (Object value : values) {
				// count is bumped before the type check, so the reported index is one-based: a
				// non-Date first entry reports index = 1.
				count++;
				if (value != null) {
					if (value instanceof Date) {
						long millis = ((Date) value).getTime();
						// Milliseconds are boxed as Double, which getDoubleValue unboxes directly,
						// so dateFromUnixTimestamp turns them back into the same Date.
						result.add(Double.valueOf(millis));
					} else {
						throw new IllegalArgumentException(
								"only date objects are expected index = "
										+ count);
					}
				} else {
					result.add(null);
				}
			}
		}
		return new FunctionResponse(FunctionType.NORMAL, result);
	}

	private final static FunctionResponse sum(List<Object> values) {
		List<Object> result = new ArrayList<>(1);
		// Null or empty input gives an empty list, not 0.0. Null entries are skipped and empty
		// strings add 0, e.g. [1, null, "", 2.5] gives 3.5.
		if (values != null && !values.isEmpty()) {
			double total = 0D;
			for (Object value : values) {
				if (value != null) {
					total += getDoubleValue(value);
				}
			}
			result.add(total);
		}
		return new FunctionResponse(FunctionType.AGGRIGATE_SINGLE_RESPONSE,
				result);
	}

	private final static FunctionResponse avg(List<Object> values) {
		List<Object> result = new ArrayList<>(1);
		if (values != null && !values.isEmpty()) {
			double total = 0D;
			int count = 0;
			for (Object value : values) {
				// Null and empty-string entries are left out of both total and count, e.g. [2,
				// null, "", 4] gives 3.0. If every entry is left out, the division is 0/0 in
				// double arithmetic and yields NaN.
				if (value != null && !value.toString().equals("")) {
					total += getDoubleValue(value);
					count++;
				}
			}
			result.add(total / count);
		}
		return new FunctionResponse(FunctionType.AGGRIGATE_SINGLE_RESPONSE,
				result);
	}

	/**
	 * Seeded from the first non-null entry, or 0 when all are null. Null entries are skipped in
	 * the loop.
	 */
	private final static FunctionResponse min(List<Object> values) {
		List<Object> result = new ArrayList<>(1);
		if (values != null && !values.isEmpty()) {
			int first = 0;
			// The bound size - 1 keeps first a valid index even when every entry is null. For
			// example, [null, 5, 3] seeds the minimum with 5 and the loop ends at 3.
			while (first < values.size() - 1 && values.get(first) == null) {
				first++;
			}
			double minimum = getDoubleValue(values.get(first));
			double current = 0D;
			for (int i = 0; i < values.size(); i++) {
				Object value = values.get(i);
				if (value != null) {
					current = getDoubleValue(value);
					if (current < minimum) {
						minimum = current;
					}
				}
			}
			result.add(minimum);
		}
		return new FunctionResponse(FunctionType.AGGRIGATE_SINGLE_RESPONSE,
				result);
	}

	/**
	 * Seeded from the first non-null entry, or 0 when all are null. Null entries are skipped in
	 * the loop.
	 */
	private final static FunctionResponse max(List<Object> values) {
		List<Object> result = new ArrayList<>(1);
		if (values != null && !values.isEmpty()) {
			int first = 0;
			// Seeding matches min: [null, 2, 7] seeds the maximum with 2 and the loop ends at 7.
			while (first < values.size() - 1 && values.get(first) == null) {
				first++;
			}
			double maximum = getDoubleValue(values.get(first));
			double current = 0D;
			for (int i = 0; i < values.size(); i++) {
				Object value = values.get(i);
				if (value != null) {
					current = getDoubleValue(value);
					if (current > maximum) {
						maximum = current;
					}
				}
			}
			result.add(maximum);
		}
		return new FunctionResponse(FunctionType.AGGRIGATE_SINGLE_RESPONSE,
				result);
	}

	/**
	 * The four boxed types are unboxed directly. Any other value, such as a String, Short or
	 * BigDecimal, goes through toString and Double.parseDouble, so "3.5" gives 3.5 while "abc", a
	 * Boolean or a Date throws NumberFormatException. Null and the empty string give 0.0.
	 */
	private static final double getDoubleValue(Object value) {
		if (value instanceof Double) {
			return (double) value;
		} else if (value instanceof Float) {
			return (float) value;
		} else if (value instanceof Integer) {
			return (int) value;
		} else if (value instanceof Long) {
			return (long) value;
		} else {
			if (value == null || value.toString().equals("")) {
				return 0D;
			} else {
				return Double.parseDouble(value.toString());
			}
		}
	}

	private final static FunctionResponse distinct(List<Object> values) {
		List<Object> result = new ArrayList<>();
		if (values != null) {
			for (Object value : values) {
				// contains uses equals, so the first occurrence keeps its place and nulls collapse
				// to one, e.g. [1.0, 2.0, 1.0, null, null] gives [1.0, 2.0, null]. Integer 1 and
				// Double 1.0 are not equal, so both stay. Each lookup scans the result, so the
				// cost grows with the square of the size.
				if (result.contains(value)) {
					continue;
				} else {
					result.add(value);
				}
			}
		}

		return new FunctionResponse(FunctionType.MULTI_RESPONSE, result);
	}
}
