import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Z80 programs run by the canvas's worker. No ROM is shipped, so each test writes its
 * program at 0; most end by setting the byte at 0x8001 and halting with interrupts off.
 */
public class MachineTest {
	/**
	 * LD A,1; LD (0x8001),A; DI; HALT. DI keeps interrupts from waking the halt, so memory stays
	 * as the program left it.
	 */
	private static final int[] DONE = { 0x3e, 0x01, 0x32, 0x01, 0x80, 0xf3, 0x76 };

	@BeforeClass
	public static void startPhone() {
		Phone.start();
	}

	private static GlyphGridCanvas run(int[] program) throws InterruptedException {
		GlyphGridCanvas canvas = new GlyphGridCanvas();
		load(canvas, 0, program);
		load(canvas, program.length, DONE);
		canvas.showScreen();
		Phone.waitFor("the program", () -> canvas.memory[0x8001] == 1);
		canvas.hideScreen();
		return canvas;
	}

	private static void load(GlyphGridCanvas canvas, int address, int[] bytes) {
		for (int i = 0; i < bytes.length; i++) {
			canvas.memory[address + i] = bytes[i];
		}
	}

	private static int word(GlyphGridCanvas canvas, int address) {
		// Low byte first, so a pushed AF reads as A << 8 | F.
		return canvas.memory[address] | (canvas.memory[address + 1] << 8);
	}

	@Test
	public void runsAFrameWithScreenBorderKeyboardAndInterrupt() throws InterruptedException {
		final GlyphGridCanvas canvas = new GlyphGridCanvas();
		load(canvas, 0, new int[] {
			0xf3, 0x31, 0x00, 0x80,       // DI; LD SP,0x8000
			0x3e, 0x80, 0xed, 0x47,       // LD A,0x80; LD I,A
			0xed, 0x5e,                   // IM 2
			0x3e, 0xff, 0x32, 0x00, 0x40, // LD A,0xFF; LD (0x4000),A
			0x3e, 0x02, 0xd3, 0xfe,       // LD A,2; OUT (0xFE),A
			0xfb, 0x76,                   // EI; HALT
			0x3e, 0xfb, 0xdb, 0xfe,       // LD A,0xFB; IN A,(0xFE): keys Q to T
			0xcb, 0x47, 0x20, 0xf7,       // BIT 0,A; JR NZ,HALT
			0x32, 0x02, 0x80, 0xf3, 0x76  // LD (0x8002),A; DI; HALT
		});
		load(canvas, 0x80ff, new int[] { 0x00, 0x90 }); // the IM 2 vector: 0x9000
		load(canvas, 0x9000, new int[] {
			0x21, 0x10, 0x80, 0x34,       // LD HL,0x8010; INC (HL)
			0xfb, 0xed, 0x4d              // EI; RETI
		});
		canvas.setKeyLabel('1', 'q');
		canvas.showScreen();
		Phone.waitFor("two interrupts", () -> canvas.memory[0x8010] >= 2);
		// Written only after a key read with bit 0 low, which cannot have happened yet.
		assertEquals(0, canvas.memory[0x8002]);
		canvas.keyPressed('1');
		Phone.waitFor("the key and the border", () -> canvas.memory[0x8002] != 0 && canvas.getShownBorderColor() == 2);
		canvas.hideScreen();
		// The IN result with only bit 0 low.
		assertEquals(0xfe, canvas.memory[0x8002]);
		assertEquals(0xff, canvas.memory[0x4000]);
	}

	@Test
	public void arithmeticSetsTheFlags() throws InterruptedException {
		GlyphGridCanvas canvas = run(new int[] {
			0x31, 0x00, 0x81,             // LD SP,0x8100
			0x3e, 0x7f, 0xc6, 0x01, 0xf5, // LD A,0x7F; ADD A,1; PUSH AF
			0xaf, 0xd6, 0x01, 0xf5,       // XOR A; SUB 1; PUSH AF
			0x3e, 0x15, 0xc6, 0x27,       // LD A,0x15; ADD A,0x27
			0x27, 0xf5,                   // DAA; PUSH AF
			0x21, 0xff, 0x7f, 0x11, 0x01, 0x00, // LD HL,0x7FFF; LD DE,1
			0xb7, 0xed, 0x5a, 0xf5, 0xe5, // OR A; ADC HL,DE; PUSH AF; PUSH HL
			0x21, 0x00, 0x00,             // LD HL,0
			0xb7, 0xed, 0x52, 0xf5, 0xe5  // OR A; SBC HL,DE; PUSH AF; PUSH HL
		});
		// SP starts at 0x8100, so each PUSH lands 2 lower, from 0x80fe down.
		assertEquals(0x8094, word(canvas, 0x80fe)); // S H V
		assertEquals(0xffbb, word(canvas, 0x80fc)); // S 5 H 3 N C
		assertEquals(0x4214, word(canvas, 0x80fa)); // 15 + 27 = 42, H P
		assertEquals(0x4294, word(canvas, 0x80f8)); // S H V
		assertEquals(0x8000, word(canvas, 0x80f6));
		assertEquals(0x42bb, word(canvas, 0x80f4)); // S 5 H 3 N C
		assertEquals(0xffff, word(canvas, 0x80f2));
	}

