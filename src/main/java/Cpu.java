/**
 * Runs a calculator core that turns each Command into a change of its state. That state is the
 * value x, the digit buffer being typed, a CpuStack, memory registers and angle units. execute
 * sends each command to a handler by kind, and every handler also reads and sets lastAction.
 * lastAction decides whether a new digit starts a fresh number, whether x must first be parsed
 * from the buffer, and whether x is pushed. In ALG mode pending (value, operator) pairs sit on the
 * stack and are resolved by priority and parentheses; in RPN mode operators consume the stack top.
 * The display reads the state through the CpuOutput getters, and clone gives a copy its own mem
 * array and clones of the stack and buffer.
 */
final class Cpu implements CpuOutput, Cloneable
{
    /**
     * Step-state machine: INPUT means the buffer holds the live number and x is stale until
     * converted, ENTER means x holds a finished value, ENTER_PUSH means x was just pushed by a
     * traditional Enter, BINOP means an ALG operator was just stacked, CLEAR means input was just
     * emptied.
     */
    private Action lastAction;

    /**
     * Lower than every real priority (1 to 3), so passing it to doBinaryOpChain resolves the whole
     * pending chain, even past paren markers.
     */
    private static final int binopPriorityMin = 0;
    private Settings.Mode mode;
    private CpuStack stack;
    private DoubleByDigit input;
    /**
     * Value shown when no input is in progress; the right-hand operand for every binary operation
     * and the operand of unary ones.
     */
    private double x;

    private final int base;

    /**
     * Register array sized once at construction; currentMem picks which entry the memory commands
     * read and write.
     */
    private final double[] mem;
    private int currentMem;

    private Settings.AngleUnits angleUnits;
    private Settings.EnterMode enterMode;

    /**
     * inputLength caps integer plus fraction digits and is passed to MathUtil.fact; expInputLength
     * caps exponent digits and bounds TENTOX, ETOX and FACT.
     */
    private final int inputLength, expInputLength;

    /**
     * Part of the number the next digit goes into: moves from INT to FRAC on a dot and to EXP on
     * the exponent key, and goes back to INT only when a new number starts or on a clear.
     */
    private InputField inputField;

    /**
     * Throws so that every Cpu is built through the full constructor, which sets the mode and
     * every final field.
     */
    private Cpu() { throw new AssertionError("Instantiating CPU without specifying the mode - RPN or Algebraic"); }

    @Override
    public boolean isInputInProgress() {
        // CLEAR counts as input in progress, so a sign key pressed right after a clear flips the
        // empty buffer's sign instead of negating x.
        return lastAction == Action.INPUT || lastAction == Action.CLEAR;
    }

    @Override
    public CpuStackGetters getStack() {
        return stack;
    }

    @Override
    public DoubleByDigitGetters getInput() {
        return input;
    }

    @Override
    public double getX() {
        return x;
    }

    @Override
    public double getMem(int index) {
        // Only the upper bound is checked here; a negative index fails with Java's own
        // ArrayIndexOutOfBoundsException.
        if (index >= mem.length)
            throw new RuntimeException("Requesting the content of memory register " + index + " while the max allowed is " + mem.length);
        return mem[index];
    }

    @Override
    public int getActiveMemNum() {
        return currentMem;
    }

    @Override
    public Settings.AngleUnits getAngleUnits() {
        return angleUnits;
    }

    public Cpu(final Settings.Mode mode, final Settings.AngleUnits angleUnits, final int inputLength, final int expInputLength,
               final int base, final int memSize, final Settings.EnterMode enterMode, final Settings.StackMode stackMode)
    {
        this.base = base;
        input = new DoubleByDigit();
        this.inputLength = inputLength;
        this.expInputLength = expInputLength;
        inputField = InputField.INT;

        stack = new CpuStack(mode, stackMode);
        mem = new double[memSize];

        this.mode = mode;
        this.angleUnits = angleUnits;
        this.enterMode = enterMode;
        currentMem = 0; // the default memory register is mem0
        // Must come after stack and input are created, because resetRegisters calls clear on both.
        resetRegisters();
        x = 0.0; // default value
    }

