/*
 * Built-in basic type registered as string; every lookup returns the one registered instance.
 */
package eldanix.types;

public class TypeString extends Type {
    @Override
    public void accept(Visitor visitor) {
        visitor.visit(this);
    }

    @Override
    public boolean isBasicType() {
        return true;
    }

    @Override
    public String getName() {
        return "string";
    }
}
