/*
 * One overload per concrete Type; each accept picks its own, so a new Type subclass needs one
 * here.
 */
package eldanix.types;

public interface Visitor
{
    void visit(TypeInt type);

    void visit(TypeFloat type);

    void visit(TypeBool type);

    void visit(TypeString str);

    void visit(TypeList list);

    void visit(TypeSet set);

    void visit(TypeMap map);

    void visit(Bean bean);

    void visit(TypeEnum typeEnum);
}
