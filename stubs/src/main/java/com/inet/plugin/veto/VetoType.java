// Stand-in for the host server's API: the kind of a veto, with the number that orders the vetoes.
package com.inet.plugin.veto;

/**
 * The kind of a veto. The {@link VetoManager} looks at the vetoes in the order of their numbers, lowest first.
 */
public class VetoType
{
    private final String name;

    private final int order;

    /**
     * @param name the name of the veto
     * @param order the number that orders the vetoes, lowest first
     */
    public VetoType( String name, int order )
    {
        this.name = name;
        this.order = order;
    }

    String getName()
    {
        return name;
    }

    int getOrder()
    {
        return order;
    }
}
