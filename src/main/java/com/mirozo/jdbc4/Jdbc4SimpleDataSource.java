/*
 * Simple JDBC data source whose JNDI reference names this class with Jdbc4ObjectFactory as
 * factory.
 */
package com.mirozo.jdbc4;

import javax.naming.Reference;

public class Jdbc4SimpleDataSource extends AbstractJdbc4SimpleDataSource
{
  public Reference createReference()
  {
    return new Reference(getClass().getName(),
                         Jdbc4ObjectFactory.class.getName(),
                         null);
  }

}
