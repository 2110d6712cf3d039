import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Script engine: the game's strings and scripts from /r.bin, the script variables, and the running
 * script that feeds its commands to GameScreen.handleEvent while GameScreen is in state 9.
 *
 * /r.bin, big-endian (DataInputStream):
 *   u16 stringCount, then stringCount strings, each as readUTF reads it (u16 byte length, then the
 *   UTF-8 bytes);
 *   u16 scriptCount, then for each script (its id is its position):
 *     u16 commandCount, then for each command: u8 op, u8 argCount, argCount x s16 args.
 * Ops 9, 10 and 11 are run here; every other op goes to GameScreen.handleEvent(op, args):
 *   9  set    vars[a0] = a1
 *   10 if     vars[a0] != a1: go on at command a2 of the same script
 *   11 goto   go on at command a0
 * A script ends after its last command, or when a command sets status to 3 (op 28).
 * String arguments of handleEvent ops are indices into strings.
 */
public class Constants {
	/**
	 * Variable indices in ops 9 and 10 must be 0-63.
	 */
	private static final int VAR_COUNT = 64;

	public static Vector strings = new Vector();
	public static byte[] vars = new byte[VAR_COUNT];
	// 0 no script, 1 running, 3 ended (op 28)
	public static int status = 0;

	private static int[][] ops = new int[0][];
	private static short[][][] args = new short[0][][];
	private static int current;
	private static int pc;

	public static void loadData(String path) {
		try {
			// Any Class object serves for getResourceAsStream; the path is absolute from the jar
			// root.
			InputStream in = path.getClass().getResourceAsStream(path);
			DataInputStream din = new DataInputStream(in);
			int count = din.readUnsignedShort();
			strings = new Vector(count);
			for (int i = 0; i < count; i++) {
				strings.addElement(din.readUTF());
			}
			count = din.readUnsignedShort();
			ops = new int[count][];
			args = new short[count][][];
			for (int i = 0; i < count; i++) {
				int commands = din.readUnsignedShort();
				ops[i] = new int[commands];
				args[i] = new short[commands][];
				for (int j = 0; j < commands; j++) {
					ops[i][j] = din.readUnsignedByte();
					args[i][j] = new short[din.readUnsignedByte()];
					for (int k = 0; k < args[i][j].length; k++) {
						args[i][j][k] = din.readShort();
					}
				}
			}
			din.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void reset() {
		vars = new byte[VAR_COUNT];
		// A new game starts with variable 7 at 1 and every other variable at 0.
		vars[7] = 1;
		status = 0;
	}

	public static void start(int scriptId) {
		current = scriptId;
		pc = 0;
		status = 1;
		// frameCounter 0 lets tick run commands straight away.
		GameScreen.frameCounter = 0;
		if (GameScreen.state != 9) {
			GameScreen.instance.changeState(9);
		}
	}

	/**
	 * Runs commands until one opens a sub-state (frameCounter != 0), leaves state 9, or the
	 * script ends; at the end GameScreen goes back to the map (state 3).
	 */
	public static void tick() {
		while (status == 1 && GameScreen.frameCounter == 0) {
			if (pc >= ops[current].length) {
				status = 3;
				break;
			}
			int op = ops[current][pc];
			short[] a = args[current][pc];
			pc++;
			switch (op) {
			case 9:
				// The value is stored as a byte, so a1 outside -128..127 wraps.
				vars[a[0]] = (byte) a[1];
				break;
			case 10:
				if (vars[a[0]] != a[1]) {
					// A jump to a command index equal to the script's length ends the script.
					pc = a[2];
				}
				break;
			case 11:
				pc = a[0];
				break;
			default:
				GameScreen.instance.handleEvent(op, a);
				// The handler left state 9 (battle, map change). The script is dropped without
				// returning to the map.
				if (GameScreen.state != 9) {
					status = 0;
					return;
				}
				break;
			}
		}
		// The end waits until the last command's sub-state has finished before going back to the
		// map.
		if (status == 3 && GameScreen.frameCounter == 0) {
			status = 0;
			GameScreen.instance.changeState(3);
		}
	}

	public static void save(DataOutputStream out) throws IOException {
		// Exactly VAR_COUNT bytes; read expects the same count.
		out.write(vars);
	}

	public static void read(DataInputStream in) throws IOException {
		in.readFully(vars);
	}
}
