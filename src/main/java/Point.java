/**
 * A mutable pair of integer coordinates, both starting at 0.
 */
public final class Point
{
	public int x = 0;
	public int y = 0;
}
