import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;

/**
 * The number being typed, digit by digit: sign, integer digits, fraction digits, exponent digits
 * and exponent sign.
 */
final class DoubleByDigit implements DoubleByDigitGetters, Cloneable
{
    private boolean negative, expNegative;
    private final List<Integer> intDigits = new ArrayList<>();
    private final List<Integer> fracDigits = new ArrayList<>();
    private final List<Integer> expDigits = new ArrayList<>();

    void clear()
    {
        negative = false;
        expNegative = false;
        intDigits.clear();
        fracDigits.clear();
        expDigits.clear();
    }

    void addIntDigit(final int digit)
    {
        intDigits.add(digit);
    }

    void addFracDigit(final int digit)
    {
        fracDigits.add(digit);
    }

    /**
     * Keeps at most expInputLength digits: a digit past the width scrolls the oldest out, so the
     * 0 that EXP seeds never takes a place that a typed digit needs.
     */
    void addExpDigit(final int digit, final int expInputLength)
    {
        expDigits.add(digit);
        if (expDigits.size() > expInputLength)
            expDigits.remove(0);
    }

    void inverseSign()
    {
        negative = !negative;
    }

    void inverseExpSign()
    {
        expNegative = !expNegative;
    }

    @Override
    public int getNIntDigits()
    {
        return intDigits.size();
    }

    @Override
    public int getNFracDigits()
    {
        return fracDigits.size();
    }

    @Override
    public double toDouble(final int base)
    {
        // Exact until the one rounding to double, so that typed decimals such as 1.23 or 1.5e57
        // come out as the nearest double.
        final BigDecimal mantissa = new BigDecimal(read(read(BigInteger.ZERO, intDigits, base), fracDigits, base));
        final int exponent = read(BigInteger.ZERO, expDigits, base).intValueExact();
        final int scale = (expNegative ? -exponent : exponent) - fracDigits.size();
        final BigDecimal power = new BigDecimal(BigInteger.valueOf(base).pow(Math.abs(scale)));
        final double value = (scale >= 0 ? mantissa.multiply(power) : mantissa.divide(power, MathContext.DECIMAL128)).doubleValue();
        return negative ? -value : value;
    }

    private static BigInteger read(final BigInteger start, final List<Integer> digits, final int base)
    {
        BigInteger n = start;
        for (final int digit : digits)
            n = n.multiply(BigInteger.valueOf(base)).add(BigInteger.valueOf(digit));
        return n;
    }

    @Override
    public DoubleByDigit clone()
    {
        final DoubleByDigit n = new DoubleByDigit();
        n.negative = negative;
        n.expNegative = expNegative;
        n.intDigits.addAll(intDigits);
        n.fracDigits.addAll(fracDigits);
        n.expDigits.addAll(expDigits);
        return n;
    }
}
