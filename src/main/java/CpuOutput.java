/**
 * Read-only view of the calculator state for display.
 */
public interface CpuOutput // the CPU state as seen by the user
{
    double getX();
    CpuStackGetters getStack();
    double getMem(final int index);
    int getActiveMemNum();
    DoubleByDigitGetters getInput();
    boolean isInputInProgress();

    Settings.AngleUnits getAngleUnits();
}
