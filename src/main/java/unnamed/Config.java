/*
 * Plain data holder for a grid layout, an entry Vector, spawn coordinate arrays and a limit.
 */
package unnamed;

import java.util.Vector;

public class Config {
	public byte kind;
	public byte columns;
	public byte rows;
	public byte tileSize;
	public Vector entries;
	public short[] spawnX;
	public short[] spawnY;
	public short limit;

	public String toString() {
		return "规则";
	}
}
