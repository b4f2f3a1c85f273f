/*
 * Emulates a Z80 over a 64K int array and runs it on one worker thread in frames of frameStates
 * T-states, raising a maskable interrupt after each frame and sleeping so that frames keep to
 * frameMillis of wall time. showScreen starts the worker on first use and wakes any thread blocked
 * in waitWhilePaused; the memory array is also the lock that instruction runs, interrupts,
 * snapshot loads and wake-ups share. step reads prefixes, then sends each opcode by its bit fields
 * (x = bits 6-7, y = bits 3-5, z = bits 0-2) to a group method, and the arithmetic helpers build
 * the F register from the precomputed sz53 and sz53p tables. loadSnapshot fills registers and RAM
 * from a .sna stream and resumes at the PC popped from its stack.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.game.GameCanvas;

/**
 * The Spectrum 48K under the canvas: its 64K of memory, the Z80 that runs in it
 * and the worker thread that runs one frame of T-states between interrupts.
 * The subclass draws the screen and answers the ports (IntOp).
 */
public abstract class BufferedCanvas extends GameCanvas implements IntOp {
    /**
     * Bit masks of the F register; FLAG_3 and FLAG_5 copy bits 3 and 5 of a result, and FLAG_C is
     * bit 0, so a carry can be added straight into a sum.
     */
    private final static int FLAG_C = 0x01;
    private final static int FLAG_N = 0x02;
    private final static int FLAG_PV = 0x04;
    private final static int FLAG_3 = 0x08;
    private final static int FLAG_H = 0x10;
    private final static int FLAG_5 = 0x20;
    private final static int FLAG_Z = 0x40;
    private final static int FLAG_S = 0x80;

    // Registers in the order of the instruction encoding, where 6 is (HL): F is kept there
    private final static int B = 0;
    private final static int C = 1;
    private final static int D = 2;
    private final static int H = 4;
    private final static int L = 5;
    private final static int F = 6;
    /**
     * Index 3 is E and has no name; getPair(D) reads regs[2] and regs[3], and A + 1 marks the end
     * of the array for exchange ranges.
     */
    private final static int A = 7;

    // The flag tested by the conditions NZ/Z, NC/C, PO/PE and P/M
    private final static int conditionFlags[] = { FLAG_Z, FLAG_C, FLAG_PV, FLAG_S };