    @Override
    public Cpu clone()
    {
        // Goes through the public constructor so the final fields are set, then overwrites all the
        // mutable state below.
        Cpu n = new Cpu(this.mode, this.angleUnits, this.inputLength, this.expInputLength,
                this.base, mem.length, this.enterMode, this.stack.getStackMode());
        n.lastAction = this.lastAction;
        n.currentMem = this.currentMem;
        n.x = this.x;
        for (int i = 0; i < mem.length; i++)
            n.mem[i] = this.mem[i];
        // Replaces the empty stack the constructor built with a clone of this one, so the copy
        // keeps the pending entries.
        n.stack = this.stack.clone();
        n.input = this.input.clone();
        n.inputField = this.inputField;

        return n;
    }

    /**
     * Clears only the working state; mem contents, currentMem, mode, angle units and enter mode
     * are kept.
     */
    private void resetRegisters()
    {
        stack.clear();
        lastAction = Action.CLEAR;
        x = 0.0;
        input.clear();
        inputField = InputField.INT;
    }

    /**
     * Commands for the other mode are not filtered here; their handlers throw, such as EQ in RPN,
     * ENTER in ALG and parentheses in RPN.
     */
    void execute(final Command command) // execute a single calculator command
    {
        switch (command)
        {
            case DIGIT_0:
            case DIGIT_1:
            case DIGIT_2:
            case DIGIT_3:
            case DIGIT_4:
            case DIGIT_5:
            case DIGIT_6:
            case DIGIT_7:
            case DIGIT_8:
            case DIGIT_9:
                executeDigit(commandToDigit(command)); break;
            case ADD:
            case SUB:
            case MUL:
            case DIV:
            case POW:
                executeBinaryOp(commandToBinaryOp(command)); break;
            case MEM_TO_X:
            case MEM_PLUS:
            case EXCH_X_MEM:
            case X_TO_MEM:
                executeMemoryOp(commandToMemoryOp(command)); break;
            case MEM0:
            case MEM1:
                executeSwitchToMem(commandToMemIndex(command)); break;
            case LOG10:
            case TENTOX:
            case LN:
            case ETOX:
            case SQRT:
            case SQR:
            case INVX:
            case FACT:
            case SIN:
            case COS:
            case TAN:
            case ASIN:
            case SINH:
            case ASINH:
            case ACOS:
            case COSH:
            case ACOSH:
            case ATAN:
            case TANH:
            case ATANH:
                executeUnaryOp(commandToUnaryOp(command)); break;
            case EQ:
                executeEq(); break;
            case ENTER:
                executeEnter(); break;
            case DOT:
                executeDot(); break;
            case MANTISSA_SIGN:
                executeMantissaSign(); break;
            case EXP:
                executeExp(); break;
            case EXP_SIGN:
                executeExpSign(); break;
            case SIGN:
                executeCurrentSign(); break;
            case PI:
                executePi(); break;
            case EXCH_XY:
                executeExchXY(); break;
            case STACK_UP:
                executeStackUp(); break;
            case STACK_DOWN:
                executeStackDown(); break;
            case LEFT_PAREN:
                executeLeftParen(); break;
            case RIGHT_PAREN:
                executeRightParen(); break;
            case CLEAR_ALL:
                executeClearAll(); break;
            case CLEAR_X:
                executeClearX(); break;
            case DEG_RAD:
                executeDegRad(); break;
            default:
                throw new RuntimeException("unknown command " + command);
        }
    }

    private static BinaryOp commandToBinaryOp(final Command command)
    {
        if (command == null)
            throw new RuntimeException("null BinaryOp command");
        switch (command)
        {
            case ADD:
                return BinaryOp.ADD;
            case SUB:
                return BinaryOp.SUB;
            case MUL:
                return BinaryOp.MUL;
            case DIV:
                return BinaryOp.DIV;
            case POW:
                return BinaryOp.POW;
            default:
                throw new RuntimeException("illegal BinaryOp command " + command.toString());
        }
    }

