import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The tile layer of map exploration: loads a map, draws it into the GameCanvas back buffer around
 * a camera that follows target (or, when that is null, Config.hero), and tells Dialog where the
 * walls are. Tiles are 16x16; each tile image is one of the resource names of /z.
 *
 * "/m" + map number is UTF-8 text, one entry a line; blank lines and lines that start with "//"
 * are skipped:
 *   tile C N W    legend: the character C is drawn with the image resourceNames[N]; W 1 = a wall
 *   size COLS ROWS
 *   then ROWS lines of COLS legend characters, the map's rows from the top.
 */
public class Background {
	public static final int TILE = 16;

	/** The actor the camera follows (script op 53); null = the hero. */
	public static Config target;

	/** No map is loaded, or the loaded one must be built before it is drawn. */
	public boolean needsRefresh = true;

	int camX;
	int camY;
	int cols;
	int rows;

	final GameCanvas canvas;
	private final String[] names;
	private final Image[] images;
	private int[] legendImages = new int[0];
	private boolean[] legendWalls = new boolean[0];
	private byte[] cells;

	public Background(GameCanvas canvas, String[] names) {
		this.canvas = canvas;
		this.names = names;
		images = new Image[names.length];
	}

	/** Drops the map; with freeImages also the tile images. */
	public void reset(boolean freeImages) {
		cells = null;
		cols = 0;
		rows = 0;
		needsRefresh = true;
		if (freeImages) {
			for (int i = 0; i < images.length; i++) {
				images[i] = null;
			}
		}
	}

