/*
 * Parses an enum definition from XML: each case element supplies a name, a value and a display
 * string, all required and each unique across the enum. Cases map name to value in document order,
 * and a second map links each display string to its value for haveStr and getValue. The underlying
 * type must already be registered and be basic; the enum then registers under its name and counts
 * as basic wherever one is required, such as a map key.
 */
package eldanix.types;

import eldanix.Utils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TypeEnum extends Type
{
    private String name;
    private String type;
    private Map<String,String> cases = new LinkedHashMap<>();
    private Map<String, String> str2value = new HashMap<>();
    private Type valueType;

    public TypeEnum(Element element)
    {
        try
        {
            name = element.getAttribute("name");
            type = element.getAttribute("type");

            NodeList nodes = element.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++)
            {
                Node node = nodes.item(i);
                if (node.getNodeType() != Node.ELEMENT_NODE
                        || !node.getNodeName().equalsIgnoreCase("case"))
                {
                    continue;
                }

                Element elem = (Element)node;
                // name
                String caseName = elem.getAttribute("name");
                // getAttribute yields an empty string for a missing attribute, so an absent name,
                // value or str each fails its empty check.
                if (caseName.isEmpty())
                {
                    throw new RuntimeException("case MUST have a name");
                }

                // value
                String caseValue = elem.getAttribute("value");
                if (caseValue.isEmpty())
                {
                    throw new RuntimeException("case MUST have a value");
                }

                // str
                String caseStr = elem.getAttribute("str");
                if (caseStr.isEmpty())
                {
                    throw new RuntimeException("case MUST have a str");
                }

                // check
                if (cases.containsKey(caseName))
                {
                    throw new RuntimeException("duplicate case name : " + caseName + " in enum " + name);
                }

                // Values must be distinct too: two cases both with value 1 throw even when their
                // names differ.
                if (cases.containsValue(caseValue))
                {
                    throw new RuntimeException("duplicate case value : " + caseName + " in enum " + name);
                }

                if (str2value.containsKey(caseStr))
                {
                    throw new RuntimeException("duplicate case str : " + caseStr + " in enum " + name);
                }

                // add
                cases.put(caseName, caseValue);
                str2value.put(caseStr, caseValue);
            }

            // An empty type attribute is an unknown name and throws; list, set and map also throw
            // here because no element types are passed.
            valueType = Type.get(type, null, null);
            if (valueType == null || !valueType.isBasicType())
            {
                throw new RuntimeException("type of enum MUST be basic type");
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            throw new RuntimeException("parse " + name + " failed");
        }
        // Registered only after every check passes, so a later enum can use this one as its type.
        add(this);
    }

    public String getSimpleClassName()
    {
        return Utils.getSimpleName(name);
    }

    public String getPackageName()
    {
        return Utils.getPackageName(name);
    }

    public Type getValueType()
    {
        return valueType;
    }

    @Override
    public boolean isBasicType()
    {
        // Always true after construction, since the constructor rejects a non-basic underlying
        // type.
        return valueType.isBasicType();
    }

    @Override
    public String getName()
    {
        return name;
    }

    public void prepare()
    {
    }

    public Map<String,String> getAllCases()
    {
        return cases;
    }

    public boolean haveValue(String value)
    {
        return cases.containsValue(value);
    }

    public boolean haveStr(String key)
    {
        return str2value.containsKey(key);
    }

    public String getValue(String key)
    {
        return str2value.get(key);
    }

    @Override
    public void accept(Visitor visitor)
    {
        visitor.visit(this);
    }
}
