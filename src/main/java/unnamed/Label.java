/*
 * Text holder with priority and level; text starts empty and toString returns it.
 */
package unnamed;

public class Label {
	public String text;
	public byte priority;
	public byte level = 0;
	
	public String toString() {
		return text;
	}

	public Label() {
		text = "";
	}
}
