package com.mirozo.jdbc4;

import javax.naming.Reference;

public class Jdbc4ConnectionPool extends AbstractJdbc4ConnectionPool
{
    /**
     * JNDI reference that names Jdbc4ObjectFactory to rebuild this class; getReference adds the
     * properties.
     */
    public Reference createReference()
    {
        return new Reference(getClass().getName(),
                             Jdbc4ObjectFactory.class.getName(),
                             null);
    }
}
