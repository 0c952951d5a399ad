/*
 * Set type; each lookup builds a new instance that resolves its own element type.
 */
package eldanix.types;

public class TypeSet extends TypeCollection
{
    public TypeSet()
    {
        super();
    }

    public TypeSet(String value)
    {
        super(value);
    }

    @Override
    public void accept(Visitor visitor)
    {
        visitor.visit(this);
    }

    @Override
    public String getName()
    {
        return "set";
    }

    @Override
    public Type prepare(String keyType, String valueType)
    {
        if (keyType != null && keyType.length() > 0)
        {
            throw new RuntimeException(getName() + " type does not need a key");
        }

        // Same value rule as list: the element type must be a registered name such as int.
        return new TypeSet(valueType);
    }
}
