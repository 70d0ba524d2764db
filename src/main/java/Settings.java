/**
 * The choices a Cpu is built with.
 */
public final class Settings
{
    public enum Mode { ALG, RPN }
    public enum AngleUnits { DEG, RAD }
    public enum EnterMode { TRADITIONAL, HP28 }

    /**
     * XYZT: a fixed four-level RPN stack, Y, Z and T beside Cpu's x; INFINITE: no depth limit.
     */
    public enum StackMode { XYZT, INFINITE }
}
