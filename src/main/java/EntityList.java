import java.util.Vector;

/**
 * The live objects of one kind. Removing a slot moves the later ones down, and add appends, so a
 * walk from count - 1 down to 0 sees every object that was there when it began, once.
 */
public final class EntityList
{
    public int count;
    private final Vector items = new Vector();

    public final void add(Object item)
    {
        this.items.addElement(item);
        this.count = this.items.size();
    }

    public final Object get(int index)
    {
        return this.items.elementAt(index);
    }

    public final void removeAt(int index)
    {
        this.items.removeElementAt(index);
        this.count = this.items.size();
    }

    public final void clear()
    {
        this.items.removeAllElements();
        this.count = 0;
    }
}
