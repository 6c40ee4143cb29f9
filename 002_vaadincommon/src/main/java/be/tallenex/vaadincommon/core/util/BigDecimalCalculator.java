/*
 * Mutable fluent wrapper around one BigDecimal: each arithmetic call replaces the held value using
 * the instance's MathContext and returns this, so calls chain left to right. The static bigdecimal
 * factories pick the context: with no arguments precision is unlimited, a value alone gets
 * DECIMAL128, and a precision argument gets that many digits with HALF_UP rounding. Null
 * BigDecimal operands are skipped, and the comparison helpers delegate to BigDecimalUtil.
 */
package be.tallenex.vaadincommon.core.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

public class BigDecimalCalculator {
	private final MathContext mathContext;
	/**
	 * Starts at zero, and no constructor or operation sets it to null.
	 */
	private BigDecimal value = BigDecimal.ZERO;

	/**
	 * With unlimited precision, divide throws ArithmeticException for a non-terminating quotient
	 * such as 1 divided by 3.
	 */
	public BigDecimalCalculator() {
		this(MathContext.UNLIMITED, null);
	}
	public BigDecimalCalculator(MathContext mathContext) {
		this(mathContext, null);
	}
	public BigDecimalCalculator(MathContext mathContext, BigDecimal value) {
		this.mathContext = mathContext;
		if(value != null) this.value = value;
	}
	public BigDecimalCalculator(BigDecimal value) {
		this(MathContext.DECIMAL128, value);
	}
	public BigDecimalCalculator add(BigDecimal bigdecimal) {
		// A null operand leaves the value unchanged; a null calculator passed to the overloads
		// below is not guarded and fails on getValue.
		if(bigdecimal == null) return this;
		value = value.add(bigdecimal, mathContext);
		return this;
	}
	public BigDecimalCalculator add(BigDecimalCalculator bigdecimal) {
		return add(bigdecimal.getValue());
	}
	public BigDecimalCalculator subtract(BigDecimal bigdecimal) {
		if(bigdecimal == null) return this;
		value = value.subtract(bigdecimal, mathContext);
		return this;
	}
	public BigDecimalCalculator subtract(BigDecimalCalculator bigdecimal) {
		return subtract(bigdecimal.getValue());
	}
	public BigDecimalCalculator multiply(BigDecimal multiplicand) {
		if(multiplicand == null) return this;
		value = value.multiply(multiplicand, mathContext);
		return this;
	}
	public BigDecimalCalculator multiply(int multiplicand) {
		return multiply(new BigDecimal(multiplicand));
	}
	public BigDecimalCalculator multiply(BigDecimalCalculator bigdecimal) {
		return multiply(bigdecimal.getValue());
	}

	public BigDecimalCalculator divide(BigDecimal divisor) {
		if(divisor == null) return this;
		value = value.divide(divisor, mathContext);
		return this;
	}
	public BigDecimalCalculator divide(int divisor) {
		return divide(new BigDecimal(divisor));
	}
	public BigDecimalCalculator divide(BigDecimalCalculator bigdecimal) {
		return divide(bigdecimal.getValue());
	}


	public BigDecimal getValue() {
		return value;
	}

	public static BigDecimalCalculator bigdecimal() {
		return new BigDecimalCalculator();
	}
	public static BigDecimalCalculator bigdecimal(int setPrecision) {
		return new BigDecimalCalculator(new MathContext(setPrecision, RoundingMode.HALF_UP));
	}
	public static BigDecimalCalculator bigdecimal(BigDecimal value) {
		return new BigDecimalCalculator(value);
	}
	public static BigDecimalCalculator bigdecimal(BigDecimal value,int setPrecision) {
		return new BigDecimalCalculator(new MathContext(setPrecision, RoundingMode.HALF_UP),value);
	}

	public BigDecimalCalculator divideByHundred() {
		return divide(BigDecimal.valueOf(100L));
	}

	public BigDecimalCalculator pow(int n) {
		value = value.pow(n, mathContext);
		return this;
	}

	public BigDecimalCalculator percentage() {
		return this.divide(100);
	}
	public BigDecimalCalculator percentage(BigDecimal percentage) {
		// Divides by 100 before multiplying: 50 with percentage 20 gives 0.5, then 10.
		return this.divide(100).multiply(percentage);
	}
	public BigDecimalCalculator scale(int scale) {
		// Uses the context's rounding mode, so DECIMAL128 instances round HALF_EVEN and
		// precision-based ones round HALF_UP.
		value = value.setScale(scale,mathContext.getRoundingMode());
		return this;
	}
	public BigDecimalCalculator addPercentage(BigDecimal percentage) {
		// Multiplies by one plus the percentage as a fraction: 200 with 21 gives 200 × 1.21 = 242.
		return this.multiply(
			bigdecimal(percentage).percentage().add(BigDecimal.ONE)
		);
	}
	public BigDecimalCalculator percentage(Double percentage) {
		return this.percentage(BigDecimal.valueOf(percentage));
	}

	public boolean lessThan(BigDecimal otherValue) {
		return BigDecimalUtil.isLessThan(value,otherValue);
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}

	public boolean moreThanOrEquals(BigDecimal otherValue) {
		return BigDecimalUtil.isMoreThanOrEqual(value,otherValue);
	}

	public boolean isZero() {
		return BigDecimalUtil.isZero(value);
	}
}