    private static UnaryOp commandToUnaryOp(final Command command)
    {
        if (command == null)
            throw new RuntimeException("null UnaryOp command");
        switch (command)
        {
            case LOG10:
                return UnaryOp.LOG10;
            case TENTOX:
                return UnaryOp.TENTOX;
            case LN:
                return UnaryOp.LN;
            case ETOX:
                return UnaryOp.ETOX;
            case SQRT:
                return UnaryOp.SQRT;
            case SQR:
                return UnaryOp.SQR;
            case INVX:
                return UnaryOp.INVX;
            case FACT:
                return UnaryOp.FACT;
            case SIN:
                return UnaryOp.SIN;
            case COS:
                return UnaryOp.COS;
            case TAN:
                return UnaryOp.TAN;
            case ASIN:
                return UnaryOp.ASIN;
            case SINH:
                return UnaryOp.SINH;
            case ASINH:
                return UnaryOp.ASINH;
            case ACOS:
                return UnaryOp.ACOS;
            case COSH:
                return UnaryOp.COSH;
            case ACOSH:
                return UnaryOp.ACOSH;
            case ATAN:
                return UnaryOp.ATAN;
            case TANH:
                return UnaryOp.TANH;
            case ATANH:
                return UnaryOp.ATANH;
            default:
                throw new RuntimeException("illegal UnaryOp command " + command.toString());
        }
    }

    private static MemoryOp commandToMemoryOp(final Command command)
    {
        if (command == null)
            throw new RuntimeException("null MemoryOp command");
        switch (command)
        {
            case MEM_TO_X:
                return MemoryOp.MEM_TO_X;
            case MEM_PLUS:
                return MemoryOp.MEM_PLUS;
            case EXCH_X_MEM:
                return MemoryOp.EXCH_X_MEM;
            case X_TO_MEM:
                return MemoryOp.X_TO_MEM;
            default:
                throw new RuntimeException("illegal MemoryOp command " + command.toString());
        }
    }

    private int commandToDigit(final Command command)
    {
        if (command == null)
            throw new RuntimeException("null digit command");
        switch (command)
        {
            case DIGIT_0:
                return 0;
            case DIGIT_1:
                return 1;
            case DIGIT_2:
                return 2;
            case DIGIT_3:
                return 3;
            case DIGIT_4:
                return 4;
            case DIGIT_5:
                return 5;
            case DIGIT_6:
                return 6;
            case DIGIT_7:
                return 7;
            case DIGIT_8:
                return 8;
            case DIGIT_9:
                return 9;
            default:
                throw new RuntimeException("illegal digit command " + command.toString());
        }
    }

    private int commandToMemIndex(final Command command)
    {
        if (command == null)
            throw new RuntimeException("null mem index command");
        switch (command)
        {
            case MEM0:
                return 0;
            case MEM1:
                return 1;
            default:
                throw new RuntimeException("illegal mem index command " + command.toString());
        }
    }

    private void executeDigit(final int digit)
    {
        switch (mode)
        {
            case ALG:
                // After ENTER or BINOP, x holds a finished value, so the digit starts a fresh
                // number; INPUT falls through and appends.
                switch (lastAction)
                {
                    case CLEAR:
                        // Clear already emptied input; a sign typed since then stays.
                        break;
                    case ENTER:
                    case BINOP:
                        input.clear();
                        inputField = InputField.INT; 
                        break;
                    case ENTER_PUSH:
                        throw new RuntimeException("the cpu's last action may not be ENTER_PUSH in ALG mode");
                }
                break;
            case RPN:
                switch (lastAction)
                {
                    case CLEAR:
                        // Clear already emptied input; a sign typed since then stays.
                        break;
                    // RPN automatic lift: a finished x is pushed before a new number starts, so 3
                    // Enter 4 in HP28 mode leaves 3 on the stack and 4 being typed.
                    case ENTER:
                        stack.push(x);
                        input.clear();
                        inputField = InputField.INT; 
                        break;
                    case BINOP:
                        throw new RuntimeException("the cpu's last action may not be BINOP in RPN mode");
                    // A traditional Enter already pushed x, so the new number overwrites x without
                    // a second push.
                    case ENTER_PUSH:
                        input.clear();
                        inputField = InputField.INT; 
                        break;
                }
                break;
            default:
                throw new RuntimeException("unknown cpu mode " + mode.toString());
        }

        switch (inputField)
        {
            case INT:
                // Leading zeros are dropped, because a 0 is added only once an integer digit
                // exists: typing 0, 0, 7 gives 7. Digits past inputLength are ignored.
                if (input.getNIntDigits() < inputLength && (digit != 0 || input.getNIntDigits() != 0))
                    input.addIntDigit(digit); 
                break;
            case FRAC:
                // Fraction digits share the inputLength cap with integer digits: with a length of
                // 10 and 3 integer digits, only 7 fraction digits fit.
                if (input.getNIntDigits() + input.getNFracDigits() < inputLength)
                    input.addFracDigit(digit);
                break;
            case EXP:
                // The exponent digit limit is enforced inside addExpDigit.
                input.addExpDigit(digit, expInputLength);
                break;
            default:
                throw new RuntimeException("invalid current input field " + inputField.toString());
        }

        lastAction = Action.INPUT;

    }

