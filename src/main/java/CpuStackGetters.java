/**
 * Read-only view of the Cpu stack: RPN values, or the ALG chain of pending operations.
 */
public interface CpuStackGetters
{
    boolean isEmpty();
    double getValue();
    Cpu.BinaryOp getOp();
    boolean headParenExists();
    boolean existOpenParen();
    Settings.StackMode getStackMode();
}
