/*
 * List type; each lookup through Type.get builds a fresh instance with its own element type.
 */
package eldanix.types;

public class TypeList extends TypeCollection
{

    public TypeList()
    {
        super();
    }

    public TypeList(String value)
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
        return "list";
    }

    @Override
    public Type prepare(String keyType, String valueType)
    {
        if (keyType != null && keyType.length() > 0)
        {
            throw new RuntimeException(getName() + " type does not need a key");
        }
        // A missing or empty value attribute turns into an unknown-type error in the element
        // lookup.
        return new TypeList(valueType);
    }
}