    /**
     * Converts in degree mode by multiplying by PI/180, so 180 becomes PI; radian values pass
     * through unchanged.
     */
    private static double angleToRad(final double angle, final Settings.AngleUnits units)
    {
        switch (units)
        {
            case RAD:
                return angle;
            case DEG:
                return angle * Math.PI / 180.0;
            default:
                throw new RuntimeException("unknown angle units " + units.toString());
        }
    }

    private static double angleFromRad(final double angle, final Settings.AngleUnits units)
    {
        switch (units)
        {
            case RAD:
                return angle;
            case DEG:
                return angle * 180.0 / Math.PI;
            default:
                throw new RuntimeException("unknown angle units " + units.toString());
        }
    }
    
    /**
     * When a new number starts, this applies the same lift rules as executeDigit. It then writes a
     * leading 0, so a dot then 5 reads 0.5; a second dot while in FRAC or EXP changes nothing.
     */
    private void executeDot()
    {
        if (lastAction != Action.INPUT)
        {
            if (mode == Settings.Mode.RPN && lastAction == Action.ENTER)
                stack.push(x);
            if (lastAction != Action.CLEAR) // keeps a sign typed after Clear
                input.clear();
            lastAction = Action.INPUT;
            inputField = InputField.INT;
        }

        if (inputField == InputField.INT)
        {
            if (input.getNIntDigits() == 0)
                input.addIntDigit(0);
            inputField = InputField.FRAC;
        }
    }

    /**
     * Leaves lastAction unchanged, so negating a result does not start input and the next digit
     * still treats x as finished.
     */
    private void executeMantissaSign()
    {
        if (isInputInProgress())
            input.inverseSign();
        else
            x = -x;
    }

    private void executeExp()
    {
        if (lastAction != Action.INPUT)
        {
            if (mode == Settings.Mode.RPN && lastAction == Action.ENTER)
                stack.push(x);
            // EXP with no number typed starts the mantissa at 1, so EXP 3 means 1e3; a sign typed
            // after Clear stays.
            if (lastAction != Action.CLEAR)
                input.clear();
            input.addIntDigit(1);
            lastAction = Action.INPUT;
            inputField = InputField.INT;
        }

        // Entering the exponent field seeds one 0 digit; pressing EXP again while in that field
        // does nothing.
        if (inputField != InputField.EXP)
        {
            inputField = InputField.EXP;
            input.addExpDigit(0, expInputLength);
        }
    }

    /**
     * Ignored unless an exponent is being typed; the exponent sign of a finished x cannot be
     * changed.
     */
    private void executeExpSign()
    {
        if (inputField != InputField.EXP || lastAction != Action.INPUT)
            return;
        input.inverseExpSign();
    }

    /**
     * One key for both signs: it flips the exponent sign while in the exponent field, the mantissa
     * sign while typing elsewhere, and otherwise negates x.
     */
    private void executeCurrentSign()
    {
        if (isInputInProgress()) {
            if (inputField != InputField.EXP)
                input.inverseSign();
            else
                input.inverseExpSign();
        } else
            x = -x;
    }