    /**
     * For each byte value: S, 5 and 3 copied from the value, and Z when it is zero; sz53pFlags
     * adds PV when the count of set bits is even.
     */
    private final static int sz53Flags[] = new int[256];
    private final static int sz53pFlags[] = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            sz53Flags[i] = (i & (FLAG_S | FLAG_5 | FLAG_3)) | (i == 0 ? FLAG_Z : 0);
            // Folding the halves with XOR leaves the parity of all eight bits in bit 0: for 0x03,
            // 3 then 3 then 2, so bit 0 is 0, the count is even and PV is set.
            int parity = i ^ (i >> 4);
            parity ^= parity >> 2;
            parity ^= parity >> 1;
            sz53pFlags[i] = sz53Flags[i] | ((parity & 1) == 0 ? FLAG_PV : 0);
        }
    }

    /**
     * One int per byte; readers never mask, so every write must store 0 to 255. The array is also
     * the monitor for the worker and the UI calls.
     */
    protected final int memory[] = new int[65536];
    protected Thread worker = null;

    /**
     * For example 3500 kHz at 50 interrupts gives 3500000 / 50 = 70000 T-states and 1000 / 50 = 20
     * ms per frame; both divisions truncate.
     */
    private final int frameStates;
    private final int frameMillis;
    private int threadPriority = Thread.NORM_PRIORITY;
    /**
     * Written without the lock by hideScreen, so volatile makes the change visible to a thread
     * looping in waitWhilePaused.
     */
    private volatile boolean paused = true;
    /**
     * Sum of frameStates over all finished frames; with tstates it gives a running T-state count.
     */
    private long frameStart = 0;
    /**
     * T-states into the current frame; it can run past frameStates by part of an instruction, and
     * that excess is carried into the next frame.
     */
    private int tstates = 0;

    private final int regs[] = new int[8];
    private final int shadowRegs[] = new int[8];
    private int ix;
    private int iy;
    private int sp;
    private int pc;
    private int interruptVector;
    /**
     * Counts up without masking; only its low 7 bits are read back, with bit 7 coming from
     * refreshHigh as set by LD R,A or a snapshot.
     */
    private int refresh;
    private int refreshHigh;
    private int interruptMode;
    private boolean iff1;
    private boolean iff2;
    private boolean halted;
    /**
     * Set by EI and cleared at the start of every step, so it is true only while EI was the last
     * instruction run.
     */
    private boolean eiDelay;
    /**
     * 0, 0xdd or 0xfd for the instruction being run; getIndex, setIndex and memoryAddress choose
     * HL, IX or IY by it.
     */
    private int prefix;

    ////////////////////////////////////////////////////////////////

    protected BufferedCanvas(int clockKhz, int interruptsPerSecond) {
        super(false);
        frameStates = clockKhz * 1000 / interruptsPerSecond;
        frameMillis = 1000 / interruptsPerSecond;
    }

    /**
     * Makes a new thread on each call; showScreen calls it only while worker is null.
     */
    protected void onStart() {
        worker = new Thread(new Runnable() {
            public void run() {
                runMachine();
            }
        });
        worker.setPriority(threadPriority);
        worker.start();
    }

    /**
     * Under the lock, so the pause flag, the thread start and the wake-up of a waiter cannot
     * interleave with a frame.
     */
    public void showScreen() {
        synchronized (memory) {
            paused = false;
            if (worker == null) {
                onStart();
            }
            memory.notifyAll();
        }
    }

    /**
     * Only sets the flag: runMachine does not read it, and a thread stops only when it reaches
     * waitWhilePaused.
     */
    public void hideScreen() {
        paused = true;
    }

    protected void showNotify() {
        showScreen();
    }

    protected void hideNotify() {
        hideScreen();
    }

    /**
     * Kept for a worker started later as well as applied to a running one.
     */
    public final void setThreadPriority(int priority) {
        threadPriority = priority;
        if (worker != null) {
            worker.setPriority(priority);
        }
    }

    protected final long elapsedTStates() {
        return frameStart + tstates;
    }

    protected final void waitWhilePaused() {
        synchronized (memory) {
            while (paused) {
                try {
                    memory.wait();
                } catch (InterruptedException e) {
                    // The MIDlet is ending: the worker stops at its next sleep
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
        // Runs after the lock is released, giving other threads a turn.
        Thread.yield();
    }

    private void runMachine() {
        long frameDue = System.currentTimeMillis();
        while (true) {
            try {
                synchronized (memory) {
                    // Only whole instructions run, so tstates may end a few T-states above
                    // frameStates; the subtraction below keeps that excess.
                    while (tstates < frameStates) {
                        if (halted) {
                            // HALT runs NOPs until the interrupt
                            int count = (frameStates - tstates + 3) >> 2;
                            refresh += count;
                            tstates += count << 2;
                        } else {
                            tstates += step();
                        }
                    }
                    tstates -= frameStates;
                    frameStart += frameStates;
                }
                // Takes the lock itself; the T-states of the interrupt and any post-EI instruction
                // are counted into the new frame.
                int taken = updateFrame();
                synchronized (memory) {
                    tstates += taken;
                }
                // One frame each 1/50 s: behind time, the machine goes on from now
                frameDue += frameMillis;
                long wait = frameDue - System.currentTimeMillis();
                if (wait > 0) {
                    Thread.sleep(wait);
                } else {
                    frameDue -= wait;
                }
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                ErrorReporter.showError(e);
            }
        }
    }

    /**
     * Raises the maskable interrupt at the end of a frame.
     * @return the T-states that it took
     */
    public int updateFrame() {
        synchronized (memory) {
            int taken = 0;
            if (eiDelay) {
                // No interrupt is taken right after EI: the next instruction runs first
                taken = step();
            }
            // With interrupts disabled nothing happens, and a halted CPU stays halted.
            if (!iff1) {
                return taken;
            }
            // HALT left pc past its opcode, so the pushed return address resumes after the HALT.
            halted = false;
            iff1 = false;
            iff2 = false;
            refresh++;
            push(pc);
            // The vector is read at I * 256 + 0xff; with I = 0x80 the handler address is the word
            // at 0x80ff. Modes 0 and 1 both go to 0x38 in 13 T-states.
            if (interruptMode == 2) {
                pc = readWord((interruptVector << 8) | 0xff);
                return taken + 19;
            }
            pc = 0x38;
            return taken + 13;
        }
    }

    /**
     * Loads a 48K .sna snapshot: a 27-byte header with the registers, then the RAM from 16384.
     */
    public final void loadSnapshot(InputStream input) throws IOException {
        // readFully throws if fewer than 27 + 49152 bytes arrive; the lock is taken only after the
        // whole stream is read.
        byte data[] = new byte[27 + 49152];
        new DataInputStream(input).readFully(data);
        synchronized (memory) {
            interruptVector = data[0] & 0xff;
            // The alternate set is loaded into the main registers first, then exchange(B, A + 1)
            // swaps all eight indices into shadowRegs before the main set is loaded.
            setPair(H, word(data, 1));
            setPair(D, word(data, 3));
            setPair(B, word(data, 5));
            regs[F] = data[7] & 0xff;
            regs[A] = data[8] & 0xff;
            exchange(B, A + 1);
            setPair(H, word(data, 9));
            setPair(D, word(data, 11));
            setPair(B, word(data, 13));
            iy = word(data, 15);
            ix = word(data, 17);
            // Bit 2 of byte 19 holds IFF2, which is copied into IFF1.
            iff2 = (data[19] & 0x04) != 0;
            iff1 = iff2;
            refresh = data[20] & 0xff;
            refreshHigh = refresh & 0x80;
            regs[F] = data[21] & 0xff;
            regs[A] = data[22] & 0xff;
            sp = word(data, 23);
            interruptMode = data[25] & 3;
            // The border byte goes out through port 0xfe.
            writePort(0xfe, data[26] & 7);
            for (int i = 0; i < 49152; i++) {
                writeByte(16384 + i, data[27 + i] & 0xff);
            }
            // The PC is taken from the stack after the RAM is written, since the stack lives in
            // that RAM; the pop also raises SP by 2.
            pc = pop();
            halted = false;
            eiDelay = false;
        }
    }

    private static int word(byte data[], int offset) {
        // Little-endian: low byte at offset, high byte at offset + 1.
        return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8);
    }

    ////////////////////////////////////////////////////////////////

    public void writeByte(int address, int value) {
        memory[address] = value;
    }

    /**
     * value must be 0 to 0xffff so that value >> 8 is a byte; the high byte goes to address + 1,
     * wrapping from 0xffff to 0.
     */
    public void writeWord(int address, int value) {
        memory[address] = value & 0xff;
        memory[(address + 1) & 0xffff] = value >> 8;
    }

    private int readWord(int address) {
        return memory[address] | (memory[(address + 1) & 0xffff] << 8);
    }

    private int fetch() {
        int value = memory[pc];
        pc = (pc + 1) & 0xffff;
        return value;
    }

    /**
     * The low byte is fetched first, matching the little-endian operand order.
     */
    private int fetchWord() {
        int low = fetch();
        return low | (fetch() << 8);
    }

    private void push(int value) {
        // SP falls by 2 before the write, so the low byte sits at the new SP: SP 0x8100 pushing
        // 0x1234 puts 0x34 at 0x80fe and 0x12 at 0x80ff.
        sp = (sp - 2) & 0xffff;
        writeWord(sp, value);
    }

    private int pop() {
        int value = readWord(sp);
        sp = (sp + 2) & 0xffff;
        return value;
    }

    private int getPair(int high) {
        return (regs[high] << 8) | regs[high + 1];
    }

    private void setPair(int high, int value) {
        regs[high] = value >> 8;
        regs[high + 1] = value & 0xff;
    }

    /**
     * Swaps the half-open range [from, to): exchange(B, F) swaps BC, DE and HL for EXX, and
     * exchange(F, A + 1) swaps F and A for EX AF,AF'.
     */
    private void exchange(int from, int to) {
        for (int i = from; i < to; i++) {
            int t = regs[i];
            regs[i] = shadowRegs[i];
            shadowRegs[i] = t;
        }
    }

    // HL, or IX or IY after a DD or FD prefix
    private int getIndex() {
        if (prefix == 0xdd) {
            return ix;
        } else if (prefix == 0xfd) {
            return iy;
        }
        return getPair(H);
    }

    private void setIndex(int value) {
        if (prefix == 0xdd) {
            ix = value;
        } else if (prefix == 0xfd) {
            iy = value;
        } else {
            setPair(H, value);
        }
    }

    // BC, DE, HL (or IX, IY), SP
    private int getRegisterPair(int p) {
        switch (p) {
            case 0: return getPair(B);
            case 1: return getPair(D);
            case 2: return getIndex();
        }
        return sp;
    }

    private void setRegisterPair(int p, int value) {
        switch (p) {
            case 0: setPair(B, value); break;
            case 1: setPair(D, value); break;
            case 2: setIndex(value); break;
            default: sp = value;
        }
    }

    // The address of the (HL) operand, (IX+d) or (IY+d) after a prefix
    private int memoryAddress() {
        if (prefix == 0) {
            return getPair(H);
        }
        // The displacement is fetched here and sign-extended, 0xfe giving -2, so this must run
        // exactly once per instruction and at the point where d sits in the code.
        return (getIndex() + (byte) fetch()) & 0xffff;
    }

    private boolean condition(int cc) {
        // cc >> 1 picks the flag and bit 0 says it must be set: cc 0 (NZ) holds when Z is clear,
        // cc 5 (PE) when PV is set.
        return ((regs[F] & conditionFlags[cc >> 1]) == 0) == ((cc & 1) == 0);
    }

    ////////////////////////////////////////////////////////////////

    // Runs one instruction; returns its T-states
    private int step() {
        eiDelay = false;
        prefix = 0;
        refresh++;
        int cycles = 0;
        int opcode = fetch();
        // Each extra DD or FD costs 4 T-states and a refresh step; only the last prefix counts.
        while (opcode == 0xdd || opcode == 0xfd) {
            prefix = opcode;
            cycles += 4;
            refresh++;
            opcode = fetch();
        }
        // A CB after DD or FD goes to executeBitOp with the prefix still set, giving the (IX+d)
        // and (IY+d) forms.
        if (opcode == 0xcb) {
            return cycles + executeBitOp();
        }
        if (opcode == 0xed) {
            // ED clears any DD or FD prefix, so its instructions use HL.
            prefix = 0;
            refresh++;
            return cycles + executeExtended(fetch());
        }

        int y = (opcode >> 3) & 7;
        int z = opcode & 7;
        // The extra 8 T-states of the (IX+d) forms: LD r,(IX+d) takes 4 for the prefix, 7 and 8,
        // 19 in all.
        int indexCycles = (prefix == 0) ? 0 : 8;
        switch (opcode >> 6) {
            case 0:
                return cycles + executeGroup0(y, z, indexCycles);
            case 1:
                // 0x76 would be LD (HL),(HL); instead it halts, and runMachine runs NOPs until the
                // interrupt.
                if (opcode == 0x76) {
                    halted = true;
                } else if (z == 6) {
                    regs[y] = memory[memoryAddress()];
                    return cycles + 7 + indexCycles;
                } else if (y == 6) {
                    writeByte(memoryAddress(), regs[z]);
                    return cycles + 7 + indexCycles;
                } else {
                    regs[y] = regs[z];
                }
                return cycles + 4;
            case 2:
                if (z == 6) {
                    alu(y, memory[memoryAddress()]);
                    return cycles + 7 + indexCycles;
                }
                alu(y, regs[z]);
                return cycles + 4;
        }
        return cycles + executeGroup3(y, z);
    }

    private int executeGroup0(int y, int z, int indexCycles) {
        int p = y >> 1;
        switch (z) {
            case 0:
                if (y == 0) {
                    return 4;
                } else if (y == 1) {
                    exchange(F, A + 1);
                    return 4;
                }
                // The offset is fetched before any test, so pc skips it even when the jump is not
                // taken; only NZ, Z, NC and C reach here, as y - 4.
                int offset = (byte) fetch();
                if (y == 2) {
                    regs[B] = (regs[B] - 1) & 0xff;
                    if (regs[B] == 0) {
                        return 8;
                    }
                } else if (y > 3 && !condition(y - 4)) {
                    return 7;
                }
                // Relative to the address after the instruction: JR NZ,-9 at 0x1b jumps from 0x1d
                // to 0x14.
                pc = (pc + offset) & 0xffff;
                return (y == 2) ? 13 : 12;
            case 1:
                // Even y is LD rr,nn and odd y is ADD HL,rr, with p from the upper two bits of y.
                if ((y & 1) == 0) {
                    setRegisterPair(p, fetchWord());
                    return 10;
                }
                addIndex(getRegisterPair(p));
                return 11;
            case 2:
                switch (y) {
                    case 0: writeByte(getPair(B), regs[A]); return 7;
                    case 1: regs[A] = memory[getPair(B)]; return 7;
                    case 2: writeByte(getPair(D), regs[A]); return 7;
                    case 3: regs[A] = memory[getPair(D)]; return 7;
                    case 4: writeWord(fetchWord(), getIndex()); return 16;
                    case 5: setIndex(readWord(fetchWord())); return 16;
                    case 6: writeByte(fetchWord(), regs[A]); return 13;
                }
                regs[A] = memory[fetchWord()];
                return 13;
            case 3:
                // INC rr and DEC rr change no flags.
                setRegisterPair(p, (getRegisterPair(p) + (((y & 1) == 0) ? 1 : -1)) & 0xffff);
                return 6;
            case 4:
            case 5:
                if (y == 6) {
                    // The address is taken once, so the displacement byte is fetched once for the
                    // read and the write.
                    int address = memoryAddress();
                    writeByte(address, (z == 4) ? increment(memory[address]) : decrement(memory[address]));
                    return 11 + indexCycles;
                }
                regs[y] = (z == 4) ? increment(regs[y]) : decrement(regs[y]);
                return 4;
            case 6:
                if (y == 6) {
                    int address = memoryAddress();
                    writeByte(address, fetch());
                    // LD (IX+d),n takes 15 plus 4 for the prefix, 19 T-states.
                    return (indexCycles == 0) ? 10 : 15;
                }
                regs[y] = fetch();
                return 7;
        }
        // z is 7 here: the accumulator and flag operations.
        executeAccumulatorOp(y);
        return 4;
    }

    private int executeGroup3(int y, int z) {
        int p = y >> 1;
        int address;
        switch (z) {
            case 0:
                if (condition(y)) {
                    pc = pop();
                    return 11;
                }
                return 5;
            case 1:
                if ((y & 1) == 0) {
                    int value = pop();
                    // p 3 is AF, with A in the high byte and F in the low byte.
                    if (p == 3) {
                        regs[A] = value >> 8;
                        regs[F] = value & 0xff;
                    } else {
                        setRegisterPair(p, value);
                    }
                    return 10;
                }
                switch (p) {
                    case 0: pc = pop(); return 10;
                    // Swaps indices 0 to 5: BC, DE and HL with their shadows.
                    case 1: exchange(B, F); return 4;
                    case 2: pc = getIndex(); return 4;
                }
                sp = getIndex();
                return 6;
            case 2:
                // The address is fetched whether or not the jump is taken, so pc always moves past
                // it.
                address = fetchWord();
                if (condition(y)) {
                    pc = address;
                }
                return 10;
            case 3:
                switch (y) {
                    case 0:
                        pc = fetchWord();
                        return 10;
                    case 2:
                        // The port address has n in the low byte and A in the high byte.
                        writePort(fetch() | (regs[A] << 8), regs[A]);
                        return 11;
                    case 3:
                        // IN A,(n) masks the port value and leaves the flags alone.
                        regs[A] = readPort(fetch() | (regs[A] << 8)) & 0xff;
                        return 11;
                    case 4:
                        int value = readWord(sp);
                        writeWord(sp, getIndex());
                        setIndex(value);
                        return 19;
                    case 5:
                        value = getPair(D);
                        setPair(D, getPair(H));
                        setPair(H, value);
                        return 4;
                    case 6:
                        iff1 = false;
                        iff2 = false;
                        return 4;
                }
                // y 7 is EI; eiDelay makes updateFrame run one more instruction before taking an
                // interrupt.
                iff1 = true;
                iff2 = true;
                eiDelay = true;
                return 4;
            case 4:
                // Fetched before the push, so the return address is the instruction after the
                // CALL.
                address = fetchWord();
                if (condition(y)) {
                    push(pc);
                    pc = address;
                    return 17;
                }
                return 10;
            case 5:
                if ((y & 1) == 0) {
                    push((p == 3) ? (regs[A] << 8) | regs[F] : getRegisterPair(p));
                    return 11;
                }
                // Odd y here is reached only by CALL nn, since the other codes with odd y are the
                // DD, ED and FD prefixes handled in step.
                address = fetchWord();
                push(pc);
                pc = address;
                return 17;
            case 6:
                alu(y, fetch());
                return 7;
        }
        push(pc);
        // RST jumps to y * 8: 0xff has y 7 and goes to 0x38.
        pc = y << 3;
        return 11;
    }

    // CB: rotates and shifts, BIT, RES and SET; DDCB and FDCB work on (IX+d) and (IY+d)
    private int executeBitOp() {
        // Called before the opcode fetch because DDCB and FDCB put the displacement before the
        // opcode; with no prefix it returns HL and fetches nothing.
        int address = memoryAddress();
        if (prefix == 0) {
            refresh++;
        }
        int opcode = fetch();
        int y = (opcode >> 3) & 7;
        int z = opcode & 7;
        // With a prefix every form works on (IX+d) or (IY+d) even when z names a register, and the
        // result goes only to memory.
        boolean inMemory = (prefix != 0) || (z == 6);
        int value = inMemory ? memory[address] : regs[z];
        switch (opcode >> 6) {
            case 0:
                value = shift(y, value);
                break;
            case 1:
                int bit = value & (1 << y);
                // Z and PV are set when the bit is clear, S only when bit 7 is tested and set, 5
                // and 3 come from the tested value, C is kept and N cleared.
                regs[F] = (regs[F] & FLAG_C) | FLAG_H | ((bit == 0) ? FLAG_Z | FLAG_PV : 0)
                    | (bit & FLAG_S) | (value & (FLAG_5 | FLAG_3));
                // 8 for a register, 12 for (HL), and 16 plus the 4 of the prefix for an indexed
                // operand.
                return inMemory ? ((prefix == 0) ? 12 : 16) : 8;
            case 2:
                value &= ~(1 << y);
                break;
            default:
                value |= 1 << y;
        }
        if (inMemory) {
            writeByte(address, value);
            return (prefix == 0) ? 15 : 19;
        }
        regs[z] = value;
        return 8;
    }

    private int executeExtended(int opcode) {
        int y = (opcode >> 3) & 7;
        int z = opcode & 7;
        // Matches 0xa0-0xa3, 0xa8-0xab, 0xb0-0xb3 and 0xb8-0xbb: bit 0 of y picks the direction, y
        // 6 or 7 the repeating form.
        if ((opcode & 0xe4) == 0xa0) {
            return executeBlockOp(y, z);
        }
        // ED opcodes outside 0x40-0x7f act as 8 T-state no-ops.
        if ((opcode >> 6) != 1) {
            return 8;
        }
        int value;
        switch (z) {
            case 0:
                // The port address is all of BC; with y 6 only the flags are set.
                value = readPort(getPair(B)) & 0xff;
                regs[F] = (regs[F] & FLAG_C) | sz53pFlags[value];
                if (y != 6) {
                    regs[y] = value;
                }
                return 12;
            case 1:
                writePort(getPair(B), (y == 6) ? 0 : regs[y]);
                return 12;
            case 2:
                // Even y is SBC and odd y is ADC: ED 52 is SBC HL,DE and ED 5A is ADC HL,DE.
                addWithCarry(getRegisterPair(y >> 1), (y & 1) == 0);
                return 15;
            case 3:
                int address = fetchWord();
                if ((y & 1) == 0) {
                    writeWord(address, getRegisterPair(y >> 1));
                } else {
                    setRegisterPair(y >> 1, readWord(address));
                }
                return 20;
            case 4:
                // NEG is 0 minus A with the flags of SUB: A = 1 gives 0xff with C set.
                value = regs[A];
                regs[A] = 0;
                alu(2, value);
                return 8;
            case 5:
                // RETN and RETI both copy IFF2 into IFF1.
                iff1 = iff2;
                pc = pop();
                return 14;
            case 6:
                // y & 3 of 0 or 1 gives mode 0, 2 gives 1 and 3 gives 2: ED 5E sets IM 2.
                interruptMode = ((y & 3) == 0) ? 0 : (y & 3) - 1;
                return 8;
        }
        switch (y) {
            case 0:
                interruptVector = regs[A];
                return 9;
            case 1:
                // Bit 7 is kept apart because refresh keeps counting in its low bits.
                refresh = regs[A];
                refreshHigh = refresh & 0x80;
                return 9;
            case 2:
            case 3:
                regs[A] = (y == 2) ? interruptVector : (refresh & 0x7f) | refreshHigh;
                // PV shows IFF2, so code can read whether interrupts were enabled.
                regs[F] = (regs[F] & FLAG_C) | sz53Flags[regs[A]] | (iff2 ? FLAG_PV : 0);
                return 9;
            case 4:
            case 5:
                int hl = getPair(H);
                value = memory[hl];
                int a = regs[A];
                // y 4 is RRD: A = 0x12 and (HL) = 0x34 give (HL) = 0x23 and A = 0x14.
                if (y == 4) {
                    writeByte(hl, ((a << 4) | (value >> 4)) & 0xff);
                    a = (a & 0xf0) | (value & 0x0f);
                } else {
                    writeByte(hl, ((value << 4) | (a & 0x0f)) & 0xff);
                    a = (a & 0xf0) | (value >> 4);
                }
                regs[A] = a;
                regs[F] = (regs[F] & FLAG_C) | sz53pFlags[a];
                return 18;
        }
        return 8;
    }

    // LDI, CPI, INI, OUTI and their decrementing and repeating forms
    private int executeBlockOp(int y, int z) {
        int hl = getPair(H);
        int value = memory[hl];
        int flags = regs[F];
        int count;
        boolean again;
        if (z == 0 || z == 1) {
            // BC counts in 16 bits, so BC = 0 at the start wraps to 0xffff and the loop runs 65536
            // times.
            count = (getPair(B) - 1) & 0xffff;
            setPair(B, count);
            again = count != 0;
            if (z == 0) {
                int de = getPair(D);
                writeByte(de, value);
                setPair(D, (de + (((y & 1) == 0) ? 1 : -1)) & 0xffff);
                // Flags 3 and 5 come from bits 3 and 1 of A plus the copied byte; PV stays set
                // while BC is not zero.
                value += regs[A];
                regs[F] = (flags & (FLAG_S | FLAG_Z | FLAG_C)) | (again ? FLAG_PV : 0)
                    | (value & FLAG_3) | ((value << 4) & FLAG_5);
            } else {
                int result = (regs[A] - value) & 0xff;
                regs[F] = (flags & FLAG_C) | FLAG_N | (sz53Flags[result] & (FLAG_S | FLAG_Z))
                    | ((regs[A] ^ value ^ result) & FLAG_H) | (again ? FLAG_PV : 0);
                // CPIR and CPDR also stop when A matches the byte.
                again = again && result != 0;
            }
        } else {
            if (z == 2) {
                writeByte(hl, readPort(getPair(B)) & 0xff);
                regs[B] = (regs[B] - 1) & 0xff;
            } else {
                // B falls before OUTI writes, so the port's high byte is the new B.
                regs[B] = (regs[B] - 1) & 0xff;
                writePort(getPair(B), value);
            }
            regs[F] = (flags & FLAG_C) | FLAG_N | sz53Flags[regs[B]];
            again = regs[B] != 0;
        }
        setPair(H, (hl + (((y & 1) == 0) ? 1 : -1)) & 0xffff);
        if (y >= 6 && again) {
            // The repeating form moves pc back to its ED byte and returns, so one pass runs per
            // step and interrupts can come between passes; each repeat takes 21 T-states and the
            // last 16.
            pc = (pc - 2) & 0xffff;
            return 21;
        }
        return 16;
    }

    ////////////////////////////////////////////////////////////////

    // ADD, ADC, SUB, SBC, AND, XOR, OR, CP
    private void alu(int operation, int value) {
        int a = regs[A];
        int result;
        if (operation < 2) {
            // Carry is bit 0 of F, so it adds in directly; result is at most 0x1ff.
            result = a + value + ((operation == 1) ? regs[F] & FLAG_C : 0);
            regs[F] = sz53Flags[result & 0xff] | ((a ^ value ^ result) & FLAG_H)
                | (((a ^ ~value) & (a ^ result) & 0x80) >> 5) | (result >> 8);
            regs[A] = result & 0xff;
        } else if (operation < 4 || operation == 7) {
            result = a - value - ((operation == 3) ? regs[F] & FLAG_C : 0);
            regs[F] = sz53Flags[result & 0xff] | FLAG_N | ((a ^ value ^ result) & FLAG_H)
                | (((a ^ value) & (a ^ result) & 0x80) >> 5) | ((result >> 8) & FLAG_C);
            if (operation == 7) {
                // CP takes bits 3 and 5 from the operand
                regs[F] = (regs[F] & ~(FLAG_5 | FLAG_3)) | (value & (FLAG_5 | FLAG_3));
            } else {
                regs[A] = result & 0xff;
            }
        } else {
            if (operation == 4) {
                regs[A] = a & value;
            } else if (operation == 5) {
                regs[A] = a ^ value;
            } else {
                regs[A] = a | value;
            }
            // AND also sets H; XOR and OR clear it.
            regs[F] = sz53pFlags[regs[A]] | ((operation == 4) ? FLAG_H : 0);
        }
    }

    private int increment(int value) {
        int result = (value + 1) & 0xff;
        // H when the low nibble wraps to 0, PV only for 0x7f to 0x80; C is kept.
        regs[F] = (regs[F] & FLAG_C) | sz53Flags[result]
            | (((result & 0x0f) == 0) ? FLAG_H : 0) | ((result == 0x80) ? FLAG_PV : 0);
        return result;
    }

    private int decrement(int value) {
        int result = (value - 1) & 0xff;
        // H when the old low nibble was 0, PV only for 0x80 to 0x7f.
        regs[F] = (regs[F] & FLAG_C) | FLAG_N | sz53Flags[result]
            | (((value & 0x0f) == 0) ? FLAG_H : 0) | ((value == 0x80) ? FLAG_PV : 0);
        return result;
    }

    // ADD HL,rr (or IX, IY)
    private void addIndex(int value) {
        int index = getIndex();
        int result = index + value;
        // S, Z and PV are kept; 5 and 3 come from the high byte, H from the carry out of bit 11
        // and C from bit 16: 0x0fff + 1 sets H.
        regs[F] = (regs[F] & (FLAG_S | FLAG_Z | FLAG_PV)) | ((result >> 8) & (FLAG_5 | FLAG_3))
            | (((index ^ value ^ result) >> 8) & FLAG_H) | (result >> 16);
        setIndex(result & 0xffff);
    }

    // ADC HL,rr and SBC HL,rr
    private void addWithCarry(int value, boolean subtract) {
        int hl = getPair(H);
        int result;
        int overflow;
        if (subtract) {
            result = hl - value - (regs[F] & FLAG_C);
            overflow = (hl ^ value) & (hl ^ result);
        } else {
            result = hl + value + (regs[F] & FLAG_C);
            overflow = (hl ^ ~value) & (hl ^ result);
        }
        // Unlike addIndex, all flags are set; overflow moves from bit 15 to bit 2 by the shift of
        // 13: 0x7fff + 1 gives 0x8000 with F = 0x94.
        regs[F] = ((result >> 8) & (FLAG_S | FLAG_5 | FLAG_3)) | (((result & 0xffff) == 0) ? FLAG_Z : 0)
            | (((hl ^ value ^ result) >> 8) & FLAG_H) | ((overflow >> 13) & FLAG_PV)
            | ((result >> 16) & FLAG_C) | (subtract ? FLAG_N : 0);
        setPair(H, result & 0xffff);
    }

    // RLC, RRC, RL, RR, SLA, SRA, SLL, SRL
    private int shift(int operation, int value) {
        int carry;
        int result;
        switch (operation) {
            case 0: carry = value >> 7; result = (value << 1) | carry; break;
            case 1: carry = value & 1; result = (value >> 1) | (carry << 7); break;
            case 2: carry = value >> 7; result = (value << 1) | (regs[F] & FLAG_C); break;
            case 3: carry = value & 1; result = (value >> 1) | ((regs[F] & FLAG_C) << 7); break;
            case 4: carry = value >> 7; result = value << 1; break;
            case 5: carry = value & 1; result = (value >> 1) | (value & 0x80); break;
            // Case 6 is SLL, which shifts a 1 into bit 0.
            case 6: carry = value >> 7; result = (value << 1) | 1; break;
            default: carry = value & 1; result = value >> 1;
        }
        result &= 0xff;
        // carry is 0 or 1, the FLAG_C bit; H and N are cleared.
        regs[F] = sz53pFlags[result] | carry;
        return result;
    }

    // RLCA, RRCA, RLA, RRA, DAA, CPL, SCF, CCF
    private void executeAccumulatorOp(int y) {
        int a = regs[A];
        int flags = regs[F];
        // S, Z and PV survive these operations; H and N are cleared unless a case adds them.
        int kept = flags & (FLAG_S | FLAG_Z | FLAG_PV);
        int carry = flags & FLAG_C;
        switch (y) {
            case 4:
                decimalAdjust();
                return;
            case 5:
                a ^= 0xff;
                kept |= FLAG_H | FLAG_N;
                break;
            case 6:
                carry = FLAG_C;
                break;
            case 7:
                // CCF moves the old carry into H, since carry << 4 is FLAG_H.
                kept |= carry << 4;
                carry ^= FLAG_C;
                break;
            default:
                a = shift(y, a);
                // Read after shift, which has rewritten F.
                carry = regs[F] & FLAG_C;
        }
        regs[A] = a;
        regs[F] = kept | (a & (FLAG_5 | FLAG_3)) | carry;
    }

    private void decimalAdjust() {
        int a = regs[A];
        int flags = regs[F];
        int correction = 0;
        int carry = flags & FLAG_C;
        // 0x15 + 0x27 = 0x3c: the low digit 0xc is above 9, so 6 is added to give 0x42, with H set
        // and even parity giving F = 0x14.
        if ((flags & FLAG_H) != 0 || (a & 0x0f) > 9) {
            correction = 0x06;
        }
        if (carry != 0 || a > 0x99) {
            correction |= 0x60;
            carry = FLAG_C;
        }
        int halfCarry;
        if ((flags & FLAG_N) != 0) {
            // After a subtraction H stays set only when it was set and the low digit is below 6.
            halfCarry = ((flags & FLAG_H) != 0 && (a & 0x0f) < 6) ? FLAG_H : 0;
            a = (a - correction) & 0xff;
        } else {
            halfCarry = ((a & 0x0f) > 9) ? FLAG_H : 0;
            a = (a + correction) & 0xff;
        }
        regs[A] = a;
        regs[F] = sz53pFlags[a] | (flags & FLAG_N) | halfCarry | carry;
    }
}
