/*
 * Describes one column of a bean from its XML attributes: name, declared type with optional key
 * and value types, size, export target and reference names. Construction only validates and stores
 * strings; prepare later turns them into a Type through the registry, so getType returns null
 * until then.
 */
package eldanix.types;

import eldanix.ColCounter;

import org.w3c.dom.Element;

public class Variable
{
    public static final int EXPORT_TYPE_SERVER = 0x01;
    public static final int EXPORT_TYPE_CLIENT = 0x02;

    protected String name;
    protected String type;
    protected String keyType;
    protected String valueType;
    protected String description;
    protected int size = -1;
    /**
     * Bit mask of the two export constants; 0x03 means both.
     */
    protected int exportType = 0x03;
    protected String ref;
    protected String keyRef;
    protected String valueRef;

    protected Type variableType;

    public Variable(Element element)
    {
        this.name = element.getAttribute("name").trim();
        this.type = element.getAttribute("type").trim();
        this.keyType = element.getAttribute("key").trim();
        this.valueType = element.getAttribute("value").trim();
        String sizeString = element.getAttribute("size").trim();
        String exportString = element.getAttribute("export").trim();
        ref = element.getAttribute("ref").trim();
        // Empty reference attributes are stored as null so callers test for absence with a null
        // check.
        ref = ref.length() == 0 ? null : ref;
        keyRef = element.getAttribute("keyRef").trim();
        keyRef = keyRef.length() == 0 ? null : keyRef;
        valueRef = element.getAttribute("valueRef").trim();
        valueRef = valueRef.length() == 0 ? null : valueRef;

        if (sizeString != null && sizeString.length() > 0)
        {
            // A non-numeric size throws NumberFormatException; zero or negative sizes are
            // rejected, while an absent size stays -1.
            size = Integer.parseInt(sizeString);
            if (size < 1)
            {
                throw new RuntimeException("wrong size: " + size);
            }
        }

        exportType = transExportType(exportString);

        verifyName();
    }

    public String getName()
    {
        return this.name;
    }

    public Type getType()
    {
        return this.variableType;
    }

    public int getExportType()
    {
        return this.exportType;
    }

    public int getSize()
    {
        // An unset size of -1 reports 1.
        return this.size <= 0 ? 1 : this.size;
    }

    public int getColNum()
    {
        return ColCounter.calColNum(this);
    }

    public void prepare()
    {
        checkRef();
        // Every named type must already be registered by now, otherwise Type.get throws unknown
        // type.
        variableType = Type.get(type, keyType, valueType);
    }

    public void checkRef()
    {
    }

    public final String getRef()
    {
        return ref;
    }

    public final String getKeyRef()
    {
        return keyRef;
    }

    public final String getValueRef()
    {
        return valueRef;
    }

    public static int transExportType(String exportStr)
    {
        // A missing export means both targets; none yields 0, so Bean.getExportNum never counts
        // the variable. Matching ignores case.
        if (exportStr == null || exportStr.length() == 0)
        {
            return EXPORT_TYPE_SERVER | EXPORT_TYPE_CLIENT;
        }

        if (exportStr.equalsIgnoreCase("all"))
        {
            return EXPORT_TYPE_SERVER | EXPORT_TYPE_CLIENT;
        }
        else if (exportStr.equalsIgnoreCase("server"))
        {
            return EXPORT_TYPE_SERVER;
        }
        else if (exportStr.equalsIgnoreCase("client"))
        {
            return EXPORT_TYPE_CLIENT;
        }
        else if (exportStr.equalsIgnoreCase("none"))
        {
            return 0;
        }
        else
        {
            throw new RuntimeException("wrong export type: " + exportStr);
        }
    }

    private void verifyName()
    {
        // Rejects null in any case and names wrapped in underscores, such as _id_; a lone _ also
        // fails since it both starts and ends with one.
        if (name.equalsIgnoreCase("null") ||
                ( name.startsWith("_") && name.endsWith("_")) )
        {
            throw new RuntimeException("variable name : " +  name +" is reserverd");
        }
    }
}
