/**
 * Holds a label, an array of lines and a type, with parent and next links; type 3 reports six
 * lines and other types the array length, and addLine writes at lineIndex without advancing it.
 */
public final class TextNode
{
	public String label;
	public String[] lines;
	public int lineIndex;
	public int type;
	public TextNode parent;
	public TextNode next;

	public TextNode(String label, String[] lines, int type)
	{
		this.label = label;
		this.lines = lines;
		this.type  = type;
	}

	public final int getLineCount()
	{
		if(type == 3)
			return 6;
		else
			return lines.length;
	}

	public final void addLine(String line)
	{
		lines[lineIndex] = line;
	}

}
