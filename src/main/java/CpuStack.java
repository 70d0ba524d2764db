import java.util.LinkedList;

/**
 * The Cpu stack, head first. In RPN it holds values only, as StackMode says; in ALG it holds the
 * chain of pending operations, each a left operand with its operator and the parens opened after
 * that operator, and StackMode never cuts it.
 */
final class CpuStack implements CpuStackGetters, Cloneable
{
    private static final int fixedDepth = 3; // Y, Z and T of the four-level stack

    private final Settings.Mode mode;
    private Settings.StackMode stackMode;
    private final LinkedList<Entry> entries = new LinkedList<>();

    CpuStack(final Settings.Mode mode, final Settings.StackMode stackMode)
    {
        this.mode = mode;
        this.stackMode = stackMode;
        clear();
    }

    private boolean isFixed()
    {
        return mode == Settings.Mode.RPN && stackMode == Settings.StackMode.XYZT;
    }

    /**
     * On the four-level stack, drops the oldest values past T and fills missing levels with 0.
     */
    private void fitDepth()
    {
        if (!isFixed())
            return;
        while (entries.size() > fixedDepth)
            entries.removeLast();
        while (entries.size() < fixedDepth)
            entries.addLast(new Entry(0.0, null));
    }

    private Entry head()
    {
        if (entries.isEmpty())
            throw new RuntimeException("reading the head of an empty stack");
        return entries.getFirst();
    }

    @Override
    public boolean isEmpty()
    {
        return entries.isEmpty();
    }

    @Override
    public double getValue()
    {
        return head().value;
    }

    @Override
    public Cpu.BinaryOp getOp()
    {
        return head().op;
    }

    @Override
    public boolean headParenExists()
    {
        return !entries.isEmpty() && entries.getFirst().parens > 0;
    }

    @Override
    public boolean existOpenParen()
    {
        for (final Entry entry : entries)
            if (entry.parens > 0)
                return true;
        return false;
    }

    @Override
    public Settings.StackMode getStackMode()
    {
        return stackMode;
    }

    void setStackMode(final Settings.StackMode stackMode)
    {
        this.stackMode = stackMode;
        fitDepth();
    }

    void push(final double value) // RPN
    {
        entries.addFirst(new Entry(value, null));
        fitDepth();
    }

    void push(final double value, final Cpu.BinaryOp op) // ALG
    {
        entries.addFirst(new Entry(value, op));
    }

    /**
     * Removes the head and returns its value; the four-level stack repeats T, and an empty stack
     * gives 0.
     */
    double pop()
    {
        if (entries.isEmpty())
            return 0.0;
        final double value = entries.removeFirst().value;
        if (isFixed())
            entries.addLast(new Entry(entries.getLast().value, null));
        return value;
    }

    void headParenAdd()
    {
        head().parens++;
    }

    void headParenRemove()
    {
        if (!headParenExists())
            throw new RuntimeException("closing a paren that the stack head does not hold");
        entries.getFirst().parens--;
    }

    /**
     * Returns the head value and puts x in its place; with no head, x comes back unchanged.
     */
    double swapHeadValue(final double x)
    {
        if (entries.isEmpty())
            return x;
        final double value = entries.getFirst().value;
        entries.getFirst().value = x;
        return value;
    }

    /**
     * Returns the head value; the others move one toward the head and x goes to the far end.
     */
    double rollDown(final double x)
    {
        return roll(x, true);
    }

    /**
     * Returns the far end's value; the others move one away from the head and x goes to the head.
     */
    double rollUp(final double x)
    {
        return roll(x, false);
    }

    private double roll(final double x, final boolean down)
    {
        // Values move, while ALG operators and parens stay where they are.
        double carried = x;
        final int n = entries.size();
        for (int k = 0; k < n; k++)
        {
            final Entry entry = entries.get(down ? n - 1 - k : k);
            final double value = entry.value;
            entry.value = carried;
            carried = value;
        }
        return carried;
    }

    void clear()
    {
        entries.clear();
        fitDepth();
    }

    @Override
    public CpuStack clone()
    {
        final CpuStack n = new CpuStack(mode, stackMode);
        n.entries.clear();
        for (final Entry entry : entries)
        {
            final Entry copy = new Entry(entry.value, entry.op);
            copy.parens = entry.parens;
            n.entries.addLast(copy);
        }
        return n;
    }

    private static final class Entry
    {
        double value;
        final Cpu.BinaryOp op;
        int parens;

        Entry(final double value, final Cpu.BinaryOp op)
        {
            this.value = value;
            this.op = op;
        }
    }
}
