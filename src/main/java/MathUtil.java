import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;

/**
 * The math that Cpu needs beside java.lang.Math.
 */
final class MathUtil
{
    private MathUtil() { throw new AssertionError("MathUtil has static members only"); }

    /**
     * a + b, except that a sum smaller than the larger operand by more than the digits a double
     * holds in that base is the rounding residue of cancelling operands, and is exactly 0; so
     * 0.3 - 0.1 - 0.2 gives 0.
     */
    static double smartSum(final double a, final double b, final int base)
    {
        final double sum = a + b;
        final double digits = Math.floor(52 * Math.log(2.0) / Math.log(base)); // 15 in base 10
        if (Math.abs(sum) * Math.pow(base, digits) < Math.max(Math.abs(a), Math.abs(b)))
            return 0.0;
        return sum;
    }

    /**
     * True for a whole x >= 0 whose factorial stays below 10^(10^expInputLength), the largest
     * number the exponent width can show.
     */
    static boolean factCanDo(final double x, final int expInputLength)
    {
        if (!(x >= 0.0) || x != Math.floor(x))
            return false;
        final double maxDigits = Math.pow(10.0, expInputLength);
        double digits = 0.0; // log10 of the factorial so far
        for (double k = 2.0; k <= x; k++)
        {
            digits += Math.log10(k);
            if (digits >= maxDigits)
                return false;
        }
        return true;
    }

    /**
     * x! for a whole x >= 0, rounded to inputLength significant digits.
     */
    static double fact(final double x, final int inputLength)
    {
        BigInteger f = BigInteger.ONE;
        for (long k = 2; k <= (long) x; k++)
            f = f.multiply(BigInteger.valueOf(k));
        return new BigDecimal(f).round(new MathContext(inputLength)).doubleValue();
    }

    static double asinh(final double x)
    {
        // Computed on |x| so that a negative x does not lose digits to cancellation.
        return Math.signum(x) * Math.log(Math.abs(x) + Math.sqrt(x * x + 1.0));
    }

    static double acosh(final double x) // x >= 1
    {
        return Math.log(x + Math.sqrt(x * x - 1.0));
    }

    static double atanh(final double x)
    {
        if (Math.abs(x) >= 1.0)
            return Double.NaN;
        return 0.5 * Math.log((1.0 + x) / (1.0 - x));
    }
}
