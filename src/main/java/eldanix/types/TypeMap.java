/*
 * Map type whose key and value types are resolved per lookup; prepare always builds a new instance
 * and skips the default key and value rejection.
 */
package eldanix.types;

public class TypeMap extends Type
{
    private Type keyType;

    private Type valueType;

    /**
     * Leaves both types null, as in the registry entry.
     */
    public TypeMap()
    {
        super();
    }

    public TypeMap(String keyType, String valueType)
    {
        super();
        this.keyType = Type.get(keyType, null, null);
        this.valueType = Type.get(valueType, null, null);
        // The key must be basic: bool, int, float, string or an enum; a bean key throws.
        if (!this.keyType.isBasicType())
        {
            throw new RuntimeException("key of map MUST be basic type");
        }
    }

    public final Type getKeyType()
    {
        return keyType;
    }

    public Type getValueType()
    {
        return valueType;
    }

    @Override
    public boolean isBasicType()
    {
        return false;
    }

    @Override
    public void accept(Visitor visitor)
    {
        visitor.visit(this);
    }

    @Override
    public String getName()
    {
        return "map";
    }

    @Override
    public Type prepare(String keyType, String valueType)
    {
        return new TypeMap(keyType, valueType);
    }
}