	public void load(String prefix, int map) {
		String[] lines = readLines(prefix + map);
		StringBuffer chars = new StringBuffer();
		Vector imageIds = new Vector();
		Vector walls = new Vector();
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			if (line.startsWith("tile ")) {
				// The legend character is the one right after "tile "; the numbers start after it,
				// so "tile # 3 1" gives '#' image 3, a wall.
				chars.append(line.charAt(5));
				int[] values = numbers(line.substring(6));
				imageIds.addElement(new Integer(values[0]));
				walls.addElement(new Boolean(values[1] == 1));
			} else if (line.startsWith("size ")) {
				int[] values = numbers(line.substring(5));
				cols = values[0];
				rows = values[1];
				cells = new byte[cols * rows];
				String legend = chars.toString();
				// Rows missing at the end of the file, or short rows, keep cell 0, which is the
				// first "tile" line's entry.
				for (int r = 0; r < rows && i + 1 + r < lines.length; r++) {
					String row = lines[i + 1 + r];
					for (int c = 0; c < cols && c < row.length(); c++) {
						// A character missing from the legend gives -1; draw skips such a cell and
						// isWall treats it as a wall.
						cells[r * cols + c] = (byte) legend.indexOf(row.charAt(c));
					}
				}
				// Skips the grid lines so they are never read as "tile" or "size" entries.
				i += rows;
			}
		}
		legendImages = new int[imageIds.size()];
		legendWalls = new boolean[walls.size()];
		for (int i = 0; i < legendImages.length; i++) {
			legendImages[i] = ((Integer) imageIds.elementAt(i)).intValue();
			legendWalls[i] = ((Boolean) walls.elementAt(i)).booleanValue();
		}
	}

	/** Makes the loaded map drawable; loadImages also loads the tile images it lacks. */
	public void build(boolean loadImages) {
		if (cells == null) {
			return;
		}
		if (loadImages) {
			for (int i = 0; i < legendImages.length; i++) {
				int id = legendImages[i];
				// Out-of-range ids are skipped here and in draw, so such a tile draws nothing.
				if (id >= 0 && id < images.length && images[id] == null) {
					images[id] = GameUtil.loadImage(names[id]);
				}
			}
		}
		needsRefresh = false;
		// Places the camera at once so the first drawn frame is not at the old position.
		update(true);
	}

	/** Per frame: with follow the camera centres on the target, kept inside the map. */
	public void update(boolean follow) {
		if (!follow) {
			return;
		}
		Config focus = target != null ? target : Config.hero;
		if (focus == null) {
			return;
		}
		// 88 and 104 are half of the 176x208 view, so the focus sits in the middle.
		camX = clampCamera(focus.posX - 88, cols * TILE, 176);
		camY = clampCamera(focus.posY - 104, rows * TILE, 208);
	}

	public void draw() {
		Graphics g = canvas.backGraphics;
		g.setClip(0, 0, 176, 208);
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);
		// A map that is loaded but not built shows only the black fill.
		if (needsRefresh || cells == null) {
			return;
		}
		// Math.max covers the negative camera of a centred map.
		int firstCol = Math.max(0, camX / TILE);
		int firstRow = Math.max(0, camY / TILE);
		// 175 and 207 are the last visible pixel; with camX 8 the last column is 183 / 16 = 11,
		// capped by cols - 1.
		int lastCol = Math.min(cols - 1, (camX + 175) / TILE);
		int lastRow = Math.min(rows - 1, (camY + 207) / TILE);
		for (int r = firstRow; r <= lastRow; r++) {
			for (int c = firstCol; c <= lastCol; c++) {
				int cell = cells[r * cols + c];
				if (cell < 0) {
					continue;
				}
				int id = legendImages[cell];
				if (id >= 0 && id < images.length && images[id] != null) {
					g.drawImage(images[id], c * TILE - camX, r * TILE - camY, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	/** A wall, or outside the map, at map pixel (x, y). */
	boolean isWall(int x, int y) {
		// Off the map, or with no map, counts as a wall, so nothing moves outside the map.
		if (cells == null || x < 0 || y < 0 || x >= cols * TILE || y >= rows * TILE) {
			return true;
		}
		int cell = cells[(y / TILE) * cols + x / TILE];
		return cell < 0 || legendWalls[cell];
	}

	/** A wall under any corner of the box of half size h around (x, y). */
	boolean blocked(int x, int y, int h) {
		// The box spans x - h .. x + h - 1, exactly 2h pixels.
		return isWall(x - h, y - h) || isWall(x + h - 1, y - h) || isWall(x - h, y + h - 1)
				|| isWall(x + h - 1, y + h - 1);
	}

	private static int clampCamera(int cam, int mapSize, int screenSize) {
		if (mapSize <= screenSize) {
			// A map narrower than the view gets a negative camera, which centres it: 10 cols = 160
			// px on 176 gives -8, so tiles start at screen x 8.
			return (mapSize - screenSize) / 2;
		}
		return Math.max(0, Math.min(cam, mapSize - screenSize));
	}

	/** The non-empty lines of a UTF-8 text resource that do not start with "//". */
	static String[] readLines(String path) {
		Vector lines = new Vector();
		try {
			InputStream in = Background.class.getResourceAsStream(path);
			if (in == null) {
				throw new IOException("missing " + path);
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) != -1) {
				bytes.write(b);
			}
			in.close();
			String text = new String(bytes.toByteArray(), "UTF-8");
			int start = 0;
			while (start < text.length()) {
				int end = text.indexOf('\n', start);
				if (end < 0) {
					end = text.length();
				}
				String line = text.substring(start, end);
				// Drops the CR of CRLF line ends.
				if (line.endsWith("\r")) {
					line = line.substring(0, line.length() - 1);
				}
				if (line.trim().length() > 0 && !line.startsWith("//")) {
					lines.addElement(line);
				}
				start = end + 1;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/** The integers of a line, separated by spaces. */
	static int[] numbers(String line) {
		Vector values = new Vector();
		int i = 0;
		while (i < line.length()) {
			// Any number of spaces may separate values.
			while (i < line.length() && line.charAt(i) == ' ') {
				i++;
			}
			int start = i;
			while (i < line.length() && line.charAt(i) != ' ') {
				i++;
			}
			if (i > start) {
				values.addElement(line.substring(start, i));
			}
		}
		int[] result = new int[values.size()];
		for (int j = 0; j < result.length; j++) {
			result[j] = Integer.parseInt((String) values.elementAt(j));
		}
		return result;
	}
}