	@Test
	public void rotatesAndShiftsMoveTheCarry() throws InterruptedException {
		GlyphGridCanvas canvas = run(new int[] {
			0x31, 0x00, 0x81,             // LD SP,0x8100
			0x3e, 0x81, 0x07, 0xf5,       // LD A,0x81; RLCA; PUSH AF
			0x06, 0x81, 0xcb, 0x28,       // LD B,0x81; SRA B
			0x0e, 0x01, 0xcb, 0x19,       // LD C,1; RR C
			0xc5, 0xf5,                   // PUSH BC; PUSH AF
			0x16, 0x80, 0xcb, 0x22,       // LD D,0x80; SLA D
			0xd5, 0xf5                    // PUSH DE; PUSH AF
		});
		assertEquals(0x0301, word(canvas, 0x80fe)); // C
		assertEquals(0xc080, word(canvas, 0x80fc));
		assertEquals(0x0381, word(canvas, 0x80fa)); // S C
		assertEquals(0x0000, word(canvas, 0x80f8));
		assertEquals(0x0345, word(canvas, 0x80f6)); // Z P C
	}

	@Test
	public void indexRegistersAddTheirDisplacement() throws InterruptedException {
		GlyphGridCanvas canvas = run(new int[] {
			0xdd, 0x21, 0x00, 0x82,       // LD IX,0x8200
			0xdd, 0x36, 0x05, 0x42,       // LD (IX+5),0x42
			0xdd, 0x7e, 0x05,             // LD A,(IX+5)
			0xdd, 0x77, 0xfe,             // LD (IX-2),A
			0xdd, 0x34, 0xfe,             // INC (IX-2)
			0xfd, 0x21, 0x00, 0x83,       // LD IY,0x8300
			0xfd, 0xcb, 0x01, 0xfe,       // SET 7,(IY+1)
			0xfd, 0x66, 0x01,             // LD H,(IY+1)
			0x22, 0x00, 0x84              // LD (0x8400),HL
		});
		assertEquals(0x42, canvas.memory[0x8205]);
		assertEquals(0x43, canvas.memory[0x81fe]);
		assertEquals(0x80, canvas.memory[0x8301]);
		assertEquals(0x80, canvas.memory[0x8401]);
	}

	@Test
	public void blockInstructionsRepeatUntilDone() throws InterruptedException {
		GlyphGridCanvas canvas = run(new int[] {
			0x31, 0x00, 0x85,             // LD SP,0x8500
			0x21, 0x00, 0x00, 0x11, 0x00, 0x83, // LD HL,0; LD DE,0x8300
			0x01, 0x04, 0x00, 0xed, 0xb0, // LD BC,4; LDIR: the first 4 bytes here
			0x21, 0x00, 0x83, 0x01, 0x04, 0x00, // LD HL,0x8300; LD BC,4
			0x3e, 0x85, 0xed, 0xb1,       // LD A,0x85; CPIR
			0xf5, 0xe5, 0xc5              // PUSH AF; PUSH HL; PUSH BC
		});
		// LDIR copied the first 4 program bytes, 0x31, 0x00, 0x85 and 0x21, read here low byte
		// first.
		assertEquals(0x21850031, canvas.memory[0x8300] | canvas.memory[0x8301] << 8
			| canvas.memory[0x8302] << 16 | canvas.memory[0x8303] << 24);
		// CPIR compares 0x31, 0x00, then 0x85 at 0x8302: HL ends at 0x8303 and BC at 1, so PV
		// stays set.
		assertEquals(0x8546, word(canvas, 0x84fe)); // found: Z P N
		assertEquals(0x8303, word(canvas, 0x84fc));
		assertEquals(0x0001, word(canvas, 0x84fa));
	}

	@Test
	public void interruptWaitsOneInstructionAfterEi() throws InterruptedException {
		// EI is the last instruction of the first frame: LD A,0x55 runs before the RST 38h
		int[] program = new int[0x4560];
		program[0] = 0xc3;            // JP 0x0100, then NOPs (10 + 17497 * 4 T-states)
		program[2] = 0x01;
		// The interrupt runs RST 38h, which stores A, so 0x55 there shows the LD ran first.
		System.arraycopy(new int[] { 0x32, 0x00, 0x80 }, 0, program, 0x38, 3); // LD (0x8000),A
		System.arraycopy(DONE, 0, program, 0x3b, DONE.length);
		System.arraycopy(new int[] { 0xfb, 0x3e, 0x55, 0x76 }, 0, program, 0x4559, 4); // EI; LD A,0x55; HALT
		GlyphGridCanvas canvas = run(program);
		assertEquals(0x55, canvas.memory[0x8000]);
	}
}
