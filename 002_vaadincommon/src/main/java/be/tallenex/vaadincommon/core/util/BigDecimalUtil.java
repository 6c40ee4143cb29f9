/*
 * Static null-tolerant helpers for BigDecimal percentages, comparisons and sums. Comparisons go
 * through compareTo, so scale is ignored and 2.0 equals 2.00. The ordering checks return false
 * when either side is null, while the equality check treats two nulls as equal.
 */
package be.tallenex.vaadincommon.core.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.List;
import java.util.stream.Stream;

public class BigDecimalUtil {
	public static BigDecimal percentage(BigDecimal baseValue, BigDecimal percentageRate) {
		if (baseValue == null) return null;
		if (percentageRate == null) return null;

		BigDecimal hundred = new BigDecimal("100");
		// The rate is rounded to four decimals before use and the result to two, both HALF_UP:
		// base 19.99 at rate 21 gives 4.1979, returned as 4.20.
		BigDecimal multiplier = percentageRate.divide(hundred, 4, RoundingMode.HALF_UP);
		return baseValue.multiply(multiplier).setScale(2, RoundingMode.HALF_UP);
	}
	public static BigDecimal percentageWithoutScale(BigDecimal bigDecimal, BigDecimal percentage) {
		// Divides with DECIMAL128 precision and then multiplies exactly; unlike percentage, null
		// arguments throw NullPointerException.
		return bigDecimal.divide(BigDecimal.valueOf(100), MathContext.DECIMAL128).multiply(percentage);
	}
	public static BigDecimal addPercentage(BigDecimal bigDecimal, BigDecimal percentage) {
		return bigDecimal.add(
			percentageWithoutScale(bigDecimal, percentage)
		);
	}

	/**
	 * Takes the rate as a fraction and scales it to percent first, so 0.21 on 200 adds 42, giving
	 * 242.
	 */
	public static BigDecimal addDecimalPercentage(BigDecimal bigDecimal, BigDecimal percentage) {
		return bigDecimal.add(
			percentageWithoutScale(bigDecimal,
				percentage.multiply(BigDecimal.valueOf(100))
			)
		);
	}
	public static boolean isMoreThan(BigDecimal value1,BigDecimal value2) {
		if(value1 == null) return false;
		if(value2 == null) return false;
		return value1.compareTo(value2) > 0;
	}
	public static boolean isMoreThanOrEqual(BigDecimal value1,BigDecimal value2) {
		// Because isEqual accepts two nulls, this returns true for (null, null), though isMoreThan
		// alone would not.
		return isMoreThan(value1, value2) || isEqual(value1, value2);
	}
	public static boolean isLessThan(BigDecimal value1,BigDecimal value2) {
		if(value1 == null) return false;
		if(value2 == null) return false;
		return value1.compareTo(value2) < 0;
	}
	public static boolean isLessThanZero(BigDecimal value) {
		return isLessThan(value,BigDecimal.ZERO);
	}
	public static boolean isMoreThanZero(BigDecimal value) {
		return isMoreThan(value,BigDecimal.ZERO);
	}
	public static boolean isEqual(BigDecimal value1,BigDecimal value2) {
		if(value1 == null && value2 == null) return true;
		if(value1 == null || value2 == null) return false;
		return value1.compareTo(value2) == 0;
	}
	public static boolean isEqual(BigDecimal value1,BigDecimal value2, int precision) {
		if(value1 == null && value2 == null) return true;
		if(value1 == null || value2 == null) return false;
		// Both sides are rounded through BigDecimalCalculator's DECIMAL128 context, which is
		// HALF_EVEN, so at precision 2 the values 1.005 and 1.00 compare equal.
		return BigDecimalCalculator.bigdecimal(value1).scale(precision).getValue()
			.compareTo(BigDecimalCalculator.bigdecimal(value2).scale(precision).getValue()) == 0;
	}
	public static boolean isZero(BigDecimal value1) {
		// Null counts as not zero, which makes isNotZero(null) true.
		if(value1 == null) return false;
		return value1.compareTo(BigDecimal.ZERO) == 0;
	}
	public static boolean isNull(BigDecimal value1) {
		if(value1 == null) return true;
		return false;
	}
	public static BigDecimal multiply(BigDecimal bigDecimal, int multiplicand) {
		return bigDecimal.multiply(new BigDecimal(multiplicand));
	}
	public static boolean isLessThanOrEqual(BigDecimal value1,BigDecimal value2) {
		return isLessThan(value1, value2) || isEqual(value1, value2);
	}
	public static BigDecimal sum(List<BigDecimal> list) {
		return sum(list.stream());
	}
	public static BigDecimal sum(Stream<BigDecimal> stream) {
		// An empty stream sums to zero; null elements are not skipped.
		return stream.reduce(BigDecimal.ZERO, BigDecimal::add);
	}
	public static boolean isNotZero(BigDecimal value) {
		return !isZero(value);
	}
}