    private void executeClearAll()
    {
        resetRegisters();
    }

    /**
     * Unlike executeClearAll, this keeps the stack, so pending ALG operations and RPN entries
     * survive.
     */
    private void executeClearX()
    {
        lastAction = Action.CLEAR;
        x = 0.0;
        input.clear();
        inputField = InputField.INT;
    }

    /**
     * In RPN the current value, parsed from the buffer if typing, is pushed so PI becomes a new
     * entry; in ALG PI simply replaces x. ENTER lets the next digit treat PI as finished.
     */
    private void executePi()
    {
        if (mode == Settings.Mode.RPN)
        {
            if (lastAction == Action.INPUT)
                x = input.toDouble(base);
            stack.push(x);
        }

        x = Math.PI;
        lastAction = Action.ENTER;
    }

    /**
     * Same flow as executePi, with the pasted value in place of PI.
     */
    void executePaste(final double x)
    {
        if (mode == Settings.Mode.RPN)
        {
            if (lastAction == Action.INPUT)
                this.x = input.toDouble(base);
            stack.push(this.x);
        }
        this.x = x;
        lastAction = Action.ENTER;
    }

    /**
     * In ALG a stacked operator whose priority is at least the new one is resolved first. For 2 *
     * 3 +, the head (2, MUL) meets ADD, so x becomes 6 and (6, ADD) is pushed. For 2 + 3 *, ADD
     * ranks lower, so (3, MUL) goes on top. Equal priorities resolve left to right: 8 - 3 - gives
     * 5 first.
     */
    private void executeBinaryOp(final BinaryOp op)
    {
        if (lastAction == Action.INPUT)
            x = input.toDouble(10);
        switch (mode)
        {
            case ALG:
                if (!stack.isEmpty() && binaryOpPriority(stack.getOp()) >= binaryOpPriority(op)) // smart binop execution
                    doBinaryOpChain(binaryOpPriority(op), false);

                stack.push(x, op);
                // BINOP makes the next digit start a new number without pushing, since x is
                // already stacked with its operator.
                lastAction = Action.BINOP;
                break;
            case RPN:
                // The popped value is the left operand, so in RPN 7 Enter 2 minus gives 5.
                x = computeBinaryOp(stack.pop(), x, op, base);
                lastAction = Action.ENTER;
                break;
            default:
                throw new RuntimeException("unknown cpu mode " + mode.toString());
        }
    }

    private static int binaryOpPriority(final BinaryOp op)
    {
        switch (op)
        {
            case ADD:
            case SUB:
                return 1;
            case MUL:
            case DIV:
                return 2;
            case POW:
                return 3;
            default:
                throw new RuntimeException("unknown binaryOp " + op.toString());
        }
    }

    /**
     * x is the running right operand: each step combines the head value with x using the head
     * operator, then pops. For 2 + 3 * 4 =, the stack holds (2, ADD) and (3, MUL): x becomes 12,
     * then 14.
     */
    private void doBinaryOpChain(final int priority, final boolean closeParen) // called in ALG mode
    {
        if (mode == Settings.Mode.RPN)
            throw new RuntimeException("doBinaryOpChain called in RPN mode");
        if (closeParen)
        {
            if (stack.headParenExists()) // nothing to compute inside the paren: just close it
                stack.headParenRemove();
            else
            {
                // Relies on an open paren lying below; executeRightParen only passes closeParen =
                // true after existOpenParen.
                while (!stack.headParenExists()) {
                    x = computeBinaryOp(stack.getValue(), x, stack.getOp(), base);
                    stack.pop();
                }
                stack.headParenRemove(); // reached the open paren, now get rid of it
            }
        }
        else
        {
            // Stops at a paren marker or a lower-priority head, unless priority is
            // binopPriorityMin, which ignores both and empties the stack.
            while (
                    !stack.isEmpty() &&	(
                            (binaryOpPriority(stack.getOp()) >= priority
                                    && !stack.headParenExists())
                                    || priority == binopPriorityMin // compute the whole chain
                                    )
                    ) {
                x = computeBinaryOp(stack.getValue(), x, stack.getOp(), base);
                stack.pop();
            }
        }
    }

