/**
 * Read-only view of the number being typed.
 */
public interface DoubleByDigitGetters
{
    int getNIntDigits();
    int getNFracDigits();
    double toDouble(final int base);
}
