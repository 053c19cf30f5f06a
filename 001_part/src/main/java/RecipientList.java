import java.awt.List;

final class RecipientList extends List
{
	RecipientList(int rows, boolean multiple)
	{
		super(rows, multiple);
	}

	/**
	 * Returning false keeps keyboard focus traversal from stopping on this list.
	 */
	public boolean isFocusTraversable()
	{
		return false;
	}
}
