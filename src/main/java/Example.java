/**
 * A caller's example: java -cp target/classes Example MODE KEY..., with MODE ALG or RPN and each KEY
 * a Command name. Runs the keys through Cpu and prints what the display would show.
 */
final class Example
{
    public static void main(final String[] args)
    {
        final Cpu cpu = new Cpu(Settings.Mode.valueOf(args[0]), Settings.AngleUnits.DEG, 10, 2, 10, 2,
                Settings.EnterMode.TRADITIONAL, Settings.StackMode.XYZT);
        for (int i = 1; i < args.length; i++)
            cpu.execute(Command.valueOf(args[i]));
        final CpuOutput output = cpu;
        System.out.println(output.isInputInProgress() ? output.getInput().toDouble(10) : output.getX());
    }
}