    /**
     * Undefined results come back as NaN rather than Infinity or an exception: 5 / 0, 0 ^ 0, 0 ^
     * -1 and (-8) ^ 0.5 all give NaN.
     */
    private static double computeBinaryOp(final double left, final double right, final BinaryOp op, final int base)
    {
        switch (op)
        {
            case ADD:
                return MathUtil.smartSum(left, right, base);
            case SUB:
                return MathUtil.smartSum(left, -right, base);
            case MUL:
                return left * right;
            case DIV:
                if (right != 0.0)
                    return left / right;
                else
                    return Double.NaN;
            case POW:
                if ((left == 0.0 && right <= 0.0) ||
                        (left < 0.0 && right != Math.floor(right)))
                    return Double.NaN;
                else
                    return Math.pow(left, right);
            default:
                throw new RuntimeException("unknown binaryOp " + op.toString());
        }
    }

    /**
     * binopPriorityMin resolves every pending operation, including those inside unclosed
     * parentheses; the clear then drops any paren markers still left.
     */
    private void executeEq() // executed in ALG mode
    {
        switch (mode)
        {
            case ALG:
                if (lastAction == Action.INPUT)
                    x = input.toDouble(10);
                doBinaryOpChain(binopPriorityMin, false);
                stack.clear();
                lastAction = Action.ENTER;
                break;
            case RPN:
                throw new RuntimeException("executeEq called in RPN mode");
            default:
                throw new RuntimeException("unknown cpu mode " + mode.toString());
        }
    }

    private void executeEnter() // executed in RPN mode
    {
        switch (mode)
        {
            case ALG:
                throw new RuntimeException("executeEnter called in ALG mode");
            case RPN:
                // TRADITIONAL always pushes and marks ENTER_PUSH, so x stays on display and is
                // overwritten by the next number. HP28 only finishes a typed number without
                // pushing and leaves the push to the next digit's lift. A repeated Enter pushes x,
                // duplicating it.
                switch (enterMode)
                {
                    case TRADITIONAL:
                        if (lastAction == Action.INPUT)
                            x = input.toDouble(10);
                        stack.push(x);
                        lastAction = Action.ENTER_PUSH;
                        break;
                    case HP28:
                        if (lastAction == Action.INPUT)
                            x = input.toDouble(10);
                        else
                            stack.push(x);
                        lastAction = Action.ENTER;
                        break;
                    default:
                        throw new RuntimeException("unknown enter mode " + enterMode.toString());
                }
                break;
            default:
                throw new RuntimeException("unknown cpu mode " + mode.toString());
        }
    }

    /**
     * The typed number is finished first so the swap uses its value; x takes the value that
     * swapHeadValue returns.
     */
    private void executeExchXY()
    {
        if (lastAction == Action.INPUT)
            x = input.toDouble(10);
        x = stack.swapHeadValue(x);
        lastAction = Action.ENTER;
    }

    /**
     * x is handed to the stack's roll and replaced by the value the roll returns; ENTER marks the
     * result as finished.
     */
    private void executeStackUp()
    {
        if (lastAction == Action.INPUT)
            x = input.toDouble(10);
        x = stack.rollUp(x);
        lastAction = Action.ENTER;
    }

    private void executeStackDown()
    {
        if (lastAction == Action.INPUT)
            x = input.toDouble(10);
        x = stack.rollDown(x);
        lastAction = Action.ENTER;
    }

    /**
     * Marks the head stack entry only right after a binary operator, so the paren groups what
     * follows that operator; at any other point the key does nothing.
     */
    private void executeLeftParen() // executed in ALG mode
    {
        if (mode == Settings.Mode.RPN)
            throw new RuntimeException("cannot be called in RPN mode");
        if (lastAction == Action.BINOP)
            stack.headParenAdd();
    }

