/*
 * Builds a table definition from an XML element: each child variable or key element becomes a
 * Variable stored by name in document order, and the finished bean enters the shared Type
 * registry. Once all types are registered, prepare resolves every variable's declared type. Export
 * counts test each variable's bit mask, and a separate set gathers key names for checkKeyExist.
 */
package eldanix.types;

import eldanix.KeyVariable;
import eldanix.Utils;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A bean definition parsed from XML; it registers itself as a type under its full name, so
 * another bean or enum with the same name throws.
 */
public class Bean extends Type
{
    protected String name;
    protected String description;
    /**
     * Insertion order is kept, so iteration and getFirstVariable follow the XML element order.
     */
    protected Map<String, Variable> variables = new LinkedHashMap<String, Variable>();

    /**
     * Leaves name null and variables empty, and skips add, so a subclass using it is not
     * registered unless it adds itself.
     */
    protected Bean(){}

    // 保存所有key字段.
    protected Set<String> childrenDataKeys = new HashSet<String>();

    public Bean(Element elem)
    {
        try
        {
            name = elem.getAttribute("name");
            NodeList nodes = elem.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++)
            {
                Node node = nodes.item(i);
                if (node.getNodeType() != Node.ELEMENT_NODE)
                {
                    continue;
                }

                Variable var = null;
                if (node.getNodeName().equalsIgnoreCase("variable"))
                {
                    var = new Variable((Element)node);
                }
                else if (node.getNodeName().equalsIgnoreCase("key"))
                {
                    var = new KeyVariable((Element)node);
                    // Checked after the key is built, so a key fails whenever anything precedes
                    // it, including a second key.
                    if (!variables.isEmpty())
                    {
                        throw new RuntimeException("key variable MUST be the first variable in a table");
                    }
                }
                else
                {
                    continue;
                }
                // put returns the previous mapping, so two variables both named id throw here.
                if (variables.put(var.getName(), var) != null)
                {
                    throw new RuntimeException("duplicate variable name : " + var.getName() + " in table " + name);
                }
            }
        }
        catch (Exception ex)
        {
            // Every failure above, including the explicit checks, becomes a generic parse failure;
            // its own message survives only in the printed stack trace.
            ex.printStackTrace();
            throw new RuntimeException("parse " + name + " failed");
        }
        // Reached only after a successful parse, so a failed bean is never registered.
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

    public Map<String, Variable> getVariables()
    {
        return variables;
    }

    public String getTypeName()
    {
        return name;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public void accept(Visitor visitor)
    {
        visitor.visit(this);
    }

    @Override
    public boolean isBasicType()
    {
        return false;
    }

    public Variable getFirstVariable()
    {
        // Throws NoSuchElementException on a bean with no variables; a declared key is always
        // first.
        return getVariables().values().iterator().next();
    }

    /**
     * @param exportType see EXPORT_TYPE_SERVER or EXPORT_TYPE_CLIENT.
     * @return fields number which need export
     */
    public int getExportNum(int exportType)
    {
        int exportNum = 0;
        for (Variable value : getVariables().values())
        {
            // A variable exported to server (0x01) is not counted for client (0x02); the default
            // 0x03 counts for both.
            if ((value.getExportType() & exportType) != 0)
            {
                ++exportNum;
            }
        }
        return exportNum;
    }

    public boolean needExport(int exportType)
    {
        return getExportNum(exportType) > 0;
    }

    public void prepare()
    {
        for (Map.Entry<String, Variable> e : getVariables().entrySet())
        {
            try
            {
                // A failing variable is reported and skipped, leaving its type null while the rest
                // still resolve.
                e.getValue().prepare();
            }
            catch(Exception ex)
            {
                System.out.println("parse variable  " + e.getKey() + " of "+ this.name + " failed");
                ex.printStackTrace();
            }
        }
    }

    public void check()
    {}

    public boolean checkVariableExists(String name)
    {
        return getVariables().containsKey(name);
    }

    public void addChildrenKeys(Collection<String> keys)
    {
        childrenDataKeys.addAll(keys);
    }

    public boolean checkKeyExist(String key)
    {
        return childrenDataKeys.contains(key);
    }
}
