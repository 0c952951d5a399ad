/*
 * Keeps one name-keyed registry for all types, preloaded with bool, int, float, string, list, set
 * and map; beans and enums add themselves when built. get finds a name and lets that type's
 * prepare produce the instance actually used.
 */
package eldanix.types;

import java.util.HashMap;
import java.util.Map;

public abstract class Type
{
    private static final Map<String, Type> types = new HashMap<>();

    // 预定义类型
    static
    {
        add(new TypeBool());
        add(new TypeInt());
        add(new TypeFloat());
        add(new TypeString());
        add(new TypeList());
        add(new TypeSet());
        add(new TypeMap());
    }

    public static void add(Type t)
    {
        // A bean or enum named int, say, throws because the static block has already taken that
        // name.
        if (types.put(t.getName(), t) != null)
        {
            throw new RuntimeException("duplicate type: " + t.getName());
        }
    }

    public static Type get(String typeName, String keyType, String valueType)
    {
        Type type = types.get(typeName);
        if (type == null)
        {
            throw new RuntimeException("unknown type : " + typeName);
        }
        return type.prepare(keyType, valueType);
    }

    public static void checkType(String name)
    {
        if (!types.containsKey(name))
            throw new RuntimeException("unknown type: " + name);
    }

    public abstract String getName();

    public abstract boolean isBasicType();

    public abstract void accept(Visitor visitor);

    public Type prepare(String keyType, String valueType)
    {
        // Basic and user types return the registered instance itself; null and empty strings both
        // count as absent.
        if (keyType != null && keyType.length() > 0)
        {
            throw new RuntimeException(getName() + " type does not need a key");
        }

        if (valueType != null && valueType.length() > 0)
        {
            throw new RuntimeException(getName() + " type does not need a value");
        }

        return this;
    }
}