    /**
     * With an open paren, resolves back to the nearest marker; without one, it resolves the whole
     * chain like '=' but leaves the stack in place.
     */
    private void executeRightParen() // executed in ALG mode
    {
        if (mode == Settings.Mode.RPN)
            throw new RuntimeException("cannot be called in RPN mode");
        if (lastAction == Action.INPUT)
            x = input.toDouble(10);

        if (stack.existOpenParen())
        {
            if (!stack.isEmpty())
                doBinaryOpChain(binopPriorityMin, true);
        } else
            doBinaryOpChain(binopPriorityMin, false);

        lastAction = Action.ENTER;
    }

    /**
     * Works on x in place and gives NaN for inputs outside an operation's domain. Trigonometric
     * inputs and inverse results follow angleUnits, while the hyperbolic ones ignore it.
     */
    private void executeUnaryOp(final UnaryOp op)
    {
        if (lastAction == Action.INPUT)
            x = input.toDouble(10);

        switch (op)
        {
            case LOG10:
                if (x > 0.0)
                    x = Math.log10(x);
                else
                    x = Double.NaN;
                break;
            case TENTOX:
                // Keeps the result within the exponent width: with expInputLength 2, x must be
                // below 100, so results stay under 10^100.
                if (x < Math.pow(10.0, expInputLength))
                    x = Math.pow(10.0, x);
                else
                    x = Double.NaN;
                break;
            case LN:
                if (x > 0.0)
                    x = Math.log(x);
                else
                    x = Double.NaN;
                break;
            case ETOX:
                // x * log10(e) is the decimal exponent of e^x, so the same bound applies: with
                // expInputLength 2, x must stay below about 230.26.
                if (x * Math.log10(Math.E) < Math.pow(10.0, expInputLength))
                    x = Math.exp(x);
                else
                    x = Double.NaN;
                break;
            case SQRT:
                if (x >= 0)
                    x = Math.sqrt(x);
                else
                    x = Double.NaN;
                break;
            case SQR:
                x = x * x;
                break;
            case INVX:
                if (x != 0.0)
                    x = 1.0 / x;
                else
                    x = Double.NaN;
                break;
            case FACT:
                if (MathUtil.factCanDo(x, expInputLength))
                    x = MathUtil.fact(x, inputLength);
                else
                    x = Double.NaN;
                break;
            case SIN:
                x = angleToRad(x, angleUnits); // angles are internally always in radians
                // Math.ulp(x) scales the tolerance with x's size; 180 in degree mode maps to PI
                // and yields exactly 0 rather than about 1.2e-16.
                if (Math.abs(x % Math.PI) < Math.ulp(x))
                   x = 0.0; // sin(k*PI) is exactly 0
                else
                   x = Math.sin(x);
                break;
            case ASIN:
                if (Math.abs(x) <= 1.0)
                {
                    x = Math.asin(x);
                    // The inverse result is converted back to the current units, so asin(1) in
                    // degree mode gives 90.
                    x = angleFromRad(x, angleUnits);
                }
                else
                    x = Double.NaN;
                break;
            case SINH:
                x = Math.sinh(x);
                break;
            case ASINH:
                x = MathUtil.asinh(x);
                break;
            case COS:
                x = angleToRad(x, angleUnits); // angles are internally always in radians
                // In degree mode 90 maps to PI/2, the remainder is 0, and the result is exactly 0.
                if (Math.abs((x - Math.PI / 2) % Math.PI) < Math.ulp(x)) // cos(k*PI/2) = 0 for odd k
                    x = 0.0;
                else
                    x = Math.cos(x);
                break;
            case ACOS:
                if (Math.abs(x) <= 1.0)
                {
                    x = Math.acos(x);
                    x = angleFromRad(x, angleUnits);
                }
                else
                    x = Double.NaN;
                break;
            case COSH:
                x = Math.cosh(x);
                break;
            case ACOSH:
                if (x >= 1.0)
                    x = MathUtil.acosh(x);
                else
                    x = Double.NaN;
                break;
            case TAN:
                x = angleToRad(x, angleUnits); // angles are internally always in radians
                // The pole test runs before the zero test, so 90 degrees gives NaN and 180 degrees
                // gives 0.
                if (Math.abs((x - Math.PI / 2) % Math.PI) < Math.ulp(x)) // tan(PI/2 + k*PI) = undefined
                    x = Double.NaN;
                else if (Math.abs(x % Math.PI) < Math.ulp(x))
                    x = 0.0; // tan(PI*k) = 0
                else
                    x = Math.tan(x);
                break;
            case ATAN:
                x = Math.atan(x); // returns angle in radians
                x = angleFromRad(x, angleUnits);
                break;
            case TANH:
                x = Math.tanh(x);
                break;
            case ATANH:
                x = MathUtil.atanh(x);
                break;
            default:
                throw new RuntimeException("unknown unary op " + op.toString());
        }
        lastAction = Action.ENTER;
    }

