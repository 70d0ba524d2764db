/*
 * Drives Cpu through its Command keys in ALG and RPN mode and checks the value in x, the number
 * still being typed, the stack, the memory registers and the settings. Each test builds a new Cpu
 * through cpu, alg or rpn, so no state passes between tests. Within one test, successive run calls
 * act on the same Cpu, so later assertions depend on the keys already sent. Results are read
 * through the CpuOutput view: getX for a finished value, or getInput for the number being typed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CpuTest
{
    /**
     * Tolerance for transcendental results only; exact results compare with 0.0, so any rounding
     * residue fails them.
     */
    private static final double eps = 1e-9;

    private static Cpu cpu(final Settings.Mode mode, final Settings.StackMode stackMode)
    {
        // Every test Cpu starts in degrees with traditional Enter; the typing tests below show a
        // ten-digit mantissa and a two-digit exponent under these arguments.
        return new Cpu(mode, Settings.AngleUnits.DEG, 10, 2, 10, 2, Settings.EnterMode.TRADITIONAL, stackMode);
    }

    private static Cpu alg()
    {
        // XYZT does not limit an ALG stack, since CpuStack fits the depth only in RPN.
        return cpu(Settings.Mode.ALG, Settings.StackMode.XYZT);
    }

    private static Cpu rpn(final Settings.StackMode stackMode)
    {
        return cpu(Settings.Mode.RPN, stackMode);
    }

    /** Runs the keys; a string names digits and '.', as typed. */
    private static CpuOutput run(final Cpu cpu, final Object... keys)
    {
        // Keys run in order on the same Cpu; a string such as "12.5" becomes DIGIT_1, DIGIT_2,
        // DOT, DIGIT_5, and a character with no DIGIT_ constant makes Command.valueOf throw
        // IllegalArgumentException.
        for (final Object key : keys)
        {
            if (key instanceof Command)
                cpu.execute((Command) key);
            else
                for (final char c : key.toString().toCharArray())
                    cpu.execute(c == '.' ? Command.DOT : Command.valueOf("DIGIT_" + c));
        }
        return cpu;
    }

    private static double x(final Cpu cpu, final Object... keys)
    {
        return run(cpu, keys).getX();
    }

    private static double typed(final Cpu cpu, final Object... keys)
    {
        final CpuOutput out = run(cpu, keys);
        // Fails when the keys have already ended input, since the typed number is then not the
        // result.
        assertTrue(out.isInputInProgress());
        return out.getInput().toDouble(10);
    }

    @Test
    public void typingAMantissaDropsLeadingZerosAndCapsAtTenDigits()
    {
        assertEquals(12.5, typed(alg(), "0012.5"), 0.0);
        assertEquals(1.23, typed(alg(), "1.23"), 0.0);
        assertEquals(0.5, typed(alg(), ".5"), 0.0);
        // The eleventh digit is dropped: 12345678901 types as 1234567890, and 123456.78901 keeps
        // ten digits, 123456.7890.
        assertEquals(1234567890.0, typed(alg(), "12345678901"), 0.0);
        assertEquals(123456.789, typed(alg(), "123456.78901"), 0.0);
        assertEquals(-2.5, typed(alg(), "2.5", Command.MANTISSA_SIGN), 0.0);
        assertEquals(-7.0, typed(alg(), "7", Command.SIGN), 0.0);
        assertEquals(-3.0, x(alg(), "3", Command.ADD, Command.SIGN), 0.0); // a finished value: x itself
        // A sign typed after Clear stays on the number typed next.
        assertEquals(-5.0, typed(alg(), "3", Command.CLEAR_X, Command.MANTISSA_SIGN, "5"), 0.0);
        // The same rule holds in RPN after CLEAR_ALL, using SIGN rather than MANTISSA_SIGN.
        assertEquals(-5.0, typed(rpn(Settings.StackMode.XYZT), "3", Command.CLEAR_ALL, Command.SIGN, "5"), 0.0);
        assertEquals(-0.5, typed(alg(), Command.SIGN, ".5"), 0.0);
    }

    @Test
    public void typingAnExponentScrollsAndTakesItsOwnSign()
    {
        assertEquals(1.5e15, typed(alg(), "1.5", Command.EXP, "15"), 0.0);
        // With two exponent places, typing 157 scrolls the 1 out and leaves 57, so the value is
        // 1.5e57.
        assertEquals(1.5e57, typed(alg(), "1.5", Command.EXP, "157"), 0.0);
        // EXP with no mantissa typed starts from 1, giving 1e3.
        assertEquals(1e3, typed(alg(), Command.EXP, "3"), 0.0);
        // Once an exponent is being typed, SIGN flips the exponent sign, not the mantissa: 2, EXP,
        // 4, SIGN gives 2e-4.
        assertEquals(2e-4, typed(alg(), "2", Command.EXP, "4", Command.SIGN), 0.0);
        // The two EXP_SIGN presses cancel, so only MANTISSA_SIGN remains: -2e4.
        assertEquals(-2e4, typed(alg(), "2", Command.EXP, "4", Command.EXP_SIGN, Command.MANTISSA_SIGN, Command.EXP_SIGN), 0.0);
        assertEquals(5.0, typed(alg(), "5", Command.EXP_SIGN), 0.0); // no exponent typed: ignored
        assertEquals(-1e3, typed(alg(), Command.SIGN, Command.EXP, "3"), 0.0);
        // CLEAR_X drops the exponent too, so the sign and 5 typed after it give -5 with no
        // exponent.
        assertEquals(-5.0, typed(alg(), "2", Command.EXP, "4", Command.CLEAR_X, Command.SIGN, "5"), 0.0);
    }

    @Test
    public void algebraicArithmeticKeepsPrioritiesAndParens()
    {
        // MUL binds before ADD: 2 + (3 * 4) = 14.
        assertEquals(14.0, x(alg(), "2", Command.ADD, "3", Command.MUL, "4", Command.EQ), 0.0);
        assertEquals(14.0, x(alg(), "2", Command.MUL, Command.LEFT_PAREN, "3", Command.ADD, "4", Command.RIGHT_PAREN, Command.EQ), 0.0);
        // POW chains left to right here: (2^3)^2 = 64, not 2^9 = 512.
        assertEquals(64.0, x(alg(), "2", Command.POW, "3", Command.POW, "2", Command.EQ), 0.0);
        assertTrue(Double.isNaN(x(alg(), "1", Command.DIV, "0", Command.EQ)));
    }

    @Test
    public void algebraicParensNestOnOneEntryAndEqDropsUnclosedOnes()
    {
        // 2*((3+4)*2) = 28: two parens stand on the 2* entry and close one at a time.
        final Cpu cpu = alg();
        // Both LEFT_PAREN keys raise the paren count of the single 2*MUL entry, since headParenAdd
        // increments the head instead of pushing; RIGHT_PAREN after 3+4 closes one, leaving x = 7
        // with one paren still open.
        run(cpu, "2", Command.MUL, Command.LEFT_PAREN, Command.LEFT_PAREN, "3", Command.ADD, "4", Command.RIGHT_PAREN);
        assertEquals(7.0, cpu.getX(), 0.0);
        assertTrue(cpu.getStack().headParenExists());
        // 7 * 2 = 14, and this RIGHT_PAREN closes the last paren, so EQ then gives 2 * 14 = 28.
        run(cpu, Command.MUL, "2", Command.RIGHT_PAREN);
        assertFalse(cpu.getStack().existOpenParen());
        assertEquals(28.0, x(cpu, Command.EQ), 0.0);
        // An unclosed paren: EQ evaluates the whole chain and empties the stack.
        final Cpu open = alg();
        // The unclosed paren is still evaluated as 2 * (3 + 7) = 20.
        assertEquals(20.0, x(open, "2", Command.MUL, Command.LEFT_PAREN, "3", Command.ADD, "7", Command.EQ), 0.0);
        assertTrue(open.getStack().isEmpty());
        // A right paren with none open evaluates the chain so far.
        assertEquals(5.0, x(alg(), "2", Command.ADD, "3", Command.RIGHT_PAREN), 0.0);
        // An empty paren closes without computing, x still holding the left operand.
        assertEquals(9.0, x(alg(), "3", Command.MUL, Command.LEFT_PAREN, Command.RIGHT_PAREN, Command.EQ), 0.0);
    }

    @Test
    public void cancellingSumsGiveExactlyZero()
    {
        // The exact 0 matches MathUtil.smartSum: in plain doubles 0.3 - 0.1 - 0.2 leaves about
        // -2.8e-17, which is below 0.2 / 10^15 and so counts as cancellation residue.
        assertEquals(0.0, x(alg(), ".3", Command.SUB, ".1", Command.SUB, ".2", Command.EQ), 0.0);
        // A sum that does not cancel keeps ordinary double rounding, 0.30000000000000004.
        assertEquals(0.30000000000000004, x(alg(), ".1", Command.ADD, ".2", Command.EQ), 0.0);
    }

    @Test
    public void rpnEnterDependsOnTheEnterMode()
    {
        // Traditional Enter leaves a copy of 2 for ADD, giving 2 + 2.
        assertEquals(4.0, x(rpn(Settings.StackMode.XYZT), "2", Command.ENTER, Command.ADD), 0.0);
        final Cpu hp28 = rpn(Settings.StackMode.XYZT);
        hp28.setEnterMode(Settings.EnterMode.HP28);
        // Under HP28 the same keys give 2, not 4, so Enter leaves no duplicate for ADD to consume.
        assertEquals(2.0, x(hp28, "2", Command.ENTER, Command.ADD), 0.0);
        assertEquals(5.0, x(hp28, "3", Command.ADD), 0.0); // the digit after Enter pushes x
        // SUB takes x from the stored value: 7 - 6 = 1.
        assertEquals(1.0, x(rpn(Settings.StackMode.INFINITE), "7", Command.ENTER, "6", Command.SUB), 0.0);
    }

    @Test
    public void rpnStackDepthDependsOnTheStackMode()
    {
        final Object[] keys = { "1", Command.ENTER, "2", Command.ENTER, "3", Command.ENTER, "4", Command.ENTER, "5",
                Command.ADD, Command.ADD, Command.ADD, Command.ADD };
        // On XYZT, typing 5 after four pushes drops the 1 past T; the ADDs give 9, 12, 14 and 16,
        // because each pop repeats T = 2 into the freed level.
        assertEquals(16.0, x(rpn(Settings.StackMode.XYZT), keys), 0.0);
        // INFINITE keeps the 1, so the sum is 1 + 2 + 3 + 4 + 5 = 15.
        assertEquals(15.0, x(rpn(Settings.StackMode.INFINITE), keys), 0.0);
    }

    @Test
    public void rpnStackKeysMoveValues()
    {
        // x=4, Y=3, Z=2, T=1
        final Cpu cpu = rpn(Settings.StackMode.XYZT);
        run(cpu, "1", Command.ENTER, "2", Command.ENTER, "3", Command.ENTER, "4");
        // EXCH_XY swaps x with the stack head: x becomes 3 and the head 4.
        assertEquals(3.0, x(cpu, Command.EXCH_XY), 0.0);
        assertEquals(4.0, cpu.getStack().getValue(), 0.0);
        assertEquals(1.0, x(cpu, Command.STACK_UP), 0.0); // x=1 Y=3 Z=4 T=2
        assertEquals(3.0, cpu.getStack().getValue(), 0.0);
        assertEquals(3.0, x(cpu, Command.STACK_DOWN), 0.0); // back: x=3 Y=4 Z=2 T=1
        assertEquals(4.0, x(cpu, Command.STACK_DOWN), 0.0); // x=4 Y=2 Z=1 T=3
        assertEquals(6.0, x(cpu, Command.ADD), 0.0);

        // The unlimited stack rolls over just the values it holds, and an empty pop gives 0.
        final Cpu unlimited = rpn(Settings.StackMode.INFINITE);
        // With one stored value, STACK_DOWN swaps x and that value: x = 1, head 2.
        assertEquals(1.0, x(unlimited, "1", Command.ENTER, "2", Command.STACK_DOWN), 0.0);
        assertEquals(2.0, unlimited.getStack().getValue(), 0.0);
        assertEquals(2.0, x(unlimited, Command.STACK_UP), 0.0);
        // Two swaps with nothing stored leave 9 in x.
        assertEquals(9.0, x(rpn(Settings.StackMode.INFINITE), "9", Command.EXCH_XY, Command.EXCH_XY), 0.0);
        // SUB with an empty stack takes the 0 from pop: 0 - 4 = -4.
        assertEquals(-4.0, x(rpn(Settings.StackMode.INFINITE), "4", Command.SUB), 0.0);
    }

    @Test
    public void functionsAndTheirDomainErrors()
    {
        assertEquals(2.0, x(alg(), "100", Command.LOG10), eps);
        assertEquals(1000.0, x(alg(), "3", Command.TENTOX), eps);
        assertEquals(1.0, x(alg(), "1", Command.ETOX, Command.LN), eps);
        assertEquals(3.0, x(alg(), "9", Command.SQRT), 0.0);
        assertEquals(6.25, x(alg(), "2.5", Command.SQR), 0.0);
        assertEquals(0.25, x(alg(), "4", Command.INVX), 0.0);
        assertEquals(120.0, x(alg(), "5", Command.FACT), 0.0);
        // 69! is about 1.711e98, rounded to ten significant digits; 70! passes 10^100, beyond a
        // two-digit exponent, so it is NaN below.
        assertEquals(1.711224524e98, x(alg(), "69", Command.FACT), 0.0);
        // Each sequence must give NaN: log of 0, square root of -2, 1/0, results past a two-digit
        // exponent such as 10^100 and e^231, and factorials of 70, 3.5 and -1.
        for (final Object[] keys : new Object[][] {
                { "0", Command.LOG10 }, { "0", Command.LN }, { "2", Command.SIGN, Command.SQRT }, { "0", Command.INVX },
                { "100", Command.TENTOX }, { "231", Command.ETOX },
                { "70", Command.FACT }, { "3.5", Command.FACT }, { "1", Command.SIGN, Command.FACT } })
            assertTrue(java.util.Arrays.toString(keys), Double.isNaN(x(alg(), keys)));
    }

    @Test
    public void trigonometryFollowsTheAngleUnits()
    {
        // Exact 0 for cos 90 and sin 180, and NaN for tan 90, are required, although converting
        // degrees to radians in doubles gives tiny nonzero values.
        assertEquals(0.0, x(alg(), "90", Command.COS), 0.0);
        assertTrue(Double.isNaN(x(alg(), "90", Command.TAN)));
        assertEquals(45.0, x(alg(), "1", Command.ATAN), eps);
        assertEquals(0.0, x(alg(), "180", Command.SIN), 0.0);
        assertEquals(30.0, x(alg(), ".5", Command.ASIN), eps);
        assertEquals(60.0, x(alg(), ".5", Command.ACOS), eps);
        assertTrue(Double.isNaN(x(alg(), "2", Command.ASIN)));

        final Cpu rad = alg();
        // DEG_RAD toggles the units; the second press below returns to DEG.
        run(rad, Command.DEG_RAD);
        assertEquals(Settings.AngleUnits.RAD, rad.getAngleUnits());
        assertEquals(-1.0, x(rad, Command.PI, Command.COS), eps);
        assertEquals(Math.PI / 4, x(rad, "1", Command.ATAN), eps);
        run(rad, Command.DEG_RAD);
        assertEquals(Settings.AngleUnits.DEG, rad.getAngleUnits());
    }

    @Test
    public void hyperbolicKeysAndTheirInverses()
    {
        // Each function followed by its inverse returns the start value within eps, negative
        // inputs included.
        assertEquals(-1.5, x(alg(), "1.5", Command.SIGN, Command.SINH, Command.ASINH), eps);
        assertEquals(2.0, x(alg(), "2", Command.COSH, Command.ACOSH), eps);
        assertEquals(-0.5, x(alg(), ".5", Command.SIGN, Command.TANH, Command.ATANH), eps);
        // acosh needs x >= 1 and atanh needs |x| < 1; 0.5, 1 and -2 fall outside.
        assertTrue(Double.isNaN(x(alg(), ".5", Command.ACOSH)));
        assertTrue(Double.isNaN(x(alg(), "1", Command.ATANH)));
        assertTrue(Double.isNaN(x(alg(), "2", Command.SIGN, Command.ATANH)));
    }

    @Test
    public void memoryRegisters()
    {
        final Cpu cpu = alg();
        // X_TO_MEM stores 5 in register 0, active at start, and MEM_PLUS adds 3 to it.
        run(cpu, "5", Command.X_TO_MEM, "3", Command.MEM_PLUS);
        assertEquals(8.0, cpu.getMem(0), 0.0);
        assertEquals(3.0, cpu.getX(), 0.0); // MEM_PLUS leaves x
        run(cpu, Command.MEM1);
        assertEquals(1, cpu.getActiveMemNum());
        // EXCH_X_MEM swaps x = 7 with register 1, which held 0.
        run(cpu, "7", Command.EXCH_X_MEM);
        assertEquals(0.0, cpu.getX(), 0.0);
        assertEquals(7.0, cpu.getMem(1), 0.0);
        run(cpu, Command.MEM0);
        assertEquals(8.0, x(cpu, Command.MEM_TO_X), 0.0);
        // RPN: the recalled value lifts x onto the stack.
        final Cpu rpn = rpn(Settings.StackMode.XYZT);
        // 6 is stored, 2 typed, and MEM_TO_X recalls 6 with 2 lifted, so ADD gives 8.
        run(rpn, "6", Command.X_TO_MEM, "2", Command.MEM_TO_X);
        assertEquals(8.0, x(rpn, Command.ADD), 0.0);
    }

    @Test
    public void clearXKeepsTheStackAndClearAllDoesNot()
    {
        final Cpu cpu = rpn(Settings.StackMode.INFINITE);
        // CLEAR_X zeroes the 9 but keeps 4 on the stack, so 2 ADD then gives 6.
        run(cpu, "4", Command.ENTER, "9", Command.CLEAR_X);
        assertEquals(0.0, cpu.getX(), 0.0);
        assertEquals(6.0, x(cpu, "2", Command.ADD), 0.0);
        // CLEAR_ALL empties the stack and zeroes x, yet register 0 keeps 6.
        run(cpu, Command.X_TO_MEM, Command.CLEAR_ALL);
        assertTrue(cpu.getStack().isEmpty());
        assertEquals(0.0, cpu.getX(), 0.0);
        assertEquals(6.0, cpu.getMem(0), 0.0);

        final Cpu alg = alg();
        // In ALG, CLEAR_X replaces only the right operand: 2 + 3 = 5.
        run(alg, "2", Command.ADD, "9", Command.CLEAR_X);
        assertEquals(5.0, x(alg, "3", Command.EQ), 0.0);
    }

    @Test
    public void piAndPasteSetX()
    {
        assertEquals(2 * Math.PI, x(alg(), "2", Command.MUL, Command.PI, Command.EQ), eps);
        final Cpu rpn = rpn(Settings.StackMode.XYZT);
        run(rpn, "3");
        // The pasted 1.5 becomes x and lifts the typed 3, so ADD gives 4.5.
        rpn.executePaste(1.5);
        assertEquals(4.5, x(rpn, Command.ADD), 0.0);
        assertEquals(Math.PI + 4.5, x(rpn, Command.PI, Command.ADD), eps);
        assertEquals(Math.PI + 4.5 + 1.25, x(rpn, "1.25", Command.ADD), eps); // the digit after PI lifts it
    }

    @Test
    public void settingsChangeTheRunningCpu()
    {
        final Cpu cpu = rpn(Settings.StackMode.INFINITE);
        run(cpu, "1", Command.ENTER, "2", Command.ENTER, "3", Command.ENTER, "4", Command.ENTER);
        // setStackMode calls fitDepth, cutting the head-first 4, 3, 2, 1 to 4, 3, 2.
        cpu.setStackMode(Settings.StackMode.XYZT);
        assertEquals(Settings.StackMode.XYZT, cpu.getStackMode());
        assertEquals(16.0, x(cpu, "5", Command.ADD, Command.ADD, Command.ADD, Command.ADD), 0.0); // 1 dropped, T repeats

        // Switching to ALG leaves x at 0 and the stack empty, while the stack mode persists.
        cpu.setMode(Settings.Mode.ALG);
        assertEquals(Settings.Mode.ALG, cpu.getMode());
        assertEquals(0.0, cpu.getX(), 0.0);
        assertEquals(Settings.StackMode.XYZT, cpu.getStackMode());
        assertTrue(cpu.getStack().isEmpty()); // ALG is never cut to four levels
        assertEquals(14.0, x(cpu, "2", Command.ADD, "3", Command.MUL, "4", Command.EQ), 0.0);

        cpu.setEnterMode(Settings.EnterMode.HP28);
        cpu.setMode(Settings.Mode.RPN);
        assertEquals(Settings.EnterMode.HP28, cpu.getEnterMode());
        // HP28, set while in ALG, stays in force back in RPN: 3 ENTER ADD gives 3, not 6.
        assertEquals(3.0, x(cpu, "3", Command.ENTER, Command.ADD), 0.0);
    }

    @Test
    public void aCloneGoesOnIndependently()
    {
        final Cpu original = alg();
        run(original, "2", Command.MUL, Command.LEFT_PAREN, "3", Command.ADD, "4", Command.X_TO_MEM);
        // The clone holds its own copies of the 2*MUL entry with its open paren, the pending 3+
        // and register 0 holding 4.
        final Cpu copy = original.clone();
        // In the copy, 1 closes (3 + 1) = 4, MEM_PLUS makes register 0 hold 8, and EQ gives 2 * 4
        // = 8.
        run(copy, "1", Command.RIGHT_PAREN, Command.MEM_PLUS, Command.EQ);
        assertEquals(8.0, copy.getX(), 0.0);
        assertEquals(8.0, copy.getMem(0), 0.0);
        assertEquals(4.0, original.getMem(0), 0.0);
        // The original still has 4 typed: 2 * (3 + 4) = 14.
        assertEquals(14.0, x(original, Command.RIGHT_PAREN, Command.EQ), 0.0);
    }
}
