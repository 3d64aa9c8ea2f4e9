/*
 * Tests GridIndex2 on a generated node file: recCoverGrids maps a box to the cells it covers and
 * returns the nodes with features. Nodes read earlier stay cached in getNodes, and a node that
 * drops out of a later query loses its features. rebuild must be called before a node's counts are
 * read.
 */
package cn.braverex.gridgis.indexing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class GridIndex2Test {

	/**
	 * A 4 x 4 grid of 10 x 10 cells from 100, 200 over layers 0 and 2: node records of offset,
	 * feature count, length and the count of each layer, little-endian. Cells 5, 6, 7, 8 and 10
	 * hold features; for cell k the offset is 100 k and the length 10 k.
	 */
	private static GridIndex2 index() throws Exception {
		short[][] counts = new short[16][];
		counts[5] = new short[] { 1, 2 };
		counts[6] = new short[] { 1, 0 };
		counts[7] = new short[] { 4, 0 };
		counts[8] = new short[] { 0, 1 };
		counts[10] = new short[] { 0, 2 };
		// 14 bytes per node: int offset, short total, int length, then one short per layer.
		ByteBuffer file = ByteBuffer.allocate(16 * 14).order(ByteOrder.LITTLE_ENDIAN);
		for (int k = 0; k < 16; k++) {
			short[] c = counts[k] == null ? new short[2] : counts[k];
			// Cell 5, for example: offset 500, total 3, length 50, counts 1 and 2.
			file.putInt(100 * k).putShort((short) (c[0] + c[1])).putInt(10 * k).putShort(c[0]).putShort(c[1]);
		}
		File nodes = File.createTempFile("grid", ".ind");
		Files.write(nodes.toPath(), file.array());
		// The path, the 4 of the 4 x 4 grid, origin 100, 200, cell size 10 x 10, and layer ids 0
		// and 2.
		return new GridIndex2(nodes.getPath(), (short) 4, 100, 200, 10, 10, new byte[] { 0, 2 });
	}

	/**
	 * Sorted, because the order of the returned nodes is not asserted.
	 */
	private static int[] offsets(IGridNode[] nodes) {
		int[] offsets = new int[nodes.length];
		for (int i = 0; i < nodes.length; i++) {
			offsets[i] = nodes[i].getOffset();
		}
		Arrays.sort(offsets);
		return offsets;
	}

	@Test
	public void recCoverGridsGivesTheNodesOfTheCellsCoveringTheBox() throws Exception {
		GridIndex2 index = index();

		// columns 1 and 2 of rows 1 and 2: cells 5, 6, 9 (empty) and 10
		IGridNode[] nodes = index.recCoverGrids(115, 215, 125, 225);
		assertArrayEquals(new int[] { 500, 600, 1000 }, offsets(nodes));
		// the records read in one go from cell 5 to cell 10 are kept, 7 and 8 too
		assertArrayEquals(new int[] { 500, 600, 700, 800, 1000 }, offsets(index.getNodes()));

		IGridNode five = null;
		for (IGridNode node : nodes) {
			if (node.getOffset() == 500) {
				five = node;
			}
		}
		// Here total 1 + 2 = 3, length 10·5 = 50, and layer 2 holds 2.
		five.rebuild();
		assertEquals(3, five.getFeatureCount());
		assertEquals(50, five.getLength());
		assertEquals(2, five.getFeatureCountByLayerId(2));

		// columns 2 and 3 of row 1, both kept from before; cell 5 leaves and drops its features
		assertArrayEquals(new int[] { 600, 700 }, offsets(index.recCoverGrids(125, 212, 135, 218)));
		assertNull(five.getAll());
	}

	@Test
	public void theCellsOnAWindowsBorderAreItsEdge() throws Exception {
		GridIndex2 index = index();
		// columns and rows 0 to 2, read from the file and then from memory: of the cells with
		// features, only 5 lies inside the border
		for (int pass = 0; pass < 2; pass++) {
			// Cells 0 to 10 minus 3 and 7. Those with features are 5, 6, 8 and 10, and only cell 5
			// (row 1, column 1) is off the border.
			IGridNode[] nodes = index.recCoverGrids(105, 205, 125, 225);
			assertEquals(4, nodes.length);
			for (IGridNode node : nodes) {
				assertEquals(node.getOffset() != 500, node.isEdge());
			}
		}
	}
}