    /**
     * Every memory operation finishes input first and ends in ENTER, so the next digit treats x as
     * finished. In RPN the MEM_TO_X recall pushes the old x, so the recalled value becomes a new
     * entry.
     */
    private void executeMemoryOp(final MemoryOp op)
    {
        if (lastAction == Action.INPUT)
            x = input.toDouble(base);
        switch (op)
        {
            case MEM_PLUS:
                // MEM_PLUS adds into the active register with smartSum and leaves x unchanged.
                mem[currentMem] = MathUtil.smartSum(x, mem[currentMem], base);
                break;
            case MEM_TO_X:
                switch (mode)
                {
                    case ALG:
                        break;
                    case RPN:
                        stack.push(x);
                        break;
                    default:
                        throw new RuntimeException("unknown cpu mode " + mode.toString());
                }
                x = mem[currentMem];
                break;
            case X_TO_MEM:
                mem[currentMem] = x;
                break;
            case EXCH_X_MEM:
                final double tmp = x;
                x = mem[currentMem];
                mem[currentMem] = tmp;
                break;
            default:
                throw new RuntimeException("unknown memory op " + op.toString());
        }
        lastAction = Action.ENTER;
    }

    /**
     * Only selects the register; the stored values of both registers are untouched.
     */
    private void executeSwitchToMem(final int currentMem)
    {
        this.currentMem = currentMem;
    }

    /**
     * Flips between the two units without converting x; the new units apply only to later
     * trigonometric operations.
     */
    private void executeDegRad()
    {
        switch (angleUnits)
        {
            case RAD:
                angleUnits = Settings.AngleUnits.DEG;
                break;
            case DEG:
                angleUnits = Settings.AngleUnits.RAD;
                break;
            default:
                throw new RuntimeException("unknown current angle units " + angleUnits.toString());
        }
    }

    void setEnterMode(final Settings.EnterMode enterMode)
    {
        this.enterMode = enterMode;
    }

    void setStackMode(final Settings.StackMode mode)
    {
        stack.setStackMode(mode);
    }

    /**
     * Switching modes clears x, the input and the stack, and builds a new CpuStack for the new
     * mode with the old stack mode. Memory and angle units are kept, and picking the current mode
     * again changes nothing.
     */
    void setMode(final Settings.Mode mode)
    {
        if (this.mode != mode)
        {
            resetRegisters();
            this.mode = mode;
            stack = new CpuStack(mode, stack.getStackMode());
        }
    }
    
    Settings.EnterMode getEnterMode() { return enterMode; }
    Settings.StackMode getStackMode() { return stack.getStackMode(); }
    Settings.Mode getMode() { return mode; }

    private enum InputField { INT, FRAC, EXP }
    private enum MemoryOp { MEM_TO_X, MEM_PLUS, EXCH_X_MEM, X_TO_MEM }
    private enum UnaryOp { LOG10, TENTOX, LN, ETOX, SQRT, SQR,
        INVX, FACT, SIN, COS, TAN, ASIN, SINH, ASINH, ACOS, COSH, ACOSH, ATAN,
        TANH, ATANH}

    enum BinaryOp { ADD, SUB, MUL, DIV, POW}

    private enum Action { CLEAR, ENTER, ENTER_PUSH, INPUT, BINOP }
}
