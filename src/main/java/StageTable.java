/*
 * Holds a troop as a party. The int constructor reads one troop record from the /et resource,
 * which is read byte by byte into a static cache on first use and shared by every later instance.
 * The record at GameScreen.stageOffsets[troopIndex] holds a short column count, a short entry
 * count and that many short member ids. Each constructor fills five fresh PartyMember slots, and
 * removeAt compacts the member list.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StageTable extends PartyState {
	//--------------------------------------------------------------------------
	// 资源与引用
	//--------------------------------------------------------------------------
	// Data
	public static final int[] ladderOffsets ={0,0,5,5,10,10,15,15,20,20};

	// - 数据资源（首次使用时加载并缓存）
	private static byte[] resourceBytes = null;

	public StageTable() {
		members = new PartyMember[5];
		for (int i = 0; i < members.length; ++i) {
			members[i] = new PartyMember();
		}
	}

	public static short[][] tileMatrix = new short[0][0];

	public StageTable(int troopIndex) {
		InputStream input;
		int data;
		final String troopPath = "/et";
		// Only the first construction reads the resource; later ones parse the cached bytes.
		if (resourceBytes == null) {// 加载资源数据
			try {
				final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
				input = troopPath.getClass().getResourceAsStream(troopPath);
				while((data = input.read() )> -1) {
					byteStream.write(data);
				}
				resourceBytes = byteStream.toByteArray();
				input.close();
				input = null;
				byteStream.close();
			}
			catch(IOException e) {
				e.printStackTrace();
			}
		}
		DataReader reader = new DataReader(resourceBytes);
		// Any IOException here is swallowed, so a short read leaves the later fields unassigned.
		try {
			reader.seek(GameScreen.stageOffsets[troopIndex]);
			columns = reader.readShort();
			itemCount = reader.readShort();
			memberIds = new short[itemCount];
			for (int i = 0; i < itemCount; ++i) {
				memberIds[i] = reader.readShort();
				System.out.println();
			}
			members = new PartyMember[5];
			for (int i = 0; i < members.length; ++i) {
				members[i] = new PartyMember();
			}
			reader.close();
			reader = null;
		}
		catch(IOException e) {}
		
	}

	//--------------------------------------------------------------------------
	// 行动
	//--------------------------------------------------------------------------
	public void removeAt(int memberIndex) {
		// Shifts later members down by one; the last slot keeps its old reference, and memberIndex
		// must be below the member array length.
		for (int i = memberIndex; i < itemCount - 1; ++i) {
			// With itemCount 4 and slots A B C D E, removeAt(1) leaves A C D D E and itemCount 3.
			members[i] = members[i + 1];
		}
		--itemCount;
	}

}
